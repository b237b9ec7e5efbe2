/*
 * Hands out the next value of the ZOSElements.EL_AUTO_ID sequence and loads the framework's
 * generators on first use. Callers receive null when that loading throws, so a null id must be
 * handled.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of ElementSequenceGeneratorBean.
 *
 *
 */
public class ElementSequenceGeneratorBeanImpl implements ElementSequenceGeneratorBean {
    private static final Logger LOG = Logger.getLogger(ElementSequenceGeneratorBeanImpl.class.getName());
    private static final String GENERATOR_NAME = "ZOSElements.EL_AUTO_ID";

    @Override
    public Long getNextSequenceID() {
        SequenceGenerator seqGen = SequenceGeneratorRepository.get(GENERATOR_NAME);
        // Registration is retried once, after loading the "Stratus" generator values; a
        // PersistenceException is logged, not rethrown, and null is returned.
        if (seqGen == null) { // generator not yet initialized
            try {
                SequenceGeneratorRepository.initGeneratorValues("Stratus");     // No i18n
                seqGen = SequenceGeneratorRepository.get(GENERATOR_NAME);
            } catch (PersistenceException ex) {
                LOG.log(Level.SEVERE,"Exception while initializing ElementSequenceGeneratorRepository", ex);
                return null;
            }
        }
        // nextValue is cast to Long, so the generator must produce Long values.
        return (Long) seqGen.nextValue();
    }

}
