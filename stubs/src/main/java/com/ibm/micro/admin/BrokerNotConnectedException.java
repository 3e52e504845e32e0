/*
 * Stand-in for the broker admin API (BrokerNotConnectedException), which cannot be had here.
 */
package com.ibm.micro.admin;

public class BrokerNotConnectedException extends AdminException {

	private static final long serialVersionUID = 1L;

	public BrokerNotConnectedException(String message) {
		super(message);
	}

	public BrokerNotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
