/*
 * Creates threads that all belong to one ThreadGroup. Each thread is named after the group plus a
 * per-factory counter, gets a fixed priority, and takes the group's daemon flag. The constructors
 * that take only a name create a new group under the current thread's group, with normal or given
 * priority.
 */
package com.h3c.imf.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * The ThreadFactory
 * 
 */
public class IMFThreadFactory implements ThreadFactory {

    /**
     * 线程组
     */
    private final ThreadGroup group;

    /**
     * 线程编号计数器
     */
    private final AtomicInteger threadNumber;

    /**
     * 线程优先级
     */
    private final int priority;

    /**
     * Construction function
     * 
     * @param name
     *            String
     */
    public IMFThreadFactory(String name) {
        this(new ThreadGroup(name), Thread.NORM_PRIORITY);
    }

    /**
     * Construction function
     * 
     * @param name
     *            String
     * @param priority
     *            int
     */
    public IMFThreadFactory(String name, int priority) {
        this(new ThreadGroup(name), priority);
    }

    /**
     * Construction function
     * 
     * @param group
     *            ThreadGroup
     * @param priority
     *            int
     */
    public IMFThreadFactory(ThreadGroup group, int priority) {
        if (null == group) {
            throw new NullPointerException();
        }
        this.group = group;
        this.priority = priority;
        // The counter starts at 0, so a group named Test yields Test-0, Test-1 and so on;
        // getAndIncrement keeps the numbers unique across concurrent callers.
        this.threadNumber = new AtomicInteger();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public Thread newThread(Runnable r) {
        StringBuilder name = new StringBuilder();
        name.append(this.group.getName());
        name.append('-');
        name.append(threadNumber.getAndIncrement());
        // A stack size of 0 leaves the choice to the JVM.
        Thread t = new Thread(this.group, r, name.toString(), 0);
        // setPriority is capped at the group's maximum priority, so a higher requested value is
        // silently lowered.
        t.setPriority(this.priority);
        t.setDaemon(group.isDaemon());
        return t;
    }

}
