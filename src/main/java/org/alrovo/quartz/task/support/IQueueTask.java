package org.alrovo.quartz.task.support;

import java.util.Collection;

/**
 * By allocating queue to a task, you can make Scheduler clearly understand a resource pending for a Job, Such as data queue, to be treated as a log file queue<br>
 * 
 * @param <T> queue element type
 */
public interface IQueueTask<T> {

	/**
	 * Reference of queue
	 * 
	 * @return queue
	 */
	Collection<T> getQueue();

	/**
	 * queue count
	 * 
	 * @return queue size
	 */
	int getQueueSize();
}
