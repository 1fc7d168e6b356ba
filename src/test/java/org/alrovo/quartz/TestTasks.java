/*
 * Provides the task classes the test contexts declare, each set up only through its TaskCfg
 * annotation, along with startup triggers that always allow or always deny and a logger factory
 * whose loggers record what they are given. Every task extends CountingTask. Its run() records the
 * thread's logger from LogMgr and raises a lock-guarded counter, and awaitRuns waits on that
 * counter, so a test thread can block until scheduler threads have run a task enough times.
 */
package org.alrovo.quartz;

import java.util.concurrent.atomic.AtomicLong;

import org.alrovo.common.logger.ILogger;
import org.alrovo.common.logger.LogMgr;
import org.alrovo.quartz.annotation.TaskCfg;
import org.alrovo.quartz.logger.ITaskLogger;
import org.alrovo.quartz.logger.ITaskLoggerFactory;
import org.alrovo.quartz.logger.impl.DefaultTaskLogger;
import org.alrovo.quartz.task.AbstractTask;
import org.alrovo.quartz.task.support.IDynamicTriggerTask;
import org.alrovo.quartz.trigger.ITaskStartupTrigger;

/**
 * The task, trigger and logger classes that the tests' Spring contexts declare.
 */
public class TestTasks {

	/** A cron that does not fire while the tests run */
	static final String NEVER = "0 0 0 1 1 ? 2090";

	/** Counts its runs and keeps the logger that LogMgr gave the last one */
	public static abstract class CountingTask extends AbstractTask {
		/**
		 * Read and written only while holding the task's monitor, in run() and awaitRuns.
		 */
		private int runs = 0;
		/**
		 * Volatile because a scheduler thread sets it and the test thread reads it; it is null
		 * when run() is called with no logger bound.
		 */
		private volatile ILogger runLogger;

		@Override
		public void run() {
			runLogger = LogMgr.getLogger();
			synchronized (this) {
				runs++;
				// notifyAll wakes every waiter, because each one may be waiting for a different
				// count.
				notifyAll();
			}
		}

		/** Waits up to 30 seconds until the task has run count times in all */
		public boolean awaitRuns(int count) throws InterruptedException {
			return awaitRuns(count, 30000L);
		}

		public synchronized boolean awaitRuns(int count, long timeoutMillis) throws InterruptedException {
			long end = System.currentTimeMillis() + timeoutMillis;
			// left is recomputed from the fixed end time after each wake, so spurious wakeups and
			// wakes for too few runs do not stretch the total wait. For example, with a 2000 ms
			// timeout and a wake at 1500 ms, the next wait is about 500 ms.
			for (long left = timeoutMillis; runs < count; left = end - System.currentTimeMillis()) {
				// Zero must return here, because wait(0) would block with no timeout.
				if (left <= 0) {
					return false;
				}
				wait(left);
			}
			return true;
		}

		public ILogger getRunLogger() {
			return runLogger;
		}
	}

	@TaskCfg(cron = "* * * * * ?", startDelay = 0)
	public static class EverySecondTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER)
	public static class ManualTask extends CountingTask {
	}

	public static class NoCfgTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, startupTrigger = "denyTrigger")
	public static class DeniedByNameTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, startupTriggerCls = DenyTrigger.class)
	public static class DeniedByClassTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, runInit = true, startDelay = 0)
	public static class InitNowTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, runInit = true, startDelay = 100)
	public static class InitLaterTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, concurrent = true, threadCount = 3)
	public static class ThreeThreadTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, concurrent = true, threadCount = 0)
	public static class ZeroThreadTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER, concurrent = true)
	public static class TenThreadTask extends CountingTask {
	}

	@TaskCfg(cron = NEVER)
	public static class FailingTask extends CountingTask {
		@Override
		public void run() {
			// The run is counted and its logger recorded before the throw, so a test can inspect
			// the logger of the failed run.
			super.run();
			throw new IllegalStateException("boom");
		}
	}

	/** Has work for 3 runs in all, one taken by each run */
	@TaskCfg(cron = NEVER)
	public static class DynamicTask extends CountingTask implements IDynamicTriggerTask {
		private final AtomicLong remaining = new AtomicLong(3);

		@Override
		public void run() {
			// Decremented before the count rises, so a test that sees n runs also sees 3 - n jobs
			// left; after the third run it reads 0.
			remaining.decrementAndGet();
			super.run();
		}

		@Override
		public long getJobCountRemaining() {
			return remaining.get();
		}
	}

	public static class DenyTrigger implements ITaskStartupTrigger {
		@Override
		public boolean shouldStartup(String taskName, Class<? extends AbstractTask> taskClass) {
			return false;
		}
	}

	public static class AllowTrigger implements ITaskStartupTrigger {
		@Override
		public boolean shouldStartup(String taskName, Class<? extends AbstractTask> taskClass) {
			return true;
		}
	}

	public static class RecordingLoggerFactory implements ITaskLoggerFactory {
		@Override
		public ITaskLogger getLogger(AbstractTask task) {
			// Returns a new logger on each call, so each run's logger can be told apart.
			return new RecordingLogger(task);
		}
	}

	/** Keeps what the interceptor hands it */
	public static class RecordingLogger extends DefaultTaskLogger {
		public volatile Boolean closedWith;
		public volatile String errorMsg;
		public volatile Throwable errorEx;

		RecordingLogger(AbstractTask task) {
			super(task);
		}

		@Override
		public ITaskLogger error(String msg, Throwable ex) {
			errorMsg = msg;
			errorEx = ex;
			return super.error(msg, ex);
		}

		@Override
		public void close(boolean isSuccess) {
			// Only records the flag for the tests to read.
			closedWith = isSuccess;
		}
	}

}
