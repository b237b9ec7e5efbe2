/*
 * Names three outcomes: allowing, denying, or redirecting the client.
 */
package com.zoho.zos.sdk.application.rest;

public enum ResultType {
	ALLOW, DENY, CLIENT_REDIRECT
}
