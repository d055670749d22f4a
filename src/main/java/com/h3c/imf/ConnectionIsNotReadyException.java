/*
 * IOException type that get logs at info level instead of warn.
 */
package com.h3c.imf;

import java.io.IOException;

/**
 * 长连接不是正常状态时抛出的异常
 * 
 */
public class ConnectionIsNotReadyException extends IOException {

    private static final long serialVersionUID = 1L;

}
