/*
 * Static helpers that fetch named beans from BeanUtil. Most turn any lookup failure into
 * BeanLookupException, but the dataspace variant throws a plain Exception naming the bean. The
 * public constants are the bean names callers pass in, such as OBJECT_TRANSACTION_WRAPPER for the
 * object transaction wrapper.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.zos.commons.exceptions.BeanLookupException;

public abstract class BeanManager {

    private static final String SEQUENCE_GENERATOR_BEAN = "SequenceGeneratorBean";
    private static final String CONTAINER_SEQUENCE_GENERATOR_BEAN = "ContainerSequenceGeneratorBean";
    private static final String ELEMENT_SEQUENCE_GENERATOR_BEAN = "ElementSequenceGeneratorBean";

    public static final String OBJECT_REPOSITORY = "ObjectRepository";
    public static final String ELEMENT_REPOSITORY = "ElementRepository";
    public static final String OBJECT_TRANSACTION_WRAPPER = "ObjectTxnWrapper";
    public static final String ELEMENT_TRANSACTION_WRAPPER = "ElementTxnWrapper";
    public static final String OBJECT_SERVICE = "ObjectService";
    public static final String BUCKET_SERVICE = "BucketService";
    public static final String ELEMENT_SERVICE = "ElementService";
    public static final String CONTAINER_SERVICE = "ContainerService";

    /**
     * targetClass only fixes T. The cast is unchecked, so a bean of another type surfaces as a
     * ClassCastException where the caller uses the result, not here.
     */
    public static <T> T lookup(String beanName, Class<T> targetClass) throws BeanLookupException {
        try {
            return (T)BeanUtil.lookup(beanName);
        } catch (Exception exc) {
            throw new BeanLookupException(exc);
        }
    }

    /**
     * Each call does a fresh lookup, and nothing is cached in this class.
     */
    public static SequenceGeneratorBean getSequenceGenerator() throws BeanLookupException {
        try {
            return (SequenceGeneratorBean)BeanUtil.lookup(SEQUENCE_GENERATOR_BEAN);
        } catch (Exception exc) {
            throw new BeanLookupException(exc);
        }
    }

    public static ContainerSequenceGeneratorBean getContainerSequenceGenerator() throws BeanLookupException {
        try {
            return (ContainerSequenceGeneratorBean) BeanUtil.lookup(CONTAINER_SEQUENCE_GENERATOR_BEAN);
        } catch (Exception exc) {
            throw new BeanLookupException(exc);
        }
    }

    public static ElementSequenceGeneratorBean getElementSequenceGenerator() throws BeanLookupException {
        try {
            return (ElementSequenceGeneratorBean) BeanUtil.lookup(ELEMENT_SEQUENCE_GENERATOR_BEAN);
        } catch (Exception exc) {
            throw new BeanLookupException(exc);
        }
    }

    /**
     * Looks the bean up in the given dataspace. Failures are wrapped in a plain Exception whose
     * message contains the bean name, not in a BeanLookupException.
     */
    public static <T> T lookup(String beanName, Class<T> targetClass, String dataspace) throws Exception {
        try{
            return (T)BeanUtil.lookup(beanName,dataspace);
        } catch (Exception exc) {
            throw new Exception("bean lookup failed for target bean {"+beanName+"}", exc);
        }
    }

    /**
     * T is inferred from the caller's context, and the cast is unchecked, as in the other lookups.
     */
    public static <T> T lookup(String beanName) throws BeanLookupException {
        try {
            return (T)BeanUtil.lookup(beanName);
        } catch (Exception exc) {
            throw new BeanLookupException(exc);
        }
    }
}
