package org.alrovo.common.logger;

/**
 * Public access to the package-private setter of LogMgr
 */
public class _LogMgrPackageAccesser {

	/**
	 * @param logger the logger to bind to the current thread, null clears the binding
	 */
	public static void setThreadLogger(ILogger logger) {
		LogMgr.setThreadLogger(logger);
	}

}
