/*
 * Kinds reported by each Resource subclass's getResourceType to tell targets apart.
 */
package com.zoho.zos.sdk.application.rest.resources;

public enum ResourceType {
  BUCKET,
  OBJECT,
  ZIP_OBJECTS,
  ELEMENT,
  CONTAINER
}
