/*
 * Factory that produces an ITaskLogger for a given AbstractTask.
 */
package org.alrovo.quartz.logger;

import org.alrovo.common.logger.ILoggerFactory;
import org.alrovo.quartz.task.AbstractTask;

public interface ITaskLoggerFactory extends ILoggerFactory<AbstractTask, ITaskLogger>{

}
