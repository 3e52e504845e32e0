/*
 * Stand-in for the broker admin API (AlreadyRegisteredException), which cannot be had here.
 */
package com.ibm.micro.registry;

public class AlreadyRegisteredException extends RegistryException {

	private static final long serialVersionUID = 1L;

	public AlreadyRegisteredException(String message) {
		super(message);
	}
}
