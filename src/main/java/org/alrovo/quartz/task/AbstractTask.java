package org.alrovo.quartz.task;

import java.util.TreeSet;

import org.alrovo.quartz.Consts;
import org.alrovo.quartz.TaskStatus;
import org.alrovo.quartz.annotation.TaskCfg;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.spi.JobStore;
import org.quartz.spi.ThreadPool;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;

/**
 * Shared parent class of tasks<br>
 * Supports Spring AOP proxies: state is kept on the proxied target
 */
public abstract class AbstractTask {

	/**
	 * Quartz Trigger JobDetail and Job
	 */
	private JobDetail jobDetail;

	/**
	 * Task trigger
	 */
	private CronTrigger cronTrigger;

	/**
	 * Scheduler managed
	 */
	private Scheduler scheduler;

	/**
	 * Quartz thread pool
	 */
	private ThreadPool threadPool;

	/**
	 * Current task status
	 */
	private TaskStatus status = TaskStatus.NON_INITIALIZE;
	
	/**
	 * Mirrors status: true only while status is RUNNING, kept in step by setStatus.
	 */
	private boolean running = false;
	
	private Object timeTriggersAccessLock = null;

	/**
	 * Must override
	 */
	public abstract void run();

	/**
	 * Fields live on the proxied target, so every read and write goes through here; if the target
	 * cannot be fetched, the proxy's own fields are used and may differ from the target's.
	 */
	private AbstractTask getReal() {
		if (this instanceof Advised) {
			Advised advise = (Advised) this;
			TargetSource targetSource = advise.getTargetSource();
			try {
				return (AbstractTask) targetSource.getTarget();
			} catch (Exception e) {
				return this;
			}
		} else {
			return this;
		}
	}

	/**
	 * The quartz scheduler will set JobDetail
	 * 
	 * @param jobDetail Quartz jobDetail
	 */
	void setJobDetail(JobDetail jobDetail) {
		this.getReal().jobDetail = jobDetail;
	}

	/**
	 * The quartz scheduler will set CronTrigger
	 * 
	 * @param cronTrigger Quartz cronTrigger
	 */
	void setCronTrigger(CronTrigger cronTrigger) {
		this.getReal().cronTrigger = cronTrigger;
	}

	/**
	 * The quartz scheduler will set Scheduler
	 * 
	 * @param scheduler Quartz Scheduler
	 */
	void setScheduler(Scheduler scheduler) {
		this.getReal().scheduler = scheduler;
	}

	/**
	 * The quartz scheduler will set ThreadPool
	 * 
	 * @param threadPool Quartz thread pool
	 */
	void setThreadPool(ThreadPool threadPool) {
		this.getReal().threadPool = threadPool;
	}

	/**
	 * The quartz scheduler will set status
	 * 
	 * @param status TaskStatus
	 */
	void setStatus(TaskStatus status) {
		if (status == null)
			throw new NullPointerException("status");

		// running is derived from status here, so both are always written together through this
		// setter.
		if (TaskStatus.RUNNING == status)
			this.getReal().running = true;
		else
			this.getReal().running = false;
		
		this.getReal().status = status;
	}

	/**
	 * Get the lock guarding the timeTriggers set of the job store
	 *
	 * @param jobStore job store holding the lock
	 * @return the lock object, cached after the first lookup
	 */
	private Object getTimeTriggersAccessLock(JobStore jobStore) {
		
		// Cached per task after the first lookup; assumes the task always queries the same job
		// store.
		if (timeTriggersAccessLock != null)
			return timeTriggersAccessLock;
		
		try {
			timeTriggersAccessLock = Consts.RAMJobStore_lock_Field.get(jobStore);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return timeTriggersAccessLock;
	}
	
	/**
	 * Get the number of tasks waiting to execute in the queue
	 * 
	 * 功能说明：获取待执行的任务队列中等待执行的任务的数量
	 *
	 * @return number of waiting triggers
	 */
	public int getWaitingTriggersSize() {
		
	    int size = 0 ;
		try {
			// Reaches into private Quartz internals by reflection: works only with StdScheduler
			// over a RAMJobStore, otherwise the casts or field reads throw, wrapped as
			// RuntimeException.
			QuartzScheduler sched = (QuartzScheduler) Consts.StdScheduler_sched_Field.get(scheduler);
		    QuartzSchedulerResources resources = (QuartzSchedulerResources) Consts.QuartzScheduler_resources_Field.get(sched);
		    JobStore jobStore = resources.getJobStore();
		    TreeSet timeTriggers = (TreeSet) Consts.RAMJobStore_timeTriggers_Field.get(jobStore);
		    // A null set yields 0.
		    if (timeTriggers != null) {
		    	Object _lock = getTimeTriggersAccessLock(jobStore);
		    	// Holds the store's own lock so the set is not being modified while it is sized.
		    	synchronized (_lock) {
		    		size = timeTriggers.size();
		    		_lock.notifyAll();
		    	}
		    }
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return size;
	}

	/**
	 * Get the actual task type
	 */
	public Class<? extends AbstractTask> getRealClass() {
		// Through a proxy this is the target's class, so annotations are read from the user's task
		// class.
		return this.getReal().getClass();
	}

	/**
	 * Returns null when the real class carries no TaskCfg.
	 */
	public TaskCfg getCfg() {
		TaskCfg cfg = null;
		Class<? extends AbstractTask> clazz = this.getRealClass();
		if (clazz.isAnnotationPresent(TaskCfg.class)) {
			cfg = clazz.getAnnotation(TaskCfg.class);
		}
		return cfg;
	}

	/**
	 * Get the current task use thread count
	 * 
	 * @return thread count, 0 when the task has no TaskCfg
	 */
	public int getThreadCount() {
		int threadCount = 0;
		TaskCfg taskCfg = this.getCfg();
		if (taskCfg != null) {
			// A non-concurrent task always counts as one thread whatever threadCount says; e.g.
			// concurrent with threadCount 3 gives 3.
			if (taskCfg.concurrent()) {
				threadCount = taskCfg.threadCount() > 0 ? taskCfg.threadCount() : 10;
			} else {
				threadCount = 1;
			}
		}
		return threadCount;
	}

	public JobDetail getJobDetail() {
		return this.getReal().jobDetail;
	}

	public CronTrigger getCronTrigger() {
		return this.getReal().cronTrigger;
	}

	public Scheduler getScheduler() {
		return this.getReal().scheduler;
	}

	public ThreadPool getThreadPool() {
		return this.getReal().threadPool;
	}

	public TaskStatus getStatus() {
		return this.getReal().status;
	}

	public boolean isRunning() {
		return this.getReal().running;
	}
	
}
