/*
 * Carries the listener to attach, built through a Builder whose build call rejects a missing
 * listener.
 */
package com.zoho.zos.sdk.models;

import com.zoho.zos.sdk.application.events.StratusClientEventListener;

public class AttachEventListenerParams {
    private final StratusClientEventListener listener;

    private AttachEventListenerParams(Builder builder) {
        this.listener = builder.listener;
    }

    public StratusClientEventListener getListener() {
        return listener;
    }

    public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
        private StratusClientEventListener listener;

        private Builder() {}

        public Builder withListener(StratusClientEventListener listener) {
            this.listener = listener;
            return this;
        }

        public AttachEventListenerParams build() {
            // Checked at build time, so an AttachEventListenerParams never holds a null listener;
            // calling build without withListener throws IllegalArgumentException.
            if (listener == null) {
                throw new IllegalArgumentException("'listener' is required");
            }
            return new AttachEventListenerParams(this);
        }
    }
}
