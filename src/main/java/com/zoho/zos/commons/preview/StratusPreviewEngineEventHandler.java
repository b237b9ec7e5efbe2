/*
 * Receives preview engine conversion callbacks, single or batched, and republishes each batch as
 * one client event through the EventsService. Both callback overloads feed one list-based path.
 * That path wraps the list in PreviewEngineEventParams, then in a StratusClientEvent whose type
 * comes from those params and whose timestamp is the current time.
 */
package com.zoho.zos.commons.preview;

import com.zoho.previewengine.client.PreviewEngineEventHandler;
import com.zoho.viewer.event.ConversionEventProto;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.events.EventParams;
import com.zoho.zos.sdk.application.events.EventsService;
import com.zoho.zos.sdk.application.events.StratusClientEvent;
import com.zoho.zos.sdk.application.events.rest.PreviewEngineEventParams;

import java.time.Instant;
import java.util.List;

public class StratusPreviewEngineEventHandler extends PreviewEngineEventHandler {

    private final EventsService eventsService= ComponentRegistry.resolve(EventsService.class);

    @Override
    protected void handlePreviewEngineCallBack(ConversionEventProto.ConversionEvent conversionEvent) {
        // List.of rejects null elements, so a null single event throws NullPointerException here.
        publishPreviewEngineNotification(List.of(conversionEvent));
    }

    @Override
    protected void handlePreviewEngineCallBack(List<ConversionEventProto.ConversionEvent> conversionEventList) {
        publishPreviewEngineNotification(conversionEventList);
    }

    private void publishPreviewEngineNotification(List<ConversionEventProto.ConversionEvent> conversionEventList) {
        // Nothing is published when no listener is configured or the list is empty. For example,
        // an empty list from the batched callback is dropped silently.
        if (eventsService.isListenerConfigured() && !conversionEventList.isEmpty()) {
            eventsService.publishEvent(preparePreviewEngineEvent(conversionEventList));
        }
    }

    private StratusClientEvent preparePreviewEngineEvent(List<ConversionEventProto.ConversionEvent>  conversionEvent) {
        PreviewEngineEventParams eventParams = PreviewEngineEventParams.builder()
                .setPreviewEnginePayload(conversionEvent)
                .build();
        return prepareEventInstance(eventParams);
    }

    private StratusClientEvent prepareEventInstance(EventParams eventParams) {
        return StratusClientEvent.builder()
                .withType(eventParams.getType())
                .withParams(eventParams)
                .withTimestamp(Instant.now())
                .build();
    }
}
