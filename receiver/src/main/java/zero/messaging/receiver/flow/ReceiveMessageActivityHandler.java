/*
 * Puts the received message's contents and content type into the event result so the flow can
 * render them. The contents come from the message QueueReceiver stored in the request context, and
 * the content type comes from the contentType header it copied there.
 */
package zero.messaging.receiver.flow;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.LogHelper;

/** 
 * Retrieve the contents of the requested message.
 */

public class ReceiveMessageActivityHandler {
   private static String CLASS_NAME = ReceiveMessageActivityHandler.class.getCanonicalName();
   private static Logger _logger = Logger.getLogger(CLASS_NAME);
   
   /**
    * Set result to render the message
    */
   public void onReceiveMessageActivity() throws JMSException {
      boolean finer = _logger.isLoggable(Level.FINER);
      if (finer) LogHelper.log(
            _logger, Level.FINER, CLASS_NAME, "onReceiveMessageActivity", //
            "ENTRY this:{0}", //
            new Object[] { this });
      
      Object result = null;
      
      // Contents are read only when a message was stored for this request; otherwise result stays
      // null and null is published.
      if ( GlobalContext.zget("/request/messaging/message") != null ) {
         result = contentsOf((Message) GlobalContext.zget("/request/messaging/message"));
      }
      
      // When the message carried no contentType property, the default of plain text in UTF-8 is
      // used.
      String contentType = (String) GlobalContext.zget(
            "/request/messaging/headers/contentType",
            "text/plain; charset=UTF-8");
      
      GlobalContext.zput("/event/result", result);
      GlobalContext.zput("/event/resultContentType", contentType);
      
      if (finer) LogHelper.log(
         _logger, Level.FINER, CLASS_NAME, "onReceiveMessageActivity", //
         "EXIT this:{0} result:{1} contentType:{2}", //
         new Object[] { this, result, contentType });
   }

   /**
    * The body of a text, bytes or object message; null for other kinds.
    */
   private static Object contentsOf(Message message) throws JMSException {
      if (message instanceof TextMessage) {
         return ((TextMessage) message).getText();
      } else if (message instanceof BytesMessage) {
         BytesMessage bytesMessage = (BytesMessage) message;
         bytesMessage.reset();
         byte[] body = new byte[(int) bytesMessage.getBodyLength()];
         bytesMessage.readBytes(body);
         return body;
      } else if (message instanceof ObjectMessage) {
         return ((ObjectMessage) message).getObject();
      }
      return null;
   }
}
