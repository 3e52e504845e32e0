/*
 * Stand-in for the broker admin API, which cannot be had here: the definition of a TCP listener.
 */
package com.ibm.micro.admin;

public class MQTTTCPListenerDefinition extends ListenerSettings {
}
