package com.zoho.zos.sdk.application;

/**
 * <p>Base class for client requests that can be converted into a builder.
 * </p>
 */
public abstract class ClientRequest {

    /**
     * Provides a builder interface for constructing instances of {@link ClientRequest}.
     */
    public interface Builder {
        /**
         * Builds and returns a new instance of {@link ClientRequest} based on
         * the properties set in the builder.
         *
         * @return a new {@link ClientRequest} instance configured with the specified properties.
         */
        ClientRequest build();
    }

    /**
     * Converts the current instance of the client request into a builder.
     *
     * @return a {@link Builder} for constructing a new {@link ClientRequest} with the current settings.
     */
    public abstract Builder toBuilder();
}
