/*
 * Stand-in for the broker admin API, which cannot be had here: the definition of a TLS listener.
 */
package com.ibm.micro.admin;

public class MQTTTLSListenerDefinition extends ListenerSettings {
}
