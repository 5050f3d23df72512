package com.lanmeza.scheduler;

import com.lanmeza.jms.JmsHelper;
import com.lanmeza.log.BaseLog;
import com.lanmeza.scheduler.processor.IProcessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.springframework.scheduling.quartz.CronTriggerBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerBean;

/**
 * Base implementation for scheduler.
 * 
 */
public abstract class BaseScheduler extends BaseLog implements IScheduler {
   /**
    * Empty until start, which stores whatever map it is given, null included.
    */
   protected Map<String, Object> parameters = Collections.emptyMap();
   private Scheduler scheduler;
   private Trigger trigger;
   private IProcessor processor;
   private String startUserName = "";
   private String stopUserName = "";
   /**
    * Volatile so that isRunning on another thread sees what start and stop set.
    */
   private volatile boolean running = false;

   /**
    * Fires at second 0 of every minute.
    */
   private String cronExpression = "0 0/1 * * * ?"; //Default scheduler runs every 1 minute

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#start(java.util.Map)
[AKL_DESC]*/
@Override
public void start(Map<String, Object> parameters) {
	long start = System.currentTimeMillis();
	
   initLogIfNeeded();

   this.parameters = parameters;

   // A non-empty value in the parameters wins; otherwise the current field value is kept.
   cronExpression = getCronExpression(parameters);

   try {
   	if (log.isInfoEnabled()) {
   		log.info("===================================================================");
   		log.info("TRY to start [" + getSchedulerName() + "] with cron expression [" + cronExpression + "]..."); 
   	}

		// Scheduler, trigger and processor are created only while still null, so a restart reuses
		// them.
		setUpIfNeeded(parameters);

		// The job detail is rebuilt on each start and attached to the trigger before either is
		// registered.
		JobDetail jobDetail = buildJobDetail(trigger, processor, cronExpression);

		// replace=true overwrites the job of the same name and group left by an earlier start.
		scheduler.addJob(jobDetail, true);
		// A trigger left from an earlier start is rescheduled rather than added, because Quartz
		// rejects a second trigger with the same name and group.
		boolean existingTrigger = scheduler.getTrigger(trigger.getName(), trigger.getGroup()) != null;
		if (!existingTrigger) {
			scheduler.scheduleJob(trigger);
		} else { // update existing schedule
			scheduler.rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
		}

		//Print all group names and their trigger names --------------------
		String[] gnames = scheduler.getJobGroupNames();
		for (int i = 0; i < gnames.length; i++) {
			String[] tnames = scheduler.getTriggerNames(gnames[i]);
			log.info("Trigger names of group [" + gnames[i] + "]: " + Arrays.asList(tnames));
		}
		//------------------------------------------------------------------

		scheduler.start(); 

		// Undoes the pauseJob from stop(), so a restart on the same scheduler fires again.
		scheduler.resumeJob(getJobName(), getGroupName());
		//----------------------------------
   } catch (Exception e) {
		// Any failure is rethrown unchecked, and running stays false.
		throw new RuntimeException("Failed to start " + getSchedulerName(), e);
   }

   running = true;
   
   if (log.isInfoEnabled()) {
   	log.info("FINISHED starting [" + getSchedulerName() + "] with cron expression [" + cronExpression + "]. " + JmsHelper.getTimeSpentText(start)); 
   	log.info("===================================================================");
   }
}

/**
 * Build POJO JOB detail with the specified details.
 *
 * @param trigger
 * @param processor
 * @param cronExpression
 * @return the JobDetail instance
 * @throws Exception
 */
protected JobDetail buildJobDetail(Trigger trigger, IProcessor processor, String cronExpression) throws Exception {
	MethodInvokingJobDetailFactoryBean jobDetailBean = new MethodInvokingJobDetailFactoryBean();
	jobDetailBean.setTargetObject(processor);
	// The processor is invoked through a method named "process" on the target object.
	jobDetailBean.setTargetMethod("process"); //Name of the method for calling the POJO JOB
	jobDetailBean.setName(getJobName());
	jobDetailBean.setGroup(getGroupName());
	// With concurrent false, a firing that comes while the previous run is still going waits
	// instead of running in parallel.
	jobDetailBean.setConcurrent(false); //VERY IMPORTANT -- true means the same JOB is able to run concurrently in several threads
	jobDetailBean.afterPropertiesSet();
	
	JobDetail jobDetail = jobDetailBean.getObject();

	// Only cron and simple trigger beans get the job detail and setup here; any other trigger type
	// is left as it is.
	if (trigger instanceof CronTriggerBean) {
		CronTriggerBean cronTriggerBean = ((CronTriggerBean)trigger);
		cronTriggerBean.setJobDetail(jobDetail);
		// The cron expression is applied here on every start, so setCronExpression takes effect at
		// the next start.
		cronTriggerBean.setCronExpression(cronExpression);
		cronTriggerBean.setBeanName(getJobName());
		cronTriggerBean.afterPropertiesSet();
	} else if (trigger instanceof SimpleTriggerBean) {
		SimpleTriggerBean simpleTriggerBean = (SimpleTriggerBean)trigger;
		simpleTriggerBean.setJobDetail(jobDetail);
		simpleTriggerBean.setBeanName(getJobName());
		simpleTriggerBean.afterPropertiesSet();
	}

	return jobDetail;
}

@Override
public void stop() {
	try {
		// Only pauses this job's triggers; the Quartz scheduler itself keeps running.
		scheduler.pauseJob(getJobName(), getGroupName());
		
		//-----------------------------------------------------
		//While #isProcessing() returns true, the scheduler MUST not be shutdown
		processor.destroy();
		
		// With the flag set, the next start calls setupProcessor again. Its default returns null,
		// so start then fails unless setProcessor was called.
		if (setProcessorToNullWhenStop) processor = null;

		if (log.isInfoEnabled()) {
			log.info("STOPPED [" + getSchedulerName() + "] successfully!");
			log.info("===================================================================");
		}
	} catch (Exception e) {
		throw new RuntimeException("Failed to stop " + getSchedulerName(), e);
	}
	
	// Reached only when pause and destroy succeed; otherwise running stays true.
	running = false;
}

private void setUpIfNeeded(Map<String, Object> parameters) throws Exception {
	if (scheduler == null) scheduler = setUpScheduler(parameters);
	if (trigger == null) trigger = setupTrigger(parameters);
	if (processor == null) processor = setupProcessor(parameters);

	// Checked after creation so that a subclass factory returning null fails here with a clear
	// message.
	if (scheduler == null) throw new RuntimeException("Null scheduler is not allowed. Please setup an instance by overriding setUpScheduler() method");
	if (trigger == null) throw new RuntimeException("Null trigger is not allowed. Please setup an instance by overriding creatTrigger() method");
	if (processor == null) throw new RuntimeException("Null processor is not allowed. Please setup an instance by calling setProcessor() or overriding setupProcessor() method");

	// The trigger name derives from the job name: job "ReportScheduler" gives trigger
	// "ReportSchedulerTrigger".
	trigger.setName(getJobName() + "Trigger");
	trigger.setGroup(getGroupName());
}

protected Scheduler setUpScheduler(Map<String, Object> parameters) throws Exception {
	SchedulerFactoryBean schedulerfactory = new SchedulerFactoryBean();
	// Auto startup is off; start() calls scheduler.start itself after the job and trigger are
	// registered.
	schedulerfactory.setAutoStartup(false); //Use start function of this class
	// On shutdown, jobs still executing are allowed to finish.
	schedulerfactory.setWaitForJobsToCompleteOnShutdown(true); //VERY-IMPORTANT
	schedulerfactory.afterPropertiesSet();

	return schedulerfactory.getObject();
}

protected Trigger setupTrigger(Map<String, Object> parameters) {
	return new CronTriggerBean();
}

/**
 * Create the processor to be run by this scheduler when none was set.
 * 
 * @param parameters
 * @return {@code IProcessor} instance, <code>null</code> by default.
 */
protected IProcessor setupProcessor(Map<String, Object> parameters) {
	return null;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setProcessor(com.lanmeza.scheduler.processor.IProcessor)
[AKL_DESC]*/
@Override
public void setProcessor(IProcessor processor) {
	this.processor = processor;
}

/**
 * By default, the scheduler will run every 1 minute but users can control the cron expression by
 * passing it in the parameter map or calling {@link #setCronExpression(String)}.
 * 
 * @param parameters
 * @return the cron parameter (CRON_EXPRESSION) object in the parameter map, or {@link #getCronExpression()} when missing or empty.
 * @see com.lanmeza.scheduler.IScheduler#CRON_EXPRESSION
 */
private String getCronExpression(Map<String, Object> parameters) {
	String cronExpression = null;
	if (parameters != null && parameters.containsKey(IScheduler.CRON_EXPRESSION)) {
		// A non-String value under this key raises ClassCastException.
		cronExpression = (String)parameters.get(IScheduler.CRON_EXPRESSION);
	}
	
	if (cronExpression == null || cronExpression.isEmpty()) {
		cronExpression = getCronExpression();
	}
	
	return cronExpression;
}

//Property CRON_EXPRESSION------------------------
/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#getCronExpression()
[AKL_DESC]*/
@Override
public String getCronExpression() {
	return cronExpression;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setCronExpression(java.lang.String)
[AKL_DESC]*/
@Override
public void setCronExpression(String cronExpression) {
	this.cronExpression = cronExpression;
}

//--------------------------------------------

private String jobName = null;

protected String getJobName() {
	// Resolved on first use to the simple class name and then cached.
	if (jobName == null) jobName = getClass().getSimpleName();
	return jobName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setJobName(java.lang.String)
[AKL_DESC]*/
@Override
public void setJobName(String jobName) {
	this.jobName = jobName;
}

/**
 * Get the job group name for the scheduler<br>
 * Generic implementation.
 *
 * NOTE: the group name should be the same for same tasks of the same scheduler => Useful if multiple jobs are needed for this scheduler
 * @return
 */
protected String getGroupName() {
   // Every scheduler shares this group by default, so job names must differ between schedulers.
   return "LanmezaSchedulerGroup";
}

private String schedulerName = null;

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#getSchedulerName()
[AKL_DESC]*/
@Override
public String getSchedulerName() {
	if (schedulerName == null) schedulerName = getClass().getSimpleName();
	
   return schedulerName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setSchedulerName(java.lang.String)
[AKL_DESC]*/
@Override
public void setSchedulerName(String schedulerName) {
	this.schedulerName = schedulerName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#getStartUserName()
[AKL_DESC]*/
@Override
public String getStartUserName() {
	return startUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setStartUserName(java.lang.String)
[AKL_DESC]*/
@Override
public void setStartUserName(String startUserName) {
	this.startUserName = startUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#getStopUserName()
[AKL_DESC]*/
@Override
public String getStopUserName() {
	return stopUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setStopUserName(java.lang.String)
[AKL_DESC]*/
@Override
public void setStopUserName(String stopUserName) {
	this.stopUserName = stopUserName;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#isRunning()
[AKL_DESC]*/
@Override
public boolean isRunning() {
	return running;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#isProcessing()
[AKL_DESC]*/
@Override
public boolean isProcessing() {
	// Reports false when there is no processor, for example before the first start or after stop
	// has cleared it.
	return processor != null ? processor.isProcessing() : false;
}

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#getParameters()
[AKL_DESC]*/
@Override
public Map<String, Object> getParameters() {
	return parameters;
}

/**
 * Set <code>processor</code> to <code>null</code> when stopped -> a new instance is set up on the next start.
 * 
 */
private volatile boolean setProcessorToNullWhenStop = false;

/*[AKL_DESC]
* @see com.lanmeza.scheduler.IScheduler#setProcessorToNullWhenStop(boolean)
[AKL_DESC]*/
@Override
public void setProcessorToNullWhenStop(boolean setProcessorToNullWhenStop) {
	this.setProcessorToNullWhenStop = setProcessorToNullWhenStop;
}

}
