package com.zoho.zos.sdk.application.events;

import java.time.Instant;

/**
 * Encapsulates StratusClient events triggered by operations.
 */
public class StratusClientEvent {
    private final EventType type;
    private final EventParams params;
    private final Instant timestamp;

    /**
     * Copies the builder's fields as they are. Nothing is validated or defaulted, so a type,
     * params or timestamp that was never set is null here.
     */
    private StratusClientEvent(Builder builder){
        this.type = builder.type;
        this.params = builder.params;
        this.timestamp = builder.timestamp;
    }

    /**
     * @return Type of event
     * @see EventType
     */
    public EventType getType() {
        return type;
    }

    /**
     * @return Additional details of the event, may contain stats or context-specific information.
     */
    public EventParams getParams() {
        return params;
    }

    /**
     * @return Timestamp of the generated event.
     */
    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * Builder pattern for creating StratusClientEvent.
     */
    public static class Builder {
        private EventType type;
        private EventParams params;
        private Instant timestamp;

        /**
         * Private, so instances start from builder(), which returns a fresh, empty Builder on each
         * call.
         */
        private Builder(){}

        public Builder withType(EventType type) {
            this.type = type;
            return this;
        }

        public Builder withParams(EventParams params) {
            this.params = params;
            return this;
        }

        public Builder withTimestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Can be called more than once. Each call yields a separate event holding the builder's
         * current values.
         */
        public StratusClientEvent build() {
            return new StratusClientEvent(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "StratusClientEvent{" +
                "type=" + type +
                ", params=" + params +
                ", timestamp=" + timestamp +
                '}';
    }
}
