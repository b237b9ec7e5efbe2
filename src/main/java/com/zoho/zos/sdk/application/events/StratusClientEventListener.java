package com.zoho.zos.sdk.application.events;

/**
 * Called synchronously by EventsService.publishEvent; exceptions thrown here propagate to the
 * publisher.
 */
public interface StratusClientEventListener {

    /**
     * Executes once for each StratusClientEvent
     *
     * @param event the event to listen
     */
    void onEvent(StratusClientEvent event);
}
