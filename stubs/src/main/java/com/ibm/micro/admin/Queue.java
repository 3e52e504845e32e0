/*
 * Stand-in for the broker admin API, which cannot be had here: a queue of the broker, created
 * when first used.
 */
package com.ibm.micro.admin;

import org.apache.activemq.broker.region.Destination;

public class Queue {

	private final Destination queue;
	private final BrokerDefinition definition;

	Queue(Destination queue, BrokerDefinition definition) {
		this.queue = queue;
		this.definition = definition;
	}

	public String getName() {
		return queue.getActiveMQDestination().getPhysicalName();
	}

	public long getCurrentDepth() throws AdminException {
		return queue.getDestinationStatistics().getMessages().getCount();
	}

	public long getConsumerCount() {
		return queue.getConsumers().size();
	}

	/** How long the queue may stay unused before it expires; -1 while it cannot expire. */
	public long getExpiryTimeRemaining() throws AdminException {
		boolean unused = queue.getConsumers().isEmpty() && getCurrentDepth() == 0;
		return definition.getQueuingDefinition().isQueueExpiryEnabled() && unused ? LocalBroker.QUEUE_EXPIRY_MILLIS : -1;
	}

	public String getLifecycle() {
		return "dynamic";
	}

	public int getMaximumDepth() {
		return definition.getQueuingDefinition().getMaximumDepthDefault();
	}

	public int getMaximumMessageSize() {
		return definition.getMaximumMessageSize();
	}
}
