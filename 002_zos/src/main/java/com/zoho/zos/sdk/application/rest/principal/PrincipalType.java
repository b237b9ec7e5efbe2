package com.zoho.zos.sdk.application.rest.principal;

/**
 * The possible <code>Principal</code>s.
 *
 * @see Principal
 */
public enum PrincipalType {
  /**
   * Each constant is returned by exactly one Principal subclass in this package.
   */
  USER,
  ANONYMOUS,
  Z_SERVICE,
  NIMBUS
}
