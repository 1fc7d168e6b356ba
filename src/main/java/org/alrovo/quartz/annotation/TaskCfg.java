/*
 * Runtime-visible class annotation that configures a scheduled task: its required cron expression,
 * whether runs may overlap, the thread count, the startup delay in milliseconds, whether to run
 * once at initialisation, and an optional custom startup trigger given by name or by class.
 */
package org.alrovo.quartz.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.alrovo.quartz.trigger.ITaskStartupTrigger;

@Target({ElementType.TYPE})				//类声明
@Retention(RetentionPolicy.RUNTIME)		//运行中有效
@Documented								//会写入文档
public @interface TaskCfg {
	/**
	 * 多线程并发执行worker
	 */
	boolean concurrent() default false;
	
	/**
	 * 指定线程数量,缺省为10
	 */
	int threadCount() default 10;
	
	/**
	 * 设置任务的时间表达式
	 */
	String cron();
	
	/**
	 * 任务延时启动的毫秒数
	 */
	long startDelay() default 10 * 1000L;
	
	/**
	 * 在初始化定时器时是否先执行任务
	 */
	boolean runInit() default false;
	
	/**
	 * 定时任务在启动时如果要单独设置触发器类,则实现接口ITaskStartupTrigger 并设置此属性
	 * @see ITaskStartupTrigger
	 */
	String startupTrigger() default "";
	
	// Annotation members cannot default to null, so the interface class itself is the default
	// value here.
	Class<? extends ITaskStartupTrigger> startupTriggerCls() default  ITaskStartupTrigger.class;
	
}
