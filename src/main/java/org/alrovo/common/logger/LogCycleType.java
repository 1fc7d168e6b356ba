package org.alrovo.common.logger;

/**
 * The span a logger lives for
 */
public enum LogCycleType {
	TASK
}
