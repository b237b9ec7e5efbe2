package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthManager;

/**
 * provides common service that's needed by all request classes
 * 
 */
public class StratusRequestUtil {

	private final StratusClient stratusClient;
	private final ConfigurationService configurationService;

	/**
	 * ConfigurationService is resolved once, when the singleton is first built by instance(). It
	 * must already be registered by then, and the same reference is kept for the instance's
	 * lifetime.
	 */
	public StratusRequestUtil() {
		stratusClient = StratusClient.instance();
		configurationService = ComponentRegistry.resolve(ConfigurationService.class);
	}

	/**
	 * holder
	 */
	private static class StsRequestUtilInstanceHolder {
		private static final StratusRequestUtil INSTANCE = new StratusRequestUtil();
	}

	/**
	 * single instance
	 */
	public static StratusRequestUtil instance() {
		return StsRequestUtilInstanceHolder.INSTANCE;
	}

	/**
	 * returns base stratus url
	 * 
	 * @return stratus server URL
	 */
	public String getStratusUrl() {
		// The URL comes from the StratusClient singleton, which looks it up once and reuses it.
		return stratusClient.getStratusUrl();
	}

	/**
	 * client side service name
	 * 
	 * @return client service in stratus
	 */
	public String getServiceName() {
		return configurationService.getServiceName();
	}

	/**
	 * if user is involved, obtains the user's details from the current session
	 * 
	 * @return logged in user
	 */
	public AuthInfo getCurrentSessionInfo() {
		// The result is null when no user session is involved, so callers must handle a null
		// AuthInfo.
		if (AuthManager.getInstance().isUserSessionInvolved()) {
			return AuthManager.getInstance().getCurrentTokenInfo();
		}
		return null;
	}
}
