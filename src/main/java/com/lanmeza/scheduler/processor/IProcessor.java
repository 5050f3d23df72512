package com.lanmeza.scheduler.processor;

import java.util.Map;

/**
 * Represents a pluggable processor
 * 
 */
public interface IProcessor {

    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * these two values.
     */
    static final String MONITORED_FOLDER = "MONITORED_FOLDER";
    static final String DONE_SUFFIX = "_Done.txt";

    /**
     * Triggers processor job
     */
    void process();

    /**
     * Returns the parameters required by Processor.
     */
    Map<String, Object> getParameters();

    /**
     * Sets the parameters required by Processor
     * 
     * @param parameters
     */
    void setParameters(Map<String, Object> parameters);

    /**
     * Whether Processor is processing request or not
     */
    public boolean isProcessing();

    /**
     * Sets processing of Processor. Can have two values: true if method
     * {@link #process()} is invoked and false if execution is completed.
     * 
     */
    void setProcessing(boolean processing);

    /**
     * Method is invoked when processor is destroyed. Any cleanup operation can
     * be invoked in this method.
     */
    void destroy();

}
