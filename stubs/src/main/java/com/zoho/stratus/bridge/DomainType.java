package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's domain type: which kind of domain a request came in
 * through (header x-domain-type).
 */
public enum DomainType {
	DEFAULT, RESOURCE, EDGE;

	/**
	 * The type named by the header value, ignoring case; DEFAULT for any other value.
	 */
	public static DomainType lookup(String headerValue) {
		for (DomainType type : values()) {
			if (type.name().equalsIgnoreCase(headerValue == null ? "" : headerValue.trim())) {
				return type;
			}
		}
		return DEFAULT;
	}
}
