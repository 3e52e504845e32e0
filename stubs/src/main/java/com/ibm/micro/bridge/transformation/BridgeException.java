/*
 * Stand-in for the broker admin API (BridgeException), which cannot be had here.
 */
package com.ibm.micro.bridge.transformation;

public class BridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BridgeException(String message) {
		super(message);
	}
}
