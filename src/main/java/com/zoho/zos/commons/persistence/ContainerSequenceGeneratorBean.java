package com.zoho.zos.commons.persistence;

/**
 * Provides the unique id for the Container entity.
 *
 */
public interface ContainerSequenceGeneratorBean {

	/**
	 * Generates the next sequence id for Container entity.
	 *
	 * @return the next sequence id for Container entity
	 */
	public Long getNextSequenceID();
}
