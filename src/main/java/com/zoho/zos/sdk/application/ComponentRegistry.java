package com.zoho.zos.sdk.application;

import com.zoho.stratus.util.Assert;

import java.util.HashMap;
import java.util.Map;

/**
 * The private constructor on an abstract class means it is never instantiated or subclassed. All
 * state is a static map from interface name to instance.
 */
public abstract class ComponentRegistry {

  private static final Map<String, Object> COMPONENT_CONTAINER = new HashMap<>();

  private ComponentRegistry() {
  }

  /**
   * Returns the implementation of the service interface.
   *
   * @param serviceClass specifies a Java interface that defines a generic Stratus service
   * @param <T> a class that extends the {@code serviceClass}
   * @return the registered implementation or null if not registered
   */
  public static <T> T resolve(Class<T> serviceClass) {
    String componentKey = serviceClass.getName();
    return (T) COMPONENT_CONTAINER.get(componentKey);
  }

  /**
   * Registers an implementation of a service interface. An interface can have
   * only one registered implementation; later registrations are ignored.
   *
   * @param serviceClass specifies a Java interface that defines a generic Stratus service
   * @param implementation an instance implementing the service
   */
  public static synchronized void register(Class serviceClass, Object implementation) {
    // Null is rejected because resolve uses null to mean "not registered".
    Assert.notNull(implementation, "service implementation should not be null");
    String componentKey = serviceClass.getName();
    // putIfAbsent keeps the first registration. A second call for the same interface does nothing
    // and reports nothing.
    COMPONENT_CONTAINER.putIfAbsent(componentKey, implementation);
  }
}
