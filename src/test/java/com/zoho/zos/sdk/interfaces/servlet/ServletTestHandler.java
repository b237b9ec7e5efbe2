/*
 * Authorization handler that the servlet tests name through the handler setting. A denial carries
 * the message "sign in first", which the servlet returns in the x-custom-error-message header. An
 * allowed request gets a bare ALLOW result with no message.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.RestAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.ResultType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;

/** The host's handler for the servlet tests: a request with no principal is refused, any other allowed. */
public class ServletTestHandler extends RestAuthorizationHandler {

	@Override
	public AuthorizationResult authorizeWebRequest(WebRequest request) {
		// Only the principal's type is checked; the zuid, service name and domain type play no
		// part here.
		if (request.getPrincipal().getType() == PrincipalType.ANONYMOUS) {
			return AuthorizationResult.builder().withResultType(ResultType.DENY).withErrorMessage("sign in first").build();
		}
		return AuthorizationResult.builder().withResultType(ResultType.ALLOW).build();
	}
}
