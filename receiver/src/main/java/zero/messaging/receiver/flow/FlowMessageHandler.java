/*
 * Answers a message event in a flow by rendering the view named in the event data: the name is
 * taken from /event/view, put into the request context for the view engine, and removed again
 * after rendering.
 */
package zero.messaging.receiver.flow;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.core.views.ViewEngine;

/** 
 * Generate the response for the flow by rendering the view named by the
 * event.
 */

public class FlowMessageHandler {
   private static String CLASS_NAME = FlowMessageHandler.class.getCanonicalName();
   private static Logger _logger = Logger.getLogger(CLASS_NAME);
   
   /**
    * Set result to render the intial view.
    */
   public void onMessage() {
      boolean finer = _logger.isLoggable(Level.FINER);
      if (finer) LogHelper.log(
            _logger, Level.FINER, CLASS_NAME, "onMessage", //
            "ENTRY this:{0}", //
            new Object[] { this });
      
      // We push the view name into the request context and call into the
      // view engine to render it.
      
      String viewName = (String) GlobalContext.zget("/event/view");
      if (_logger.isLoggable(Level.FINEST)) LogHelper.log(
            _logger, Level.FINEST, CLASS_NAME, "onMessage", //
            "this:{0} viewName:{1}", //
            new Object[] { this, viewName });

      // ViewEngine.render takes no arguments, so the view to render is passed to it only through
      // this request-context entry.
      GlobalContext.zput("/request/view", viewName);

      ViewEngine.render();
      
      // Removing the entry after rendering keeps this view name from reaching any later rendering
      // in the same request.
      GlobalContext.zdelete("/request/view");

      if (finer) LogHelper.log(_logger,
         Level.FINER, CLASS_NAME, "onMessage", //
         "EXIT this:{0}", //
         new Object[] { this });
   }
}
