package zero.messaging.externalclient.wrapper.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;

/**
 * Description: Behavior of log configurable via the logging configuration
 * properties. The configuration properties are as follows:<BR>
 * <BLOCKQUOTE>
 * <CODE><EM>%classname%</EM>.pattern</CODE> = <EM>Specify pattern for log file
 * name</EM>
 * <BR>
 * <CODE><EM>%classname%</EM>.count</CODE> = <EM>The number of log files
 * to rotate through.</EM>
 * &nbsp;Default = 1.&nbsp;<BR>
 * <CODE><EM>%classname%</EM>.limit</CODE> = <EM>The file size limit in
 * bytes.</EM>
 * &nbsp;Default = 0.&nbsp;<BR>
 * </BLOCKQUOTE>
 * <BR>
 * <B>Example:</B>
 * <PRE>
 * zero.messaging.externalclient.wrapper.util.LogHandler.pattern = /test/test.log
 * zero.messaging.externalclient.wrapper.util.LogHandler.count = 5
 * zero.messaging.externalclient.wrapper.util.LogHandler.limit = 10000
 * </PRE>
 */

public class BaseFileHandler extends FileHandler {
    public BaseFileHandler(Class<?> clazz) throws SecurityException,
            IOException {
        super(getPattern(clazz), getLimit(clazz), getCount(clazz));

    }

    private static String getPattern(@SuppressWarnings("rawtypes") Class clazz) {
        String pattern;

        LogManager manager = LogManager.getLogManager();
        String cname = clazz.getName();

        // get file name pattern from log configuration
        pattern = manager.getProperty(cname + ".pattern");
        if (pattern == null)
            pattern = "%h/java%u.log"; // default pattern

        // FileHandler's %h and %t stand for the home and temporary directories: put them in place
        if (pattern.startsWith("%h") || pattern.startsWith("%t"))
            pattern = System.getProperty(pattern.startsWith("%h") ? "user.home" : "java.io.tmpdir") + pattern.substring(2);

        if (!pattern.startsWith("/") && !pattern.startsWith("\\")) {
            String root = System.getProperty("zero.root");
            if (root == null) {
                root = System.getProperty("user.dir");
                // log directory not specified. using current working directory
                // as root
                System.err.println("zero.root is not defined, using " + root);
            }
            pattern = root + "/" + pattern;

        }
        File logFile = new File(pattern);
        File logDir = logFile.getParentFile();
        if (logDir != null)
            logDir.mkdirs();
        return pattern;
    }

    private static int getLimit(@SuppressWarnings("rawtypes") Class clazz) {
        int limit;
        String cname = clazz.getName();

        // get log file size limit from log configuration properties
        limit = getIntProperty(cname + ".limit", 0);
        if (limit < 0)
            limit = 0;
        return limit;
    }

    /**
     * Get count from log configuration properties, default = 1
     */
    private static int getCount(@SuppressWarnings("rawtypes") Class clazz) {
        int count;
        String cname = clazz.getName();

        // get count from log configuration properties, default 1
        count = getIntProperty(cname + ".count", 1);
        if (count <= 0)
            count = 1;
        return count;
    }

    /**
     * Utility method. Retrieves a specified logging property int value.
     *
     * @param name property name
     * @param defaultValue value to return if property does not exist, or
     *            exception occurs parsing property
     */
    protected static int getIntProperty(String name, int defaultValue) {
        LogManager manager = LogManager.getLogManager();
        String val = manager.getProperty(name);
        if (val == null)
            return defaultValue;
        try {
            return Integer.parseInt(val.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

}
