package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the host framework's service life cycle, called by the host on the application's
 * service class.
 */
public interface Service {

	void create(DataObject dataObject) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
