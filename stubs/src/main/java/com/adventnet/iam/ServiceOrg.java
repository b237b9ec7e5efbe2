package com.adventnet.iam;

/**
 * Stand-in for the identity service's service organisation: the org's id (ZSOID), which the code
 * also uses as a dataspace id.
 */
public class ServiceOrg {

	private final long zsoid;

	public ServiceOrg(long zsoid) {
		this.zsoid = zsoid;
	}

	public String getZsoid() {
		return String.valueOf(zsoid);
	}

	public long getZSOID() {
		return zsoid;
	}
}
