/*
 * Process-wide singleton that builds one ActiveMQ-backed Spring CachingConnectionFactory per
 * combination of server URL, user name and password, and caches it in a map. A factory is stored
 * only after a test connection succeeds. Failures are thrown as RuntimeException and are retried
 * from scratch on the next call. destroy releases all cached factories and empties the cache.
 */
package com.lanmeza.jms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.connection.CachingConnectionFactory;

public class JmsConnectionFactoryManager {

    private static final JmsConnectionFactoryManager instance =
            new JmsConnectionFactoryManager();

    private final Map<String, ConnectionFactory> cachedConnFactories = new HashMap<String, ConnectionFactory>();

    public static JmsConnectionFactoryManager getInstance() {
        return instance;
    }

    protected final Log logger = LogFactory.getLog(getClass());

    private static final String KEY_SEPARATOR = "~";

    public ConnectionFactory getJMSConnectionFactory(String jmsServerUrl) {
        return getJMSConnectionFactory(jmsServerUrl, null, null);
    }

    public ConnectionFactory getJMSConnectionFactory(String jmsServerUrl, String userName, String password) {

        // The key joins the three values with "~", and nulls are written as "null". URL U without
        // credentials gives "U~null~null", while an empty user name and password give "U~~". That
        // is a separate entry, even though both build an anonymous factory.
        String key = buildKey(jmsServerUrl, userName, password);
        if (cachedConnFactories.containsKey(key)) {
            return cachedConnFactories.get(key);
        }

        // This check runs only after the cache lookup, but no factory is ever stored for an empty
        // URL, so every null or empty URL is still rejected.
        if (jmsServerUrl == null || jmsServerUrl.isEmpty()) {
            throw new RuntimeException("Null or empty jmsServerUrl [" + jmsServerUrl + "] is not allowed");
        }

        try {
            ActiveMQConnectionFactory connectionFactory;

            if (userName != null && !userName.isEmpty()) {
                connectionFactory = new ActiveMQConnectionFactory(userName,
                        password, jmsServerUrl);
            } else {
                connectionFactory = new ActiveMQConnectionFactory(
                        jmsServerUrl);
            }

            // Set a unique client ID for the connection.
            connectionFactory.setClientID(UUID.randomUUID().toString());

            ActiveMQPrefetchPolicy prefetchPolicy = new ActiveMQPrefetchPolicy();
            // A queue prefetch of 0 makes ActiveMQ consumers pull messages one at a time on demand
            // instead of buffering them.
            prefetchPolicy.setQueuePrefetch(0);
            connectionFactory.setPrefetchPolicy(prefetchPolicy);

            CachingConnectionFactory cachedConnFactory = new CachingConnectionFactory(
                    connectionFactory);
            // Consumers are not reused across sessions; producers are.
            cachedConnFactory.setCacheConsumers(false);
            cachedConnFactory.setCacheProducers(true);

            // Trigger the connection to the JMS server
            Connection conn = cachedConnFactory.createConnection();
            // Closing a connection handed out by CachingConnectionFactory leaves its shared
            // underlying connection open, so this only proves the server is reachable before the
            // factory is cached.
            conn.close();

            cachedConnFactories.put(key, cachedConnFactory);

            return cachedConnFactory;
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to establish connection to the JMS server ["
                            + "url="
                            + jmsServerUrl
                            + ", userName="
                            + userName + "]", e);
        }
    }

    private String buildKey(String jmsServerUrl, String userName,
            String password) {
        return jmsServerUrl
                + JmsConnectionFactoryManager.KEY_SEPARATOR
                + userName
                + JmsConnectionFactoryManager.KEY_SEPARATOR
                + password;
    }

    /**
     * Either returns true or throws; it never returns false. It uses the cached factory for the
     * URL without credentials, so the first call also creates and caches that factory.
     */
    public boolean checkJMSServerConnection(String jmsServerUrl) {

        try {
            ConnectionFactory connectionFactory =
                    getJMSConnectionFactory(jmsServerUrl);
            // Trigger the connection to the JMS server
            Connection conn = connectionFactory.createConnection();
            conn.close();

            return true;
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to establish connection to the JMS server ["
                            + jmsServerUrl + "]", e);
        }
    }

    public void destroy() {
        // Each cached factory goes to JmsHelper.destroy before the map is cleared, so later
        // lookups build and test new factories.
        for (ConnectionFactory connectionFactory : cachedConnFactories.values()) {
            JmsHelper.destroy(connectionFactory);
        }
        cachedConnFactories.clear();
    }
}
