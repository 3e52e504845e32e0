/*
 * Stand-in for the broker admin API, which cannot be had here: the broker's queues.
 */
package com.ibm.micro.admin;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQDestination;

public class MessagingEngine {

	private final LocalBroker broker;
	private final BrokerService service;

	MessagingEngine(LocalBroker broker, BrokerService service) {
		this.broker = broker;
		this.service = service;
	}

	public Queue[] getDynamicQueues() throws AdminException {
		List<Queue> queues = new ArrayList<Queue>();
		try {
			for (ActiveMQDestination destination : service.getRegionBroker().getDestinationMap().keySet()) {
				if (destination.isQueue() && !destination.isTemporary()) {
					Destination queue = service.getDestination(destination);
					queues.add(new Queue(queue, broker.getDefinition()));
				}
			}
		} catch (Exception e) {
			throw new AdminException("Queues not read: " + e, e);
		}
		return queues.toArray(new Queue[0]);
	}
}
