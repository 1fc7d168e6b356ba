package org.alrovo.common.logger;

/**
 * Builds a logger for an object of type T
 */
public interface ILoggerFactory<T, L extends ILogger> {

	public L getLogger(T t);

}
