/*
 * Loads interceptor-context.xml and checks how a run of a task gets its logger. Each run gets a
 * fresh logger from the logger factory, bound to LogMgr during the run and cleared afterwards. The
 * logger is closed with true, or, when run() throws, it receives an error message with the
 * exception and is closed with false. The class also checks that a task with jobs left keeps
 * triggering further runs until its count reaches zero.
 */
package org.alrovo.quartz.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.alrovo.common.logger.LogMgr;
import org.alrovo.quartz.TaskFactory;
import org.alrovo.quartz.TestTasks.CountingTask;
import org.alrovo.quartz.TestTasks.RecordingLogger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * TaskInterceptor as advice on run() of tasks that TaskContextLoader started.
 */
public class TaskInterceptorTest {

	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void startContext() {
		context = new ClassPathXmlApplicationContext("interceptor-context.xml");
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	@Test
	public void bindsTheFactorysLoggerToEachRun() throws Exception {
		CountingTask task = TaskFactory.getBean("loggingTask");
		TaskFactory.invokeTask("loggingTask");
		assertTrue(task.awaitRuns(1));
		RecordingLogger scheduled = (RecordingLogger) task.getRunLogger();
		// The logger is named after the task's real class, not the proxy's class.
		assertEquals(task.getRealClass().getName(), scheduled.getName());

		task.run(); // through the proxy, on this thread
		RecordingLogger direct = (RecordingLogger) task.getRunLogger();
		// A direct call still goes through the interceptor and gets a new logger, not the one the
		// scheduled run used.
		assertNotSame(scheduled, direct);
		assertEquals(Boolean.TRUE, direct.closedWith);
		assertNull(direct.errorMsg);
		// The binding is removed once the run ends, so the calling thread holds no logger
		// afterwards.
		assertNull(LogMgr.getLogger());
	}

	@Test
	public void logsAndClosesAFailedRun() {
		CountingTask task = TaskFactory.getBean("failingTask");
		try {
			task.run();
			fail("run() should throw");
		} catch (IllegalStateException e) {
			RecordingLogger logger = (RecordingLogger) task.getRunLogger();
			// The expected message joins getRealClass() and the current thread in their toString
			// forms, so it matches only because the failed run happened on this test thread.
			assertEquals(task.getRealClass() + ".run() - " + Thread.currentThread() + " - failed.", logger.errorMsg);
			assertSame(e, logger.errorEx);
			assertEquals(Boolean.FALSE, logger.closedWith);
		}
		assertNull(LogMgr.getLogger());
	}

	@Test
	public void triggersMoreRunsWhileTheTaskHasJobsLeft() throws Exception {
		CountingTask task = TaskFactory.getBean("dynamicTask");
		TaskFactory.invokeTask("dynamicTask");
		// 3 jobs: the run that is invoked fires the second, the second fires the third
		assertTrue(task.awaitRuns(3));
		// Once the job count reaches zero, no fourth run appears within 2 seconds.
		assertFalse(task.awaitRuns(4, 2000L));
	}

}
