package com.lanmeza.jms;

import java.io.File;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Static helpers shared by the JMS classes: destinations, the default server URL, clean-up and
 * log texts.
 */
public class JmsHelper {

    protected static final Log log = LogFactory.getLog(JmsHelper.class);

    /**
     * System property that names the default JMS server URL.
     */
    public static final String JMS_SERVER_URL_PROPERTY = "jms.server.url";
    public static final String DEFAULT_JMS_SERVER_URL = "tcp://localhost:61616";

    /**
     * Deletes the file when it is there; a null file is ignored.
     */
    public static void deleteIfExisted(File file) {
        if (file != null && file.exists() && !file.delete()) {
            log.warn("Failed to delete file [" + file.getAbsolutePath() + "]");
        }
    }

    /**
     * Releases a connection factory that is a DisposableBean, such as a CachingConnectionFactory.
     * A failure is logged, not thrown.
     */
    public static void destroy(ConnectionFactory connectionFactory) {
        if (connectionFactory instanceof DisposableBean) {
            try {
                ((DisposableBean) connectionFactory).destroy();
            } catch (Exception e) {
                log.error("Failed to destroy connection factory [" + connectionFactory + "]", e);
            }
        }
    }

    /**
     * Resolves the destination name as ActiveMQ does: "topic://NAME" is a topic, "queue://NAME" or
     * a plain "NAME" a queue.
     */
    public static Destination getJMSDestination(String jmsServerUrl, String destinationName, String userName,
            String password) {
        return ActiveMQDestination.createDestination(destinationName, ActiveMQDestination.QUEUE_TYPE);
    }

    /**
     * Readable text of a message content or a JMS message; never throws.
     */
    public static String convertToString(Object object) {
        try {
            if (object instanceof byte[]) {
                return new String((byte[]) object);
            }
            if (object instanceof TextMessage) {
                return ((TextMessage) object).getText();
            }
        } catch (Exception e) {
            log.warn("Failed to convert [" + object + "] to string", e);
        }
        return String.valueOf(object);
    }

    /**
     * The default JMS server URL: the system property jms.server.url, or a broker on this machine.
     */
    public static String getJmsServerUrl() {
        return System.getProperty(JMS_SERVER_URL_PROPERTY, DEFAULT_JMS_SERVER_URL);
    }

    public static String getTimeSpentText(long start) {
        return "Time spent is " + (System.currentTimeMillis() - start) + " milliseconds.";
    }
}
