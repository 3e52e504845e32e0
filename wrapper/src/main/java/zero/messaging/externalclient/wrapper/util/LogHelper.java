package zero.messaging.externalclient.wrapper.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Provides wrappers around the java.util.logging.Logger logp methods,
 * including a variant that takes both parameters and a Throwable.
 */
public class LogHelper {
   
    public static void log(Logger logger, Level level, String sourceClass,
                           String sourceMethod, String msg) {
            logger.logp(level, sourceClass, sourceMethod, msg);
    }

    public static void log(Logger logger, Level level, String sourceClass,
                           String sourceMethod, String msg, Object param) {
            logger.logp(level, sourceClass, sourceMethod, msg, param);
    }

    public static void log(Logger logger, Level level, String sourceClass,
                           String sourceMethod, String msg, Object[] params) {
            logger.logp(level, sourceClass, sourceMethod, msg, params);
    }

    public static void log(Logger logger, Level level, String sourceClass,
                           String sourceMethod, String msg, Object param,
                           Throwable thrown) {
            log(logger, level, sourceClass, sourceMethod, msg, new Object[] { param },
                thrown);
    }

    public static void log(Logger logger, Level level, String sourceClass,
                           String sourceMethod, String msg, Throwable thrown) {
            logger.logp(level, sourceClass, sourceMethod, msg, thrown);
    }

    public static void log(Logger logger, Level level, String sourceClass,
                           String sourceMethod, String msg, Object[] params,
                           Throwable thrown) {
            if (thrown == null) {
                logger.logp(level, sourceClass, sourceMethod, msg, params);
            } else if (params == null) {
                logger.logp(level, sourceClass, sourceMethod, msg, thrown);
            }
            else {
                LogRecord lr = new LogRecord(level, msg);
                lr.setLoggerName(logger.getName());
                Logger rbLogger = getEffectiveLogger(logger);
                if (rbLogger != null ) {
                    lr.setResourceBundleName(rbLogger.getResourceBundleName());
                    lr.setResourceBundle(rbLogger.getResourceBundle());
                }
                lr.setSourceClassName(sourceClass);
                lr.setSourceMethodName(sourceMethod);                
                lr.setParameters(params);
                lr.setThrown(thrown);
                logger.log(lr);
            }
    }
    /**
     * This method finds the first logger in the parent chain of
     * loggers that has set its resource bundle name.
     * 
     * @param logger a Logger instance
     * @return Logger whose resource bundle name is set or null if none.
     */
    private static Logger getEffectiveLogger(Logger logger){
    	if (logger == null){
    		return null;
    	}
    	Logger parentLogger;
    	//find logger with non null resource bundle
    	do {
    		if (logger.getResourceBundleName() != null){
    			//bundle found
    			return logger;
    		}
    		parentLogger = logger.getParent();
    		logger = parentLogger;
    	}while (parentLogger != null);
    	return null;
    }
}
