package com.lanmeza.scheduler;

import com.lanmeza.log.ILog;
import com.lanmeza.scheduler.processor.IProcessor;

import java.util.Map;

/**
 * Business components will implement this interface to deal with single or multiple JOBs. <br>
 *
 * Each JOB (IProcessor instance) has its own JOB name & group name.
 */
public interface IScheduler extends ILog {
/** Parameter (String) for cron expression like 0 0/1 * * * ? -> runs every 1 minute */
String CRON_EXPRESSION = "CRON_EXPRESSION";

/**
 * Set processor to be executed by this scheduler.
 * 
 * @param processor
 */
void setProcessor(IProcessor processor);

/**
 * Start scheduler.
 * Params will be passed all the way to the actual process.
 * @param parameters - the details for the current scheduler object
 */
void start(Map<String, Object> parameters);

/**
 * Stop scheduler.
 */
void stop();

/**
 * Is the scheduler running or not.
 * 
 * @return
 */
boolean isRunning();

/**
 * Is the scheduler processing data.
 * 
 * @return
 */
boolean isProcessing();

/**
 * The name to identify the scheduler.
 * 
 * @return
 */
String getSchedulerName();

/**
 * The name to identify the scheduler.
 * 
 * @param schedulerName
 */
void setSchedulerName(String schedulerName);

/**
 * User who starts current scheduler
 */
String getStartUserName();

/**
 * Stored as given. BaseScheduler starts with an empty string rather than null.
 */
void setStartUserName(String startUserName);

/**
 * User who stops current scheduler
 */
String getStopUserName();

/**
 * Stored as given. BaseScheduler's start and stop never set either user name, so callers must
 * record them.
 */
void setStopUserName(String stopUserName);

/**
 * @return {@link IScheduler#start(Map)} parameters.
 */
Map<String, Object> getParameters();

/**
 * Set cron expression for current scheduler (like "0 0/1 * * * ?" for running every 1 minute).
 * Only applicable for {@link org.springframework.scheduling.quartz.CronTriggerBean} instances.
 * 
 * @param cronExpression
 */
void setCronExpression(String cronExpression);

/**
 * @return cron expression/pattern for scheduler e.g "0 0/1 * * * ?".
 */
String getCronExpression();

/**
 * Job Name (same pattern with Scheduler Name) but useful in case the current scheduler contains several jobs.
 * 
 * @param jobName
 */
void setJobName(String jobName);

/**
 * {@code processor} field to be set to {@code null} when {@link #stop()} is called.<br>
 * Default value is false to keep {@code processor} intact for the next {@link #start(Map)}.<br>
 * Set it to true to get a fresh {@code processor} instance.
 * 
 * @param setProcessorToNullWhenStop
 */
void setProcessorToNullWhenStop(boolean setProcessorToNullWhenStop);
}
