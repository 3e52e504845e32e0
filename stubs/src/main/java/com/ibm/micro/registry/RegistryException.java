/*
 * Stand-in for the broker admin API (RegistryException), which cannot be had here.
 */
package com.ibm.micro.registry;

public class RegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RegistryException(String message) {
		super(message);
	}
}
