package com.zoho.zos.sdk.application.events;

import java.util.logging.Logger;

/**
 * Holds at most one listener; setting a new one replaces the previous one.
 */
public class EventsService {

    private StratusClientEventListener eventListener;

    private static final Logger LOG = Logger
            .getLogger(EventsService.class.getName());

    /**
     * Sets an instance of <code>StratusClientEventListener</code>.
     *
     * @param eventListener the event listener to be set
     */
    public void setEventListener(StratusClientEventListener eventListener) {
        // The supplier runs only when INFO is enabled, so the class name is formatted only then.
        LOG.info(() -> String.format("Configuring Stratus Client Event listener of class [%s]",
                eventListener.getClass().getName()));
        this.eventListener = eventListener;
    }

    /**
     * Check if the event listener is configured
     *
     * @return a boolean indicating if the event listener is configured
     */
    public boolean isListenerConfigured() {
        return eventListener != null;
    }

    /**
     * Publishes the events to configured listener
     *
     * @param event the event to publish
     */
    public void publishEvent(StratusClientEvent event) {
        // Events published with no listener are dropped and logged only at FINE.
        if (eventListener == null) {
            LOG.fine(() -> String.format("No event listener configured to listen event [%s]", event));
            return;
        }
        // Runs on the caller's thread; anything onEvent throws reaches the publisher.
        eventListener.onEvent(event);
    }
}
