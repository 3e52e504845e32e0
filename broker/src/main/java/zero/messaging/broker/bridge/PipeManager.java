package zero.messaging.broker.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.Queue;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.DestinationDefinition;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.JNDIConnectionDefinition;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.ConnectionException;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.messaging.broker.control.Launcher;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * <p>
 * The PipeManager creates pipes for the store&forward dynamic queues of the local broker, deletes
 * pipes that are no longer wanted and replaces pipes whose flows do not match the flows we want.
 * </p>
 * 
 * <p>
 * Note that a pipe is either being created with at least one flow or it is being deleted.
 * </p>
 */
public class PipeManager 
{
    private static String CLASS_NAME = PipeManager.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");

    public static final String MESSAGES_CLASS_NAME = "zero.messaging.broker.messages";

    private static final String JNDICONN = "JNDICONN", JNDI_URL = "http://localhost/";
    protected static final String QUEUE_FLOW_NAME_PREFIX = "Q", TOPIC_FLOW_NAME_PREFIX = "T", PIPE_NAME_PREFIX = "P";
    protected static final long DEFAULT_IDLE_TIMEOUT = 60;

    /**
     * Convert a Store&Forward name into a pipe name.
     * The broker name may not be longer than 20 characters.
     *@param storeAndForwardName name to translate
     *@return pipe name
     */
    protected static String getPipeName(StoreAndForwardName storeAndForwardName)
    {
        String brokerName = storeAndForwardName.getBrokerName();

        // The pipe name is "P" plus the broker name, so a pipe name is at most 21 characters. For
        // example, broker "b1" gives "Pb1".
        if (brokerName.length() > MessagingConfigManager.MAX_BROKER_NAME_LENGTH) throw new IllegalArgumentException("getPipeName: " + brokerName);
        return PIPE_NAME_PREFIX + brokerName;
    }

    /**
     *@param pipeName
     *@return brokerName
     */
    private static String pipeNameToBrokerName(String pipeName) { return pipeName.substring(PIPE_NAME_PREFIX.length()); }

    /**
     * Convert a Store&Forward name into a flow name.
     * The resource name may not be longer than 79 characters.
     *@param storeAndForwardName name to translate
     *@return flow name
     */
    protected static String getFlowName(StoreAndForwardName storeAndForwardName)
    {
        // The flow name is "T" for a topic and "Q" otherwise, followed by the resource name. For
        // example, queue "orders" gives "Qorders".
        return (storeAndForwardName.getResourceType() == StoreAndForwardName.Type.TOPIC ? TOPIC_FLOW_NAME_PREFIX : QUEUE_FLOW_NAME_PREFIX)
            + shortResourceName(storeAndForwardName.getResourceName());
    }

    /**
     *@param resourceName to check
     *@return if appropriate length
     */
    private static String shortResourceName(String resourceName) 
    {
        // The name is returned unchanged, and only the 79-character limit is enforced here.
        if (resourceName.length() > MessagingConfigManager.MAX_QUEUE_NAME_LENGTH) throw new IllegalArgumentException("shortResourceName: " + resourceName);
        return resourceName;
    }

    public synchronized static void startFlows()
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startFlows", "ENTRY");
        }
        try  {
            // Each call builds a fresh manager, so the shopping list never carries state over from
            // an earlier run. The failure is logged rather than thrown to the caller.
            new PipeManager().doStartFlows();
        }
        catch(PipeException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startFlows", "CWPZA5103", ex.toString(), ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startFlows", "EXIT");
        }
    }

    public synchronized static void stopFlows()
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "stopFlows", "ENTRY");
        }
        try  {
            // Stopping keeps pipes in place: stopPipe is called without delete or purge.
            new PipeManager().doStopFlows();
        }
        catch(PipeException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "stopFlows", "CWPZA5113", ex.toString(), ex);
        }  

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "stopFlows", "EXIT");
        }
    }
    //  state
    private LocalBroker localBroker;
    private Bridge bridge;
    private long idleTimeout;
    private Map<String, Map<String, StoreAndForwardName>> shoppingList = new HashMap<String, Map<String, StoreAndForwardName>>();

    /**
     * Create a pipe manager for the local broker.
     * @throws PipeException if the bridge of the local broker cannot be addressed
     */
    protected PipeManager() throws PipeException
    {
        try  {
            localBroker = Launcher.getLocalBroker();
            bridge      = localBroker.getBridge();
            // The configured value is in minutes and is converted to milliseconds, so the default
            // of 60 gives 3,600,000 ms.
            idleTimeout = 60 * 1000 * Launcher.getLongGlobalContextValue("/config/messaging/broker/bridgeIdleTimeout", PipeManager.DEFAULT_IDLE_TIMEOUT);
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "PipeManager", "CWPZA5104", new Object[]{ex}, ex);
            throw new PipeException("Unexpected exception addressing bridge for local broker: " + ex, ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "PipeManager", "this:{0} localBroker:{1} bridge:{2}", new Object[]{this, localBroker, bridge});
        }
    }

    /**
     * Does the local broker already have the named pipe?
     *@param pipeName to investigate
     *@return the Pipe or null
     */
    protected Pipe getPipe(String pipeName) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getPipe", "ENTRY this:{0} pipeName:{1}", new Object[]{this, pipeName});
        }

        Pipe result = null;
        try  {
            // Bridge.getPipe is only called for a name that is present in getPipeNames, so a
            // missing pipe gives null rather than an exception.
            for(String p : bridge.getPipeNames())  {
                if (pipeName.equals(p))  {
                    result = bridge.getPipe(pipeName);
                    break;
                }
            }       
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getPipe", "CWPZA5105", new Object[]{pipeName, pipeName, ex}, ex);
            throw new PipeException("Unexpected exception addressing pipe " + pipeName, ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getPipe", "EXIT this:{0} result:{1}", new Object[]{this, result});
        }
        return result;
    }

    /**
     * Create the definition of a pipe to forward the message flow back to the store&forward broker.
     * At this stage the pipe is empty - ie it doesn't have any flows.
     *@param storeAndForwardName identifying the source broker
     *@return the empty definition - later substantiated with flowDefinitions
     *@see addPipe
     *@see addFlowToPipeDefinition
     */
    protected PipeDefinition createPipeDefinition(StoreAndForwardName storeAndForwardName) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createPipeDefinition", "ENTRY this:{0} name:{1}", new Object[]{this, storeAndForwardName});
        }

        String pipeName         = getPipeName(storeAndForwardName);
        PipeDefinition pipeDefinition;

        try  {
            JNDIConnectionDefinition connectionDefinition = bridge.createJNDIConnectionDefinition(JNDICONN);
            // Connection lookups go through PipeContextFactory. The URL is fixed, and the factory
            // and sync queue keys are derived from the broker name alone.
            connectionDefinition.setInitialContext(PipeContextFactory.class.getName());
            connectionDefinition.setURL(JNDI_URL);
            connectionDefinition.setConnectionFactoryKey(
                    StoreAndForwardName.toString(storeAndForwardName.getBrokerName(), null, StoreAndForwardName.Type.CONNECTION_FACTORY));
            connectionDefinition.setSyncQKey(
                    StoreAndForwardName.toString(storeAndForwardName.getBrokerName(), null, StoreAndForwardName.Type.SYNC_QUEUE));

            //  create the pipe
            pipeDefinition = bridge.createPipeDefinition(pipeName);
            pipeDefinition.setConnection(connectionDefinition);
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createPipeDefinition", "CWPZA5106", new Object[]{pipeName, storeAndForwardName, ex}, ex);
            throw new PipeException("Unexpected exception defining pipe " + pipeName + " for " + storeAndForwardName, ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createPipeDefinition", "EXIT this:{0} pipeDefinition:{1}", new Object[]{this, pipeDefinition});
        }
        return pipeDefinition;
    }

    /**
     * Does the pipe have the flow we're thinking of adding?
     *@param pipeDefinition to investigate
     *@param flowName (already translated)
     *@param storeAndForwardName identifying the source broker
     *@return true if pipe already has that flow
     */
    protected boolean checkFlowExists(PipeDefinition pipeDefinition, String flowName, StoreAndForwardName storeAndForwardName) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "checkFlowExists", "ENTRY this:{0} pipeDefinition:{1} flowName:{2} name:{3}", new Object[]{this, pipeDefinition, flowName, storeAndForwardName});
        }
        boolean flowExists;

        try  {
            FlowDefinition flowDefinition = pipeDefinition.getOutboundFlow(flowName);
            if (_logger.isLoggable(Level.FINEST))  {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "checkFlowExists", "this:{0} found flowDefinition:{1}", new Object[]{this, flowDefinition});
            }
            flowExists = true;
        }
        catch(ResourceNotFoundException ex)  {
            //  don't care
            flowExists = false;
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "checkFlowExists", "CWPZA5107", new Object[]{flowName, storeAndForwardName, ex}, ex);
            throw new PipeException("Unexpected exception addressing flow " + flowName + " for " + storeAndForwardName, ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "checkFlowExists", "EXIT this:{0} pipeDefinition:{1} flowName:{2} flowExists:{3}", new Object[]{this, pipeDefinition, flowName, flowExists});
        }
        return flowExists;
    }

    /**
     * Create a new flow definition and add it to the definition of the named pipe.
     *@param pipeDefinition to augment
     *@param flowName (already translated)
     *@param localQueueName to pull from
     *@param name identifying the source broker
     *@see checkFlowExists
     */
    protected void addFlowToPipeDefinition(PipeDefinition pipeDefinition, String flowName, String localQueueName, StoreAndForwardName name) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addFlowToPipeDefinition", "ENTRY this:{0} pipeDefinition:{1} flowName:{2} localQueueName:{3} name:{4}", new Object[]{this, pipeDefinition, flowName, localQueueName, name});
        }

        try  {
            FlowDefinition flowDefinition = bridge.createFlowDefinition(flowName);
            flowDefinition.setSources(
                    new DestinationDefinition[] { bridge.createQueueDefinition(localQueueName) }
            );
            flowDefinition.setTarget(bridge.createJNDIDefinition(localQueueName));
            // QoS level 2 is requested for every flow.
            flowDefinition.setQos(2);

            //  the activity monitor records when the flow was last used, for the idle timeout check
            TransformationDefinition transformationDefinition = bridge.createTransformationDefinition(PipeActivityMonitor.CLASS_NAME);
            transformationDefinition.setClassName(PipeActivityMonitor.CLASS_NAME);
            transformationDefinition.setInput(PipeActivityMonitor.STORE_AND_FORWARD_NAME, name.toString());
            TransformationDefinitionList transformationList = bridge.createTransformationDefinitionList();
            transformationList.addTransformation(transformationDefinition);
            flowDefinition.setTransformations(transformationList);

            if (_logger.isLoggable(Level.FINEST))  {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "addFlowToPipeDefinition", "this:{0} new flowDefinition:{1}", new Object[]{this, flowDefinition});
            }
            pipeDefinition.addOutboundFlow(flowDefinition);
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "addFlowToPipeDefinition", "CWPZA5108", new Object[]{flowName, name, ex}, ex);
            throw new PipeException("Unexpected exception defining flow " + flowName + " for " + name, ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addFlowToPipeDefinition", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Add the pipe described by the definition to the bridge.
     *@param pipeDefinition of the pipe to add
     *@param name identifying the source broker
     */
    protected void addPipe(PipeDefinition pipeDefinition, StoreAndForwardName name) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createPipe", "ENTRY this:{0} pipeDefinition:{1} name:{2}", new Object[]{this, pipeDefinition, name});
        }

        String pipeName = pipeDefinition.getName();

        try  {
            bridge.addPipe(pipeDefinition);
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createPipe", "CWPZA5110", new Object[]{pipeName, name, ex}, ex);
            throw new PipeException("Unexpected exception creating new pipe " + pipeName, ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createPipe", "EXIT this:{0} pipeDefinition:{1} name:{2}", new Object[]{this, pipeDefinition, name});
        }

    }  

    /**
     * Stop the pipe, purge it and maybe get rid of it.
     *@param pipe to stop
     *@param pipeName to use in messages
     *@param tryToDeletePipe to clean up left-over resources
     *@param purgePipeIfNecessary to purge if there's stuff on the pipeline and we're desperate
     *@return true if all went well
     */
    protected boolean stopPipe(Pipe pipe, String pipeName, boolean tryToDeletePipe, boolean purgePipeIfNecessary) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "stopPipe", "ENTRY this:{0} pipe:{1} pipeName:{2} tryToDeletePipe:{3} purgePipeIfNecessary:{4}", new Object[]{this, pipe, pipeName, tryToDeletePipe, purgePipeIfNecessary});
        }
        boolean success;

        try  {
            // Only a running pipe is stopped. Any failure here is thrown even when deletion is not
            // asked for.
            if (pipe.isRunning()) {
                pipe.stop();
            }
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "stopPipe", "CWPZA5109", new Object[]{pipeName, pipeName, ex}, ex);
            throw new PipeException("Unexpected exception stopping pipe " + pipeName, ex);
        }

        // A plain delete comes first. A forced delete, which may discard in-flight messages, is
        // tried only when the caller allows purging.
        if (tryToDeletePipe)  {
            // remove it to clean up resources if no more messages to pass thru it
            try  {
                bridge.deletePipe(pipeName);
                success = true;
            }
            catch(AdminException e3)  {
                if (_logger.isLoggable(Level.FINE))  {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "stopPipe", "this:{0} pipe:{1} pipeName:{2} e3:{3}", new Object[]{this, pipe, pipeName, e3}, e3);
                }

                if (purgePipeIfNecessary)  {
                    try  {
                        bridge.deletePipe(pipeName, true);
                        success = true;
                    }
                    catch(AdminException e4)  {
                        if (_logger.isLoggable(Level.FINE))  {
                            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "stopPipe", "this:{0} pipe:{1} pipeName:{2} e4:{3}", new Object[]{this, pipe, pipeName, e4}, e4);
                        }
                        success = false;
                    }
                }
                else {
                    success = false;
                }
            }
        }
        else  {
            success = true;
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "stopPipe", "EXIT this:{0} pipeName:{1} success:{2}", new Object[]{this, pipeName, success});
        }

        return success;
    }

    /**
     * Find the dynamic queues.
     */
    protected void buildShoppingList() throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildShoppingList", "ENTRY this:{0} shoppingList:{1}", new Object[]{this, shoppingList});
        }
        Queue[] queues;
        try  {
            queues = localBroker.getMessagingEngine().getDynamicQueues();
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildShoppingList", "CWPZA5111", new Object[]{ex}, ex);
            throw new PipeException("Unexpected exception getting dynamic queues. Exception: " + ex.toString(), ex);
        }

        // Dynamic queues whose names do not parse as store&forward names are skipped. They never
        // get a pipe.
        for(Queue queue : queues)  {
            StoreAndForwardName storeAndForwardName = null;
            // is it a store & forward queue?
            try  {
                // can it be parsed to check that name is of the correct form?
                storeAndForwardName = StoreAndForwardName.parse(queue.getName());
            }
            catch(IllegalArgumentException ignore)  {
            }
            if (_logger.isLoggable(Level.FINEST))  {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "buildShoppingList", "this:{0} name:{1}", new Object[]{this, storeAndForwardName});
            }

            if (storeAndForwardName == null)  {
                if (_logger.isLoggable(Level.FINER))  {
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildShoppingList", "this:{0} ignore queue.getName():{1}", new Object[]{this, queue.getName()});
                }
                continue;
            }

            // These throw IllegalArgumentException for a broker name over 20 characters or a
            // resource name over 79 characters, which aborts the whole scan.
            String pipeName = getPipeName(storeAndForwardName);
            String flowName = getFlowName(storeAndForwardName);
            if (isFlowWanted(queue, storeAndForwardName, pipeName, flowName))  {
                Map<String, StoreAndForwardName> flows = shoppingList.get(pipeName);
                if (flows == null)  {
                    flows = new HashMap<String, StoreAndForwardName>();
                    shoppingList.put(pipeName, flows);
                }

                //  remember that we want this pipe and this flow on it
                flows.put(flowName, storeAndForwardName);
            }
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildShoppingList", "EXIT this:{0} shoppingList:{1}", new Object[]{this, shoppingList});
        }
    }

    /**
     * Check both the queue and its pipe to see if we still need this flow.
     *@param queue dynamic queue to check
     *@param name store&forward name of the dynamic queue
     *@param pipeName corresponding pipe to check
     *@param flowName the proposed flow to check
     *@return true if either there are messages on the queue or the pipeline exists and the activity monitor updated the timestamp within the idle timeout,
     *        and the pipe state of the broker's connection is normal
     */    
    protected boolean isFlowWanted(Queue queue, StoreAndForwardName name, String pipeName, String flowName) throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isFlowWanted", "ENTRY this:{0} queue:{1} name:{2} pipeName:{3} flowName:{4}", new Object[]{this, queue, name, pipeName, flowName});
        }
        boolean wantFlow;

        //  an active queue means we want a flow
        try  {
            // A queue that still holds messages needs a flow regardless of idle time. If the depth
            // cannot be read, it is treated as empty and the pipe check below decides.
            wantFlow = (queue.getCurrentDepth() > 0);
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isFlowWanted", "this:{0} queue depth threw e:{1}", new Object[]{this, ex}, ex);
            wantFlow = false;
        }

        if (! wantFlow)  {
            //  there are no messages on the queue - do we have a pipeline still?
            Pipe pipe = getPipe(pipeName);

            // if there's no pipe then take the default
            if (pipe != null && checkFlowExists(pipe.getDefinition(), flowName, name))  {
                long timestamp = PipeActivityMonitor.getLastPulse(name);
                long age = System.currentTimeMillis() - timestamp;
                if (_logger.isLoggable(Level.FINEST))  {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "isFlowWanted", "ENTRY this:{0} name:{1} timestamp:{2} age:{3}", new Object[]{this, queue, timestamp, age});
                }

                // A timeout of zero or less disables idle expiry. The default of 60 minutes
                // becomes 3,600,000 ms, so a flow idle for 3,600,000 ms or more is dropped.
                wantFlow = (idleTimeout <= 0 || age < idleTimeout);
            }
        }

        //  finally we do not want to open pipeline if the store and forward on the far side is shut
        if (wantFlow)  {
            try  {
                MessagingConfigManager.MessagingConnectionConfig config = MessagingConfigManager.getConnectionConfigManager().getConnectionConfig(name.getBrokerName(), true);
                wantFlow = (config.getPipeState() == MessagingConfigManager.BridgeState.NORMAL);
            }
            catch(ConnectionException ex)  {
                //  if we can't tell whether the FTS has been shut, don't shut it
            }
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isFlowWanted", "EXIT this:{0} name:{1} wantFlow:{2}", new Object[]{this, name, wantFlow});
        }
        return wantFlow;
    }

    /**
     * Check the current pipes to see whether they have the flows we want.
     *@return number of unmodified pipes found
     */
    protected int checkCurrentPipes() throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "checkCurrentPipes", "ENTRY this:{0}", new Object[]{this});
        }

        String[] pipes;
        try  {
            pipes = bridge.getPipeNames();
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "checkCurrentPipes", "CWPZA5111", new Object[]{ex}, ex);
            throw new PipeException("Unexpected exception getting pipe names. Exception: " + ex.toString(), ex);
        }

        int numberOfUnmodifiedPipes = 0;

        for(String pipeName : pipes)  {
            // Only pipes whose names carry PIPE_NAME_PREFIX are touched here, and pipes under
            // other names are left alone. The same filter is applied in startAllPipes and
            // doStopFlows.
            if (pipeName.startsWith(PIPE_NAME_PREFIX))  {
                Pipe pipe = getPipe(pipeName);
                Map<String, StoreAndForwardName> desiredFlows = shoppingList.get(pipeName);
                if (_logger.isLoggable(Level.FINEST))  {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "checkCurrentPipes", "this:{0} pipeName:{1} desiredFlows:{2}", new Object[]{this, pipeName, desiredFlows});
                }

                // A pipe with the prefix that no dynamic queue wants any more is deleted. It is
                // purged only when the connection config for its broker reports PURGED.
                if (desiredFlows == null)  {
                    //  we no longer require this pipe
                    boolean purgeIfNecessary;
                    try  {
                        // This recovers the broker name by stripping the prefix, for example
                        // "Pabc" gives "abc". It relies on getPipeName having added exactly
                        // PIPE_NAME_PREFIX.
                        MessagingConfigManager.MessagingConnectionConfig config = MessagingConfigManager.getConnectionConfigManager().getConnectionConfig(pipeNameToBrokerName(pipeName), true);
                        purgeIfNecessary = (config.getPipeState() == MessagingConfigManager.BridgeState.PURGED);
                    }
                    catch(ConnectionException ex)  {
                        //  if we can't tell whether the pipe should be purged, don't purge it
                        purgeIfNecessary = false;
                    }
                    boolean unwantedPipeDeleted = stopPipe(pipe, pipeName, true, purgeIfNecessary);
                    if (_logger.isLoggable(Level.FINEST))  {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "checkCurrentPipes", "this:{0} pipeName:{1} unwantedPipeDeleted:{2}", new Object[]{this, pipeName, unwantedPipeDeleted});
                    }
                }
                else {
                    //  we still require this pipe - do we need to correct its flows?
                    PipeDefinition pipeDefinition = pipe.getDefinition();

                    boolean modificationRequired = false;
                    for(Map.Entry<String, StoreAndForwardName> flow : desiredFlows.entrySet())  {
                        modificationRequired = modificationRequired  || ! checkFlowExists(pipeDefinition, flow.getKey(), flow.getValue());
                    }

                    // A pipe can also need replacing because it carries a flow that is no longer
                    // wanted. Only the desired set is compared here, so both directions must match
                    // before the pipe is left alone.
                    if (!modificationRequired)  {
                        try  {
                            for(String flow : pipeDefinition.getOutboundFlowNames())  {
                                modificationRequired = modificationRequired  || ! desiredFlows.containsKey(flow);
                            }
                        }
                        catch(AdminException ex)  {
                            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "checkCurrentPipes", "this:{0} e:{1}", new Object[]{this, ex}, ex);
                        }
                    }

                    if (_logger.isLoggable(Level.FINEST))  {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "checkCurrentPipes", "this:{0} pipeName:{1} modificationRequired:{2}", new Object[]{this, pipeName, modificationRequired});
                    }

                    if (modificationRequired)  {
                        // close the old pipe but leave the dynamic queue alone
                        boolean pipeNeedingModificationDeleted = stopPipe(pipe, pipeName, true, false);
                        if (_logger.isLoggable(Level.FINEST))  {
                            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "checkCurrentPipes", "this:{0} pipeName:{1} pipeNeedingModificationDeleted:{2}", new Object[]{this, pipeName, pipeNeedingModificationDeleted});
                        }

                        // When the old pipe cannot be deleted, its name is dropped from the
                        // shopping list. Otherwise createPipesAndFlows would try to add a second
                        // pipe under a name that is already taken.
                        if (! pipeNeedingModificationDeleted)  {
                            //  couldn't delete the pipe, so no point in creating a replacement
                            shoppingList.remove(pipeName);
                        }
                    }
                    else {
                        //  we don't need to modify this pipe
                        shoppingList.remove(pipeName);
                        numberOfUnmodifiedPipes++;
                    }
                }
            }
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "checkCurrentPipes", "EXIT this:{0} shoppingList:{1} numberOfUnmodifiedPipes:{2}", new Object[]{this, shoppingList, numberOfUnmodifiedPipes});
        }
        return numberOfUnmodifiedPipes;
    }

    /**
     * Create the pipes and pour the flows back in to them...
     */
    protected void createPipesAndFlows() throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createPipesAndFlows", "ENTRY this:{0} shoppingList:{1}", new Object[]{this, shoppingList});
        }

        for(Map.Entry<String, Map<String, StoreAndForwardName>> desiredPipe : shoppingList.entrySet())  {
            String pipeName = desiredPipe.getKey();
            Map<String, StoreAndForwardName> desiredFlows = desiredPipe.getValue();

            if (_logger.isLoggable(Level.FINEST))  {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createPipesAndFlows", "this:{0} pipeName:{1} desiredFlows:{2}", new Object[]{this, pipeName, desiredFlows});
            }

            //  all flows of a pipe share the broker name, so any one of the names will do for the pipe definition
            StoreAndForwardName firstName = desiredFlows.entrySet().iterator().next().getValue();
            // The pipe is defined from one name only, because every flow under a pipe name shares
            // the same broker name and therefore the same pipe name.
            PipeDefinition pipeDefinition = createPipeDefinition(firstName);

            for(Map.Entry<String, StoreAndForwardName> desiredFlow : desiredFlows.entrySet())  {
                String flowName = desiredFlow.getKey();
                StoreAndForwardName name = desiredFlow.getValue();
                // The local dynamic queue name is the string form of the store&forward name. The
                // same string is the JNDI target key and the activity monitor input.
                String localQueueName = name.toString();

                if (_logger.isLoggable(Level.FINEST))  {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createPipesAndFlows", "this:{0} pipeName:{1} flowName:{2}", new Object[]{this, pipeName, flowName});
                }

                addFlowToPipeDefinition(pipeDefinition, flowName, localQueueName, name);
            }

            if (_logger.isLoggable(Level.FINEST))  {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createPipesAndFlows", "this:{0} pipeName:{1} pipeDefinition:{2}", new Object[]{this, pipeName, pipeDefinition});
            }

            addPipe(pipeDefinition, firstName);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createPipesAndFlows", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Start all the pipes in case they've stopped.
     */
    private void startAllPipes() throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startAllPipes", "ENTRY this:{0}", new Object[]{this});
        }

        String[] pipeNames;
        try  {
            pipeNames = bridge.getPipeNames();
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startAllPipes", "CWPZA5111", new Object[]{ex}, ex);
            throw new PipeException("Unexpected exception starting flows. Exception: " + ex.toString(), ex);
        }

        if (pipeNames != null)  {
            for(String pipeName : pipeNames)  {
                if (pipeName.startsWith(PIPE_NAME_PREFIX))  {
                    try {
                        Pipe pipe = bridge.getPipe(pipeName);
                        if (! pipe.isRunning()) {
                            pipe.start();
                        }
                    }
                    catch(AdminException ex)  {
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startAllPipes", "CWPZA5110", new Object[]{pipeName, pipeName, ex}, ex);
                    }
                }
            }
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startAllPipes", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Start the pipes & flows required by the dynamic queues.
     */
    private void doStartFlows() throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doStartFlows", "ENTRY this:{0}", this);
        }
        // The order matters. The shopping list has to be built before checkCurrentPipes prunes it,
        // and pipes have to be deleted before their replacements are added under the same name.
        buildShoppingList();
        // drop unwanted pipes and remove pipes that need no change from the shopping list
        checkCurrentPipes();
        // create the pipes still on the shopping list
        createPipesAndFlows();
        // Every prefixed pipe is started at the end, including the unchanged ones, so that pipes
        // which have stopped are brought back.
        startAllPipes();
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doStartFlows", "EXIT this:{0}", this);
        }
    }

    /**
     * Stop the pipes required by the dynamic queues.
     */
    private void doStopFlows() throws PipeException
    {
        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doStopFlows", "ENTRY this:{0}", this);
        }

        try {
            // A failure on one pipe is logged and the loop goes on. Only failing to list the pipes
            // aborts the stop.
            for (String pipeName : bridge.getPipeNames()) {
                if (pipeName.startsWith(PIPE_NAME_PREFIX))  {
                    try {
                        Pipe pipe = getPipe(pipeName);
                        if (_logger.isLoggable(Level.FINEST))  {
                            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doStopFlows", "this:{0} pipeName:{1} pipe:{2}", new Object[]{this, pipeName, pipe});
                        }

                        stopPipe(pipe, pipeName, false, false);
                    }
                    catch (PipeException ex) {
                        // we want to try to stop as many pipes as possible
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "doStopFlows", "CWPZA5115", new Object[]{pipeName, ex}, ex);
                    }
                }
            }
        }
        catch(AdminException ex)  {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "doStopFlows", "CWPZA5114", new Object[]{ex}, ex);
            throw new PipeException("Unexpected exception starting flows. Exception: " + ex.toString(), ex);
        }

        if (_logger.isLoggable(Level.FINER))  {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doStopFlows", "EXIT this:{0}", this);
        }
    }

}
