package com.lanmeza.jms;

import com.lanmeza.log.BaseLog;

import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.springframework.util.ClassUtils;

/**
 * Manage singleton JMS message listener object.
 * 
 */
public abstract class ListenerSingletonManager extends BaseLog implements IListenerSingletonManager {
   /**
    * Holds the current container; setupContainer shuts down the earlier one before replacing it,
    * and every accessor here treats null as not yet set up.
    */
   private JMSMessageListenerContainer container = null;

   private String jmsServerUrl;
   private String destinationName;
   private String userName;
   private String password;

protected abstract JMSMessageListenerContainer newContainer();
protected abstract MessageListener getMessageListener(String jmsServerUrl, ConnectionFactory connFct, Destination jmsDestination, Map<String, Object> parameters);

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#start(java.util.Map)
[AKL_DESC]*/
@Override
public void start(Map<String, Object> parameters) {
	// The map is required because setupContainer reads the listener bean from it.
	if (parameters == null) throw new NullPointerException("Null parameters map is not allowed.");
	initLogIfNeeded();
	
	// Starting a container that is still running is refused; stop() must be called first.
	if (container != null && container.isRunning()) throw new RuntimeException("Listener is running. Please stop it first.");
	if (container != null && container.isRunning()) throw new RuntimeException("Current listener instance is processing. Please wait until it finishes.");
	
	//-------------------------------
	container = setupContainer(parameters);

	// initialize has to come before start. The container is built with auto startup off, so it
	// consumes nothing until start is called here.
	container.initialize();
	container.start();
}

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#stop()
[AKL_DESC]*/
@Override
public void stop() {
	if (container != null) {
		container.stop();
		
		//-----------------------------------------------------
		//While #isProcessing() returns true, the listener MUST not be shutdown
		String className = ClassUtils.getShortName(container.getClass());

	// Blocks the caller, polling every SLEEP_TIME seconds, and returns only once the container
	// reports it is no longer running.
	while (container.isRunning()) {
		try {
			if (log.isDebugEnabled()) log.debug("Start sleeping " + SLEEP_TIME + " seconds for " + className + " to stop completely...");
			// SLEEP_TIME is in seconds, so 3 becomes 3000 ms.
			Thread.sleep(SLEEP_TIME * 1000);
		} catch (Exception e) {
			log.error("Error when sleeping for " + className + " to stop completely", e);
			// Only an interrupt gets here: it is kept for the caller, who stops waiting.
			Thread.currentThread().interrupt();
			return;
		}
	}
		log.info("Stopped container [" + container + "] successfully.");
	}   
}

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#shutdown()
[AKL_DESC]*/
@Override
public void shutdown() {
	if (container != null) {
		// Shutdown failures are logged, not rethrown, so setupContainer can call shutdown()
		// whether or not a container exists.
		try {
			container.shutdown();
			log.info("Shut down container [" + container + "] successfully.");
		} catch (Exception e) {
			log.error("Error when shutting down container " + container, e);
		}
	}
}

/**
 * Sets up message listener container for application to consume incoming messages from other applications and systems.
 * Any previous container is shut down first.
 * @param parameters - must contain a {@code ListenerBean} under key "LISTENER_BEAN"
 * @return the new JMSMessageListenerContainer instance.
 */
@SuppressWarnings("unchecked")
protected JMSMessageListenerContainer setupContainer(Map<String, Object> parameters) {
	// Only the bean under "LISTENER_BEAN" is read; createParametersMap builds a map of this shape.
	ListenerBean bean = (ListenerBean)parameters.get(LISTENER_BEAN);
	if (bean == null) throw new NullPointerException("Null ListenerBean instance found.");
	
	// Kept in fields so getJMSServerUrl and getDestinationName report the last configured values.
	jmsServerUrl = bean.getJmsServerUrl();
	destinationName = bean.getDestinationName();
	userName = bean.getUserName();
	password = bean.getPassword();

	//----------------------------
	shutdown();
	// The shutdown() call just above has already handled any earlier container before this field
	// is overwritten.
	container = newContainer();
	// Auto startup is off so that start() controls when consuming begins, after initialize.
	container.setAutoStartup(false);
	container.setSessionTransacted(false);
	// Minimum and maximum both come from getConcurrentConsumers, so the pool is fixed in size: a
	// value of 4 gives exactly four consumers.
	container.setConcurrentConsumers(bean.getConcurrentConsumers());
	container.setMaxConcurrentConsumers(bean.getConcurrentConsumers());
	container.setSessionAcknowledgeMode(Session.AUTO_ACKNOWLEDGE); //Messages will be acknowledged by JMS consumer
	container.setInterval(bean.getInterval());

	// A null stop file name leaves the container's own value unchanged.
	if (bean.getStopFileName() != null) {
		container.setStopFileName(bean.getStopFileName());
	}

	//Fixed receive timeout
	container.setReceiveTimeout(3000);

	// Cache level 0 caches no connections, sessions or consumers.
	container.setCacheLevel(JMSMessageListenerContainer.CACHE_NONE); //No caching

	ConnectionFactory connectionFactory = getJMSConnectionFactory(jmsServerUrl, userName, password);
	container.setConnectionFactory(connectionFactory);
	
	Destination destination = getJMSDestination(jmsServerUrl, destinationName, userName, password);
	container.setDestination(destination);

	// The listener is created after the factory and destination so that both can be passed to it.
	MessageListener messageListener = this.getMessageListener(jmsServerUrl, connectionFactory, destination, parameters);
	container.setMessageListener(messageListener);

	/*Note that JMS allows clients to create durable topic subscriptions which survive the clients' disconnection. 
   Applications which set the durableSubscriptionName property simply assume that this behavior is wanted. 
   To avoid possible confusion, the DefaultMessageListenerContainer enforces that either both of these properties are specified or neither of them. */
	if (destination instanceof Topic) {
		// Topics need pub/sub mode. Queue destinations keep the container default.
		container.setPubSubDomain(true); //Topic listener 

		boolean durable = bean.isSubscriptionDurable();
		if (durable) {
			container.setSubscriptionDurable(true);
			// Reads the listener set above, so setMessageListener must run first. Client id and
			// subscription name are both the listener class name, so managers that use the same
			// listener class share one durable identity.
			container.setClientId(container.getMessageListener().getClass().getName());
			container.setDurableSubscriptionName(container.getMessageListener().getClass().getName());
		}
	}

	// Stored on the container so getStringParamFromListener can read from the running listener's
	// map.
	container.setParamsMap(parameters);
	//-------------------------
	
	return container;
}

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#getContainer()
[AKL_DESC]*/
@Override
public JMSMessageListenerContainer getContainer() {
	return container;
}

/**
 * Get the JMSConnectionFactory instance
 *
 * @param jmsServerUrl - the JMS URL
 * @return the JMSConnectionFactory instance
 */
protected ConnectionFactory getJMSConnectionFactory(String jmsServerUrl) {
	return JmsConnectionFactoryManager.getInstance().getJMSConnectionFactory(jmsServerUrl);
}

/**
 * Get the JMSConnectionFactory instance
 *
 * @param jmsServerUrl - the JMS URL
 * @return the JMSConnectionFactory instance
 */
protected ConnectionFactory getJMSConnectionFactory(String jmsServerUrl, String userName, String password) {
	return JmsConnectionFactoryManager.getInstance().getJMSConnectionFactory(jmsServerUrl, userName, password);
}

/**
 * Get the JMS Destination instance for the specified destination name in the specified JMS URL
 *
 * @param jmsServerUrl
 * @param destinationName
 * @return
 */
protected Destination getJMSDestination(String jmsServerUrl, String destinationName, String userName, String password) {
	return JmsHelper.getJMSDestination(jmsServerUrl, destinationName, userName, password);
}

private String startUserName = "";
private String stopUserName = "";

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#getStartUserName()
[AKL_DESC]*/
@Override
public String getStartUserName() {
	return startUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#setStartUserName(String)
[AKL_DESC]*/
@Override
public void setStartUserName(String startUserName) {
	this.startUserName = startUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#getStopUserName()
[AKL_DESC]*/
@Override
public String getStopUserName() {
	return stopUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.jms.IListenerSingletonManager#setStopUserName(String)
[AKL_DESC]*/
@Override
public void setStopUserName(String stopUserName) {
	this.stopUserName = stopUserName;
}

@Override
public boolean isRunning() {
	return container != null && container.isRunning();
}

@Override
public boolean isProcessing() {
	// Here it returns the same value as isRunning.
	return container != null && container.isRunning(); //Not 100% accurate -- container.isRunning() may not indicate a processing
}

protected static String getStringParam(Map<String, Object> parameters, String paramKey) {
	// A missing key or a non-String value both give null rather than an exception.
	Object object = parameters.get(paramKey);
	if (object != null && object instanceof String) return (String)object;
	
	return null;
}

/**
 * Create parameters map.
 * 
 * @param jmsServerUrl
 * @param destinationName
 * @return a new map holding a {@code ListenerBean} for the given URL and destination
 */
public static Map<String, Object> createParametersMap(String jmsServerUrl, String destinationName) {
	Map<String, Object> parameters = new HashMap<String, Object>();
	ListenerBean bean = new ListenerBean(jmsServerUrl, destinationName);
	parameters.put(LISTENER_BEAN, bean);
	
	return parameters;
}

/**
 * Get string value of paramKey in the parameters of current listener.
 * 
 * @param paramKey
 * @return <code>null</code> when not found
 */
public String getStringParamFromListener(String paramKey) {
	if (container != null && container.getParamsMap() != null) {
		Map<String, Object> parameters = container.getParamsMap();
		Object object = parameters.get(paramKey);
		if (object != null && object instanceof String) return (String)object;
	}
	
	return null;
}

@Override
public String getJMSServerUrl() {
	// Falls back to the default until setupContainer has stored a URL.
	if (jmsServerUrl != null) return jmsServerUrl;

	return getDefaultJmsServerUrl();
}

protected String getDefaultJmsServerUrl() {
	return JmsHelper.getJmsServerUrl();
}

@Override
public String getDestinationName() {
	if (destinationName != null) return destinationName;

	return getDefaultDestinationName();
}

protected String getDefaultDestinationName() {
	return "";
}

@Override
public int getInterval() {
	// Before the first setup, the interval and the consumer count both report 1.
	if (container != null) return container.getInterval();
	
	return getDefaultInterval();
}

@Override
public int getConcurrentConsumers() {
	if (container != null) return container.getConcurrentConsumers();
	
	return 1;
}

protected int getDefaultInterval() {
	return ListenerBean.NO_MESSAGE_RECEIVED_INTERVAL;
}

public String getUserName() {
	return userName;
}

public void setUserName(String userName) {
	this.userName = userName;
}

/**
 * In seconds; stop() multiplies by 1000.
 */
private static final int SLEEP_TIME = 3;

}
