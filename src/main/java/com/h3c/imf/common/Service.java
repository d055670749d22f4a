package com.h3c.imf.common;

/**
 * 
 * An Service interface
 * 
 */
public interface Service {

    /**
     * Gets the unique name of the service.
     * 
     * @return The unique name of the service
     */
    String getName();

    /**
     * If the service is running or not.
     * 
     * @return true - service is running
     */
    boolean isRunning();

    /**
     * Starts the service by creating a dedicated service thread and execute asynchronously. Nothing will happen if the service has been started.
     * 
     */
    void start();

    /**
     * Stops the service. Subclass must override this method to do correct stopping action.
     * 
     */
    void stop();
}
