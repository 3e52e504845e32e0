package zero.messaging.externalclient.wrapper.util;

/**
 * Exception Utilities
 */
public class ExceptionUtils {
    /**
     * Get root cause of a Throwable
     * 
     * @param t Throwable to retrieve root cause of
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable nextCause = t;
        Throwable cause = t;
        while ((nextCause = cause.getCause()) != null) {
            cause = nextCause;
        }
        return cause;
    }
}
