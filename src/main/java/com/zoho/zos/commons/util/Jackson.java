/*
 * Holds a single ObjectMapper that is configured once in a static block. It accepts comments in
 * JSON input, ignores unknown properties, reads empty strings as null objects and writes compact,
 * unindented output.
 */
package com.zoho.zos.commons.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class Jackson {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        OBJECT_MAPPER.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        OBJECT_MAPPER.disable(SerializationFeature.INDENT_OUTPUT);

    }

    /**
     * Returns the same shared instance on every call, so any configuration change made by one
     * caller affects all others.
     */
    public static ObjectMapper mapper() {
        return OBJECT_MAPPER;
    }
}
