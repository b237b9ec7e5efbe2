package com.zoho.zos.commons.persistence;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.zos.commons.exceptions.BeanLookupException;

/**
 * Utility class for bean lookup.
 *
 */
public abstract class BeanManager {
	// Sequence generators
	private static final String SEQUENCE_GENERATOR_BEAN = "SequenceGeneratorBean";
	private static final String CONTAINER_SEQUENCE_GENERATOR_BEAN = "ContainerSequenceGeneratorBean";
	private static final String ELEMENT_SEQUENCE_GENERATOR_BEAN = "ElementSequenceGeneratorBean";

	// Object repositories
	public static final String OBJECT_REPOSITORY = "ObjectRepository";
	public static final String ELEMENT_REPOSITORY = "ElementRepository";

	// Container transactions(end to end)
	public static final String OBJECT_TRANSACTION_WRAPPER = "ObjectTxnWrapper";
	public static final String ELEMENT_TRANSACTION_WRAPPER = "ElementTxnWrapper";

	// Remaining
	public static final String OBJECT_SERVICE = "ObjectService";
	public static final String BUCKET_SERVICE = "BucketService";

	/**
	 * Method to lookup bean based on name and type
	 *
	 * @param beanName
	 *            Name of bean.
	 * @param targetClass
	 *            Type of object to return.
	 * @return Bean.
	 */
	public static <T> T lookup(String beanName, Class<T> targetClass) throws BeanLookupException {
		// The cast to T is unchecked, so a bean of another type is not caught here and shows up as
		// a ClassCastException where the caller uses the result.
		try {
			@SuppressWarnings("unchecked") // No i18n
			T t = (T) BeanUtil.lookup(beanName); // No i18n
			return t;
		} catch (Exception e) {
			// Every lookup failure, checked or runtime, is wrapped so callers need to handle only
			// BeanLookupException.
			throw new BeanLookupException(e); // No i18n
		}
	}

	/**
	 * Method to look up the SequenceGeneratorBean instance
	 *
	 * @return An instance of the SequenceGeneratorBean
	 * @throws BeanLookupException
	 */
	public static SequenceGeneratorBean getSequenceGenerator() throws BeanLookupException {
		try {
			// This cast is checked. A bean registered under this name with another type raises
			// ClassCastException, which the catch below wraps into BeanLookupException.
			return (SequenceGeneratorBean) BeanUtil.lookup(SEQUENCE_GENERATOR_BEAN);
		} catch (Exception e) {
			throw new BeanLookupException(e); // No i18n
		}
	}

	/**
	 * Method to look up the ContainerSequenceGeneratorBean instance
	 *
	 * @return An instance of the ContainerSequenceGeneratorBean
	 * @throws BeanLookupException
	 */
	public static ContainerSequenceGeneratorBean getContainerSequenceGenerator() throws BeanLookupException {
		try {
			return (ContainerSequenceGeneratorBean) BeanUtil.lookup(CONTAINER_SEQUENCE_GENERATOR_BEAN);
		} catch (Exception e) {
			throw new BeanLookupException(e); // No i18n
		}
	}

	/**
	 * Method to look up the ElementSequenceGeneratorBean instance
	 *
	 * @return An instance of the ElementSequenceGeneratorBean
	 * @throws BeanLookupException
	 */
	public static ElementSequenceGeneratorBean getElementSequenceGenerator() throws BeanLookupException {
		try {
			return (ElementSequenceGeneratorBean) BeanUtil.lookup(ELEMENT_SEQUENCE_GENERATOR_BEAN);
		} catch (Exception e) {
			throw new BeanLookupException(e); // No i18n
		}
	}

	// Looks up the bean within the given dataspace
	public static <T> T lookup(String beanName, Class<T> targetClass, String dataspace) throws Exception {
		// Failures here are wrapped in a plain Exception that names the bean, not in
		// BeanLookupException, so callers must catch Exception.
		try {
			@SuppressWarnings("unchecked")
			T t = (T) BeanUtil.lookup(beanName, dataspace);
			return t;
		} catch (Exception e) {
			throw new Exception("bean lookup failed for target bean {" + beanName + "}", e); // No I18N
		}
	}


	/**
	 * T is inferred from the caller's assignment and the cast is unchecked, so a type mismatch
	 * surfaces only where the result is used.
	 */
	public static <T> T lookup(String beanName) throws BeanLookupException {
		try {
			@SuppressWarnings("unchecked")
			T t = (T) BeanUtil.lookup(beanName);
			return t;
		} catch (Exception e) {
			throw new BeanLookupException(e);
		}
	}
}
