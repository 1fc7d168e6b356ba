package org.alrovo.quartz.trigger;

import org.alrovo.quartz.task.AbstractTask;

/**
 * Determine whether the Task should be started.<br>
 */
public interface ITaskStartupTrigger {

	/**
	 * Check whether to start the Task
	 * 
	 * @param taskName task name
	 * @param taskClass task class
	 * @return true to start the task, false to not start it
	 */
	public boolean shouldStartup(String taskName, Class<? extends AbstractTask> taskClass);

}
