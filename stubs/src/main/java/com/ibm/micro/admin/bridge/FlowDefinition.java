/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here: a flow of a pipe,
 * from its source queues on the local broker to its target on the remote broker.
 */
package com.ibm.micro.admin.bridge;

public class FlowDefinition {

	private final String name;
	private DestinationDefinition[] sources = new DestinationDefinition[0];
	private DestinationDefinition target;
	private int qos;
	private TransformationDefinitionList transformations = new TransformationDefinitionList();

	FlowDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DestinationDefinition[] getSources() {
		return sources;
	}

	public void setSources(DestinationDefinition[] sources) {
		this.sources = sources;
	}

	public DestinationDefinition getTarget() {
		return target;
	}

	public void setTarget(DestinationDefinition target) {
		this.target = target;
	}

	/** 0 forwards messages as non-persistent, 1 and 2 as persistent. */
	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public TransformationDefinitionList getTransformations() {
		return transformations;
	}

	public void setTransformations(TransformationDefinitionList transformations) {
		this.transformations = transformations;
	}
}
