/*
 * Stand-in for the broker's client access control, which cannot be had here: it decides
 * whether a client may connect.
 */
package com.ibm.mqttdirect.security.access;

public interface ClientAccessController {

	boolean isAuthorised(String clientId, String userName, String password);
}
