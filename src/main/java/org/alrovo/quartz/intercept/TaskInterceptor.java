/*
 * Spring AOP advice that wraps calls on AbstractTask objects. before() picks a per-task logger,
 * from the ITaskLoggerFactory bean or else a DefaultTaskLogger, and stores it as the current
 * thread's logger through _LogMgrPackageAccesser. For IDynamicTriggerTask instances, before() may
 * also fire the task's Quartz job once more at once, if thread capacity and remaining job count
 * allow. afterReturning() and afterThrowing() both end in after(), which closes the logger with
 * the outcome and clears the thread's logger, so before() must have run first in the same thread.
 */
package org.alrovo.quartz.intercept;

import java.lang.reflect.Method;

import org.alrovo.common.logger.ILogger;
import org.alrovo.common.logger.LogMgr;
import org.alrovo.common.logger._LogMgrPackageAccesser;
import org.alrovo.quartz.TaskFactory;
import org.alrovo.quartz.logger.ITaskLogger;
import org.alrovo.quartz.logger.ITaskLoggerFactory;
import org.alrovo.quartz.logger.impl.DefaultTaskLogger;
import org.alrovo.quartz.task.AbstractTask;
import org.alrovo.quartz.task.support.IDynamicTriggerTask;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.ThrowsAdvice;

/**
 * for AbstractTask 拦截器
 * 
 * 利用spring aop的代理功能，为任务分配对应logger
 */


public class TaskInterceptor implements
		AfterReturningAdvice, MethodBeforeAdvice, ThrowsAdvice {

	/**
	 * Used only to report successful dynamic triggers; a failed trigger goes to the task's own
	 * logger instead.
	 */
	private static Logger selfLogger = LoggerFactory.getLogger(TaskInterceptor.class);	//用 default的 
	
    /**
     * 任务执行前动作，放入logger，以及simulate dynamic trigger job
     * 
     */
	@Override
	public final void before(Method method, Object[] params, Object realObj) throws Throwable {
		// Calls on objects that are not AbstractTask pass through with no logger set.
		if(!(realObj instanceof AbstractTask)){
			return ;
		}
		AbstractTask task = (AbstractTask)realObj;	//实例化一说明是继承自 AbstractTask
		
		ITaskLogger logger = null;
		// Any failure, whether from the bean lookup or from the factory, leaves logger null, so
		// the DefaultTaskLogger fallback below guarantees a non-null logger.
		try {		// 使用工厂生产线程　logger
			ITaskLoggerFactory loggerFactory =  TaskFactory.getBean(ITaskLoggerFactory.class);
			logger = loggerFactory.getLogger(task);
		} 
		catch (Throwable e) {
			logger = null;	//得到默认的logger 
		}
		if(logger == null){
			logger = new DefaultTaskLogger(task);
		}
		// Cleared again in after(), so a reused worker thread does not keep this task's logger.
		_LogMgrPackageAccesser.setThreadLogger(logger);	//将该线程 的log 设置到threadLocal中
		
		/**
         * 动态触发job的逻辑，通过scheduler直接触发一次job
         */
		Exception dynamicTriggerException = null;
		String dynamicTriggerInfo = null;
		if(task instanceof IDynamicTriggerTask){
			StringBuilder dynamicTriggerInfoBf = new StringBuilder(200);
			IDynamicTriggerTask dynamicTriggerTask = (IDynamicTriggerTask)task;

			int waitingTriggerSize = task.getWaitingTriggersSize();
			dynamicTriggerInfoBf.append("\n").append("Waiting Trigger Size:").append(waitingTriggerSize).append(", \n"); 
			// The task's thread count caps how many triggers may wait. For example, 10 threads
			// with 3 waiting allows a trigger. One thread with one waiting also allows it, but one
			// thread with two waiting does not.
			int maxWaitingTriggerSize  = task.getThreadCount();	//线程数
			dynamicTriggerInfoBf.append("Max Waiting Trigger Size:").append(maxWaitingTriggerSize).append(", \n");
			
			//waitingTriggerSize小于线程数，或单线程时仅有一个等待的触发器，允许dynamicTrigger
			if(waitingTriggerSize < maxWaitingTriggerSize || (maxWaitingTriggerSize == 1 && waitingTriggerSize == 1)){
				// 判断　job 剩余数
				long jobCountRemaining = dynamicTriggerTask.getJobCountRemaining();
				// Decrement only when positive, so the count never goes below zero. A remaining
				// count of 1 becomes 0, which means the current run is the last and no extra
				// trigger follows.
				if(jobCountRemaining > 0){
					jobCountRemaining--;	//扣除本次执行的job
				}
				dynamicTriggerInfoBf.append("Jobs Remaining Count:").append(jobCountRemaining).append("\n");
				// For example, 5 remaining becomes 4 after the decrement. With 2 triggers waiting,
				// a job is fired; with 5 waiting, none is, so waiting triggers never exceed the
				// jobs left.
				if(jobCountRemaining > 0 && waitingTriggerSize <= jobCountRemaining){
					Scheduler scheduler = task.getScheduler();
					CronTrigger cronTrigger = task.getCronTrigger();
		    		
					//快速触发，不需要等待 Spring Quart　再来触发
					try{
		        		// Quartz's triggerJob fires the job immediately instead of waiting for the
		        		// cron schedule.
		        		scheduler.triggerJob(cronTrigger.getJobName(), cronTrigger.getJobGroup());
		        		dynamicTriggerInfoBf.append("dynamic trigger a job success!\n");
		        	}
					catch(Exception e){
						// The exception is kept, not rethrown, so the task call still goes ahead;
						// it is logged at error level below.
						dynamicTriggerException = e;
						dynamicTriggerInfoBf.append("dynamic trigger a job throw ").append(e.toString());
					}
				}
			}
			// Built only for dynamic-trigger tasks; for any other task it stays null and nothing
			// is logged.
			dynamicTriggerInfo = dynamicTriggerInfoBf.toString();
		}
		
		//输出动态触发信息
		if(dynamicTriggerInfo != null){
			if(dynamicTriggerException != null){
				logger.error(dynamicTriggerInfo, dynamicTriggerException);
			}
			else{
				//成功时输出到拦截器自身的日志中
				selfLogger.info(dynamicTriggerInfo);
			}
		}
	}

    /**
     * 任务正常返回后动作
     * 
     */
	@Override
	public final void afterReturning(Object returnValue, Method method,
			Object[] args, Object realObj) throws Throwable {
		if(!(realObj instanceof AbstractTask)){
			return ;
		}
		AbstractTask task = (AbstractTask)realObj;	//实例化一说明是继承自 AbstractTask
		
		// Expected to return the logger that before() placed on this thread.
		ILogger logger = LogMgr.getLogger();
		
		after(task, logger, true);
	}

    /**
     * 任务异常后动作
     * 
     */
	public final void afterThrowing(Method method, Object[] args,
			Object realObj, Throwable ex) throws Throwable {
		if(!(realObj instanceof AbstractTask)){
			return ;
		}
		AbstractTask task = (AbstractTask)realObj;	//实例化一说明是继承自 AbstractTask
		
		ILogger logger = LogMgr.getLogger();
		Thread thread = Thread.currentThread();
		// Spring rethrows the original exception after ThrowsAdvice returns, so this only logs the
		// failure with the class and thread names.
		logger.error(task.getRealClass() + ".run() - " + thread.toString() 
				+ " - failed." , ex);
		

		after(task, logger, false);
	}

	
	
	/**
	 * Shared end of both outcomes: the logger decides what close(isSuccess) does, and the thread's
	 * logger is then reset to null.
	 */
	private void after(AbstractTask task, ILogger logger, boolean isSuccess){
		//task log 日志
		logger.close(isSuccess);		//由logger实现进行处理
		_LogMgrPackageAccesser.setThreadLogger(null);
	}

}
