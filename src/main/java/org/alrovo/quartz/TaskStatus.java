package org.alrovo.quartz;

/**
 * Task的状态<br/>
 * 
 * NON_INITIALIZE：未初始化<br/>
 * BAD_CONFIG：配置不正确<br/>
 * TRIGGER_DENIED：被ITaskStartupTrigger禁止启动<br/>
 * RUNNING：运行中<br/>
 * PAUSED：暂停<br/>
 * SHUTDOWN：正常关闭<br/>
 */
public enum TaskStatus {
    /**
     * Only RUNNING and PAUSED can switch between each other; SHUTDOWN is final.
     */
    NON_INITIALIZE, BAD_CONFIG, TRIGGER_DENIED, RUNNING, PAUSED, SHUTDOWN
}
