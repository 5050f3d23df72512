package com.lanmeza.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for processing JMS Message.
 * 
 */
public abstract class MessageBaseProcessor implements MessageListener {
   protected final Log log = LogFactory.getLog(getClass());

/*[AKL_DESC]
* @see javax.jms.MessageListener#onMessage(javax.jms.Message)
[AKL_DESC]*/
@Override
public final void onMessage(Message message) {
   // Any Throwable from processMessage goes to handleException. The finally block acknowledges the
   // message in every case, whether processing succeeded or failed.
   try {
   	processMessage(message);
   	// Counted only when processMessage returns normally. Concurrent consumers share this
   	// listener, so counting and its progress log run one thread at a time.
   	synchronized (this) {
   		noOfMessagesProcessed++;
   		logTotalMessagesProcessed();
   	}
   } catch (Throwable e) {
   	handleException(message, e);
   } finally {
   	acknowledge(message);
   }
}

protected void acknowledge(Message message) {
	try {
		// An acknowledge failure is logged and never leaves onMessage.
		message.acknowledge();
	} catch (JMSException e) {
		log.fatal("FAILED to acknowledge JMS message [" + JmsHelper.convertToString(message) + "]", e);
	}
}

/**
 * Process JMS message. All logic is here.
 * 
 * @param message
 */
protected abstract void processMessage(Message message);

/**
 * Handle exception thrown from {@link #processMessage(Message)}
 * 
 * @param message
 * @param throwable
 */
protected abstract void handleException(Message message, Throwable throwable);

//*************************
private volatile int noOfMessagesProcessed = 0;
/**
 * Taken when the instance is constructed, not when the first message arrives.
 */
private long start = System.currentTimeMillis();

public int getNoOfMessagesProcessed() {
	return noOfMessagesProcessed;
}

public long getStartTime() {
	return start;
}

public String getTotalMessagesProcessedInfo() {
	// Whole minutes, truncated: 119999 ms shows as 1 minute.
	return "Total messages processed: " + noOfMessagesProcessed + ". Time elapsed: " + ((System.currentTimeMillis() - start) / (1000 * 60)) + " minutes.";
}

private void logTotalMessagesProcessed() {
   if (log.isInfoEnabled() && shouldLogTotalMessagesProcessed()) {
   	int i = getNoOfMessagesProcessed();
      // Logs on each multiple of the batch size: with 500, that is after messages 500, 1000 and
      // 1500.
      if (i > 0 && (i % getNoOfMessagesForEachLogging() == 0)) {
         log.info(getTotalMessagesProcessedInfo());
      }
   }
}

/**
 * Get no. of messages should be processed each time of logging process info -- total messages & time spent
 * 
 * @see #shouldLogTotalMessagesProcessed()
 * @return
 */
protected int getNoOfMessagesForEachLogging() {
	return 500;
}

/**
 * Should log total messages processed info or not <br>
 * Generic implementation -- SHOULD override on demand.
 * 
 * @return true
 */
protected boolean shouldLogTotalMessagesProcessed() {
   return true;
}
}
