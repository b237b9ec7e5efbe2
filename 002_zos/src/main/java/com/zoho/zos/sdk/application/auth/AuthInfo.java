/*
 * Holds a looked-up token and a flag for whether it came from a cookie ticket; both start as null
 * and false.
 */
package com.zoho.zos.sdk.application.auth;

public class AuthInfo {
  private String token;

  private boolean cookieUsed;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public boolean isCookieUsed() {
    return cookieUsed;
  }

  public void setCookieUsed(boolean cookieUsed) {
    this.cookieUsed = cookieUsed;
  }

}
