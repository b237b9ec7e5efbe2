package com.zoho.previewengine.client;

import com.zoho.viewer.event.ConversionEventProto;

import java.util.List;

/**
 * Stand-in for the preview engine client's callback handler: the application subclasses it, and
 * PreviewEngineEventConsumer hands it the events the engine sends back, one at a time or as a
 * batch.
 */
public abstract class PreviewEngineEventHandler {

	protected abstract void handlePreviewEngineCallBack(ConversionEventProto.ConversionEvent conversionEvent);

	protected abstract void handlePreviewEngineCallBack(List<ConversionEventProto.ConversionEvent> conversionEventList);
}
