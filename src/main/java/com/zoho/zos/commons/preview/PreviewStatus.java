/*
 * Serves as a mutable Jackson target for the preview engine's status reply, mapped from the JSON
 * fields "Preview" and "Thumbnail". PreviewInfoHttpRequest fills it from a successful response.
 */
package com.zoho.zos.commons.preview;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PreviewStatus {

    @JsonProperty("Preview")
    private Preview preview;

    @JsonProperty("Thumbnail")
    private Thumbnail thumbnail;

    public Preview getPreview() {
        return preview;
    }

    public void setPreview(Preview preview) {
        this.preview = preview;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }
}
