/*
 * Default factory: each call returns a new DefaultTaskLogger, so every run gets its own flags and
 * no logger is cached.
 */
package org.alrovo.quartz.logger.impl;

import org.alrovo.quartz.logger.ITaskLogger;
import org.alrovo.quartz.logger.ITaskLoggerFactory;
import org.alrovo.quartz.task.AbstractTask;

public class DefaultTaskLoggerFactory implements ITaskLoggerFactory{

	
	public DefaultTaskLoggerFactory(){
		
	}

	@Override
	public ITaskLogger getLogger(AbstractTask task) {
		return new DefaultTaskLogger(task);
	}
	
	
	

}
