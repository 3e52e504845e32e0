/*
 * Stand-in for the broker's client access control, which cannot be had here: the class a broker
 * creates when it starts and asks about every client connection.
 */
package com.ibm.mqttdirect.security.access;

public class ClientAccessControllerFactory {

	private static String controllerClass;

	public static synchronized void setClientAccessControllerClass(String className) {
		controllerClass = className;
	}

	public static synchronized String getClientAccessControllerClass() {
		return controllerClass;
	}
}
