package com.h3c.imf.common;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * An class presents an executable service.
 * 
 */
public abstract class ExecutionService implements ListenableService, Callable<ReturnAction> {

    /**
     * 服务名称
     */
    private String name;

    /**
     * 服务运行状态
     */
    private volatile boolean isRunning;

    /**
     * 服务是否空闲
     */
    private volatile boolean idle;

    /**
     * 服务事件侦听器
     * 
     * @see #callStackCheck()
     */
    private ServiceListener svcListener;

    /**
     * 服务工作线程
     * 
     * @see #callStackCheck()
     */
    private Thread worker;

    /**
     * 服务运行策略
     * 
     * @see #callStackCheck()
     */
    protected final ServicePolicy policy;

    /**
     * 线程工厂
     */
    private ThreadFactory threadFactory;

    /**
     * @param name
     */
    protected ExecutionService(String name) {
        // The thread factory is named after the service, so worker threads are named "name-0",
        // "name-1" and so on.
        this(name, ServicePolicy.DEFAULT_POLICY, new IMFThreadFactory(name));
    }

    /**
     * @param policy
     */
    protected ExecutionService(String name, ServicePolicy policy) {
        this(name, policy, new IMFThreadFactory(name));
    }

    /**
     * @param policy
     */
    protected ExecutionService(String name, ServicePolicy policy, ThreadFactory threadFactory) {
        // Rejects a null, empty or blank name, and a null factory. A null policy fails at clone
        // below.
        if (null == name || 0 == name.trim().length() || null == threadFactory) {
            throw new NullPointerException();
        }
        this.name = name;
        // The service keeps its own clone, owned by itself, instead of the caller's policy object.
        this.policy = policy.clone();
        this.policy.setOwner(this);
        this.threadFactory = threadFactory;
    }

    /**
     * Sets the thread factory
     * 
     * @param threadFactory
     */
    public void setThreadFactory(ThreadFactory threadFactory) {
        if (null == threadFactory) {
            throw new NullPointerException();
        }
        this.threadFactory = threadFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets internal thread state
     * 
     * @return State
     * 
     * @see Thread#getState()
     */
    public synchronized Thread.State getThreadState() {
        if (null != worker) {
            return worker.getState();
        } else {
            return Thread.State.TERMINATED;
        }
    }

    /**
     * Judge whether this service is idle or not.
     * 
     * @return boolean
     */
    public boolean isIdle() {
        return isRunning() && idle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isRunning() {
        // Running means the worker thread is alive. The isRunning field only signals a stop
        // request.
        if (null != worker) {
            return worker.isAlive();
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start() {
        // Start and stop throw AssertionError on the worker thread. Otherwise stop would join its
        // own thread.
        callStackCheck();
        if (isRunning()) {
            return;
        }
        initWorkerThread();

        worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                logger.warn("Thread: " + t, e);
            }
        });
        // After start, spin until the thread has left NEW, so isRunning() is true once start()
        // returns unless the worker has already finished, as a run-once worker may.
        worker.start();

        // Wait until the main thread started
        while (worker.getState() == Thread.State.NEW) {
            // Do nothing
        }
    }

    @Override
    public String toString() {
        return "ExecutionService: policy [" + policy + "]," + "  name [" + name + "]," + "  idle [" + idle + "]," + "  isRunning [" + isRunning + "]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        stop(0);
    }

    /**
     * Stops the service and waits for the worker thread to die.
     * 
     * @param timeout
     *            the time to wait in milliseconds, 0 means forever
     * 
     * @see Thread#join(long)
     */
    public synchronized void stop(long timeout) {
        callStackCheck();
        if (!isRunning()) {
            return;
        }

        try {
            // The flag is cleared first so the run loop exits after the current call. The
            // interrupt cuts short an idle sleep.
            isRunning = false;
            worker.interrupt();
            // A timeout of 0 waits forever. If the worker is still alive afterward,
            // DeadLockException is thrown.
            worker.join(timeout);
            if (worker.isAlive()) {
                throw new DeadLockException(getName() + ": Stopping failed , final thread state is " + worker.getState());
            }
        } catch (InterruptedException e) {
            logger.warn(getName() + ": Interrupted while waiting for thread's deadth");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setListener(ServiceListener listener) {
        this.svcListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceListener getListener() {
        return this.svcListener;
    }

    /**
     * Judge whether the stopping action is requested or not. Can be used in {@link #call()}.
     * 
     * @return boolean
     */
    protected final boolean isStopRequested() {
        // Becomes true once stop() clears the flag. call() should poll it to return promptly.
        return !this.isRunning;
    }

    /**
     * Gets current running policy of the service. Underlying object will not be affected by the response one.
     * 
     * @return ServicePolicy
     */
    public ServicePolicy getPolicy() {
        // Returns a copy, so changing it does not affect the running service.
        ServicePolicy copy = this.policy.clone();
        copy.setOwner(this);
        return copy;
    }

    private void tryIdle() {
        if (logger.isTraceEnabled()) {
            logger.trace("tryIdle()");
        }
        // An idle time of 0 or less only yields. Positive values under 1000 ms are raised to 1000,
        // so 300 sleeps 1000.
        long idleTime = this.policy.getIdleTime();
        if (0 >= idleTime) {
            Thread.yield();
        } else {
            this.idle = true;
            try {
                if (idleTime < 1000) {
                    idleTime = 1000;
                }
                // Sleeps again for the remainder if it woke early. A negative elapsed time ends
                // the idle.
                do {
                    long start = System.currentTimeMillis();
                    Thread.sleep(idleTime);
                    long passedTime = System.currentTimeMillis() - start;
                    if (passedTime < 0) {
                        // System time has been changed
                        break;
                    } else {
                        idleTime -= passedTime;
                    }
                } while (0 < idleTime);
            } catch (InterruptedException e) {
                // An interrupt, as sent by stop(), ends the idle early.
                if (logger.isTraceEnabled()) {
                    logger.trace("tryIdle()", e);
                }
            }
            // End of idle
            this.idle = false;
        }
    }

    private void callStackCheck() {
        if (Thread.currentThread() == worker) {
            throw new AssertionError("Can't invoke me inside!");
        }
    }

    private void initWorkerThread() {
        // A dead previous worker is dropped so the service can be restarted.
        if (null != worker) {
            if (worker.isAlive()) {
                throw new IllegalStateException("Thread is still alive!");
            } else {
                worker = null;
            }
        }

        worker = threadFactory.newThread(new Execution());
        // The policy's daemon flag overrides the one the factory set from its thread group.
        worker.setDaemon(policy.isRunAsDaemon());

        // Set before the thread starts so the run loop does not exit at once.
        isRunning = true;
    }

    private class Execution implements Runnable {
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Notify start event
            if (policy.isEnableEvent() && null != svcListener) {
                svcListener.onStart(ExecutionService.this);
            }

            // The flag is checked before each call. Between calls that return CONTINUE, the thread
            // idles.
            while (isRunning) {
                ReturnAction action = this.execute();
                if (action == ReturnAction.EXIT) {
                    break;
                } else {
	                /*
	                 * try hang the current thread
	                 */
                    tryIdle();
                }
            }

            // Notify finish event
            if (policy.isEnableEvent() && null != svcListener) {
                svcListener.onStop(ExecutionService.this);
            }
        }

        private ReturnAction execute() {
            try {
                // Real function call
                ReturnAction action = ExecutionService.this.call();
                // A null result counts as EXIT. runOnce forces EXIT after the first call, whatever
                // it returned.
                if (null == action) {
                    action = ReturnAction.EXIT;
                }
                if (policy.isRunOnce()) {
                    // Must be shutdown.
                    action = ReturnAction.EXIT;
                }
                return action;
            } catch (Exception e) {
                // For an Exception, the listener is told only if events are enabled, and the
                // policy decides whether to go on.
                logger.warn("Errors in ExecutionService", e);
                // Notify error event
                if (policy.isEnableEvent() && null != svcListener) {
                    svcListener.onError(ExecutionService.this, e);
                }
                return policy.getOnErrorAction();
            } catch (Throwable error) {
                // For any other Throwable, the listener is told even with events disabled, and the
                // loop always continues.
                logger.warn("WARNNING!! Fatal errors in ExecutionService, restart needed!", error);
                // Notify error event
                if (null != svcListener) {
                    svcListener.onError(ExecutionService.this, error);
                }
                return ReturnAction.CONTINUE;
            }

        }

    }

    private static final Log logger = LogFactory.getLog(ExecutionService.class);

    public static void main(String args[]) throws InterruptedException {
        class Test extends ExecutionService {
            public Test() {
                super("Test");
                this.policy.setIdleTime(1000);
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.h3c.imf.common.ExecutionService#call()
             */
            @Override
            public ReturnAction call() throws Exception {
                System.out.println(new Date() + " Calling ...");
                return ReturnAction.CONTINUE;
            }

        }
        // Demo: calls every 1000 ms while the main thread waits on t's monitor.
        Test t = new Test();
        t.start();
        synchronized (t) {
            t.wait();
        }
    }
}
