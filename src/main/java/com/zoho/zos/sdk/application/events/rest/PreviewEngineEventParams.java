package com.zoho.zos.sdk.application.events.rest;

import com.zoho.viewer.event.ConversionEventProto;
import com.zoho.viewer.object.ServiceProto;
import com.zoho.zos.sdk.application.events.EventParams;
import com.zoho.zos.sdk.application.events.EventType;

import java.util.List;
import java.util.logging.Logger;

/**
 * Holds the payload of the preview callback notification.
 */
public class PreviewEngineEventParams implements EventParams{

    private List<ConversionEventProto.ConversionEvent> previewEnginePayload;
    private String dataspaceId;

    private static final Logger LOG=Logger.getLogger(PreviewEngineEventParams.class.getName());

    /**
     * The payload must be set before build(), because isEmpty() is called on it directly. The
     * dataspace id comes from the first event's service owner ZID only, and later events are not
     * consulted.
     */
    private PreviewEngineEventParams(Builder builder) {
        this.previewEnginePayload = builder.previewEnginePayload;
        if(!previewEnginePayload.isEmpty()) {
            ServiceProto.Service service = previewEnginePayload.get(0).getServiceDetails();
            this.dataspaceId = service.getOwnerZID();
        }else {
            LOG.info("Preview callback payload is empty, can't extract preview's target zid");
        }
    }

    @Override
    public EventType getType() {
        return EventType.PREVIEW_NOTIFICATION;
    }

    /**
     * Holds the preview callback notification sent by Preview engine.
     * @return List of conversion events fired.
     */
    public List<ConversionEventProto.ConversionEvent> getPreviewEnginePayload() {
        // Returns the same list reference that was passed to setPreviewEnginePayload.
        return previewEnginePayload;
    }

    /**
     * The zid of the preview who's conversion is intimated.
     * @return Target dataspace zid.
     */
    public String getDataspaceId() {
        return dataspaceId;
    }

    /**
     * Builder to create a new PreviewEngineEventParams.
     * @return Builder object.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The Builder helps to instantiate PreviewEngineEventParams.
     */
    public static class Builder {
        private List<ConversionEventProto.ConversionEvent> previewEnginePayload;

        /**
         * Holds the preview callback notification.
         * @param previewEnginePayload List of conversion events.
         * @return Builder object.
         */
        public Builder setPreviewEnginePayload(List<ConversionEventProto.ConversionEvent> previewEnginePayload) {
            // Stored by reference. The dataspace id is derived from it only when build() runs.
            this.previewEnginePayload = previewEnginePayload;
            return this;
        }

        /**
         * Builds a new PreviewEngineEventParams object.
         * @return PreviewEngineEventParams object.
         */
        public PreviewEngineEventParams build() {
            return new PreviewEngineEventParams(this);
        }
    }

}
