/*
 * Lazily created singleton that reads the current thread's IAM context and reports its token,
 * token type and user. Its two token methods differ only in when the token string is copied into
 * the returned AuthInfo.
 */
package com.zoho.zos.sdk.application.auth;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

public class AuthManager {
	
	private AuthManager() {}
	
	/**
	 * The holder class is initialized on the first getInstance call, so the single instance is
	 * created then and only once.
	 */
	private static class AuthManagerLazyLoader {
		public static final AuthManager INSTANCE = new AuthManager();
	}
	
	public static AuthManager getInstance() {
		return AuthManagerLazyLoader.INSTANCE;
	}
	
	public AuthInfo getCurrentAuthInfo() {
		IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
		// The ticket is stored for every token type, including OAuth; getCurrentTokenInfo below
		// sets it only for a TICKET.
		String token = IAMUtil.getCurrentTicket();
		
		AuthInfo authInfo = new AuthInfo();
		authInfo.setToken(token);
		// Switching on a null token type throws NullPointerException, as a Java switch on an enum
		// does.
		switch (tokenType) {
		case TICKET:
			authInfo.setCookieUsed(true);
			break;
		case OAUTHTOKEN:
			authInfo.setOauthUsed(true);
			break;
		default:
			break;
		}
		return authInfo;
	}
    public AuthInfo getCurrentTokenInfo() {
        AuthInfo authInfo = new AuthInfo();
		IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
		switch (tokenType) {
			case TICKET:
				authInfo.setCookieUsed(true);
				String token = IAMUtil.getCurrentTicket();
				authInfo.setToken(token);
				break;
			case OAUTHTOKEN:
				authInfo.setOauthUsed(true);
				break;
			default:
				break;
		}
		return authInfo;
	}
	
	public boolean isUserSessionInvolved() {
	    User user = IAMUtil.getCurrentUser();
	    // A session counts as involved whenever IAMUtil reports any current user.
	    if (user != null) {
		return true;
	    }
	    return false;
	}

	public User getCurrentUser() {
		return IAMUtil.getCurrentUser();
	}

}
