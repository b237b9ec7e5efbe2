package com.adventnet.iam;

/**
 * Stand-in for the identity service's description of a registered service: its web URL.
 */
public class Service {

	private final String webUrl;

	Service(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}
}
