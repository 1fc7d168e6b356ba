/*
 * Loads by-hand-context.xml, where loading the context starts no task. It checks that
 * SpringContextAware refuses to give out the context before its bean is set and returns the
 * context afterwards. It also checks that initTask starts only the named task, with the default
 * logger, and that shutdownAll stops the schedulers of the tasks that were started.
 */
package org.alrovo.quartz.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.alrovo.quartz.TaskFactory;
import org.alrovo.quartz.TaskStatus;
import org.alrovo.quartz.TestTasks.CountingTask;
import org.alrovo.quartz.logger.impl.DefaultTaskLogger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A context with a SpringContextAware bean and no TaskContextLoader: tasks start by hand.
 */
public class StartByHandTest {

	private static RuntimeException beforeTheBean;
	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void startContext() {
		// Called before the context exists, so the exception is kept here and checked later, when
		// the test method runs.
		try {
			SpringContextAware.getApplicationContext();
		} catch (RuntimeException e) {
			beforeTheBean = e;
		}
		context = new ClassPathXmlApplicationContext("by-hand-context.xml");
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	@Test
	public void handsOnTheContextOnlyOnceTheBeanIsSet() {
		assertTrue(beforeTheBean.getMessage().startsWith("SpringContextAware need define"));
		assertSame(context, SpringContextAware.getApplicationContext());
		assertSame(context, TaskFactory.getApplicationContext());
	}

	@Test
	public void initTaskStartsOneTaskWithTheDefaultLogger() throws Exception {
		// handTask is absent from the status map until initTask, since loading the context started
		// nothing.
		assertNull(TaskFactory.getTaskstatusmap().get("handTask"));
		TaskFactory.initTask("handTask");
		assertEquals(TaskStatus.RUNNING, TaskFactory.getTaskstatusmap().get("handTask"));
		assertNull(TaskFactory.getTaskstatusmap().get("otherHandTask"));

		CountingTask task = TaskFactory.getBean("handTask");
		TaskFactory.invokeTask("handTask");
		assertTrue(task.awaitRuns(1));
		// Runs here get a DefaultTaskLogger named after the real task class.
		assertTrue(task.getRunLogger() instanceof DefaultTaskLogger);
		assertEquals(task.getRealClass().getName(), task.getRunLogger().getName());
	}

	@Test
	public void shutdownAllStopsEveryScheduler() throws Exception {
		TaskFactory.initTask("otherHandTask");
		CountingTask task = TaskFactory.getBean("otherHandTask");
		// Captured first, because shutdownAll leaves the task's scheduler and trigger null.
		Scheduler scheduler = task.getScheduler();
		TaskFactory.shutdownAll(true);
		assertTrue(scheduler.isShutdown());
		assertEquals(TaskStatus.SHUTDOWN, TaskFactory.getTaskstatusmap().get("otherHandTask"));
		assertEquals(TaskStatus.SHUTDOWN, task.getStatus());
		assertNull(task.getScheduler());
		assertNull(task.getCronTrigger());
	}

}
