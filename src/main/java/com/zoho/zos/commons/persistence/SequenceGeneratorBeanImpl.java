/*
 * Returns the next value of the ZOSObjects.OBJECT_AUTO_ID sequence and loads the framework's
 * generators lazily on first use. A null result signals that loading failed, and callers must
 * allow for it.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of SequenceGeneratorBean.
 *
 *
 */
public class SequenceGeneratorBeanImpl implements SequenceGeneratorBean {
    private static final Logger LOG = Logger.getLogger(SequenceGeneratorBeanImpl.class.getName());
    private static final String GENERATOR_NAME = "ZOSObjects.OBJECT_AUTO_ID";

    @Override
    public Long getNextSequenceID() {
        SequenceGenerator seqGen = SequenceGeneratorRepository.get(GENERATOR_NAME);
        // The lookup is repeated once after loading the "Stratus" generator values; if loading
        // throws, the error is logged and null is returned instead of an exception.
        if (seqGen == null) { // generator not yet initialized
            try {
                SequenceGeneratorRepository.initGeneratorValues("Stratus");     // No i18n
                seqGen = SequenceGeneratorRepository.get(GENERATOR_NAME);
            } catch (PersistenceException ex) {
                LOG.log(Level.SEVERE,"Exception while initializing SequenceGeneratorRepository", ex);
                return null;
            }
        }
        // The cast requires the generator to produce Long values.
        return (Long) seqGen.nextValue();
    }
}
