/*
 * On each timer event this reads the queue and task names from the event context and checks the
 * queue for a waiting message over a home-broker JMS connection. If a message is found, it calls
 * Kicker.kick with the queue name, and a successful kick sets the immediate-reschedule flag. The
 * static failure list carries per-task state between timer runs: it changes which home-broker
 * config is requested and delays severe logging until a second consecutive connection failure. A
 * connection goes back to its pooling factory only when the check ends without an exception; after
 * an exception it is closed instead.
 */
package zero.messaging.kicker;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.kicker.Kicker;
import zero.messaging.connection.config.MessagingConfigManager;

public class QueueKicker
{
  private static final String CLASS_NAME = QueueKicker.class.getName();
  private static Logger _logger = 
    Logger.getLogger(CLASS_NAME,QueueKicker.class.getPackage().getName() + ".messages");
  
  /**
   * Event context key holding the name of the queue to check
   */
  public static final String QUEUE_NAME = "queueName";

  /**
   * Shared by all instances; holds task names whose most recent check threw ConnectionException,
   * and an entry is removed as soon as a later config lookup for that task succeeds.
   */
  public static Vector<String> homeBrokerFailureList = new Vector<String>();

  public void onTimer()
  {
    if(_logger.isLoggable(Level.FINER))
    {
     LogHelper.log(_logger,
                   Level.FINER,
                   CLASS_NAME,
                   "onTimer",
                   "ENTRY this:{0}",
                   new Object[]{this});
    }
    
    String queueName = (String) GlobalContext.zget("/event/queueName");
    String kickerName = (String) GlobalContext.zget("/event/_taskName");

    // With no queue name the check and kick are both skipped, so the immediate-reschedule flag is
    // never set for this event.
    if(queueName == null)
    {
      LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onTimer", "CWPZA5300",new Object[]{"/event/queueName"});
    }
    else
    {
      boolean reschedule = false;
      
      if(queueHasMessages(kickerName,queueName))
      {
        reschedule = kickReceiver(queueName);
      }
      
      //  If the receiver was kicked successfully, reschedule immediately so that
      //  further messages are handled one right after the other.
      if(reschedule)
      {
        GlobalContext.zput("/event/_immediateReschedule", true);
      }
    }

    if(_logger.isLoggable(Level.FINER))
    {
     LogHelper.log(_logger,Level.FINER,CLASS_NAME,"onTimer","EXIT this:{0}",new Object[]{this});
    }
  }  

  /**
   * @return true if the queue holds at least one message
   */
  private  boolean queueHasMessages(String kickerName,String queueName)
  {
    if(_logger.isLoggable(Level.FINER))
    {
      LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "queueHasMessages",
                    "ENTRY this:{0} queueName:{1}",
                    new Object[]{this,queueName});
    }

    boolean result = false;
    MessagingConfigManager.MessagingConnectionConfig connectionConfig = null;
    PoolingAwareConnectionFactory connectionFactory = null;
    Connection connection = null;
    // Read before the try so the catch block can tell a first failure from a repeated one.
    boolean failedBefore = homeBrokerFailureList.contains(kickerName);

    try
    {
      // The flag passed is true unless this task's previous check failed, in which case false is
      // passed.
      connectionConfig = MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig(!failedBefore);
      // Removed once the lookup succeeds, before connecting, so a ConnectionException later in
      // this attempt re-adds the name in the catch.
      homeBrokerFailureList.remove(kickerName);
      connectionFactory = connectionConfig.getConnectionFactory();
      Object configMap = GlobalContext.zget("/config/messaging/client/kickerCredentials");

      // Credentials must be absent or a Map; any other type logs CWPZA5305, creates no connection
      // and leaves the result false.
      if(configMap == null || (configMap instanceof Map))
      {
        connection = ConnectionHelper.createConnection(connectionFactory,(Map) configMap);
        Queue queue = (Queue) connectionConfig.getDestination(queueName,false);
        // The session is transacted so the receive-based check can be rolled back, leaving any
        // message on the queue for the kicked receiver.
        Session session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);

        try
        {
          connection.start();
          // Strategy 1 peeks with a queue browser, anything else receives and rolls back
          boolean useQueueBrowser = (((Long) GlobalContext.zget("/config/messaging/client/kickerStrategy",0L)).longValue() == 1L);

          if(_logger.isLoggable(Level.FINER))
          {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"queueHasMessages","this:{0} useQueueBrowser:{1}",new Object[]{this, useQueueBrowser});
          }
          
          if(useQueueBrowser)
          {
            QueueBrowser browser = session.createBrowser(queue);
  
            try
            {
              // A non-empty enumeration means at least one message is visible, without consuming
              // it.
              result = browser.getEnumeration().hasMoreElements();
            }
            finally
            {
              browser.close();
            }
          }
          else
          {
            try 
            {
             MessageConsumer consumer = session.createConsumer(queue);   
  
             try
              {
                // receiveNoWait returns null when no message is immediately available, so the
                // check never blocks the timer thread.
                result = consumer.receiveNoWait() != null;
              }
              finally
              {
                consumer.close();
              }
            }
            finally
            {
              // Rolled back even when receive or close throws, so a message taken for the check is
              // returned to the queue.
              session.rollback();
            }
          }
        }
        finally
        {
          // Only the session is closed here; the connection stays open so it can be returned to
          // the factory at the end.
          session.close();
        }
      }
      else
      {
        LogHelper.log(
          _logger,
          Level.SEVERE,
          CLASS_NAME,
          "onTimer",
          "CWPZA5305",
          new Object[]{"/config/messaging/client/kickerCredentials"});
      }
    }
    catch(ConnectionException ex)
    {
      // A first failure is not logged; CWPZA5301 is logged only when the previous check for this
      // task also failed, and the name is re-added either way.
      if(failedBefore)
        LogHelper.log(
           _logger,
           Level.SEVERE,
           CLASS_NAME,
           "onTimer",
           "CWPZA5301",
           new Object[]{ex},
           ex);
      homeBrokerFailureList.add(kickerName);

      try
      {
        if(connection != null)
        {
          connection.close();
        }

        // Clearing the reference stops the connection from being returned to the pool after it was
        // closed or failed.
        connection = null;
      }
      catch(JMSException ex2)
      {
        LogHelper.log(
          _logger,
           Level.SEVERE,
           CLASS_NAME,
           "onTimer",
           "CWPZA5303",
           new Object[]{ex2},
           ex2);

        connection = null;
      }
      finally
      {
        connection = null;
      }
    }
    catch(JMSException ex)
    {
      LogHelper.log(
         _logger,
         Level.SEVERE,
         CLASS_NAME,
         "onTimer",
         "CWPZA5302",
         new Object[]{ex},
         ex);

      try
      {
        if(connection != null)
        {
          connection.close();
        }
        connection = null;
      }
      catch(JMSException ex2)
      {
        LogHelper.log(
           _logger,
           Level.SEVERE,
           CLASS_NAME,
           "onTimer",
           "CWPZA5304",
           new Object[]{ex2},
           ex2);

        connection = null;
      }
      finally
      {
        connection = null;
      }
    }

    // Non-null only when no exception occurred, so only connections that completed the check are
    // handed back for reuse.
    if(connection != null)
    {
      connectionFactory.returnConnection(connection);
    }

    if(_logger.isLoggable(Level.FINER))
    {
      LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "queueHasMessages",
                    "EXIT this:{0} result:{1}",
                    new Object[]{this,result});
    }

    return result;
  }
  
  private  boolean kickReceiver(String queueName)
  {
    if(_logger.isLoggable(Level.FINER))
    {
      LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "kickReceiver",
                    "ENTRY this:{0} queueName:{1}",
                    new Object[]{this,queueName});
    }
      
    //  Kick
    Map<String,String> kickData = new HashMap<String,String>();
    kickData.put(QUEUE_NAME,queueName);
    // The kick's outcome becomes onTimer's reschedule decision: true asks for an immediate next
    // run.
    boolean success = Kicker.kick(kickData);

    if(_logger.isLoggable(Level.FINER))
    {
      LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "kickReceiver",
                    "EXIT this:{0} success:{1}",
                    new Object[]{this,success});
    }

    return success;
  }
}
