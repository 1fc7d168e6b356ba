/*
 * Task logger that adds two flag setters, for an outer lock and a sync block, to ILogger.
 */
package org.alrovo.quartz.logger;

import org.alrovo.common.logger.ILogger;

public interface ITaskLogger extends ILogger {

	
	
	public void setOuterLock(boolean isOuterLock);
	
	public void setEnterSyncBlock(boolean isEnterSyncBlock);
	

}
