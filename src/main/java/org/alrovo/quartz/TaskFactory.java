/*
 * Builds, starts and controls one Quartz scheduler for each task bean in the Spring context.
 * initTasks passes each AbstractTask bean to initTask. That method reads the task's TaskCfg and
 * lets an optional ITaskStartupTrigger veto it. It then registers job, cron trigger and scheduler
 * bean definitions in that order, since each is built from the bean registered just before it. The
 * task then gets references to those beans, and its state is recorded in taskStatusMap. The
 * invoke, interrupt, pause, resume and shutdown methods all synchronize on one lock and move tasks
 * between the states in that map; applicationContext must be set before any of them is called.
 */
package org.alrovo.quartz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alrovo.quartz.annotation.TaskCfg;
import org.alrovo.quartz.support.DynamicClassPathResource;
import org.alrovo.quartz.task.AbstractTask;
import org.alrovo.quartz.task._AbstractTaskPackageAccesser;
import org.alrovo.quartz.trigger.ITaskStartupTrigger;
import org.alrovo.quartz.util.ReflectUtil;
import org.quartz.CronTrigger;
import org.quartz.InterruptableJob;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.core.QuartzSchedulerResources;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * TaskFactory负责加载和维护Task<br/>
 * <br/>
 * (1)Task: AbstractTask实例，代表一个定时任务。<br/>
 * (2)TaskName: Task在Spring IOC容器中的ID。<br/>
 * <br/>
 */
public class TaskFactory {

    private static final Logger logger = LoggerFactory.getLogger(TaskFactory.class);

    /**
     * Shared by every static method; it stays null until setApplicationContext runs, so a lookup
     * made before then throws NullPointerException.
     */
    private static ApplicationContext applicationContext;

    /**
     * key: TaskName<br/>
     * value: TaskStatus
     */
    private static final Map<String, TaskStatus> taskStatusMap = new HashMap<String, TaskStatus>();

    /**
     * Monitor guarding taskStatusMap and every scheduler operation below; the zero-length array
     * serves only as an object to lock on.
     */
    private static final byte[] lock = new byte[0];

    /**
     * 获取Spring IOC容器管理的Bean
     * 
     * @param beanId
     * @return
     */
    @SuppressWarnings("unchecked")
    public static final <T> T getBean(String beanId) {
        // The unchecked cast means a bean of another type surfaces as ClassCastException at the
        // caller's assignment, not here.
        return (T) applicationContext.getBean(beanId);
    }

    /**
     * 获取Spring IOC容器管理的Bean
     * 
     * @param beanClass
     * @return
     */
    public static final <T> T getBean(Class<T> beanClass) {
        return applicationContext.getBean(beanClass);
    }

    /**
     * 初始化Task
     * 
     * @param taskName
     */
    public static void initTask(String taskName) {
        // Java monitors are reentrant, so the immediate invokeTask call near the end can take this
        // lock again on the same thread.
        synchronized (lock) {
            // The cast is needed because registerBeanDefinition is only on the concrete factory;
            // all three per-task definitions go through it.
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext
                    .getAutowireCapableBeanFactory(); //获取BeanFactory，用于动态注册Bean
            AbstractTask task = (AbstractTask) applicationContext.getBean(taskName);//获取Task（由Spring IOC容器管理）
            Class<? extends AbstractTask> taskClass = task.getRealClass(); //获取真实的Task类型
            logger.info("扫描到" + AbstractTask.class.getSimpleName() + "的子类:" + taskName + "-"
                    + taskClass.getName());

            TaskCfg cfg = task.getCfg(); //获取Task注解配置信息
            // A task without TaskCfg is marked BAD_CONFIG and gets no Quartz beans, so invokeTask
            // later rejects it as not initialized.
            if (cfg == null) {
                logger.warn(taskName + "未定义Annotation TaskCfg，Task将不启动!");
                taskStatusMap.put(taskName, TaskStatus.BAD_CONFIG);
                return;
            }

            ITaskStartupTrigger startupTriggerBean = null;
            // A bean named by startupTrigger takes priority. startupTriggerCls is looked up by
            // type only when that name is blank, is missing, or is not an ITaskStartupTrigger.
            // Lookup exceptions are swallowed, so a trigger that cannot be resolved simply means
            // no veto.
            String startupTrigger = cfg.startupTrigger();
            if (startupTrigger != null && startupTrigger.length() > 0) {
                try {
                    Object startupTriggerObj = applicationContext.getBean(startupTrigger);
                    if (startupTriggerObj != null && startupTriggerObj instanceof ITaskStartupTrigger) {
                        startupTriggerBean = (ITaskStartupTrigger) startupTriggerObj;
                    }
                } catch (Exception e) {
                    startupTriggerBean = null;
                }
            }

            if (startupTriggerBean == null) {
                Class<? extends ITaskStartupTrigger> startupTriggerCls = cfg.startupTriggerCls();
                if (startupTriggerCls != null) {
                    try {
                        startupTriggerBean = applicationContext.getBean(startupTriggerCls);
                    } catch (Exception e) {
                        startupTriggerBean = null;
                    }
                }
            }

            if (startupTriggerBean != null) {
                // A false answer records TRIGGER_DENIED before any bean is registered, leaving the
                // task with no scheduler.
                if (!startupTriggerBean.shouldStartup(taskName, taskClass)) {
                    logger.info(startupTriggerBean + " 禁止 " + taskName + " 启动！");
                    taskStatusMap.put(taskName, TaskStatus.TRIGGER_DENIED);
                    return;
                }
            }

            //实例化 Spring Bean:JobDetail
            String jobBeanId = registerJobBean(beanFactory, taskName, cfg);

            //实例化 Spring Bean:CronTrigger
            String triggerBeanId = registerTriggerBean(beanFactory, taskName, jobBeanId, cfg);

            //实例化 Spring Bean:Scheduler
            registerSchedulerBean(beanFactory, taskName, triggerBeanId, cfg);

            //启动
            String schedulerBeanId = buildSchedulerBeanName(taskName);
            // The factory bean prefix returns the SchedulerFactoryBean itself rather than the
            // Scheduler it produces, which is needed to call start().
            String schedulerFactoryBeanId = BeanFactory.FACTORY_BEAN_PREFIX + schedulerBeanId;
            // This lookup also creates the lazy scheduler definition, whose construction pulls in
            // the trigger and job beans registered above.
            SchedulerFactoryBean schedulerFactory = (SchedulerFactoryBean) applicationContext.getBean(schedulerFactoryBeanId);
            logger.info(taskName + " 正在启动...");
            schedulerFactory.start();
            // The status is written only after start() returns, so if start throws, this task gets
            // no entry and the exception leaves initTasks.
            taskStatusMap.put(taskName, TaskStatus.RUNNING);

            //链接Task与新生成的Spring Bean:JobDetail、CronTrigger、Scheduler
            JobDetail jobDetail = (JobDetail) applicationContext.getBean(jobBeanId);
            CronTrigger cronTrigger = (CronTrigger) applicationContext.getBean(triggerBeanId);
            Scheduler scheduler = (Scheduler) applicationContext.getBean(schedulerBeanId);
            // invokeTask, interruptTask and the shutdown methods later read these references back
            // from the task rather than from the context.
            _AbstractTaskPackageAccesser.setJobDetail(task, jobDetail);
            _AbstractTaskPackageAccesser.setCronTrigger(task, cronTrigger);
            _AbstractTaskPackageAccesser.setScheduler(task, scheduler);
            try {
                // Walks the path sched.resources inside the scheduler to reach its
                // QuartzSchedulerResources. A NoSuchFieldException only prints the trace, leaving
                // the thread pool unset while the task still becomes RUNNING.
                QuartzSchedulerResources schedulerResources = (QuartzSchedulerResources) ReflectUtil
                        .getDeclaredFieldValue(task.getScheduler(), "sched.resources");
                _AbstractTaskPackageAccesser.setThreadPool(task, schedulerResources.getThreadPool());
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.RUNNING);

            //init run
            if (cfg.runInit()) {
                // startDelay is used twice: as the trigger's own start delay, and here as the wait
                // before the one-off initial run. Example: runInit with startDelay 5000 starts a
                // thread that sleeps 5000 ms, then calls invokeTask, which waits for this lock if
                // it is still held.
                if (cfg.startDelay() > 0) {
                    //延迟后立即执行
                    logger.info(taskName + "将等待" + cfg.startDelay() + "毫秒后，立即执行...");
                    final String _taskName = taskName;
                    final long _sleep = cfg.startDelay();
                    new Thread("TaskInitInvokeThread_" + taskName) {
                        @Override
                        public void run() {
                            try {
                                // An interrupt during the sleep only prints the trace, and the
                                // initial run then happens early.
                                Thread.sleep(_sleep);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                invokeTask(_taskName);
                            } catch (Exception e) {
                                logger.error(_taskName + "启动立即执行时,发生异常", e);
                            }
                        }
                    }.start();
                } else {
                    //立即执行
                    logger.info(taskName + "立即执行...");
                    try {
                        // Runs on the caller's thread with the lock held; exceptions are logged,
                        // so a failing first run does not stop initTasks from reaching the
                        // remaining tasks.
                        invokeTask(taskName);
                    } catch (Exception e) {
                        logger.error(taskName + "启动立即执行时,发生异常", e);
                    }
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * 初始化所有的Task
     */
    static synchronized void initTasks() {
        // Synchronized on the TaskFactory class, a different monitor from lock, so it only
        // serializes concurrent initTasks calls; each initTask still takes lock itself.
        String[] taskNames = applicationContext.getBeanNamesForType(AbstractTask.class);
        for (String taskBeanId : taskNames) {
            initTask(taskBeanId);
        }
    }

    /**
     * Defines a MethodInvokingJobDetailFactoryBean that calls run() on the task bean, with
     * concurrent copied from TaskCfg. Example: task "mailTask" gets job bean "mailTask_QUARTZ_JOB"
     * in group "MAILTASK".
     */
    private static String registerJobBean(DefaultListableBeanFactory beanFactory, String taskBeanId,
            TaskCfg cfg) {
        String jobBeanId = buildJobBeanName(taskBeanId);
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        Map<String, Object> propertysMap = new HashMap<String, Object>();
        propertysMap.put("targetObject", beanFactory.getBean(taskBeanId));
        propertysMap.put("targetMethod", Consts.TARGET_METHOD_NAME);
        propertysMap.put("concurrent", cfg.concurrent());
        propertysMap.put("group", buildTaskGroupByTaskBeanId(taskBeanId));
        beanDefinition.setBeanClass(Consts.JOB_FACTORY_BEAN_CLASS);
        beanDefinition.setPropertyValues(new MutablePropertyValues(propertysMap));
        beanFactory.registerBeanDefinition(jobBeanId, beanDefinition);
        return jobBeanId;
    }

    /**
     * getBean(jobBeanId) instantiates the job definition just registered, so this must run after
     * registerJobBean; the cron expression and start delay come straight from TaskCfg.
     */
    private static String registerTriggerBean(DefaultListableBeanFactory beanFactory, String taskBeanId,
            String jobBeanId, TaskCfg cfg) {
        String triggerBeanId = buildTriggerBeanName(taskBeanId);
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        Map<String, Object> propertysMap = new HashMap<String, Object>();
        propertysMap.put("jobDetail", applicationContext.getBean(jobBeanId));
        propertysMap.put("cronExpression", cfg.cron());
        propertysMap.put("startDelay", cfg.startDelay());
        propertysMap.put("group", buildTaskGroupByTaskBeanId(taskBeanId));
        beanDefinition.setBeanClass(Consts.CRON_TRIGGER_CLASS);
        beanDefinition.setPropertyValues(new MutablePropertyValues(propertysMap));
        beanFactory.registerBeanDefinition(triggerBeanId, beanDefinition);
        return triggerBeanId;
    }

    /**
     * Upper-cases before trimming, so " mailTask " becomes "MAILTASK"; the job and the trigger of
     * a task share this group.
     */
    private static String buildTaskGroupByTaskBeanId(String taskBeanId) {
        return taskBeanId.toUpperCase().trim();
    }

    private static String registerSchedulerBean(DefaultListableBeanFactory beanFactory, String taskBeanId,
            String triggerBeanId, TaskCfg cfg) {
        String schedulerBeanId = buildSchedulerBeanName(taskBeanId);
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        // Lazy-init keeps the definition from being built until initTask asks for it through the
        // factory-prefixed name.
        beanDefinition.setLazyInit(true);
        Map<String, Object> propertysMap = new HashMap<String, Object>();
        List<CronTrigger> triggers = new ArrayList<CronTrigger>(1);
        // getBean here creates the trigger, and with it the job, so this definition must be
        // registered last.
        triggers.add((CronTrigger) applicationContext.getBean(triggerBeanId));
        propertysMap.put("triggers", triggers);
        int threadCount = 1;//Job非并行化执行时，需要将线程池的线程数设置为1，保证一时刻只有一个Job(Task)线程运行。
        Map<String, String> cfgPropertiesMap = null;
        // Non-concurrent tasks always get 1 thread. A concurrent task with threadCount exactly 10
        // gets no configLocation and keeps SchedulerFactoryBean's own settings. Any other value is
        // used as given, with 0 or negatives raised to 10. Example: threadCount 4 writes
        // threadCount=4, and -1 writes 10.
        if (cfg.concurrent()) {
            if (cfg.threadCount() != 10) {
                cfgPropertiesMap = new HashMap<String, String>(1);
                threadCount = cfg.threadCount();
                if (threadCount <= 0) {
                    threadCount = 10;
                }
            }
        } else {
            cfgPropertiesMap = new HashMap<String, String>(1);
            threadCount = 1;
        }
        if (cfgPropertiesMap != null) {
            cfgPropertiesMap.put("org.quartz.threadPool.threadCount", String.valueOf(threadCount));
            // The one-entry map is wrapped so it can be handed to the scheduler factory as its
            // configLocation.
            DynamicClassPathResource configLocation = new DynamicClassPathResource(cfgPropertiesMap);
            propertysMap.put("configLocation", configLocation);
        }
        beanDefinition.setBeanClass(Consts.SCHEDULER_FACTORY_BEAN_CLASS);
        beanDefinition.setPropertyValues(new MutablePropertyValues(propertysMap));
        beanFactory.registerBeanDefinition(schedulerBeanId, beanDefinition);
        return schedulerBeanId;
    }

    /**
     * 立即执行Task
     * 
     * @param taskName
     * @throws Exception
     */
    public static void invokeTask(String taskName) throws Exception {
        // Only RUNNING passes. Null means initTask never recorded the name, PAUSED and SHUTDOWN
        // get their own messages, and BAD_CONFIG or TRIGGER_DENIED fall through to the
        // not-initialized error.
        synchronized (lock) {
            TaskStatus taskStatus = taskStatusMap.get(taskName);
            if (taskStatus == null) {
                throw new SchedulerException("Task[" + taskName + "] is unregistered!");
            }

            if (TaskStatus.PAUSED.equals(taskStatus)) {
                throw new SchedulerException("the Scheduler of the Task[" + taskName
                        + "] has been paused!");
            } else if (TaskStatus.SHUTDOWN.equals(taskStatus)) {
                throw new SchedulerException("the Scheduler of the Task[" + taskName
                        + "] has been shutdown!");
            } else if (!TaskStatus.RUNNING.equals(taskStatus)) {
                throw new SchedulerException("the Task[" + taskName + "] is not initialized!");
            }

            AbstractTask task = (AbstractTask) applicationContext.getBean(taskName);
            if (task == null) {
                throw new SchedulerException("Task[" + taskName + "] is unregistered!");
            }
            Scheduler scheduler = task.getScheduler();
            CronTrigger cronTrigger = task.getCronTrigger();
            // triggerJob fires the job once right away, apart from the cron schedule, using the
            // job name and group held by the trigger.
            scheduler.triggerJob(cronTrigger.getJobName(), cronTrigger.getJobGroup());
            lock.notifyAll();
        }
    }

    /**
     * 中断Task的运行
     * 
     * @param taskName
     * @throws SchedulerException
     */
    public static void interruptTask(String taskName) throws Exception {
        // Unlike the other controls this does not consult taskStatusMap; it only checks that the
        // job class implements InterruptableJob and throws otherwise.
        synchronized (lock) {
            AbstractTask task = (AbstractTask) applicationContext.getBean(taskName);
            if (task == null) {
                throw new SchedulerException("Task[" + taskName + "] is unregistered!");
            }
            Scheduler scheduler = task.getScheduler();
            CronTrigger cronTrigger = task.getCronTrigger();
            JobDetail jobDetail = task.getJobDetail();
            if (jobDetail != null && InterruptableJob.class.isAssignableFrom(jobDetail.getJobClass())) {
                scheduler.interrupt(cronTrigger.getJobName(), cronTrigger.getJobGroup());
            } else {
                throw new SchedulerException("Task[" + taskName + "] is not support interrupt!");
            }
            lock.notifyAll();
        }
    }

    /**
     * 暂停Task
     * 
     * @param taskName
     * @throws Exception
     */
    public static void pause(String taskName) throws Exception {
        // Pausing an already paused task returns quietly; BAD_CONFIG or TRIGGER_DENIED tasks are
        // rejected as not initialized.
        synchronized (lock) {
            TaskStatus taskStatus = taskStatusMap.get(taskName);
            if (taskStatus == null) {
                throw new SchedulerException("Task[" + taskName + "] is unregistered!");
            }

            if (TaskStatus.PAUSED.equals(taskStatus)) {
                return;
            }
            if (TaskStatus.SHUTDOWN.equals(taskStatus)) {
                throw new SchedulerException("the Scheduler of the Task[" + taskName
                        + "] has been shutdown!");
            } else if (!TaskStatus.RUNNING.equals(taskStatus)) {
                throw new SchedulerException("the Task[" + taskName + "] is not initialized!");
            }

            Scheduler scheduler = (Scheduler) applicationContext.getBean(buildSchedulerBeanName(taskName));
            // Each task owns its scheduler, so pauseAll here affects only this task's job.
            scheduler.pauseAll();
            // The status is kept in step in two places, the shared map and the task object.
            taskStatusMap.put(taskName, TaskStatus.PAUSED);
            AbstractTask task = (AbstractTask) applicationContext.getBean(taskName);
            _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.PAUSED);
            lock.notifyAll();
        }
    }

    /**
     * 暂停所有的Task
     * 
     * @throws Exception
     */
    public static void pauseAll() throws Exception {
        synchronized (lock) {
            // Task names come from scheduler bean ids with the suffix stripped. Ids that map to no
            // status entry yield null and are skipped, and only RUNNING tasks are paused.
            String[] schedulerNames = applicationContext.getBeanNamesForType(Scheduler.class);
            for (String schedulerBeanId : schedulerNames) {
                String taskBeanId = removeSuffix(schedulerBeanId, Consts.SCHEDULER_BEAN_ID_SUFFIX);
                TaskStatus taskStatus = taskStatusMap.get(taskBeanId);
                if (TaskStatus.RUNNING.equals(taskStatus)) {
                    Scheduler scheduler = (Scheduler) applicationContext.getBean(schedulerBeanId);
                    scheduler.pauseAll();
                    taskStatusMap.put(taskBeanId, TaskStatus.PAUSED);
                    AbstractTask task = (AbstractTask) applicationContext.getBean(taskBeanId);
                    _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.PAUSED);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * 恢复所有的Task
     * 
     * @throws Exception
     */
    public static void resumeAll() throws Exception {
        // The mirror of pauseAll: only PAUSED tasks are resumed and set back to RUNNING.
        synchronized (lock) {
            String[] schedulerNames = applicationContext.getBeanNamesForType(Scheduler.class);
            for (String schedulerBeanId : schedulerNames) {
                String taskBeanId = removeSuffix(schedulerBeanId, Consts.SCHEDULER_BEAN_ID_SUFFIX);
                TaskStatus taskStatus = taskStatusMap.get(taskBeanId);
                if (TaskStatus.PAUSED.equals(taskStatus)) {
                    Scheduler scheduler = (Scheduler) applicationContext.getBean(schedulerBeanId);
                    scheduler.resumeAll();
                    taskStatusMap.put(taskBeanId, TaskStatus.RUNNING);
                    AbstractTask task = (AbstractTask) applicationContext.getBean(taskBeanId);
                    _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.RUNNING);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * 恢复Task
     * 
     * @param taskName
     * @throws Exception
     */
    public static void resume(String taskName) throws Exception {
        // Resuming a RUNNING task returns quietly; only PAUSED goes on to resumeAll on the task's
        // scheduler.
        synchronized (lock) {
            TaskStatus taskStatus = taskStatusMap.get(taskName);
            if (taskStatus == null) {
                throw new SchedulerException("Task[" + taskName + "] is unregistered!");
            }

            if (TaskStatus.RUNNING.equals(taskStatus)) {
                return;
            }
            if (TaskStatus.SHUTDOWN.equals(taskStatus)) {
                throw new SchedulerException("the Scheduler of the Task[" + taskName
                        + "] has been shutdown!");
            } else if (!TaskStatus.PAUSED.equals(taskStatus)) {
                throw new SchedulerException("the Task[" + taskName + "] is not initialized!");
            }

            Scheduler scheduler = (Scheduler) applicationContext.getBean(buildSchedulerBeanName(taskName));
            scheduler.resumeAll();
            taskStatusMap.put(taskName, TaskStatus.RUNNING);
            AbstractTask task = (AbstractTask) applicationContext.getBean(taskName);
            _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.RUNNING);
            lock.notifyAll();
        }
    }

    /**
     * 关闭所有的Task
     * 
     * @param waitForJobsToComplete
     * @throws Exception
     */
    public static void shutdownAll(boolean waitForJobsToComplete) throws Exception {
        // Shuts down every scheduler bean whatever its recorded status, then clears the task's
        // Quartz references, after which invokeTask rejects it as shut down.
        synchronized (lock) {
            String[] schedulerNames = applicationContext.getBeanNamesForType(Scheduler.class);
            for (String schedulerBeanId : schedulerNames) {
                Scheduler scheduler = (Scheduler) applicationContext.getBean(schedulerBeanId);
                String taskBeanId = removeSuffix(schedulerBeanId, Consts.SCHEDULER_BEAN_ID_SUFFIX);
                // Status changes to SHUTDOWN only when a scheduler is returned.
                if (scheduler != null) {
                    scheduler.shutdown(waitForJobsToComplete);
                    taskStatusMap.put(taskBeanId, TaskStatus.SHUTDOWN);
                }
                AbstractTask task = (AbstractTask) applicationContext.getBean(taskBeanId);
                if (task != null) {
                    _AbstractTaskPackageAccesser.setCronTrigger(task, null);
                    _AbstractTaskPackageAccesser.setJobDetail(task, null);
                    _AbstractTaskPackageAccesser.setScheduler(task, null);
                    _AbstractTaskPackageAccesser.setThreadPool(task, null);
                    _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.SHUTDOWN);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * 关闭Task
     * 
     * @param taskName
     * @param waitForJobsToComplete
     * @throws Exception
     */
    public static void shutdown(String taskName, boolean waitForJobsToComplete) throws Exception {
        // No status check is made first; for a name initTask never registered, getBean throws
        // because no scheduler bean of that name exists.
        synchronized (lock) {
            Scheduler scheduler = (Scheduler) applicationContext.getBean(buildSchedulerBeanName(taskName));
            if (scheduler != null) {
                scheduler.shutdown(waitForJobsToComplete);
                taskStatusMap.put(taskName, TaskStatus.SHUTDOWN);
                AbstractTask task = (AbstractTask) applicationContext.getBean(taskName);
                if (task != null) {
                    _AbstractTaskPackageAccesser.setCronTrigger(task, null);
                    _AbstractTaskPackageAccesser.setJobDetail(task, null);
                    _AbstractTaskPackageAccesser.setScheduler(task, null);
                    _AbstractTaskPackageAccesser.setThreadPool(task, null);
                    _AbstractTaskPackageAccesser.setStatus(task, TaskStatus.SHUTDOWN);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * Cuts at the first occurrence of suffix, wherever it appears: "mailTask_QUARTZ_SCHEDULER"
     * gives "mailTask". A null or empty argument, or a suffix not found, returns beanId unchanged.
     */
    private static String removeSuffix(String beanId, String suffix) {
        String newBeanId = beanId;
        if (beanId != null && beanId.length() > 0 && suffix != null && suffix.length() > 0
                && beanId.contains(suffix)) {
            newBeanId = beanId.substring(0, beanId.indexOf(suffix));
        }
        return newBeanId;
    }

    /**
     * Must produce the ids that removeSuffix strips and that initTask registers.
     */
    private static String buildSchedulerBeanName(String taskBeanName) {
        return taskBeanName + Consts.SCHEDULER_BEAN_ID_SUFFIX;
    }

    private static String buildJobBeanName(String taskBeanName) {
        return taskBeanName + Consts.JOB_BEAN_ID_SUFFIX;
    }

    private static String buildTriggerBeanName(String taskBeanName) {
        return taskBeanName + Consts.TRIGGER_BEAN_ID_SUFFIX;
    }

    /**
     * 获取已启动过的Task的名称（RUNNING、PAUSED、SHUTDOWN）
     * 
     * @return
     */
    public static Set<String> getStartedTaskNames() {
        // Iterates a copy from getTaskstatusmap, so the loop runs without holding lock; BAD_CONFIG
        // and TRIGGER_DENIED entries are left out.
        Map<String, TaskStatus> map = getTaskstatusmap();
        Set<String> keySet = map.keySet();
        Set<String> taskNames = new HashSet<String>(keySet.size());
        for (String name : keySet) {
            TaskStatus status = map.get(name);
            if (TaskStatus.RUNNING.equals(status) || TaskStatus.PAUSED.equals(status)
                    || TaskStatus.SHUTDOWN.equals(status)) {
                taskNames.add(name);
            }
        }
        return taskNames;
    }

    /**
     * 防止被其它类修改
     * 
     * @return
     */
    public static Map<String, TaskStatus> getTaskstatusmap() {
        Map<String, TaskStatus> rsMap;
        synchronized (lock) {
            // Copying under the lock gives a snapshot that callers can change without touching the
            // shared map.
            rsMap = new HashMap<String, TaskStatus>(taskStatusMap);
            lock.notifyAll();
        }
        return rsMap;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Must be called before initTasks or any lookup; TaskContextLoader does this once, on its
     * first context.
     */
    public static void setApplicationContext(ApplicationContext applicationContext) {
        TaskFactory.applicationContext = applicationContext;
    }

}
