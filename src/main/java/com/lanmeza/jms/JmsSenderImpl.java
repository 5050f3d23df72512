/*
 * Sends one message per call to a single JMS destination through Spring's JmsTemplate. The three
 * public send methods share sendMessage, which picks the JMS message type from the payload's
 * runtime class and copies a property map onto the message. The connection factory and destination
 * come either from the constructors, via JmsConnectionFactoryManager and JmsHelper, or from
 * setters. With setters, the destination can be resolved lazily by name through a
 * DestinationResolver.
 */
package com.lanmeza.jms;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.core.support.JmsGatewaySupport;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.util.Assert;

public class JmsSenderImpl extends JmsGatewaySupport implements JmsSender {

    public static final String DESTINATION_INFO_PROPERTY = "DESTINATION_INFO_PROPERTY";
    public static final String MESSAGE_PROPERTY = "MESSAGE_PROPERTY";
    public static final String EXCEPTION_PROPERTY = "EXCEPTION_PROPERTY";

    protected final Log log = LogFactory.getLog(getClass());

    private String destinationName;

    private Destination destination;

    private DestinationResolver destinationResolver;

    /**
     * A connection factory, plus either a destination or a destinationResolver with a
     * destinationName, must be set through setters before sending.
     */
    public JmsSenderImpl() {
        super();
    }

    public JmsSenderImpl(String destinationName, String jmsServerUrl) {
        this(destinationName, jmsServerUrl, null, null);
    }

    public JmsSenderImpl(String destinationName, String jmsServerUrl, String userName, String password) {

        // This is the instance cached by JmsConnectionFactoryManager, shared with every caller
        // that uses the same URL, user name and password.
        setConnectionFactory(JmsConnectionFactoryManager.getInstance()
                .getJMSConnectionFactory(jmsServerUrl, userName, password));

        setDestination(JmsHelper.getJMSDestination(jmsServerUrl, destinationName, userName, password));
        setDestinationName(destinationName);
    }

    @Override
    public boolean sendByteMessage(final byte[] content, final Map<String, Object> messageProperties) {
        return sendMessage(content, messageProperties);
    }

    @Override
    public boolean sendObjectMessage(final Serializable content, final Map<String, Object> messageProperties) {
        return sendMessage(content, messageProperties);
    }

    @Override
    public boolean sendTextMessage(final String content, final Map<String, Object> messageProperties) {
        return sendMessage(content, messageProperties);
    }

    /**
     * Returns true on success. Every failure, including one thrown inside the message creator, is
     * rethrown as RuntimeException naming the payload and destination, so false is never returned.
     */
    protected boolean sendMessage(final Object content, final Map<String, Object> messageProperties) {

        long start = System.currentTimeMillis();

        try {
            JmsTemplate jmsTemplate = getJmsTemplate();

            if (destination != null) {
                // Switches the template to publish/subscribe when the preset destination is a
                // topic; the flag then stays set on that template.
                if (destination instanceof Topic) {
                    jmsTemplate.setPubSubDomain(true);
                }
            }

            jmsTemplate.send(getDestination(), new MessageCreator() {

                @Override
                public Message createMessage(final Session session) throws JMSException {

                    Message message = null;

                    // Branch order matters: String and byte[] are both Serializable, so testing
                    // Serializable first would send them as object messages. A null payload
                    // matches no branch and fails at getClass() with NullPointerException, which
                    // the outer catch wraps.
                    if (content instanceof String) {
                        message = session.createTextMessage((String) content);
                    } else if (content instanceof byte[]) {
                        message = session.createBytesMessage();
                        ((BytesMessage) message).writeBytes((byte[]) content);
                    } else if (content instanceof Serializable) {
                        message = session.createObjectMessage();
                        ((ObjectMessage) message).setObject((Serializable) content);
                    } else {
                        throw new RuntimeException("Non-supported content type found: " + content.getClass().getName());
                    }

                    setMessageProperties(message, messageProperties);

                    return message;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(
                    "Error when sending [" + JmsHelper.convertToString(content)
                            + "] to the JMS destination [" + destinationName + "].",
                    e);
        }

        if (log.isInfoEnabled()) {
            log.info("Sent [" + content + "] to JMS destination [" + destinationName + "] "
                    + "successfully. Total time spent is " + (System.currentTimeMillis() - start) + " milliseconds.");
        }

        return true;
    }

    /**
     * A null message, a null map or an empty map leave the message unchanged. String, Integer and
     * Boolean values use typed setters. Any other value goes to setObjectProperty, which JMS
     * limits to primitive wrappers and strings and otherwise rejects with MessageFormatException.
     */
    public static void setMessageProperties(Message message, Map<String, Object> messageProperties) throws JMSException {

        if (message == null || messageProperties == null || messageProperties.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<String, Object>> iter = messageProperties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                message.setStringProperty(key, (String) value);
            } else if (value instanceof Integer) {
                message.setIntProperty(key, (Integer) value);
            } else if (value instanceof Boolean) {
                message.setBooleanProperty(key, (Boolean) value);
            } else {
                message.setObjectProperty(key, value);
            }
        }
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * Resolves once and caches the result in the field. Without a preset destination, a missing
     * resolver fails the Assert with IllegalArgumentException. The name is resolved with a null
     * session and pubSubDomain false, that is, as a queue.
     */
    public Destination getDestination() {

        if (destination == null) {
            Assert.notNull(destinationResolver, "'destinationResolver' must not be null");
            try {
                destination = destinationResolver.resolveDestinationName(null, destinationName, false);
            } catch (JMSException e) {
                throw new RuntimeException(
                        "Failed to resolve JMS Destination [destinationName=" + destinationName + "]",
                        e);
            }
        }

        return destination;
    }

    public DestinationResolver getDestinationResolver() {
        return destinationResolver;
    }

    public void setDestinationResolver(DestinationResolver destinationResolver) {
        this.destinationResolver = destinationResolver;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    @Override
    public void destroy() {
        // When the sender was built by a URL constructor, this factory is the shared one cached in
        // JmsConnectionFactoryManager.
        JmsHelper.destroy(getConnectionFactory());
    }
}
