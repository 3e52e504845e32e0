/*
 * Stand-in for the broker admin API's bridge, which cannot be had here: the pipes that forward
 * messages from queues of the local broker to remote brokers.
 */
package com.ibm.micro.admin.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.command.ActiveMQQueue;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;

public class Bridge {

	private final LocalBroker broker;
	private final TransmissionControl transmissionControl = new TransmissionControl();
	private final Map<String, Pipe> pipes = new LinkedHashMap<String, Pipe>();

	public Bridge(LocalBroker broker) {
		this.broker = broker;
	}

	public TransmissionControl createTransmissionControl() {
		return transmissionControl;
	}

	public JNDIConnectionDefinition createJNDIConnectionDefinition(String name) throws AdminException {
		return new JNDIConnectionDefinition(name);
	}

	public PipeDefinition createPipeDefinition(String name) throws AdminException {
		return new PipeDefinition(name);
	}

	public FlowDefinition createFlowDefinition(String name) throws AdminException {
		return new FlowDefinition(name);
	}

	public DestinationDefinition createQueueDefinition(String queueName) throws AdminException {
		return new DestinationDefinition(queueName);
	}

	public DestinationDefinition createJNDIDefinition(String jndiName) throws AdminException {
		return new DestinationDefinition(jndiName);
	}

	public TransformationDefinition createTransformationDefinition(String name) throws AdminException {
		return new TransformationDefinition(name);
	}

	public TransformationDefinitionList createTransformationDefinitionList() throws AdminException {
		return new TransformationDefinitionList();
	}

	public synchronized String[] getPipeNames() throws AdminException {
		return pipes.keySet().toArray(new String[0]);
	}

	public synchronized Pipe getPipe(String name) throws AdminException {
		Pipe pipe = pipes.get(name);
		if (pipe == null) {
			throw new ResourceNotFoundException("No pipe " + name);
		}
		return pipe;
	}

	public synchronized void addPipe(PipeDefinition definition) throws AdminException {
		if (pipes.containsKey(definition.getName())) {
			throw new AdminException("A pipe " + definition.getName() + " exists already");
		}
		pipes.put(definition.getName(), new Pipe(broker, definition));
	}

	public void deletePipe(String name) throws AdminException {
		deletePipe(name, false);
	}

	/**
	 * Deletes a pipe. While a source queue of its flows holds messages, that is refused, unless
	 * forced, which purges them.
	 */
	public synchronized void deletePipe(String name, boolean force) throws AdminException {
		Pipe pipe = getPipe(name);
		pipe.stop();
		for (String flowName : pipe.getDefinition().getOutboundFlowNames()) {
			for (DestinationDefinition source : pipe.getDefinition().getOutboundFlow(flowName).getSources()) {
				try {
					Destination queue = broker.getService().getDestination(new ActiveMQQueue(source.getName()));
					if (queue.getDestinationStatistics().getMessages().getCount() > 0) {
						if (!force) {
							throw new AdminException("Queue " + source.getName() + " of pipe " + name + " holds messages");
						}
						((Queue) queue).purge();
					}
				} catch (AdminException e) {
					throw e;
				} catch (Exception e) {
					throw new AdminException("Queue " + source.getName() + " of pipe " + name + " not read: " + e, e);
				}
			}
		}
		pipes.remove(name);
	}
}
