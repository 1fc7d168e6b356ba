package org.alrovo.common.logger;

/**
 * Holds the logger bound to the current thread
 */
public class LogMgr {

	private static final ThreadLocal<ILogger> threadLogger = new ThreadLocal<ILogger>();

	/**
	 * @return the logger bound to the current thread, null when none is
	 */
	public static ILogger getLogger() {
		return threadLogger.get();
	}

	/**
	 * @param logger the logger to bind, null clears the binding
	 */
	static void setThreadLogger(ILogger logger) {
		if (logger == null) {
			threadLogger.remove();
		} else {
			threadLogger.set(logger);
		}
	}

}
