/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here: a pipe, its
 * connection to the remote broker and its outbound flows by name.
 */
package com.ibm.micro.admin.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.ResourceNotFoundException;

public class PipeDefinition {

	private final String name;
	private JNDIConnectionDefinition connection;
	private final Map<String, FlowDefinition> flows = new LinkedHashMap<String, FlowDefinition>();

	PipeDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public JNDIConnectionDefinition getConnection() {
		return connection;
	}

	public void setConnection(JNDIConnectionDefinition connection) {
		this.connection = connection;
	}

	public synchronized FlowDefinition getOutboundFlow(String flowName) throws AdminException {
		FlowDefinition flow = flows.get(flowName);
		if (flow == null) {
			throw new ResourceNotFoundException("Pipe " + name + " has no flow " + flowName);
		}
		return flow;
	}

	public synchronized String[] getOutboundFlowNames() throws AdminException {
		return flows.keySet().toArray(new String[0]);
	}

	public synchronized void addOutboundFlow(FlowDefinition flow) throws AdminException {
		if (flows.containsKey(flow.getName())) {
			throw new AdminException("Pipe " + name + " has a flow " + flow.getName() + " already");
		}
		flows.put(flow.getName(), flow);
	}
}
