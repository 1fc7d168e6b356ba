package org.alrovo.quartz.task.support;

/**
 * If there are some resources that the Job need to use during execution is initiated by the outside of the Task container, using the interface to specify an external lock of the Job<br>
 * Scheduler will avoid parallel Task to occupy the resources simultaneously when executing parallel Task<br>
 * When a lock is specified, the concurrency number specified by the annotation acts on the entire task across multiple lock object<br>
 * For example: if the lock is <code>new ReentrantLock()</code>, the concurrency number specified by annotation is 3; there are two tasks each using a different lock object, the number of actual thread pool allocate 6
 */
@Deprecated
public interface IOuterLockTask {

	/**
	 * With the example in the type comment, two tasks using different lock objects and concurrency
	 * 3 get 3 threads each, 6 in total.
	 */
	public Object getLock();

}
