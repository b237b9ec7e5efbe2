package com.adventnet.db.persistence;

/**
 * Stand-in for the persistence framework's id generator.
 */
public interface SequenceGenerator {

	/** The next id, a Long. */
	Object nextValue();
}
