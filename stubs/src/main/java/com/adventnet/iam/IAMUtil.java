package com.adventnet.iam;

import com.adventnet.iam.security.SecurityUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the identity service's view of the current request. The host sets the signed-in
 * user, org, ticket, token type and request of the running thread with setCurrent; on a thread
 * where none was set the user and org are null and the token type is NONE.
 */
public final class IAMUtil {

	public enum TokenType {
		TICKET, OAUTHTOKEN, NONE
	}

	private record Current(User user, ServiceOrg serviceOrg, String ticket, TokenType tokenType, HttpServletRequest request) {
	}

	private static final Current NONE = new Current(null, null, null, TokenType.NONE, null);
	private static final ThreadLocal<Current> CURRENT = ThreadLocal.withInitial(() -> NONE);

	private IAMUtil() {
	}

	public static void setCurrent(User user, ServiceOrg serviceOrg, String ticket, TokenType tokenType, HttpServletRequest request) {
		CURRENT.set(new Current(user, serviceOrg, ticket, tokenType != null ? tokenType : TokenType.NONE, request));
	}

	public static User getCurrentUser() {
		return CURRENT.get().user;
	}

	public static ServiceOrg getCurrentServiceOrg() {
		return CURRENT.get().serviceOrg;
	}

	public static String getCurrentTicket() {
		return CURRENT.get().ticket;
	}

	public static TokenType getCurrentTokenType() {
		return CURRENT.get().tokenType;
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT.get().request;
	}

	/**
	 * The request's remote address signed with the service's signing key: "ip:millis:signature".
	 */
	public static String generateRemoteUserIPSignature(HttpServletRequest request) throws Exception {
		return SecurityUtil.signText(request != null ? request.getRemoteAddr() : "127.0.0.1");
	}

	public static String getUserAgent(HttpServletRequest request) {
		return request != null ? request.getHeader("User-Agent") : null;
	}
}
