package zero.messaging.broker.bridge;

import com.ibm.micro.bridge.transformation.AbstractTransformationFactory;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * This <code>PipeActivityMonitor</code> class records the activity on a flow 
 * as timestamped pulses.
 * 
 * @see PipeManager
 * @see PipeManagerHandler
 */
public class PipeActivityMonitor extends AbstractTransformationFactory {

    /**
     * The name is taken from PipeManager, so the logger name and the factory name returned by
     * getName both follow PipeManager rather than this class.
     */
    public final static String CLASS_NAME = PipeManager.class.getCanonicalName();
    
    private static Logger _logger = Logger.getLogger(
            CLASS_NAME, "zero.messaging.broker.messages"); //NON-NLS
    
    public static final String STORE_AND_FORWARD_NAME = "storeAndForwardName";

    /**
     * This <code>ActivityTransformation</code> class implements
     * a {@link Transformation} which simply marks the message flow with an
     * activity pulse.
     */
    public static class ActivityTransformation extends Transformation {
    
        /**
         * storeAndForwardName
         * 
         * @see #initialise()
         */
        private String storeAndForwardName;
        
        /**
         * Marks the passing message flow with an activity pulse and returns the 
         * processed message.
         *  
         * @param message to be processed
         * @return processed message
         * @throws BridgeException <code>Transformation</code> operation failed
         * @see Transformation#doTransformation(BridgeMessage)
         */
        public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                        "doTransformation", "this:{0} storeAndForwardName:{1}", //NON-NLS
                        new Object[] {this, storeAndForwardName});
            }
            // The message is passed on unchanged; the only effect of this transformation is the
            // timestamp update.
            recordPulse(storeAndForwardName);
            return message;
        }
        
        /**
         * Initializes the transformation instance.
         * 
         * @throws BridgeException <code>Transformation</code> could not be initialised
         * @see Transformation#initialise()
         */
        public void initialise() throws BridgeException {
            // The property may be absent, leaving the name null; pulses are then recorded under a
            // null key, which a HashMap accepts.
            storeAndForwardName = (String)getProperties().get(STORE_AND_FORWARD_NAME);
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME,
                        "initialise", "this:{0} storeAndForwardName:{1}", //NON-NLS
                        new Object[] {this, storeAndForwardName});
            }
        }
    }
    
    /**
     * Mapping between {@link StoreAndForwardName} and pulse timestamp
     */
    private static Map<String, Long> timestamps = new HashMap<String, Long>();
    
    /**
     * Timestamp returned for flows without a recorded pulse.
     * 
     * @see #PipeActivityMonitor()
     */
    private static long defaultTimestamp;

    /**
     * Records the activity pulse for the named flow.
     * 
     * @param name of flow to have its activity recorded 
     */
    protected static synchronized void recordPulse(StoreAndForwardName name) {
        // Delegates by string form, so a StoreAndForwardName and a plain string with the same text
        // refer to the same entry.
        recordPulse(name.toString());
    }

    /**
     * Records the activity pulse for the named flow.
     * 
     * @param name of flow to have its activity recorded 
     */
    private static synchronized void recordPulse(String name) {
        // Wall-clock milliseconds, so a clock change can make a later pulse carry a smaller value.
        Long timestamp = System.currentTimeMillis();
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "recordPulse", "name:{0} timestamp:{1}", //NON-NLS
                    new Object[] {name, timestamp});
        }
        // Only the latest pulse per flow is kept; each call overwrites the previous value.
        timestamps.put(name, timestamp);
    }
    
    /**
     * Resets the activity information for the named flow.
     * 
     * @param name of flow to have its activity reset 
     */
    protected static synchronized void reset(StoreAndForwardName name) {
        reset(name.toString());
    }
    
    /**
     * Resets the activity information for the named flow.
     * 
     * @param name of flow to have its activity reset 
     */
    private static synchronized void reset(String name) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "reset", "name:{0}", new Object[] {name}); //NON-NLS
        }
        // After a reset the flow reports the default timestamp again until its next pulse.
        timestamps.remove(name);
    }

    /**
     * Retrieves the timestamp of last activity pulse for the named flow.
     * 
     * @param name of flow to have its pulse timestamp retrieved 
     */
    protected static synchronized long getLastPulse(StoreAndForwardName name) {
        return getLastPulse(name.toString());
    }
    
    /**
     * Retrieves the timestamp of last activity pulse for the named flow.
     * 
     * @param name of flow to have its pulse timestamp retrieved 
     */
    private static synchronized long getLastPulse(String name) {
        Long flowTimestamp = timestamps.get(name);
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "getLastPulse", "name:{0} flowTimestamp:{1} defaultTimestamp:{2}", //NON-NLS
                    new Object[] {name, flowTimestamp, defaultTimestamp});
        }
        // A flow never pulsed, or reset, reads as active at the moment the factory was last
        // constructed, e.g. a factory built at 1000 gives 1000 for every unseen flow.
        return flowTimestamp == null ? defaultTimestamp : flowTimestamp;
    }
    
    /**
     * Creates a new instance.
     */
    public PipeActivityMonitor() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "PipeActivityMonitor", "this:{0}", new Object[] {this}); //NON-NLS
        }
        // Every new factory instance moves this shared default forward for all flows without a
        // recorded pulse.
        synchronized (PipeActivityMonitor.class) {
            defaultTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Returns the transformation to be performed when messages pass through
     * the flow being monitored.
     * 
     * @return transformation to be performed
     * @see AbstractTransformationFactory#getTransformation()
     */
    public Transformation getTransformation() {
        // A new transformation per call; each reads its own flow name during initialise.
        Transformation result = new ActivityTransformation();
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "getTransformation", "this:{0} result:{1}", //NON-NLS
                    new Object[] {this, result});
        }
        return result;
    }

    /**
     * Returns the name of this transformation.
     * 
     * @return transformation factory name
     * @see AbstractTransformationFactory#getName()
     */
    public String getName() {
        return CLASS_NAME;
    }
    
}
