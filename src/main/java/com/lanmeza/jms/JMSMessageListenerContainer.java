/*
 * Spring DefaultMessageListenerContainer that logs on start and stop, keeps receive errors from
 * escaping the listener loop, and pauses between empty polls. A stop file, located from
 * stopFileDir and stopFileName, is deleted when stop runs. The interval and params map are plain
 * settings supplied by whoever builds the container.
 */
package com.lanmeza.jms;

import java.io.File;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class JMSMessageListenerContainer extends DefaultMessageListenerContainer {
    protected final Log log = LogFactory.getLog(getClass());

    private int interval;

    private Map<String, Object> paramsMap;

    private String stopFileName;
    private String stopFileDir;

    /**
     * Starts listening on the JMS destination.
     */
    @Override
    public void start() throws JmsException {

        if (log.isInfoEnabled()) {
            log.info("===================================================================");
            log.info("START LISTENING ON JMS DESTINATION [" + getDestinationDescription() + "]...");
        }

        super.start();
    }

    /**
     * Stops listening and deletes the stop file, if any.
     */
    @Override
    public void stop() throws JmsException {
        super.stop();

        File stopFile = getStopFile();
        JmsHelper.deleteIfExisted(stopFile);

        if (log.isInfoEnabled()) {
            log.info("STOPPED LISTENING ON JMS DESTINATION ["
                    + getDestinationDescription() + "] successfully.");
            log.info("===================================================================");
        }
    }

    /**
     * Logs receiving errors instead of propagating them; waits for the
     * recovery interval when a JMSException occurs.
     */
    @Override
    protected boolean receiveAndExecute(final Object invoker, final Session session,
            final MessageConsumer consumer) throws JMSException {

        // Any exception, JMSException included, is logged and swallowed, and the method then
        // reports true, the value Spring uses for a received message. Only a JMSException adds a
        // wait of getRecoveryInterval milliseconds, so after a lost connection this consumer
        // pauses 30 s before its next receive attempt instead of looping at once.
        try {
            return super.receiveAndExecute(invoker, session, consumer);
        } catch (final Exception e) {
            log.error("Unexpected error when calling receiveAndExecute", e);
            if (e instanceof JMSException) {
                sleepWhenLostConnection();
            }
            return true;
        }
    }

    private void sleepWhenLostConnection() {
        try {
            Thread.sleep(getRecoveryInterval());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the container thread still sees the interruption
            // after the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Default value: 30s
     */
    protected long getRecoveryInterval() {
        // 30 × 1000 = 30000 ms; subclasses can override this to change the pause.
        return 30L * 1000;
    }

    @Override
    protected void noMessageReceived(final Object invoker, final Session session) {
        super.noMessageReceived(invoker, session);
        // A zero or negative interval adds no pause. Example: interval 1 sleeps 1 × 1000 = 1000 ms
        // on the consumer thread after each empty receive.
        if (interval > 0) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("No message found. Start sleeping " + interval + " seconds..." + "[Thread -> "
                            + Thread.currentThread().getId() + "]");
                }
                Thread.sleep(interval * 1000);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public File getStopFile() {

        // A null or empty name means there is no stop file, so this returns null. Otherwise the
        // name is trimmed and joined to the directory with the platform separator: directory "d"
        // and name " stop.txt " give "d", the separator, then "stop.txt".
        if (stopFileName == null || stopFileName.isEmpty()) {
            return null;
        }

        return new File(getStopFileDir() + File.separator + stopFileName.trim());
    }

    public String getStopFileName() {
        return stopFileName;
    }

    public void setStopFileName(final String stopFileName) {
        this.stopFileName = stopFileName;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(final int interval) {
        this.interval = interval;
    }

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    public void setParamsMap(final Map<String, Object> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public String getStopFileDir() {
        return stopFileDir;
    }

    public void setStopFileDir(final String stopFileDir) {
        this.stopFileDir = stopFileDir;
    }

}
