package com.h3c.imf.common;

/**
 * 
 * An Service interface that supports the property listening.
 * 
 */
public interface ListenableService extends Service {
    /**
     * Sets the service event listener.
     * 
     * @param listener
     *            The service event listener
     */
    void setListener(ServiceListener listener);

    /**
     * Gets the service event listener.
     * 
     * @return The service event listener
     */
    ServiceListener getListener();
}
