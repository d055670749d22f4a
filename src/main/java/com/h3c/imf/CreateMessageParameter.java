/*
 * Immutable bundle of source, destination, command id, body and type used to build a Message, with
 * static factories for one-way requests, requests expecting an answer and responses. Every
 * constructor funnels into the six-argument one. That constructor rejects a null type or
 * destination, stores the body as a read-only view, and keeps the answer flag only for REQUEST.
 * isNeedResponse and isValid then derive the answer requirement and the range checks from these
 * fields.
 */
package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;

import java.nio.ByteBuffer;

/**
 * <pre>
 * 用于创建Message对象的参数类。
 * 内部包含一些预置的构造方法，如需使用，直接调用即可。
 * </pre>
 * 
 */
public class CreateMessageParameter {

    /**
     * 获取一个构造无需应答的请求消息参数
     * 
     * @param dest 目标
     * @param commandId 请求指令
     * @param data 消息体数据
     * @return 构造后的参数
     */
    public static final CreateMessageParameter request(MessageTarget dest, long commandId, ByteBuffer data) {
        return new CreateMessageParameter(dest, commandId, data, MessageType.REQUEST, false);
    }

    /**
     * 获取一个构造需应答的请求消息参数
     * 
     * @param dest 目标
     * @param commandId 请求指令
     * @param data 消息体数据
     * @return 构造后的参数
     */
    public static final CreateMessageParameter requestWithResponse(MessageTarget dest, long commandId, ByteBuffer data) {
        return new CreateMessageParameter(dest, commandId, data, MessageType.REQUEST, true);
    }

    /**
     * 获取一个构造应答消息参数
     * 
     * @param dest 目标
     * @param commandId 请求指令
     * @param data 消息体数据
     * @return 构造后的参数
     */
    public static final CreateMessageParameter response(MessageTarget dest, long commandId, ByteBuffer data) {
        return new CreateMessageParameter(dest, commandId, data, MessageType.RESPONSE, false);
    }

    /**
     * 获取一个构造应答消息参数
     * 
     * @param msg 需要应答的请求消息
     * @param data 消息体数据
     * @return 构造后的参数
     */
    public static final CreateMessageParameter response(Message msg, ByteBuffer data) {
        // Builds the reply by swapping addresses: the request's destination becomes the source and
        // its source the destination, keeping the command id.
        return new CreateMessageParameter(msg.getDestination(), msg.getSource(), msg.getCommandId(), data, MessageType.RESPONSE, false);
    }

    /**
     * 拷贝构造方法
     */
    public CreateMessageParameter(CreateMessageParameter param) {
        // Goes through the full constructor again, so data is wrapped in a fresh read-only view.
        this(param.src, param.dest, param.commandId, param.data, param.type, param.needResponse);
    }

    /**
     * 构造方法，对各参数做简单检查
     * 
     * @throws NullPointerException 如果dest或type为null
     */
    public CreateMessageParameter(MessageTarget dest, long commandId, ByteBuffer data, MessageType type, boolean needResponse) {
        // Leaves the source null.
        this(null, dest, commandId, data, type, needResponse);
    }

    public CreateMessageParameter(MessageTarget src, MessageTarget dest, long commandId, ByteBuffer data, MessageType type, boolean needResponse) {
        if ((null == type) || (null == dest)) {
            throw new NullPointerException();
        }
        this.src = src;
        this.dest = dest;
        this.commandId = commandId;
        if (null != data) {
            // asReadOnlyBuffer shares the caller's bytes but has its own position and limit, so
            // this view cannot modify the content, while later writes by the caller remain visible
            // through it.
            this.data = data.asReadOnlyBuffer();
        } else {
            // A null body becomes an empty read-only buffer, so data is never null.
            this.data = ByteBuffer.allocate(0).asReadOnlyBuffer();
        }
        this.type = type;
        if (type == MessageType.REQUEST) {
            this.needResponse = needResponse;
        } else {
            this.needResponse = false;
        }
    }

    /**
     * 该消息是否需要应答
     */
    public final boolean isNeedResponse() {
        // MSG_SUBSCRIBE and MSG_CANCEL_SUBSCRIBE always need an answer whatever the stored flag
        // is, and the constructor keeps that flag only for REQUEST.
        return (type == MessageType.REQUEST && needResponse) || type == MessageType.MSG_SUBSCRIBE
                || type == MessageType.MSG_CANCEL_SUBSCRIBE;
    }

    /**
     * 检查该消息参数是否有效
     */
    public boolean isValid() {
        // Both checks are combined with &= so any single failure makes the result false; a
        // negative commandId such as -1 fails the range check.
        boolean valid = true;
        // 校验指令ID有效范围
        valid &= (((0L <= commandId) && (ByteUtils.UNSIGNED_LONG_MAX_VALUE >= commandId)));
        // 校验消息类型是否合法
        valid &= (type == MessageType.REQUEST || type == MessageType.RESPONSE || type == MessageType.MSG_SUBSCRIBE || type == MessageType.MSG_CANCEL_SUBSCRIBE);
        return valid;
    }

    /** 消息源地址 */
    public final MessageTarget src;

    /** 消息目标地址 */
    public final MessageTarget dest;

    /** 命令ID：指定请求/响应指令 */
    public final long commandId;

    /** 消息体,保存为传入缓冲的只读视图 */
    public final ByteBuffer data;

    /** 是否需要应答,如果非请求消息类型，此字段将被设置为false */
    private final boolean needResponse;

    /** 消息类型 */
    public final MessageType type;

}
