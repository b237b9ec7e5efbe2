package com.zoho.zos.commons.persistence;

/**
 * Provides the unique id for the Object entity.
 *
 *
 */
public interface SequenceGeneratorBean {

    /**
     * Generates the next sequence id for Object entity.
     *
     * @return the next sequence id for Object entity
     */
    public Long getNextSequenceID();
}
