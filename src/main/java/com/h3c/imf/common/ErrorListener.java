package com.h3c.imf.common;

/**
 * 
 * error listener
 * 
 */
public interface ErrorListener<T> {
    /**
     * On Error occurred
     * 
     * @param context
     * 
     * @param error
     *            Throwable
     */
    public void onError(T context, Throwable error);
}
