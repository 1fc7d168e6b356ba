package org.alrovo.common.logger;

/**
 * Logger handed to a task for one run; closed when the run ends
 */
public interface ILogger {

	public String getName();

	public ILogger info(Object msg);

	public ILogger debug(Object msg);

	public ILogger warn(Object msg);

	public ILogger error(Object msg);

	public ILogger error(String msg, Throwable ex);

	public boolean isDebugEnabled();

	public boolean isInfoEnabled();

	public boolean isWarnEnabled();

	/**
	 * Called once the run is over
	 * 
	 * @param isSuccess false when the run threw
	 */
	public void close(boolean isSuccess);

	public LogCycleType getLogType();

	public void setLogType(LogCycleType logCycleType);

	public boolean isOuterLock();

	public boolean isEnterSyncBlock();

}
