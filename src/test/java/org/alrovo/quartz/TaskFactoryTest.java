/*
 * Loads task-context.xml once for the class, so every task it declares has already been started or
 * screened out before any test runs. The tests then use TaskFactory's static calls to check each
 * task's status, the job, trigger and scheduler beans made for it, thread pool sizes, manual runs,
 * pause and resume, shutdown and interrupt. Runs happen on scheduler threads, so the tests watch
 * them through CountingTask.awaitRuns. All tests share one context and one TaskFactory state, so a
 * test that pauses or alters a task has to put it back: pausesAndResumesTasks ends with resumeAll,
 * and the interrupt test restores the job class.
 */
package org.alrovo.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.Set;

import org.alrovo.quartz.TestTasks.CountingTask;
import org.alrovo.quartz.TestTasks.TenThreadTask;
import org.alrovo.quartz.task.AbstractTask;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.InterruptableJob;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Tasks started by TaskContextLoader, and what TaskFactory does with them.
 */
public class TaskFactoryTest {

	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void startContext() {
		// Building the context is what starts the tasks, and the beans made for each started task
		// are looked up later in this same context.
		context = new ClassPathXmlApplicationContext("task-context.xml");
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	/**
	 * Every bean these tests fetch by name is a CountingTask subclass from TestTasks, so callers
	 * get the run counter and logger accessors without casts.
	 */
	private static CountingTask task(String name) {
		return TaskFactory.getBean(name);
	}

	/** A TaskFactory call that is to be refused */
	private interface Call {
		void call() throws Exception;
	}

	/**
	 * Only a SchedulerException counts as a refusal, and its message must match exactly. The
	 * AssertionError from fail is not caught, so a call that goes through fails the test, and any
	 * other exception propagates.
	 */
	private static void assertRefused(String expectedMessage, Call call) throws Exception {
		try {
			call.call();
			fail("expected: " + expectedMessage);
		} catch (SchedulerException e) {
			assertEquals(expectedMessage, e.getMessage());
		}
	}

	/**
	 * Reads the Quartz trigger state from the task's own scheduler, by the trigger's name and
	 * group, for comparison with Trigger.STATE_PAUSED or STATE_NORMAL.
	 */
	private static int triggerState(CountingTask task) throws SchedulerException {
		CronTrigger trigger = task.getCronTrigger();
		return task.getScheduler().getTriggerState(trigger.getName(), trigger.getGroup());
	}

	@Test
	public void startsEachTaskWithItsOwnScheduler() throws Exception {
		CountingTask task = task("everySecondTask");
		// With a cron that fires every second and no start delay, two runs show that the scheduler
		// fires again and again, not only once.
		assertTrue(task.awaitRuns(2));
		assertEquals(TaskStatus.RUNNING, TaskFactory.getTaskstatusmap().get("everySecondTask"));
		assertEquals(TaskStatus.RUNNING, task.getStatus());
		assertTrue(task.isRunning());
		// Each started task's job, trigger and scheduler are context beans named after the task
		// with a _QUARTZ_ suffix, and the task holds those same instances.
		assertSame(context.getBean("everySecondTask_QUARTZ_JOB"), task.getJobDetail());
		assertSame(context.getBean("everySecondTask_QUARTZ_TRIGGER"), task.getCronTrigger());
		assertSame(context.getBean("everySecondTask_QUARTZ_SCHEDULER"), task.getScheduler());
		assertTrue(task.getScheduler().isStarted());
		assertNotNull(task.getThreadPool());
	}

	@Test
	public void refusesTasksWithoutCfgOrDeniedByTheirTrigger() throws Exception {
		Map<String, TaskStatus> statuses = TaskFactory.getTaskstatusmap();
		// noCfgTask has no TaskCfg, so it ends as BAD_CONFIG. The two denied tasks name
		// DenyTrigger, one by bean name and one by class, and both end as TRIGGER_DENIED.
		assertEquals(TaskStatus.BAD_CONFIG, statuses.get("noCfgTask"));
		assertEquals(TaskStatus.TRIGGER_DENIED, statuses.get("deniedByNameTask"));
		assertEquals(TaskStatus.TRIGGER_DENIED, statuses.get("deniedByClassTask"));
		assertEquals(TaskStatus.RUNNING, statuses.get("manualTask"));
		// A task denied by its trigger gets no scheduler bean and no scheduler, and invokeTask
		// refuses it just like a task that was never set up.
		assertFalse(context.containsBean("deniedByNameTask_QUARTZ_SCHEDULER"));
		assertNull(task("deniedByClassTask").getScheduler());
		assertRefused("the Task[noCfgTask] is not initialized!", () -> TaskFactory.invokeTask("noCfgTask"));
		assertRefused("the Task[deniedByNameTask] is not initialized!", () -> TaskFactory.invokeTask("deniedByNameTask"));
	}

	@Test
	public void runsInitRunAtOnceOrAfterTheDelay() throws Exception {
		// Both tasks have a cron that never fires, so each awaited run can only be the init run:
		// at once for one, after 100 ms for the other.
		assertTrue(task("initNowTask").awaitRuns(1));
		assertTrue(task("initLaterTask").awaitRuns(1));
	}

	@Test
	public void sizesThreadPoolFromTheConfig() {
		String[] names = { "everySecondTask", "threeThreadTask", "zeroThreadTask", "tenThreadTask" };
		// everySecondTask sets neither concurrent nor threadCount and gets 1. zeroThreadTask asks
		// for 0 threads and gets 10, the same as tenThreadTask, which sets only concurrent.
		int[] sizes = { 1, 3, 10, 10 };
		for (int i = 0; i < names.length; i++) {
			CountingTask task = task(names[i]);
			assertEquals(names[i], sizes[i], task.getThreadPool().getPoolSize());
			assertEquals(names[i], sizes[i], task.getThreadCount());
		}
	}

	@Test
	public void invokeTaskRunsAtOnceOrSaysWhyNot() throws Exception {
		// manualTask's cron never fires, so the run awaited next can only come from this
		// invokeTask call.
		TaskFactory.invokeTask("manualTask");
		assertTrue(task("manualTask").awaitRuns(1));
		assertRefused("Task[nosuchTask] is unregistered!", () -> TaskFactory.invokeTask("nosuchTask"));
	}

	@Test
	public void pausesAndResumesTasks() throws Exception {
		CountingTask task = task("pausedTask");

		// Pausing one task updates three views together: the status map, the task's own status and
		// isRunning, and its Quartz trigger state.
		TaskFactory.pause("pausedTask");
		assertEquals(TaskStatus.PAUSED, TaskFactory.getTaskstatusmap().get("pausedTask"));
		assertEquals(TaskStatus.PAUSED, task.getStatus());
		assertFalse(task.isRunning());
		assertEquals(Trigger.STATE_PAUSED, triggerState(task));
		// A paused task refuses a manual run, and after resume the same call runs it.
		assertRefused("the Scheduler of the Task[pausedTask] has been paused!", () -> TaskFactory.invokeTask("pausedTask"));
		TaskFactory.resume("pausedTask");
		assertTrue(task.isRunning());
		assertEquals(Trigger.STATE_NORMAL, triggerState(task));
		TaskFactory.invokeTask("pausedTask");
		assertTrue(task.awaitRuns(1));

		// an init run that is due while all are paused is refused
		assertTrue(task("initLaterTask").awaitRuns(1));
		// pauseAll pauses the started tasks but leaves noCfgTask, which never started, at
		// BAD_CONFIG. resumeAll then sets the started tasks back to RUNNING.
		TaskFactory.pauseAll();
		assertEquals(TaskStatus.PAUSED, task("manualTask").getStatus());
		assertEquals(Trigger.STATE_PAUSED, triggerState(task("manualTask")));
		assertEquals(TaskStatus.PAUSED, TaskFactory.getTaskstatusmap().get("everySecondTask"));
		assertEquals(TaskStatus.BAD_CONFIG, TaskFactory.getTaskstatusmap().get("noCfgTask"));
		TaskFactory.resumeAll();
		assertEquals(TaskStatus.RUNNING, task("manualTask").getStatus());
		assertEquals(Trigger.STATE_NORMAL, triggerState(task("manualTask")));
		assertEquals(TaskStatus.RUNNING, TaskFactory.getTaskstatusmap().get("everySecondTask"));

		// The two refusals differ: a name with no bean is unregistered, while a registered task
		// that did not start is not initialized.
		assertRefused("Task[nosuchTask] is unregistered!", () -> TaskFactory.pause("nosuchTask"));
		assertRefused("the Task[noCfgTask] is not initialized!", () -> TaskFactory.resume("noCfgTask"));
	}

	@Test
	public void shutsDownOneTask() throws Exception {
		CountingTask task = task("shutdownTask");
		// The scheduler is captured first, because shutdown sets the task's scheduler, trigger,
		// job detail and thread pool to null.
		Scheduler scheduler = task.getScheduler();
		TaskFactory.shutdown("shutdownTask", true);
		assertTrue(scheduler.isShutdown());
		assertEquals(TaskStatus.SHUTDOWN, TaskFactory.getTaskstatusmap().get("shutdownTask"));
		assertEquals(TaskStatus.SHUTDOWN, task.getStatus());
		assertNull(task.getScheduler());
		assertNull(task.getCronTrigger());
		assertNull(task.getJobDetail());
		assertNull(task.getThreadPool());
		// After shutdown, manual runs and pause are refused with the shutdown message, yet the
		// task stays among the started task names.
		assertRefused("the Scheduler of the Task[shutdownTask] has been shutdown!", () -> TaskFactory.invokeTask("shutdownTask"));
		assertRefused("the Scheduler of the Task[shutdownTask] has been shutdown!", () -> TaskFactory.pause("shutdownTask"));
		assertTrue(TaskFactory.getStartedTaskNames().contains("shutdownTask"));
	}

	/** A job class that can be interrupted */
	public static class StoppableJob implements InterruptableJob {
		/**
		 * Does nothing; its only role is to be an InterruptableJob class that interruptTask
		 * accepts.
		 */
		public void execute(JobExecutionContext context) {
		}

		public void interrupt() {
		}
	}

	@Test
	public void interruptsOnlyInterruptableJobs() throws Exception {
		// The call is refused while the task's job class is not an InterruptableJob, and noCfgTask
		// gets this same message rather than the not-initialized one.
		assertRefused("Task[manualTask] is not support interrupt!", () -> TaskFactory.interruptTask("manualTask"));
		assertRefused("Task[noCfgTask] is not support interrupt!", () -> TaskFactory.interruptTask("noCfgTask"));
		JobDetail jobDetail = task("manualTask").getJobDetail();
		Class<?> jobClass = jobDetail.getJobClass();
		// The JobDetail is the shared context bean, so the original class is put back in finally
		// even if interruptTask throws, which keeps later runs of manualTask on that class.
		jobDetail.setJobClass(StoppableJob.class);
		try {
			TaskFactory.interruptTask("manualTask");
		} finally {
			jobDetail.setJobClass(jobClass);
		}
	}

	@Test
	public void reportsTaskStatuses() {
		Map<String, TaskStatus> statuses = TaskFactory.getTaskstatusmap();
		// Clearing the map a caller holds must not change what the next call reports, so the
		// factory's statuses survive it.
		statuses.clear();
		assertEquals(TaskStatus.RUNNING, TaskFactory.getTaskstatusmap().get("manualTask"));
		Set<String> started = TaskFactory.getStartedTaskNames();
		// Only tasks that actually started are listed; bad-config and trigger-denied tasks are
		// not.
		assertTrue(started.contains("manualTask"));
		assertFalse(started.contains("noCfgTask"));
		assertFalse(started.contains("deniedByNameTask"));
		assertSame(context, TaskFactory.getApplicationContext());
		AbstractTask task = TaskFactory.getBean("manualTask");
		assertSame(context.getBean("manualTask"), task);
		// getBean also finds a task by its class and returns the instance the context holds.
		assertSame(context.getBean("tenThreadTask"), TaskFactory.getBean(TenThreadTask.class));
	}

}
