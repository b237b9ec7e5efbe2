package com.zoho.zos.sdk.application.rest.resources;

/**
 * Abstract class representing a resource in the system.
 */
public abstract class Resource {

  /**
   * Each subclass returns one fixed constant that matches its class.
   */
  public abstract ResourceType getResourceType();
}
