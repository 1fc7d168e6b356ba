package org.alrovo.quartz.task;

import org.alrovo.quartz.TaskStatus;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.spi.ThreadPool;

/**
 * Public access to the package-private setters of AbstractTask
 */
public class _AbstractTaskPackageAccesser {

	/**
	 * The quartz scheduler will set JobDetail
	 * 
	 * @param task Task
	 * @param jobDetail Quartz jobDetail
	 */
	public static void setJobDetail(AbstractTask task, JobDetail jobDetail) {
		// The setters are package-private; these static wrappers let other packages wire a task
		// without making them public on AbstractTask.
		task.setJobDetail(jobDetail);
	}

	/**
	 * The quartz scheduler will set CronTrigger
	 * 
	 * @param task Task
	 * @param cronTrigger Quartz cronTrigger
	 */
	public static void setCronTrigger(AbstractTask task, CronTrigger cronTrigger) {
		task.setCronTrigger(cronTrigger);
	}

	/**
	 * The quartz scheduler will set Scheduler
	 * 
	 * @param task Task
	 * @param scheduler Quartz Scheduler
	 */
	public static void setScheduler(AbstractTask task, Scheduler scheduler) {
		task.setScheduler(scheduler);
	}

	/**
	 * The quartz scheduler will set ThreadPool
	 * 
	 * @param task Task
	 * @param threadPool Quartz thread pool
	 */
	public static void setThreadPool(AbstractTask task, ThreadPool threadPool) {
		task.setThreadPool(threadPool);
	}

	/**
	 * The quartz scheduler will set status
	 * 
	 * @param task Task
	 * @param status TaskStatus
	 */
	public static void setStatus(AbstractTask task, TaskStatus status) {
		// Checked here too so a null fails before reaching the task.
		if (status == null) {
			throw new NullPointerException("status");
		}

		task.setStatus(status);
	}

}
