/*
 * Holds the constants TaskFactory uses to build its per-task Quartz beans: the Spring factory
 * classes, the method to invoke and the bean id suffixes. It also holds reflective Field handles
 * into Quartz internals, looked up once in static initializers and made accessible.
 */
package org.alrovo.quartz;

import java.lang.reflect.Field;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.core.QuartzScheduler;
import org.quartz.impl.StdScheduler;
import org.quartz.simpl.RAMJobStore;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.scheduling.quartz.CronTriggerBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

public final class Consts {

    private Consts() {
    }

    /**
     * The job, trigger and scheduler bean definitions registered for each task take their bean
     * classes from these three constants.
     */
    public static final Class<? extends FactoryBean<JobDetail>> JOB_FACTORY_BEAN_CLASS = MethodInvokingJobDetailFactoryBean.class;
    public static final Class<? extends CronTrigger> CRON_TRIGGER_CLASS = CronTriggerBean.class;
    public static final Class<? extends FactoryBean<Scheduler>> SCHEDULER_FACTORY_BEAN_CLASS = SchedulerFactoryBean.class;

    /**
     * Passed as targetMethod, so every scheduled run calls run() on the task bean.
     */
    public static final String TARGET_METHOD_NAME = "run";

    /**
     * Appended to a task bean id to name its beans, e.g. "mailTask" becomes
     * "mailTask_QUARTZ_SCHEDULER"; TaskFactory strips the scheduler suffix to get back the task
     * name.
     */
    public static final String SCHEDULER_BEAN_ID_SUFFIX = "_QUARTZ_SCHEDULER";
    public static final String JOB_BEAN_ID_SUFFIX = "_QUARTZ_JOB";
    public static final String TRIGGER_BEAN_ID_SUFFIX = "_QUARTZ_TRIGGER";

    /**
     * Binary name of a nested class, hence the '$' separator.
     */
    public static final String WORK_THREAD_CLASS_NAME = "org.quartz.simpl.SimpleThreadPool$WorkerThread";

    //StdScheduler.sched.threadPool : 执行任务的线程池
    public static final Field StdScheduler_sched_Field;
    public static final Field QuartzScheduler_resources_Field;
    static {
        try {
            // getDeclaredField finds private fields too, and setAccessible is required before
            // reading them.
            StdScheduler_sched_Field = StdScheduler.class.getDeclaredField("sched");
            StdScheduler_sched_Field.setAccessible(true);
        } catch (Exception e) {
            // Throwing from a static initializer makes the first use of Consts fail with
            // ExceptionInInitializerError, so a missing field shows up at class load.
            throw new RuntimeException(e);//should not happened
        }
        try {
            QuartzScheduler_resources_Field = QuartzScheduler.class.getDeclaredField("resources");
            QuartzScheduler_resources_Field.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);//should not happened
        }
    }
    //RAMJobStore.timeTriggers : 保存triggers;多线程操作时需要用到锁(RAMJobStore.lock)
    public static final Field RAMJobStore_timeTriggers_Field;
    //RAMJobStore.lock : 使用timeTriggers需要用到锁
    public static final Field RAMJobStore_lock_Field;
    static {
        try {
            // timeTriggers and lock are opened together because, per the comments above, reading
            // timeTriggers needs the store's lock.
            RAMJobStore_timeTriggers_Field = RAMJobStore.class.getDeclaredField("timeTriggers");
            RAMJobStore_timeTriggers_Field.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);//should not happened
        }
        try {
            RAMJobStore_lock_Field = RAMJobStore.class.getDeclaredField("lock");
            RAMJobStore_lock_Field.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);//should not happened
        }
    }
    
}
