/*
 * Immutable value object that carries an intercepted request's bucket, key, headers and caller
 * identity. It can only be created through its Builder, and toBuilder copies an instance back into
 * a Builder so that modified copies can be made. The builder's identity methods (asAnonymous,
 * fromUser, withZuid, fromZService, fromNimbus) each overwrite the flags that the others set, so
 * the last one called decides the caller type. The headers map is kept by reference rather than
 * copied.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.iam.User;

import java.util.List;
import java.util.Map;

/**
 * model class to hold essential data to passed to
 * {@link StratusClientHandler} to invoke authentication & authorization on
 * intercepting the request
 */
@Deprecated
public class WebRequest {
	private final Map<String, List<String>> headers;
	private final String requestId;
	private final String requestedBucket;
	private final String requestedKey;
	private final String dataspace;
	private final String requestedKeyVersion;
	private final String extraParam;
	private final boolean anonymousRequest;
	private final User user;
	private final String zuid;
	private final boolean isFromZService;
	private final ZService zService;
	private final boolean isNimbusRequest;

	/**
	 * Copies every builder field as is; the builder's keyVersion becomes requestedKeyVersion.
	 */
	private WebRequest(WebRequest.Builder builder) {
		this.requestId = builder.requestId;
		this.headers = builder.headers;
		this.requestedBucket = builder.requestedBucket;
		this.requestedKey = builder.requestedKey;
		this.dataspace = builder.dataspace;
		this.requestedKeyVersion = builder.keyVersion;
		this.extraParam = builder.extraParam;
		this.anonymousRequest = builder.anonymousRequest;
		this.user = builder.user;
		this.zuid = builder.zuid;
		this.isFromZService = builder.isFromZService;
		this.zService = builder.zService;
		this.isNimbusRequest = builder.isNimbusRequest;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Returns the same map instance that was given to withHeaders, so changes to it are seen by
	 * every holder.
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public String getRequestedBucket() {
		return requestedBucket;
	}

	public String getRequestedKey() {
		return requestedKey;
	}

	public String getDataspace() {
		return dataspace;
	}

	public String getRequestedKeyVersion() {
		return requestedKeyVersion;
	}

	/**
	 * @return the extraParam
	 */
	public String getExtraParam() {
		return extraParam;
	}

	public boolean isAnonymousRequest() {
		return anonymousRequest;
	}

	public User getUser() {
		return user;
	}

	public String getZuid() {
		return zuid;
	}

	public boolean isFromZService() {
		return isFromZService;
	}

	public ZService getZService() {
		return zService;
	}

	public boolean isNimbusRequest() {
		return isNimbusRequest;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Copies all thirteen fields; the new builder shares the same headers map and User object.
	 */
	public Builder toBuilder() {
		final Builder builder = new Builder();
		builder.headers = this.headers;
		builder.requestId = this.requestId;
		builder.requestedBucket = this.requestedBucket;
		builder.requestedKey = this.requestedKey;
		builder.dataspace = this.dataspace;
		builder.keyVersion = this.requestedKeyVersion;
		builder.extraParam = this.extraParam;
		builder.anonymousRequest = this.anonymousRequest;
		builder.user = this.user;
		builder.zuid = this.zuid;
		builder.isFromZService = this.isFromZService;
		builder.zService = this.zService;
		builder.isNimbusRequest = this.isNimbusRequest;
		return builder;
	}

	public static final class Builder {
		private Map<String, List<String>> headers;
		private String requestId;
		private String requestedBucket;
		private String requestedKey;
		private String dataspace;
		private String keyVersion;
		private String extraParam;
		private boolean anonymousRequest;
		private User user;
		private String zuid;
		private boolean isFromZService;
		private ZService zService;
		private boolean isNimbusRequest;

		private Builder() {
		}

		public Builder id(String id) {
			this.requestId = id;
			return this;
		}

		public Builder withHeaders(Map<String, List<String>> headers) {
			this.headers = headers;
			return this;
		}

		public Builder requestedBucket(String requestedBucket) {
			this.requestedBucket = requestedBucket;
			return this;
		}

		public Builder requestedKey(String requestedKey) {
			this.requestedKey = requestedKey;
			return this;
		}

		public Builder dataspace(String dataspace) {
			this.dataspace = dataspace;
			return this;
		}

		public Builder requestedKeyVersion(String keyVersion) {
			this.keyVersion = keyVersion;
			return this;
		}

		/**
		 * The user and zuid fields keep any value that was set earlier.
		 */
		public Builder asAnonymous() {
			this.anonymousRequest = true;
			this.isFromZService = false;
			this.zService = null;
			this.isNimbusRequest = false;
			return this;
		}

		/**
		 * Reads the zuid from the user, so a null user fails here with a NullPointerException.
		 */
		public Builder fromUser(User user) {
			this.user = user;
			this.zuid = user.getZuid();
			this.anonymousRequest = false;
			this.isFromZService = false;
			this.zService = null;
			this.isNimbusRequest = false;
			return this;
		}

		/**
		 * Clears any User set earlier, so only the zuid identifies the caller.
		 */
		public Builder withZuid(String zuid) {
			this.user = null;
			this.zuid = zuid;
			this.anonymousRequest = false;
			this.isFromZService = false;
			this.zService = null;
			this.isNimbusRequest = false;
			return this;
		}

		/**
		 * For example, fromUser(u).fromZService(s) leaves user and zuid null and isFromZService
		 * true.
		 */
		public Builder fromZService(ZService zService) {
			this.user = null;
			this.zuid = null;
			this.anonymousRequest = false;
			this.isFromZService = true;
			this.zService = zService;
			this.isNimbusRequest = false;
			return this;
		}

		/**
		 * After this call only isNimbusRequest is true; user, zuid and zService are all cleared.
		 */
		public Builder fromNimbus() {
			this.user = null;
			this.zuid = null;
			this.anonymousRequest = false;
			this.isFromZService = false;
			this.zService = null;
			this.isNimbusRequest = true;
			return this;
		}

		/**
		 * @param extraParam
		 *            the extraParam to set
		 */
		public Builder withExtraParam(String extraParam) {
			this.extraParam = extraParam;
			return this;
		}

		/**
		 * No field is checked here; anything never set stays null, and the booleans stay false.
		 */
		public WebRequest build() {
			return new WebRequest(this);
		}
	}
}
