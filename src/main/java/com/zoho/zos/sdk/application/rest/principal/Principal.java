package com.zoho.zos.sdk.application.rest.principal;

/**
 * An abstraction of a possible caller.
 *
 * @see UserPrincipal
 * @see ZServicePrincipal
 * @see AnonymousPrincipal
 */
public abstract class Principal {
  /**
   * Each subclass returns one fixed type, so callers can branch on it.
   */
  public abstract PrincipalType getType();
}
