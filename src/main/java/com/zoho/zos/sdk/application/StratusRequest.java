/*
 * Abstract request base over ClientRequest whose constructor and BuilderImpl constructors receive
 * a builder or request but keep nothing from it.
 */
package com.zoho.zos.sdk.application;

public abstract class StratusRequest extends ClientRequest {

    public StratusRequest(Builder builder) {

    }

    @Override
    public abstract Builder toBuilder();

    public interface Builder extends ClientRequest.Builder {
        @Override
        StratusRequest build();
    }

    protected static abstract class BuilderImpl implements Builder {

        protected BuilderImpl() {

        }

        protected BuilderImpl(StratusRequest request) {
        }
    }
}
