package org.alrovo.quartz.example;

import org.alrovo.common.logger.LogMgr;
import org.alrovo.quartz.annotation.TaskCfg;
import org.alrovo.quartz.task.AbstractTask;

/**
 * Example task: runs every 2 seconds, and once 1 second after start.
 */
@TaskCfg(cron = "0/2 * * * * ?", runInit = true, startDelay = 1000L)
public class ExampleTask extends AbstractTask {

	private int runs = 0;

	@Override
	public void run() {
		LogMgr.getLogger().info("run " + (++runs) + " on " + Thread.currentThread().getName());
	}

}
