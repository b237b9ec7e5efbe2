/*
 * Carries a redirection kind and target URL that are set only through the fluent Builder. The
 * private constructor copies the builder's fields, and toBuilder reverses that copy so a variant
 * can be derived.
 */
package com.zoho.zos.sdk.application.rest;

public class ClientRedirection {

	private RedirectionType redirectionType;
	private String redirectUrl;

	private ClientRedirection(Builder builder) {
		this.redirectionType = builder.redirectionType;
		this.redirectUrl = builder.redirectUrl;
	}

	/**
	 * Leaves both fields null, since there are no setters and only the Builder fills them.
	 */
	public ClientRedirection() {
	}

	public RedirectionType getRedirectionType() {
		return this.redirectionType;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Copies both fields into a fresh Builder, so editing it and calling build yields a new
	 * instance and leaves this one unchanged.
	 */
	public Builder toBuilder() {
		Builder builder = new Builder();
		builder.redirectionType = this.redirectionType;
		builder.redirectUrl = this.redirectUrl;
		return builder;
	}

	public static class Builder {

		private RedirectionType redirectionType;
		private String redirectUrl;

		protected Builder() {
		}

		public Builder withRedirectionType(RedirectionType redirectionType) {
			this.redirectionType = redirectionType;
			return this;
		}

		public Builder withRedirectUrl(String redirectUrl) {
			this.redirectUrl = redirectUrl;
			return this;
		}

		public ClientRedirection build() {
			return new ClientRedirection(this);
		}

	}

}
