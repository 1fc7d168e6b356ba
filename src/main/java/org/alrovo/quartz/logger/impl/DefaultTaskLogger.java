/*
 * ITaskLogger that forwards every level directly to an slf4j logger named after the task's real
 * class. The two flags and the log cycle type are only stored and returned by their getters, and
 * closing does nothing, so it keeps no state beyond those fields.
 */
package org.alrovo.quartz.logger.impl;

import org.alrovo.common.logger.LogCycleType;
import org.alrovo.quartz.logger.ITaskLogger;
import org.alrovo.quartz.task.AbstractTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskLogger implements ITaskLogger {
	
	/**
	 * Starts as TASK until setLogType changes it.
	 */
	private LogCycleType logType = LogCycleType.TASK;
	private Logger logger;
	/**
	 * Both flags are only stored and read back here; they never affect how messages are written.
	 */
	private boolean isOuterLock = false;
	private boolean isEnterSyncBlock = false;
	
	/**
	 * Names the logger after getRealClass() rather than the object's own class; a null task falls
	 * back to this class's name.
	 */
	public DefaultTaskLogger(AbstractTask task){
		if(task != null){
			logger = LoggerFactory.getLogger(task.getRealClass());
		}
		else{
			logger = LoggerFactory.getLogger(this.getClass());
		}
	}
	
	@Override
	public String getName(){
		return logger.getName();
	}
	
	
	@Override
	public ITaskLogger info(Object msg) {
		logger.info(String.valueOf(msg));
		return this;
	}

	@Override
	public ITaskLogger debug(Object msg) {
		logger.debug(String.valueOf(msg));
		return this;
	}

	@Override
	public ITaskLogger warn(Object msg) {
		logger.warn(String.valueOf(msg));
		return this;
	}
	
	@Override
	public ITaskLogger error(Object msg) {
		// A Throwable passed as the message is logged with its stack trace under an empty message;
		// any other value, including null, is logged as its String.valueOf text.
		if(msg != null && msg instanceof Throwable){
			this.error("", (Throwable)msg);
		}
		else{
			logger.error(String.valueOf(msg));
		}
		return this;
	}

	@Override
	public ITaskLogger error(String msg, Throwable ex) {
		logger.error(msg, ex);
		return this;
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	
	/**
	 * Messages go straight to slf4j, so there is nothing to flush or release when the run ends.
	 */
	@Override
	public void close(boolean isSuccess) {
		//do nothing
	}

	@Override
	public LogCycleType getLogType() {
		return logType;
	}
	
	@Override
	public void setLogType(LogCycleType logCycleType) {
		this.logType = logCycleType;
	}

	@Override
	public void setOuterLock(boolean isOuterLock) {
		this.isOuterLock = isOuterLock;
	}

	@Override
	public void setEnterSyncBlock(boolean isEnterSyncBlock) {
		this.isEnterSyncBlock = isEnterSyncBlock;
	}

	@Override
	public boolean isOuterLock() {
		return isOuterLock;
	}

	@Override
	public boolean isEnterSyncBlock() {
		return isEnterSyncBlock;
	}


}
