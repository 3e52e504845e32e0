/*
 * Stand-in for the broker admin API (ResourceNotFoundException), which cannot be had here.
 */
package com.ibm.micro.admin;

public class ResourceNotFoundException extends AdminException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
