/*
 * Jackson feeds each JSON property into setProperty through @JsonAnySetter and writes them back as
 * top-level properties through @JsonAnyGetter, so unknown fields round-trip.
 */
package com.zoho.zos.commons.preview;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "Preview" member of the preview info response. Every property the preview engine sends is
 * kept, in arrival order, under its own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Preview {

    /**
     * A LinkedHashMap keeps insertion order, and a repeated name overwrites the earlier value in
     * place.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }
}
