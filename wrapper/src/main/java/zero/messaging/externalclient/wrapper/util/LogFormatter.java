/*
 * Formats each log record as a timestamp, then the source class or else the logger name, an
 * optional ::method and the thread id, followed on a new tab-indented line by the level and the
 * message inside brackets. Each instance reuses one Date, one argument array and one MessageFormat
 * across calls.
 */
package zero.messaging.externalclient.wrapper.util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A compact customized log formatter.
 */
public class LogFormatter extends Formatter {
    Date dat = new Date();
    private final static String lineSeparator = "\n";
    private final static String format = "{0,date,yyyy-MM-dd HH:mm:ss}";
    private static final String beginMessage = lineSeparator + "\t";
    private static final String LEFT_BRACKET = " [ ";
    private static final String endMessage = " ]" + lineSeparator;
    private static final String SPACE = " ";
    private static final String THREAD = " Thread-";
    private MessageFormat formatter;
    private Object args[] = new Object[1];

    public LogFormatter() {
        super();
        formatter = new MessageFormat(format);
    }

    /**
     * Synchronized because every call rewrites the shared dat and args and uses the single
     * MessageFormat; without it, concurrent calls could print another record's timestamp.
     */
    public synchronized String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();

        dat.setTime(record.getMillis());
        args[0] = dat;
        StringBuffer text = new StringBuffer(50);
        formatter.format(args, text, null);
        builder.append(text);
        builder.append(SPACE);
        // Falls back to the logger name when the record has no source class.
        if (record.getSourceClassName() != null) {
            builder.append(record.getSourceClassName());
        } else {
            builder.append(record.getLoggerName());
        }
        if (record.getSourceMethodName() != null) {
            builder.append("::");
            builder.append(record.getSourceMethodName());
        }

        builder.append(THREAD);
        builder.append(record.getThreadID());
        formatMessage(builder, record);

        if (record.getThrown() != null) {
            formatThrowable(builder, record);
        }

        return builder.toString();
    }

    private void formatMessage(StringBuilder builder, LogRecord record) {
        builder.append(beginMessage);
        builder.append(record.getLevel().getLocalizedName());
        builder.append(LEFT_BRACKET);
        // The inherited formatMessage(LogRecord) localizes the message and fills in its
        // parameters.
        String message = formatMessage(record);
        builder.append(message);
        builder.append(endMessage);
    }

    protected void formatThrowable(StringBuilder builder, LogRecord record) {
    }
}
