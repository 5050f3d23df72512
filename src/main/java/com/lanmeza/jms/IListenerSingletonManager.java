/*
 * Contract for controlling one JMS listener: start it with a parameter map, stop or shut it down,
 * query its running and processing state, read its connection settings, and record which user
 * started or stopped it.
 */
package com.lanmeza.jms;

import com.lanmeza.log.ILog;

import java.util.Map;

public interface IListenerSingletonManager extends ILog {

    public static final String LISTENER_BEAN = "LISTENER_BEAN";

    void start(final Map<String, Object> paramsMap);

    boolean isRunning();

    boolean isProcessing();

    JMSMessageListenerContainer getContainer();

    void stop();

    void shutdown();

    void setStartUserName(String startUserName);

    void setStopUserName(String stopUserName);

    String getJMSServerUrl();

    String getDestinationName();

    int getInterval();

    int getConcurrentConsumers();

    String getStartUserName();

    String getStopUserName();
}
