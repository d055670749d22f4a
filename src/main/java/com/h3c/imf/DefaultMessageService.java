/*
 * Wires one connection to four workers. A MessageWriter sends queued futures. A MessageReader
 * hands what it reads through an Exchanger to a MessageDispatcher, which also receives a
 * MessageBroadcasterImpl. sendMessage normalizes a message, stamps the connection's process id and
 * handle into its header, puts futures that expect an answer into the dispatcher's pool and then
 * queues them on the writer. start and stop are synchronized; stop shuts down the writer, reader,
 * broadcaster and dispatcher in that order, and logs a failure to end within STOP_TIMEOUT instead
 * of throwing it.
 */
package com.h3c.imf;

import com.h3c.imf.common.DeadLockException;
import com.h3c.imf.common.IMFThreadFactory;

import java.util.concurrent.Exchanger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 默认消息服务实例的实现
 */
class DefaultMessageService implements MessageService {

    /** 消息服务停止时，子线程在此超时时间内未释放的，停止失败 */
    private static final int STOP_TIMEOUT = 500;

    private static final Log logger = LogFactory.getLog(MessageService.class);

    /** 消息分发广播服务 */
    MessageBroadcasterImpl broadcaster;

    /** 消息分发器 */
    MessageDispatcher msgDispatcher;

    /** 消息收发长连接 */
    private IMFConnection conn;

    /** 收消息线程 */
    private MessageReader msgReader;

    /** 发消息线程 */
    private MessageWriter msgWriter;

    /**
     * 构造方法，创建消息的接收、发送、分发和广播组件
     */
    DefaultMessageService(IMFConfig config, IMFConnection connection) {
        conn = connection;

        String name = DefaultMessageService.class.getPackage().getName();
        // Names come from the package plus the configured process id and handle: process id 5 with
        // handle 2 gives com.h3c.imf.5.2, and the writer factory is named
        // com.h3c.imf.5.2.MessageWriter.
        name += ("." + config.getProcID() + "." + config.getProcHandle());
        msgWriter = new MessageWriter(connection);
        int writerThreadPriority = config.getWriterThreadPriority();
        IMFThreadFactory threadFactory = new IMFThreadFactory(name + "." + MessageWriter.class.getSimpleName(), writerThreadPriority);
        msgWriter.setThreadFactory(threadFactory);

        // MessageReader通过exchanger将对象传递给MessageDispatcher进行分发
        Exchanger<Object> exchanger = new Exchanger<Object>();
        // The same exchanger instance goes to the dispatcher below, linking reader and dispatcher.
        msgReader = new MessageReader(connection, exchanger);
        int readerThreadPriority = config.getReaderThreadPriority();
        threadFactory = new IMFThreadFactory(name + "." + MessageReader.class.getSimpleName(), readerThreadPriority);
        msgReader.setThreadFactory(threadFactory);

        // 广播线程属性
        int broadcastQueueSize = config.getBroadcastQueueSize();
        int numOfBroadcastThreads = config.getNumOfBroadcastThreads();
        int broadcastThreadPriority = config.getBroadcastThreadPriority();
        int maxBroadcastThreads = config.getMaxBroadcastThreads();

        ThreadGroup threadGroup = new ThreadGroup(name + "." + MessageBroadcaster.class.getSimpleName());

        // Broadcast threads share one daemon thread group, and their factory is built from that
        // group rather than from a name like the other three.
        threadGroup.setDaemon(true);

        threadFactory = new IMFThreadFactory(threadGroup, broadcastThreadPriority);

        broadcaster = new MessageBroadcasterImpl(broadcastQueueSize, numOfBroadcastThreads, maxBroadcastThreads, this, threadFactory);

        msgDispatcher = new MessageDispatcher(broadcaster, exchanger);
        int dispatcherThreadPriority = config.getDispatcherThreadPriority();
        threadFactory = new IMFThreadFactory(name + "." + MessageDispatcher.class.getSimpleName(), dispatcherThreadPriority);
        msgDispatcher.setThreadFactory(threadFactory);
    }

    public MessageBroadcaster getMessageBroadcaster() {
        // The broadcaster is started lazily on first request rather than in start(), though stop()
        // still stops it.
        if (!broadcaster.isRunning()) {
            broadcaster.start();
        }
        return broadcaster;
    }

    /**
     * 此方法只是构造消息对象，放入发送队列，并未直接发送！
     * 
     * @see MessageImpl#getBuffers()
     */
    public MessageFuture sendMessage(Message msg) {
        if (logger.isTraceEnabled()) {
            logger.trace("sendMessage(Message msg=" + msg + ")");
        }

        MessageImpl msgImpl = MessageFactory.normalize(msg);

        MessageHeader header = msgImpl.getHeader();
        int procID = conn.getProcId();
        int procHandle = conn.getProcHandle();

        header.setSrcProcID(procID);
        header.setSrcProcHandle(procHandle);
        msgImpl.getBuffers();

        // 构造消息应答对象
        MessageFuture msgFuture = new MessageFuture(this, msgImpl);
        try {
            // Only futures that expect an answer go into the dispatcher's pool, and this happens
            // before the writer queue so the pool entry exists before the message can be written.
            if (msgImpl.isNeedResponse()) {
                msgDispatcher.waitInPool(msgFuture);
            }
            msgWriter.enqueue(msgFuture);
        } catch (Exception e) {
            logger.error("sendMessage(Message)", e);
            // Any failure while pooling or queuing completes the future with that exception, so
            // the caller gets a finished future instead of a thrown exception.
            msgFuture.done(e);
        }
        return msgFuture;
    }

    public MessageServiceMBean getMessageServiceMBean() {
        return serviceStatusBean;
    }

    boolean isRunning() {
        // True only when reader, writer and dispatcher are all running; the broadcaster is not
        // checked.
        return msgReader.isRunning() && msgWriter.isRunning() && msgDispatcher.isRunning();
    }

    /** 启动三个子线程 */
    synchronized void start() {
        if (logger.isTraceEnabled()) {
            logger.trace("start()");
        }

        msgReader.start();
        msgWriter.start();
        msgDispatcher.start();
    }

    ServiceStatusBean getServiceStatusBean() {
        return this.serviceStatusBean;
    }

    /** 优雅的停止三个线程，先停止writer,再停止reader, 短时间内3个线程应全部结束。 */
    synchronized void stop() {
        if (logger.isTraceEnabled()) {
            logger.trace("stop()");
        }
        try {
            // Each stop is still attempted after an earlier one threw DeadLockException, which is
            // only logged.
            this.msgWriter.stop(STOP_TIMEOUT);
        } catch (DeadLockException e) {
            logger.warn("Can't Stop gracefully", e);
        }

        try {
            this.msgReader.stop(STOP_TIMEOUT);
        } catch (DeadLockException e) {
            logger.warn("Can't Stop gracefully", e);
        }
        broadcaster.stop();
        try {
            this.msgDispatcher.stop(STOP_TIMEOUT);
        } catch (DeadLockException e) {
            logger.warn("Can't Stop gracefully", e);
        }
    }

    boolean cancell(MessageFuture msgFuture) {
        boolean canncelled = false;
        // A future that needs no response was never put in the pool, so false is returned without
        // touching the dispatcher.
        if (msgFuture.isNeedResponse()) {
            canncelled = msgDispatcher.removeFromPool(msgFuture);
        }

        return canncelled;
    }

    private final ServiceStatusBean serviceStatusBean = new ServiceStatusBean(this);
}
