package com.h3c.imf.common;

/**
 * 
 * The end action mode
 * 
 */
public enum ReturnAction {
    /**
     * exit current circulation when executed once
     */
    EXIT,
    /**
     * continue current circulation when executed once
     */
    CONTINUE,
}
