/*
 * Lists the four redirection kinds a ClientRedirection can carry.
 */
package com.zoho.zos.sdk.application.rest;

public enum RedirectionType {

	Moved,

	Found,

	TemporaryRedirect,

	PermanentRedirect,

}
