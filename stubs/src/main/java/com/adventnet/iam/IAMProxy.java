package com.adventnet.iam;

import com.zoho.conf.Configuration;

/**
 * Stand-in for the identity service's proxy in the running service: who this service is. Its id
 * is the setting {@code iam.service.id}, its name the setting {@code iam.service.name}.
 */
public class IAMProxy {

	private static final IAMProxy INSTANCE = new IAMProxy();
	private static final ServiceAPI SERVICE_API = new ServiceAPI();

	private IAMProxy() {
	}

	public static IAMProxy getInstance() {
		return INSTANCE;
	}

	public ServiceAPI getServiceAPI() {
		return SERVICE_API;
	}

	public long getCurrentServiceId() throws Exception {
		String id = Configuration.getString("iam.service.id");
		if (id == null) {
			throw new IllegalStateException("Setting iam.service.id is not set");
		}
		return Long.parseLong(id.trim());
	}

	public String getCurrentServiceName() {
		return Configuration.getString("iam.service.name");
	}
}
