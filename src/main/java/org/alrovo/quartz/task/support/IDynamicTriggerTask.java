package org.alrovo.quartz.task.support;

/**
 * Each time a trigger is dynamically created as the Job is executed, understanding how many work is done is something that has been defined by that. Scheduler cannot count how many tasks are being created<br>
 * This interface&#39;s role is to let the Scheduler find out how many tasks the current Job left without execution
 */
public interface IDynamicTriggerTask {

	/**
	 * Count of work still pending for triggers the job creates itself, which the scheduler cannot
	 * count.
	 */
	long getJobCountRemaining();

}
