package zero.messaging.broker.bridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.core.utils.VDirectory;
import zero.messaging.broker.config.FileWatcher;
import zero.messaging.broker.control.Launcher;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.util.MapStack;

/**
 * This <code>PipeManagerHandler</code> class is the implementation of a timer 
 * handler, that is, a handler which is invoked at periodic intervals and
 * which checks on the PipeManager and its associated flows.
 */
public class PipeManagerHandler {

    private static String CLASS_NAME = PipeManagerHandler.class.getCanonicalName();
    
    private static Logger _logger = Logger.getLogger(
            CLASS_NAME, "zero.messaging.broker.messages"); //NON-NLS
    
    /**
     * hitInvoked
     * 
     * @see #onTimer()
     */
    private static boolean hitInvoked;
    
    /**
     * hitDynamicCheck
     * 
     * @see #onTimer()
     */
    private static boolean hitDynamicCheck;
    
    /**
     * hitDynamicChange
     * 
     * @see #onTimer()
     */
    private static boolean hitDynamicChange;

    /**
     * Called on periodic basis to check the status of the pipe manager.
     * Reloads the messaging configuration when its file has changed and
     * starts the flows.
     */
    public void onTimer() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "onTimer", "ENTRY this:{0} hitInvoked:{1} hitDynamicCheck:{2} hitDynamicChange:{3}", //NON-NLS
                    new Object[] {this, hitInvoked, hitDynamicCheck, hitDynamicChange});
        }
        if (Launcher.isLocalBrokerRunning()) {
            hitInvoked = true;
            // Retrieve the path of the file that contains the MESSAGING configuration...
            String path = (String)GlobalContext.zget("/config/messaging/broker/configFile", null);
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, 
                        "onTimer", "this:{0} path:{1}", new Object[] {this, path}); //NON-NLS
            }
            if (path != null) {
                hitDynamicCheck = true;
                File vfile = VDirectory.getVFile(path);
                if (vfile != null) {
                    // Check for changes...
                    boolean changed;
                    try {
                        changed = FileWatcher.hasChanged(vfile);
                    } catch (FileNotFoundException e) {
                        // A missing file counts as unchanged, so the current configuration stays
                        // in place.
                        changed = false;
                    }
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, 
                                "onTimer", "this:{0} path:{1} changed:{2}", //NON-NLS
                                new Object[] {this, path, changed});
                    }
                    if (changed) {
                        hitDynamicChange = true;
                        // Stop all the flows while we manipulate the configuration...
                        PipeManager.stopFlows();
                        // Old connection definitions are removed first so entries dropped from the
                        // file do not survive the reload.
                        GlobalContext.zdelete("/config/connection/messaging", true);
                        // Load the new configuration definition...
                        MessagingConfigManager.resetConnectionConfigurations();
                        try {
                            String url = vfile.toURL().toExternalForm();
                            InputStream is = Connection.doGET(url).getResponseBodyInputStream();
                            ConfigLoader.loadFile(is, vfile.getAbsolutePath(), 
                                    GlobalContext.getContext(), new MapStack(2));                        
                        } catch (Exception e) {
                            // On a failed load the partly loaded tree is removed, leaving no
                            // messaging connections rather than a mix.
                            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onTimer", 
                                    "CWPZA5102", new Object[] {path, e}, e); //NON-NLS
                            GlobalContext.zdelete("/config/connection/messaging", true);
                        }
                    }
                }
            }
            // Runs on every tick while the broker is up, whether or not the configuration changed
            // or loaded, so flows stopped above are restarted here.
            PipeManager.startFlows();
        } else {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onTimer", //NON-NLS
                "Pipe manager skipped because broker is not running.", this); //NON-NLS
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
                    "onTimer", "EXIT this:{0}", this); //NON-NLS
        }
    }
}
