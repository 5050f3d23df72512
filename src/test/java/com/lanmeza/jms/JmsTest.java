/*
 * Exercises the JMS classes against one embedded ActiveMQ broker that starts once for the class on
 * a free local port, with every test sharing its URL. Sending is checked with a raw consumer, and
 * listening through a ListenerSingletonManager subclass whose container and listener the test
 * supplies. The connection factory manager must cache per URL and credentials, refuse empty or
 * unreachable URLs, and drop its cache on destroy. In tear-down the singleton factory manager is
 * destroyed before the broker stops.
 */
package com.lanmeza.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeza.Await;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sending, listening and connection factories against an embedded ActiveMQ broker on localhost.
 */
public class JmsTest {

    private static BrokerService broker;
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Without a shutdown hook the broker stops only in stopBroker.
        broker.setUseShutdownHook(false);
        // Port 0 lets the system pick a free port. The real port is only known once the broker has
        // started, so the URL is built after start.
        TransportConnector connector = broker.addConnector("tcp://localhost:0");
        broker.start();
        url = "tcp://localhost:" + connector.getConnectUri().getPort();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Cached factories are released while the broker can still be reached.
        JmsConnectionFactoryManager.getInstance().destroy();
        broker.stop();
    }

    /** Counts and keeps what it processes; a text starting with "fail" throws. */
    static class Processor extends MessageBaseProcessor {
        /**
         * Blocking queues let the test thread wait on poll with a timeout for what the listener
         * thread does.
         */
        final BlockingQueue<String> processed = new LinkedBlockingQueue<String>();
        final BlockingQueue<Throwable> failures = new LinkedBlockingQueue<Throwable>();
        final AtomicInteger acknowledged = new AtomicInteger();

        /**
         * Texts starting with "fail" throw so the test can see them arrive in handleException.
         */
        @Override
        protected void processMessage(Message message) {
            try {
                String text = ((TextMessage) message).getText();
                if (text.startsWith("fail")) {
                    throw new IllegalStateException(text);
                }
                processed.add(text);
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void handleException(Message message, Throwable throwable) {
            failures.add(throwable);
        }

        /**
         * Counts, then calls super so the broker still gets the acknowledgement. The test expects
         * both the processed and the failed message counted.
         */
        @Override
        protected void acknowledge(Message message) {
            acknowledged.incrementAndGet();
            super.acknowledge(message);
        }
    }

    static class Manager extends ListenerSingletonManager {
        /**
         * The same instance is returned for every start, so the queues collect results across the
         * queue and topic runs.
         */
        final Processor processor = new Processor();
        String stopFileDir;

        @Override
        protected JMSMessageListenerContainer newContainer() {
            JMSMessageListenerContainer container = new JMSMessageListenerContainer();
            // The test expects the stop file in this folder to be gone after stop.
            container.setStopFileDir(stopFileDir);
            return container;
        }

        @Override
        protected MessageListener getMessageListener(String jmsServerUrl, ConnectionFactory connFct,
                Destination jmsDestination, Map<String, Object> parameters) {
            return processor;
        }
    }

    @Test
    public void sendTextByteAndObjectMessagesWithProperties() throws Exception {
        ActiveMQConnectionFactory consumerFactory = new ActiveMQConnectionFactory(url);
        // ActiveMQ only deserializes ObjectMessage bodies from trusted packages, and the ArrayList
        // sent below lives in java.util.
        consumerFactory.setTrustedPackages(Arrays.asList("java.util"));
        Connection connection = consumerFactory.createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Both consumers exist before anything is sent. The non-durable topic consumer would
            // otherwise miss "news", while queued messages would wait.
            MessageConsumer queue = session.createConsumer(session.createQueue("send.queue"));
            MessageConsumer topic = session.createConsumer(session.createTopic("send.topic"));

            // One property each of String, Integer, Boolean and Double. Every message must carry
            // all four, read back with typed getters.
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("name", "scan");
            properties.put("pages", 3);
            properties.put("colour", true);
            properties.put("ratio", 1.5d);
            JmsSenderImpl sender = new JmsSenderImpl("send.queue", url);
            assertTrue(sender.sendTextMessage("hello", properties));
            assertTrue(sender.sendByteMessage("bytes".getBytes(), properties));
            assertTrue(sender.sendObjectMessage(new ArrayList<String>(Arrays.asList("object")), properties));

            // All three messages share one queue, so they arrive in send order. receive returns
            // null on timeout, which makes the cast or getText fail the test.
            TextMessage text = (TextMessage) queue.receive(5000);
            assertEquals("hello", text.getText());
            BytesMessage bytes = (BytesMessage) queue.receive(5000);
            byte[] content = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(content);
            assertArrayEquals("bytes".getBytes(), content);
            ObjectMessage object = (ObjectMessage) queue.receive(5000);
            assertEquals(Arrays.asList("object"), object.getObject());
            for (Message message : new Message[] { text, bytes, object }) {
                assertEquals("scan", message.getStringProperty("name"));
                assertEquals(3, message.getIntProperty("pages"));
                assertTrue(message.getBooleanProperty("colour"));
                assertEquals(1.5d, message.getDoubleProperty("ratio"), 0d);
            }

            assertTrue(new JmsSenderImpl("topic://send.topic", url).sendTextMessage("news", null));
            assertEquals("news", ((TextMessage) topic.receive(5000)).getText());
        } finally {
            connection.close();
        }
    }

    @Test
    public void listenOnQueueAndDurableTopic() throws Exception {
        final Manager manager = new Manager();
        manager.stopFileDir = tmp.getRoot().getPath();
        // The log file path is taken from this log4j configuration; the test only expects it to be
        // found.
        manager.setCfgLogFile("/META-INF/log/log4j.xml");
        Map<String, Object> parameters = ListenerSingletonManager.createParametersMap(url, "listen.queue");
        ((ListenerBean) parameters.get(IListenerSingletonManager.LISTENER_BEAN)).setStopFileName("stop.txt");
        try {
            manager.start(parameters);
            assertNotNull(manager.getLogFilePath());
            assertEquals(url, manager.getJMSServerUrl());
            assertEquals("listen.queue", manager.getDestinationName());
            try {
                // A second start while running must throw and leave the listener running.
                manager.start(parameters);
                fail("a running listener was started again");
            } catch (RuntimeException expected) {
                assertTrue(manager.isRunning());
            }

            JmsSenderImpl sender = new JmsSenderImpl("listen.queue", url);
            sender.sendTextMessage("one", null);
            sender.sendTextMessage("fail two", null);
            assertEquals("one", manager.processor.processed.poll(15, TimeUnit.SECONDS));
            assertEquals("fail two", manager.processor.failures.poll(15, TimeUnit.SECONDS).getMessage());
            // Only the successful message counts as processed; the failed one reached
            // handleException instead.
            assertEquals(1, manager.processor.getNoOfMessagesProcessed());
            // Acknowledgement happens on the listener thread after processing, so it is polled for
            // rather than asserted at once.
            Await.until("both messages are acknowledged", () -> manager.processor.acknowledged.get() == 2);

            // Created just before stop, which is expected to remove it.
            File stopFile = tmp.newFile("stop.txt");
            manager.stop();
            assertFalse(manager.isRunning());
            assertFalse(stopFile.exists());

            manager.start(ListenerSingletonManager.createParametersMap(url, "topic://listen.topic"));
            final TopicRegion topics = (TopicRegion) ((RegionBroker) broker.getRegionBroker()).getTopicRegion();
            // Sending before the durable subscription exists could lose the message, so the test
            // waits for the broker to register it.
            Await.until("the durable subscription exists", () -> !topics.getDurableSubscriptions().isEmpty());
            new JmsSenderImpl("topic://listen.topic", url).sendTextMessage("news", null);
            assertEquals("news", manager.processor.processed.poll(15, TimeUnit.SECONDS));
            assertEquals("topic://listen.topic", manager.getDestinationName());
            manager.stop();
        } finally {
            // Runs even when an assertion fails, so the listener never outlives the test.
            manager.shutdown();
        }
    }

    @Test
    public void connectionFactories() throws Exception {
        JmsConnectionFactoryManager factories = JmsConnectionFactoryManager.getInstance();
        try {
            // An empty URL is refused with a message starting "Null or empty jmsServerUrl".
            factories.getJMSConnectionFactory("");
            fail("an empty URL was taken");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Null or empty jmsServerUrl"));
        }

        ConnectionFactory factory = factories.getJMSConnectionFactory(url, "user", "secret");
        // The same URL and credentials return the cached instance. The same URL without
        // credentials gives a different one.
        assertSame(factory, factories.getJMSConnectionFactory(url, "user", "secret"));
        assertNotSame(factory, factories.getJMSConnectionFactory(url));
        assertTrue(factories.checkJMSServerConnection(url));

        int closedPort;
        // Binding port 0 and closing the socket leaves a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String deadUrl = "tcp://localhost:" + closedPort;
        try {
            factories.getJMSConnectionFactory(deadUrl);
            fail("a URL with no broker gave a factory");
        } catch (RuntimeException expected) {
            // The failure message names the unreachable URL as "url=...".
            assertTrue(expected.getMessage(), expected.getMessage().contains("url=" + deadUrl));
        }

        // destroy empties the cache, so the next request for the same key builds a new factory.
        factories.destroy();
        assertNotSame(factory, factories.getJMSConnectionFactory(url, "user", "secret"));
    }
}
