/*
 * Four values are set on a mutable Builder and copied into final fields by build, giving an
 * immutable parameter object. getDimension derives the size string from width and height. The
 * builder checks nothing, so unset ints stay 0 and an unset name stays null.
 */
package com.zoho.zos.commons.preview;

/**
 * One thumbnail to generate: the name it is stored under, its size in pixels and its image
 * quality. Built by SDK users through builder().
 */
public class ThumbnailParam {
    private final String thumbnailName;
    private final int width;
    private final int height;
    private final int quality;

    private ThumbnailParam(Builder builder) {
        this.thumbnailName = builder.thumbnailName;
        this.width = builder.width;
        this.height = builder.height;
        this.quality = builder.quality;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * The size as "WIDTHxHEIGHT", for example "200x150".
     */
    public String getDimension() {
        // Built from the current width and height on each call; unset values give "0x0".
        return width + "x" + height;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String thumbnailName;
        private int width;
        private int height;
        private int quality;

        public Builder withThumbnailName(String thumbnailName) {
            this.thumbnailName = thumbnailName;
            return this;
        }

        public Builder withWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder withHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder withQuality(int quality) {
            this.quality = quality;
            return this;
        }

        /**
         * No range checks: a zero or negative width, height or quality passes through unchanged to
         * whatever consumes it.
         */
        public ThumbnailParam build() {
            return new ThumbnailParam(this);
        }
    }
}
