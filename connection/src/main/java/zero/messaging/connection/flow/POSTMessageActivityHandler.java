/*
 * Posts one message from the current event to a messaging destination. It reads the destination,
 * an optional broker, the content type and the inputs from the GlobalContext event, and sets them
 * on a POST Connection. It then asks for the response status so that the send takes place, though
 * the status value is not used. Connection and I/O failures propagate to the caller.
 */
package zero.messaging.connection.flow;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.messaging.connection.MessagingTransport;

public class POSTMessageActivityHandler
{
    private static String CLASS_NAME = POSTMessageActivityHandler.class.getCanonicalName();
    /**
     * Log messages are looked up in a resource bundle named after the MessagingTransport package
     * plus ".messages".
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME, MessagingTransport.class.getPackage().getName() + ".messages");
    public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=UTF-8";
    public static final String JMS_CONTENT_TYPE = "contentType";

    public void onPOSTMessageActivity()
	throws ConnectionException, IOException
    {
	// The level checks skip building the argument arrays when tracing is off.
	if(_logger.isLoggable(Level.FINER))
	{
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOSTMessageActivity", "ENTRY this:{0}", new Object[]{this});
	}

	// get destination
	String destination = (String)GlobalContext.zget("/event/attributes#destination");
	String broker = (String)GlobalContext.zget("/event/attributes#broker");

	if(_logger.isLoggable(Level.FINEST))
	{
	    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "onPOSTMessageActivity", "this:{0} destination:{1} broker:{2}", new Object[]{this, destination, broker});
	}

	// configure the connection for messaging
	Connection conn = new Connection(destination, Connection.Operation.POST);
	// Without a broker, null is passed as the messaging configuration; otherwise the broker value
	// is stored under the connectionConfig key.
	Map<String, Object> protocolConfig = null;
	if(broker != null)
	{
	    protocolConfig = new HashMap<String, Object>();
	    protocolConfig.put("connectionConfig", broker);
	}
	conn.setProtocolConfiguration("messaging", protocolConfig);
	// The event's content type, or text/plain UTF-8 when it is absent, is sent as the contentType
	// header.
	conn.addRequestHeader(JMS_CONTENT_TYPE, GlobalContext.zget("/event/contentType", DEFAULT_CONTENT_TYPE));

	// put the raw body into the connection
	List<Object> inputs = (List<Object>)GlobalContext.zget("/event/inputs");
	// Only the first input is sent. A null list gives a null body, while an empty list throws
	// IndexOutOfBoundsException.
	conn.setRequestBody((inputs != null? inputs.get(0): null));

	// make the connection
	conn.getResponse().getResponseStatus();

	// This exit trace is reached only when the send returns without throwing.
	if(_logger.isLoggable(Level.FINER))
	{
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOSTMessageActivity", "EXIT this:{0}", new Object[]{this});
	}
    }
}
