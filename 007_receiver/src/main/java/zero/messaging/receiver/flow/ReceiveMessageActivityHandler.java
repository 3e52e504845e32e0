/*
 * Puts the received message's contents and content type into the event result so the flow can
 * render them. The contents come from the message QueueReceiver stored in the request context, and
 * the content type comes from the contentType header it copied there.
 */
package zero.messaging.receiver.flow;

import java.util.logging.Level;
import java.util.logging.Logger;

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
   public void onReceiveMessageActivity() {
      boolean finer = _logger.isLoggable(Level.FINER);
      if (finer) LogHelper.log(
            _logger, Level.FINER, CLASS_NAME, "onReceiveMessageActivity", //
            "ENTRY this:{0}", //
            new Object[] { this });
      
      Object result = null;
      
      // Contents are read only when a message was stored for this request; otherwise result stays
      // null and null is published.
      if ( GlobalContext.zget("/request/messaging/message") != null ) {
         result = (Object) GlobalContext.zget(
            "/request/messaging/message#contents", null);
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
}
