package org.alrovo.quartz.example;

import org.alrovo.quartz.TaskFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads example-context.xml, runs the example task once by hand, lets the cron run it for a few
 * seconds, prints the task status map and shuts all down.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
		TaskFactory.invokeTask("exampleTask");
		Thread.sleep(5000L);
		System.out.println("Task status: " + TaskFactory.getTaskstatusmap());
		TaskFactory.shutdownAll(true);
		context.close();
	}

}
