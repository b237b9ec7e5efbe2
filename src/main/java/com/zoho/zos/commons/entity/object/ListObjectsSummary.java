/*
 * Mutable holder for one page of listed objects and the continuation token returned with it; both
 * setters return this so they can be chained.
 */
package com.zoho.zos.commons.entity.object;

import java.util.List;

public class ListObjectsSummary {
	
	private List<ZOSObject> objectList;
	/**
	 * Null unless setContinuationToken is called.
	 */
	private String continuationToken;
	
	public List<ZOSObject> getObjectList() {
		return objectList;
	}
	public ListObjectsSummary setObjectList(List<ZOSObject> objectList) {
		this.objectList = objectList;
		return this;
	}
	public String getContinuationToken() {
		return continuationToken;
	}
	public ListObjectsSummary setContinuationToken(String continuationToken) {
		this.continuationToken = continuationToken;
		return this;
	}

}
