package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * <p>
 * Create framework specific messages.
 * </p>
 */
public abstract class MessageFactory {
    
    /**
     * A lazily created singleton, guarded by the class lock in getInstance().
     */
    private static MessageFactoryImpl instance;
    MessageFactory () {
    }
    
    /**
     * <p>
     * Get a concrete implementation instance.
     * </p>
     * 
     * @return concrete implementation instance
     */
    public synchronized static MessageFactory getInstance() {
        if (null == instance) {
            instance = new MessageFactoryImpl();
        }
        
        return instance;
    }
    
    /**
     * <p>
     * Create message by specified parameters.
     * </p>
     * 
     * @param parameter
     * @return framework specific mssage
     */
    public Message createMessage(CreateMessageParameter parameter) {
        if (!parameter.isValid()) {
            throw new IllegalArgumentException("Invalid parameters!");
        }
        
        return makeMessage(parameter);
    }
    
    /**
     * Create a message target with given process ID.
     * This method will fill the default value(0) for all other fields.
     * 
     * @param procId
     * @return
     * @throws IllegalArgumentException if any value is out of range.
     */
    public static MessageTarget createTarget(int procId) {
        return createTarget(procId, 0, (short) 0, 0);
    }
    
    /**
     * Create a message target with given process ID and process handle.
     * This method will fill the default value(0) for all other fields. 
     * 
     * @param procId
     * @param procHandle
     * @return
     * @throws IllegalArgumentException if any value is out of range.
     */
    public static MessageTarget createTarget(int procId, int procHandle) {
        return createTarget(procId, procHandle, (short) 0, 0);
    }
    
    /**
     * Create a message target with given process ID, process handle, module ID and sub-module ID.
     * 
     * @param procId
     * @param procHandle
     * @param moduleId
     * @param subModuleId
     * @return
     * @throws IllegalArgumentException if any value is out of range.
     */
    public static MessageTarget createTarget(int procId, int procHandle, short moduleId, int subModuleId) {
        // check value validity
        boolean valid = true;
        // procId, procHandle and subModuleId must be 0..0xFFFF (65535) and moduleId 0..0xFF (255).
        // Because short is signed, a negative moduleId is rejected here.
        valid &= (0 <= procId && procId <= ByteUtils.UNSIGNED_SHORT_MAX_VALUE);
        valid &= (0 <= procHandle && procHandle <= ByteUtils.UNSIGNED_SHORT_MAX_VALUE);
        valid &= (0 <= moduleId && moduleId <= ByteUtils.UNSIGNED_CHAR_MAX_VALUE);
        valid &= (0 <= subModuleId && subModuleId <= ByteUtils.UNSIGNED_SHORT_MAX_VALUE);
        
        if (!valid)
            throw new IllegalArgumentException(
                    "MessageTarget's value is invalid!");
        
        return new MessageTargetImpl(procId, procHandle, moduleId, subModuleId);
    }
    
    abstract Message makeMessage(CreateMessageParameter parameter);
    
    /**
     * Converts any other Message into a MessageImpl with the same destination, command ID and
     * first data buffer; further buffers are not carried over. Only REQUEST and RESPONSE are
     * supported.
     */
    static MessageImpl normalize(Message msg) {
        if (msg instanceof MessageImpl) {
            return (MessageImpl)msg;
        }

        MessageType type = msg.getType();
        List<ByteBuffer> dataList = msg.getData();
        ByteBuffer data;
        if (dataList.isEmpty()) {
            data = ByteBuffer.allocate(0);
        } else {
            // slice() shares the content from the current position but has its own indices, so the
            // source buffer's position and limit are left untouched.
            data = dataList.get(0).slice();
        }

        MessageTarget destination = msg.getDestination();
        long commandId = msg.getCommandId();
        
        CreateMessageParameter param;
        switch (type) {
        case REQUEST:
            if (msg.isNeedResponse()) {
                param = CreateMessageParameter.requestWithResponse(destination, commandId, data);
            } else {
                param = CreateMessageParameter.request(destination, commandId, data);
            }
            break;
            
        case RESPONSE:
            param = CreateMessageParameter.response(destination, commandId, data);
            break;
            
        default:
            throw new IllegalArgumentException("Unsupported message type " + type);
        }
        
        return (MessageImpl)getInstance().createMessage(param);
    }
}
