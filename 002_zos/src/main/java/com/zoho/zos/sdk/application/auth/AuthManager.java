/*
 * Singleton wrapper over IAMUtil that reports the current request's auth token and user; the
 * instance is created lazily, on the first getInstance call, through a holder class.
 */
package com.zoho.zos.sdk.application.auth;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

public class AuthManager {
  private AuthManager() {}

  private static class AuthManagerLazyLoader {
    public static final AuthManager INSTANCE = new AuthManager();
  }

  public static AuthManager getInstance() {
    return AuthManagerLazyLoader.INSTANCE;
  }

  public AuthInfo getCurrentTokenInfo() {
    AuthInfo authInfo = new AuthInfo();
    IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
    // Only TICKET is handled; any other token type returns an AuthInfo with a null token and
    // cookieUsed false.
    switch (tokenType) {
      case TICKET:
        authInfo.setCookieUsed(true);
        String token = IAMUtil.getCurrentTicket();
        authInfo.setToken(token);
        break;
    }
    return authInfo;
  }

  public boolean isUserSessionInvolved() {
    if (IAMUtil.getCurrentUser() != null) {
      return true;
    }
    return false;
  }

  public User getCurrentUser() {
    return IAMUtil.getCurrentUser();
  }
}
