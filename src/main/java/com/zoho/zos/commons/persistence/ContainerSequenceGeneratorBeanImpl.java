/*
 * Hands out the next value of the ZOSContainers.CONTAINER_AUTO_ID sequence and initialises the
 * framework's generators on first use. A null return means initialisation failed, so callers must
 * handle null.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of ContainerSequenceGeneratorBean.
 *
 *
 */
public class ContainerSequenceGeneratorBeanImpl implements ContainerSequenceGeneratorBean {
    private static final Logger LOG = Logger.getLogger(ContainerSequenceGeneratorBeanImpl.class.getName());
    private static final String GENERATOR_NAME = "ZOSContainers.CONTAINER_AUTO_ID";

    @Override
    public Long getNextSequenceID() {
        SequenceGenerator seqGen = SequenceGeneratorRepository.get(GENERATOR_NAME);
        // If the generator is not registered yet, the "Stratus" generator values are loaded and
        // the lookup is retried once; an exception there is logged and becomes a null result.
        if (seqGen == null) { // generator not yet initialized
            try {
                SequenceGeneratorRepository.initGeneratorValues("Stratus");     // No i18n
                seqGen = SequenceGeneratorRepository.get(GENERATOR_NAME);
            } catch (PersistenceException ex) {
                LOG.log(Level.SEVERE,"Exception while initializing ContainerSequenceGeneratorRepository", ex);
                return null;
            }
        }
        // The cast requires the generator to produce Long values.
        return (Long) seqGen.nextValue();
    }
}
