package com.zoho.zos.commons.persistence;

/**
 * Provides the unique id for the ZOSElements table.
 *
 */
public interface ElementSequenceGeneratorBean {
    /**
     * Generates the next sequence id for Element entity.
     *
     * @return the next sequence id for Element entity
     */
    public Long getNextSequenceID();
}
