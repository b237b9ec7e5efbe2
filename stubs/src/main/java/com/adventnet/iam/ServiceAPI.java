package com.adventnet.iam;

import com.zoho.conf.Configuration;

/**
 * Stand-in for the identity service's service directory. A service's web URL is the setting
 * {@code iam.service.<name>.url} (null when not set).
 */
public class ServiceAPI {

	ServiceAPI() {
	}

	public Service getService(String serviceName) {
		return new Service(Configuration.getString("iam.service." + serviceName + ".url"));
	}
}
