/*
 * Checks how the storage servlet authorizes requests. With no handler setting every call is
 * refused. The test handler refuses requests without a user, with its own message, and refuses
 * resource-domain requests. A legacy StratusClientHandler can be adapted through
 * LegacyAuthorizationHandler to decide on WebRequests. The servlet tests send GETs and zip POSTs
 * through StorageServerCalls, while the last test calls the adapter directly with no HTTP.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.stratus.bridge.ZipPayLoad;
import com.zoho.stratus.bridge.ZipPayLoadSerializer;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.rest.LegacyAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.ResultType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.EdgeUserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;
import com.zoho.zos.sdk.application.rest.principal.SignedUrlPrincipal;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.resources.ObjectResource;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.get;
import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.post;
import static org.junit.jupiter.api.Assertions.*;

class ServletAuthorizationTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		StorageServerCalls.useTestHandler();
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-auth"));
	}

	/**
	 * Serialized zip request naming one object, a.txt, with an empty version, last index 10 and
	 * the current time; the tests only look at its status and headers.
	 */
	private static byte[] zipBody() {
		ZipPayLoad payload = new ZipPayLoad();
		payload.setObjects(List.of(new ObjectVersion("a.txt", "")));
		payload.setLastIndex(10);
		payload.setBeforeTimeStamp(System.currentTimeMillis());
		return ZipPayLoadSerializer.serialize(payload);
	}

	@Test
	void withNoHandlerConfiguredEveryRequestIsDenied() throws Exception {
		// Clearing the system property removes the configured handler. The finally block
		// reinstates the test handler even if an assertion fails, because the other tests share
		// the JVM's properties. The 200 after it confirms the restore.
		System.clearProperty(StorageServerCalls.HANDLER_SETTING);
		try {
			assertEquals(403, get("x-operation", "head_bucket", "x-bucket", "srv-auth", "x-zuid", "7").statusCode());
			assertEquals(403, post("zip", zipBody(), "x-bucket", "srv-auth", "x-zuid", "7").statusCode());
		} finally {
			StorageServerCalls.useTestHandler();
		}
		assertEquals(200, get("x-operation", "head_bucket", "x-bucket", "srv-auth", "x-zuid", "7").statusCode());
	}

	@Test
	void aRequestTheHandlerRefusesIsDeniedWithItsMessage() throws Exception {
		// Without x-zuid the test handler refuses, and its reason comes back in
		// x-custom-error-message on both the GET and the zip POST.
		HttpResponse<byte[]> object = get("x-operation", "head_bucket", "x-bucket", "srv-auth");
		assertEquals(403, object.statusCode());
		assertEquals("sign in first", object.headers().firstValue("x-custom-error-message").orElse(null));
		HttpResponse<byte[]> zip = post("zip", zipBody(), "x-bucket", "srv-auth");
		assertEquals(403, zip.statusCode());
		assertEquals("sign in first", zip.headers().firstValue("x-custom-error-message").orElse(null));
		// A service principal is allowed; a resource-domain request is refused unless the handler allows that domain.
		assertEquals(200, get("x-operation", "head_bucket", "x-bucket", "srv-auth", "x-principal-service", "mail").statusCode());
		assertEquals(403, get("x-operation", "head_bucket", "x-bucket", "srv-auth", "x-zuid", "7", "x-domain-type", "resource").statusCode());
	}

	@Test
	void aLegacyHandlerDecidesWithTheRequestHeadersAndDataspace() {
		// Uploads are always refused; downloads are allowed only for dataspace "1" with an x-zuid
		// header present; the key and token methods return null.
		StratusClientHandler legacy = new StratusClientHandler() {
			public boolean authorizeUpload(com.zoho.zos.sdk.application.WebRequest request) {
				return false;
			}

			public boolean authorizeDownload(com.zoho.zos.sdk.application.WebRequest request) {
				return "1".equals(request.getDataspace()) && request.getHeaders().containsKey("x-zuid");
			}

			public Object getEncryptionDecryptionKey(com.zoho.zos.sdk.application.WebRequest request, ZOSBucket bucket, String key, EncryptionType type) {
				return null;
			}

			public String getOAuthToken() {
				return null;
			}
		};
		// A GET_OBJECT request for dataspace 1 with x-zuid and a user principal. ALLOW is only
		// reachable if the adapter routes it to authorizeDownload, since authorizeUpload always
		// refuses.
		WebRequest download = WebRequest.builder().id("legacy").dataspace("1").withHeaders(Map.of("x-zuid", List.of("7")))
				.withResource(ObjectResource.builder().withBucketName("srv-auth").withObjectKey("a.txt").build())
				.withPrincipal(UserPrincipal.builder().setZuid("7").build()).withOperationType(OperationType.GET_OBJECT).build();
		LegacyAuthorizationHandler handler = new LegacyAuthorizationHandler(legacy);
		assertEquals(ResultType.ALLOW, handler.authorizeWebRequest(download).getResultType());
		// An edge user and a service's signed URL reach the legacy handler as a user and a service.
		assertEquals(ResultType.ALLOW, handler.authorizeWebRequest(download.toBuilder()
				.withPrincipal(EdgeUserPrincipal.builder().withEdgeRegion("eu").setZuid("7").build()).build()).getResultType());
		// toBuilder keeps the dataspace, headers and resource and swaps only the principal. The
		// decision therefore still rests on dataspace 1 and x-zuid, even for a signed-URL service
		// principal that carries no zuid.
		assertEquals(ResultType.ALLOW, handler.authorizeWebRequest(download.toBuilder().withPrincipal(SignedUrlPrincipal.builder()
				.setPrincipalName("mail").setPrincipalType(PrincipalType.Z_SERVICE).build()).build()).getResultType());
	}
}
