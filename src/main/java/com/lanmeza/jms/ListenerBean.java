/*
 * Plain settings holder for one JMS listener. It holds the server URL, destination, credentials,
 * consumer count, stop file name, an action code, the pause after an empty poll, and whether the
 * subscription is durable.
 */
package com.lanmeza.jms;

public class ListenerBean {

    /**
     * Default value for interval, in seconds.
     */
    public static final int NO_MESSAGE_RECEIVED_INTERVAL = 1; // seconds
    public static final String STOP_IMAGE_CONVERSION_LISTENER_FILE_NAME = "StopImageConversionListener.txt";

    private String jmsServerUrl;
    private String destinationName;
    private int action;
    private int interval = NO_MESSAGE_RECEIVED_INTERVAL;
    /**
     * One consumer unless set otherwise.
     */
    private int concurrentConsumers = 1;
    private String stopFileName;

    private String userName;
    private String password;
    /**
     * True by default; see setSubscriptionDurable for its effect on interval.
     */
    private boolean subscriptionDurable = true;

    public ListenerBean() {

    }

    public ListenerBean(String jmsServerUrl, String destinationName) {
        this.jmsServerUrl = jmsServerUrl;
        this.destinationName = destinationName;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getJmsServerUrl() {
        return jmsServerUrl;
    }

    public void setJmsServerUrl(String jmsServerUrl) {
        this.jmsServerUrl = jmsServerUrl;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public int getConcurrentConsumers() {
        return concurrentConsumers;
    }

    public void setConcurrentConsumers(int concurrentConsumers) {
        this.concurrentConsumers = concurrentConsumers;
    }

    public String getStopFileName() {
        return stopFileName;
    }

    public void setStopFileName(String stopFileName) {
        this.stopFileName = stopFileName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSubscriptionDurable() {
        return subscriptionDurable;
    }

    /**
     * Turning durability off also forces interval to 0, so setter order matters: setInterval(5)
     * then setSubscriptionDurable(false) leaves 0, while the reverse order leaves 5. Turning
     * durability on leaves interval unchanged.
     */
    public void setSubscriptionDurable(boolean subscriptionDurable) {
        this.subscriptionDurable = subscriptionDurable;
        if (subscriptionDurable == false) {
            interval = 0;
        }
    }
}
