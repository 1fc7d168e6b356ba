/*
 * When declared as a Spring bean, it receives the application context, keeps it in a static field
 * and passes it on to TaskFactory. The static getter works only after Spring has called the
 * setter; until then it throws, with a message naming the required bean definition.
 */
package org.alrovo.quartz.support;

import org.alrovo.quartz.TaskFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextAware implements ApplicationContextAware {
	
	private static ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// Null is rejected before either the static field or TaskFactory is updated.
		if(applicationContext == null){
			throw new NullPointerException("applicationContext");
		}
		SpringContextAware.applicationContext = applicationContext;
		TaskFactory.setApplicationContext(applicationContext);
	}
	
	public static ApplicationContext getApplicationContext(){
		if(applicationContext == null){
			throw new RuntimeException("SpringContextAware need define in applicationContext.xml. \n\tLike : <bean id=\"springContextAware\" scope=\"singleton\" class=\"org.alrovo.quartz.support.SpringContextAware\" />");
		}
		return applicationContext;
	}

}
