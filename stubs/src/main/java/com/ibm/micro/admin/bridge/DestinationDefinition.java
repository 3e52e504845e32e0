/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here: a flow's source
 * (a queue of the local broker) or target (a name looked up in the pipe's JNDI context).
 */
package com.ibm.micro.admin.bridge;

public class DestinationDefinition {

	private final String name;

	DestinationDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
