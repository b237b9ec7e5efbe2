package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.exception.ApiImplLoadingException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Loads and caches service implementations by their class name.
 */
public final class ApiImplLoader {

  private static final Logger LOG = Logger.getLogger(ApiImplLoader.class.getName());

  private static final Map<String, Object> INSTANCE_CACHE = new ConcurrentHashMap<>();

  /**
   * Returns the implementation of an interface, instantiating the named class
   * on first use and caching the instance per target interface.
   *
   * @param fullyQualifiedImplName full package name of the implementation class
   * @param targetInterface class of the target interface
   * @param <T> type of the target interface
   * @return an instance of the implementation class <code>T</code>, or null if no name is given
   * @throws ApiImplLoadingException when the class cannot be instantiated
   */
  public static <T> T getImplementation(String fullyQualifiedImplName, Class<T> targetInterface) {

    // A null or empty name means no implementation is configured. Nothing is cached in that case.
    if(fullyQualifiedImplName == null || fullyQualifiedImplName.isEmpty()) {
      return null;
    }

    // The cache key is the interface name, not the implementation name. Once an interface is
    // cached, later calls get that instance whatever class name they pass.
    Object cachedInstance = INSTANCE_CACHE.get(targetInterface.getName());
    if (cachedInstance != null) {
      return (T) cachedInstance;
    }

    T target = loadImplementation(fullyQualifiedImplName, targetInterface);
    INSTANCE_CACHE.put(targetInterface.getName(), target);

    return target;
  }

  private synchronized static <T> T loadImplementation(String fullyQualifiedImplName,
      Class<T> targetInterface) {
    T provider = null;
    try {
      // The class needs an accessible no-argument constructor. Failures become
      // ApiImplLoadingException without the original exception attached.
      Class<?> authClass = Class.forName(fullyQualifiedImplName);
      provider = (T) authClass.newInstance();
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      throw new ApiImplLoadingException(fullyQualifiedImplName + " could not be instantiated");
    }
    return provider;
  }
}
