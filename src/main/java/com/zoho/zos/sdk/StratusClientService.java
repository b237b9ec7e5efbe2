/*
 * Hooks the Stratus client into the service lifecycle: start runs
 * StratusClient.instance().doInitialize(), while create, stop and destroy do nothing.
 */
package com.zoho.zos.sdk;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.zos.sdk.application.StratusClient;

public class StratusClientService implements Service {

	@Override
	public void create(DataObject dataObject) throws Exception {
	}

	@Override
	public void start() throws Exception {
		StratusClient.instance().doInitialize();
	}

	@Override
	public void stop() throws Exception {
	}

	@Override
	public void destroy() throws Exception {
	}

}
