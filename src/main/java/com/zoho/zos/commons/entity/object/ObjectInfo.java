package com.zoho.zos.commons.entity.object;

/**
 * Lightweight, immutable representation of an object identifier and version.
 *
 * <p>ObjectInfo encapsulates the essential information needed to identify
 * a specific version of an object - a key (name) and a version identifier.
 * This class is immutable which prevents accidental modification.
 *
 * <p>Uses the Builder pattern for construction, providing flexible
 * object creation while maintaining immutability.
 *
 * @see ZOSObject for full object information
 * @see VersionSummary for similar compact version representations
 */
public class ObjectInfo {

    /** The object's key/name (immutable). */
    private final String key;

    /** The version identifier (immutable). */
    private final String version;

    /**
     * Private constructor for builder use.
     *
     * @param builder the builder to construct from
     */
    private ObjectInfo(Builder builder) {
        // Both fields are copied once from the builder, so calling key() or version() on the same
        // builder after build() does not change an instance already built.
        this.key = builder.key;
        this.version = builder.version;
    }

    /**
     * Returns the object's key/name.
     *
     * @return the object key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the version identifier.
     *
     * @return the version ID
     */
    public String getVersion() {
        return version;
    }

    /**
     * Creates a new Builder for constructing ObjectInfo instances.
     *
     * @return a new Builder instance
     */
    public static Builder Builder() {
        // The method has the same name as the nested class, which Java allows:
        // ObjectInfo.Builder() calls this method, and ObjectInfo.Builder names the type.
        return new Builder();
    }

    /**
     * Builder for constructing immutable ObjectInfo instances.
     *
     * <p>Provides fluent method chaining for readable object construction.
     * All fields are optional and can be set independently.
     *
     * <p>Usage example:
     * <pre>{@code
     * ObjectInfo info = ObjectInfo.Builder()
     *     .key("data/report.pdf")
     *     .version("1735689600000-rand-srv")
     *     .build();
     * }</pre>
     */
    public static class Builder {

        /** The object key (optional during construction). */
        private String key;

        /** The version ID (optional during construction). */
        private String version;

        /**
         * Private constructor - use {@link ObjectInfo#Builder()} to create.
         */
        private Builder() {
        }

        /**
         * Sets the object key/name.
         *
         * @param key the object key
         * @return this builder for method chaining
         */
        public Builder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Sets the version identifier.
         *
         * @param version the version ID
         * @return this builder for method chaining
         */
        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Builds and returns the immutable ObjectInfo instance.
         *
         * @return the constructed ObjectInfo
         */
        public ObjectInfo build() {
            // Each call returns a new instance from the builder's current values. Nothing is
            // checked, so key and version may both be null.
            return new ObjectInfo(this);
        }
    }
}
