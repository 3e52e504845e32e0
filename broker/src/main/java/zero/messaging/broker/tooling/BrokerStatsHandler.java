/*
 * Builds a nested map snapshot of the local broker for a command lookup. get first checks that the
 * broker is running, then reads its general counters, persistence sizes, dynamic queues, bridge
 * pipes, and listeners with their connected clients through the admin API, storing each section
 * under its own key. Inner maps are keyed by queue, pipe, listener or client name. An admin
 * failure stops the walk and is reported under "msg", alongside whatever sections were already
 * filled. onGcMiss publishes the handler itself to the global context.
 */
package zero.messaging.broker.tooling;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Broker;
import com.ibm.micro.admin.BrokerNotConnectedException;
import com.ibm.micro.admin.Client;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.MessagingEngine;
import com.ibm.micro.admin.Persistence;
import com.ibm.micro.admin.Queue;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.Pipe;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.messaging.broker.control.Launcher;

/**
 * Collects statistics from the local broker: general stats, persistence,
 * dynamic queues, bridge pipes and listeners with their clients.
 */
public class BrokerStatsHandler extends BaseCommandImpl {

    private final static String CLASS_NAME = BrokerStatsHandler.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");


    public BrokerStatsHandler() {
        super();
    }

    /**
     * Stores this handler object, not a computed map, at /event/result in the global context.
     */
    public void onGcMiss() {
        GlobalContext.zput("/event/result", this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V get(ParsedURI parsedUri) {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting Broker Stats");
        }
        final Map<String, Object> results = new HashMap<String, Object>();
        // The broker reference is fetched before the running check but is only used once that
        // check passes.
        final Broker broker = Launcher.getLocalBroker();

        // With no running broker the result holds only "msg", without "name", "stats" or any other
        // section.
        if (!Launcher.isLocalBrokerRunning()) {
            results.put("msg", "no broker found");
            return (V) results;
        }

        // Sections are filled in a fixed order inside one try, so a failure keeps the earlier
        // keys. For example, an exception while reading pipes leaves name, stats, persistence and
        // queues set, adds msg, and omits pipes and listeners.
        try {
            final MessagingEngine me = broker.getMessagingEngine();
            final Bridge bridge = broker.getBridge();
            final Communications communications = broker.getCommunications();
            final Persistence persistence = broker.getPersistence();

            results.put("name", broker.getName());
            final Map<String, Object> stats = new HashMap<String, Object>();
            stats.put("uptime", broker.getUptime());
            stats.put("version", broker.getVersion());
            stats.put("bytesReceived", broker.getBytesReceived());
            stats.put("bytesSent", broker.getBytesSent());
            stats.put("messagesReceived", broker.getMessagesReceived());
            stats.put("messagesSent", broker.getMessagesSent());

            results.put("stats", stats);
            
            final Map<String, Object> pers = new HashMap<String, Object>();
            pers.put("currentObjectStoreSize", persistence.getCurrentObjectStoreSize());
            pers.put("logSize", persistence.getLogSize());
            pers.put("maxLogSize", persistence.getDefinition().getMaxLogSize());
            pers.put("minObjectStoreSize", persistence.getDefinition().getMinObjectStoreSize());
            pers.put("maxObjectStoreSize", persistence.getDefinition().getMaxObjectStoreSize());
            pers.put("persistenceType", persistence.getDefinition().getPersistenceType());
            
            results.put("persistence", pers);

            final Queue[] queues = me.getDynamicQueues();
            final Map<String, Map<String, Object>> allQueues = new HashMap<String, Map<String, Object>>();
            for (Queue queue : queues) {
                Map<String, Object> queueStat = new HashMap<String, Object>();
                queueStat.put("currentDepth", queue.getCurrentDepth());
                queueStat.put("consumerCount", queue.getConsumerCount());
                queueStat.put("expiryTimeRemaining", queue.getExpiryTimeRemaining());
                queueStat.put("lifecycle", queue.getLifecycle());
                queueStat.put("maxQueueDepth", queue.getMaximumDepth());
                queueStat.put("maxMessageSize", queue.getMaximumMessageSize());
                // Queue names are the map keys, so two queues reporting the same name would leave
                // only the later one.
                allQueues.put(queue.getName(), queueStat);
            }
            results.put("queues", allQueues);

            // find pipes.
            Map<String, Object> pipes = new HashMap<String, Object>();
            String[] pipeNames = bridge.getPipeNames();
            // A null pipe name array is treated as no pipes, so "pipes" is still written as an
            // empty map.
            if (pipeNames == null)
                pipeNames = new String[0];

            for (String pipeName : pipeNames) {
                Pipe pipe = bridge.getPipe(pipeName);
                Map<String, Object> pipeDetails = new HashMap<String, Object>();
                pipeDetails.put("isRunning", pipe.isRunning());
                pipeDetails.put("isConnected", pipe.isConnected());
                Map<String, Object> ofs = new HashMap<String, Object>();
                // Only the outbound flow lookup is guarded here: if it fails, this pipe keeps an
                // empty outboundFlows map and the remaining pipes and listeners are still
                // collected.
                try {
                    String[] ofNames = pipe.getDefinition().getOutboundFlowNames();
                    if (ofNames != null) {
                        for (String ofName : ofNames) {
                            // Only flow names are recorded; each maps to an empty placeholder map.
                            ofs.put(ofName, new HashMap<String, Object>());
                        }
                    }
                } catch (AdminException ae) {
                    // outbound flows stay empty when they cannot be read
                }
                pipeDetails.put("outboundFlows", ofs);
                pipes.put(pipeName, pipeDetails);
            }

            results.put("pipes", pipes);

            // listeners - check clients.
            final Map<String, Object> listns = new HashMap<String, Object>();
            Listener[] listeners = communications.getListeners();
            // A null listener array leaves "listeners" as an empty map rather than skipping the
            // key.
            if (listeners != null) {
                for (Listener listener : listeners) {
                    Map<String, Object> details = new HashMap<String, Object>();
                    details.put("type", listener.getType());
                    Map<String, Object> listenerClients = new HashMap<String, Object>();
                    Client[] clients = listener.getClients();
                    // A listener with a null client array still gets an empty "clients" map.
                    if (clients != null) {
                        for (Client client : clients) {
                            Map<String, Object> clientDetails = new HashMap<String, Object>();
                            clientDetails.put("connectionTime", client.getConnectionTime());
                            clientDetails.put("lastActivityTime", client.getLastActivityTime());
                            clientDetails.put("numberOfInFlightMessages", client.getNumberOfInFlightMessages());
                            clientDetails.put("numberOfQueuedMessages", client.getNumberOfQueuedMessages());
                            clientDetails.put("numberOfSubscriptions", client.getNumberOfSubscriptions());
                            clientDetails.put("protocol", client.getProtocol());
                            clientDetails.put("protocolVersion", client.getProtocolVersion());
                            // Clients are keyed by name within their listener, so a duplicate name
                            // overwrites the earlier entry.
                            listenerClients.put(client.getName(), clientDetails);
                        }
                    }
                    details.put("clients", listenerClients);
                    listns.put(listener.getName(), details);
                }
            }
            results.put("listeners", listns);

        } catch (BrokerNotConnectedException e) {
            results.put("msg", e.getMessage());
        } catch (AdminException e) {
            results.put("msg", e.getMessage());
        }
        
        // The result is never null: it holds either the collected sections, the no-broker message,
        // or partial sections plus msg.
        return (V) results;

    }
}
