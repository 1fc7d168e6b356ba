/*
 * Connects Spring startup to TaskFactory: the first ApplicationContext handed in is stored in
 * TaskFactory, and then every task is initialized.
 */
package org.alrovo.quartz;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class TaskContextLoader implements ApplicationContextAware {

    private static boolean isLoaded = false;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        if (applicationContext == null) {
            throw new NullPointerException("applicationContext");
        }

        // The flag is static and is set before initTasks runs, so any later call on any instance
        // skips initialization.
        boolean _isLoaded = TaskContextLoader.isLoaded;
        TaskContextLoader.isLoaded = true;

        if (!_isLoaded) {
            TaskFactory.setApplicationContext(applicationContext);
            TaskFactory.initTasks();
        }
    }

}
