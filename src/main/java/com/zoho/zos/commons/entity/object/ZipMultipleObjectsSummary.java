/*
 * Wraps a single optional token in an immutable result built through a fluent Builder. A Builder
 * left untouched builds a summary whose token is null, which signals that no more calls are
 * needed. build can be called repeatedly, each time yielding a new summary.
 */
package com.zoho.zos.commons.entity.object;

/**
 * Result of zipping objects with a continuation token: the obfuscated token to pass on the next
 * call, or null when nothing is left.
 */
public class ZipMultipleObjectsSummary {

    private final String nextContinuationToken;

    private ZipMultipleObjectsSummary(Builder builder) {
        this.nextContinuationToken = builder.nextContinuationToken;
    }

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }

    public static class Builder {
        private String nextContinuationToken;

        public Builder() {
        }

        public Builder nextContinuationToken(String nextContinuationToken) {
            this.nextContinuationToken = nextContinuationToken;
            return this;
        }

        public ZipMultipleObjectsSummary build() {
            return new ZipMultipleObjectsSummary(this);
        }
    }
}
