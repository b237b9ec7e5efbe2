/*
 * Turns the outcome of a REST API upload into a REST_API_UPLOAD event and hands it to the
 * EventsService from the ComponentRegistry, but only when that service reports a configured
 * listener. Three paths feed it: a successful upload and a local metadata-persistence failure,
 * both described by a MetadataMessage, and a failure that Stratus reports in a callback request
 * body. Each path builds RestApiUploadEventParams from the request: the resource, the principal
 * from the servlet, and the x-dataspace-id and x-extra-param headers. It then wraps them with a
 * type and timestamp.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.stratus.bridge.MessageBodySerializationException;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.bridge.UploadFailureInfo;
import com.zoho.stratus.bridge.UploadFailureInfoSerializer;
import com.zoho.stratus.util.Streams;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.events.EventParams;
import com.zoho.zos.sdk.application.events.EventType;
import com.zoho.zos.sdk.application.events.EventsService;
import com.zoho.zos.sdk.application.events.StratusClientEvent;
import com.zoho.zos.sdk.application.events.rest.ErrorInfo;
import com.zoho.zos.sdk.application.events.rest.RestApiUploadEventParams;
import com.zoho.zos.sdk.application.rest.resources.ElementResource;
import com.zoho.zos.sdk.application.rest.resources.ObjectResource;
import com.zoho.zos.sdk.application.rest.resources.Resource;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestApiEventsHelper {

	private final ObjectServletImpl servlet;
	/**
	 * Resolved once per helper instance at construction; every publish method and
	 * isFailureCallbackRequired consult its isListenerConfigured.
	 */
	private final EventsService eventsService = ComponentRegistry.resolve(EventsService.class);

	private static final Logger LOG = Logger.getLogger(RestApiEventsHelper.class.getName());
	private static final String OPERATION_TYPE_HEADER = "x-operation";
	private static final String UPLOAD_OPERATION_TYPE = "upload";
	private static final String ADD_ELEMENT_OPERATION_TYPE = "add_element";

	public RestApiEventsHelper(ObjectServletImpl servlet) {
		this.servlet = servlet;
	}

	/**
	 * Lets the caller skip the failure callback entirely when no listener would receive the
	 * resulting event; each publish method repeats the same check.
	 */
	public boolean isFailureCallbackRequired() {
		return eventsService.isListenerConfigured();
	}

	/**
	 * Reads the whole body, deserializes it into an UploadFailureInfo and publishes it as a
	 * Stratus-side failure. If reading or deserializing fails, the response gets status 500 and no
	 * event is published; otherwise this method sets no status itself.
	 */
	public void handleUploadFailureCallback(HttpServletRequest request, HttpServletResponse response) {

		UploadFailureInfo uploadFailureInfo;
		try {
			byte[] bytes = Streams.readAll(request.getInputStream());
			uploadFailureInfo = UploadFailureInfoSerializer.deserialize(bytes);
		} catch (IOException | MessageBodySerializationException e) {
			LOG.log(Level.SEVERE, e, () -> "Unable to read request body from Stratus");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		publishStratusSideFailureEvent(request, uploadFailureInfo);
	}

	public void publishSuccessfulUpload(HttpServletRequest request, MetadataMessage message) {
		// The check comes before the event is built, so with no listener the resource, principal
		// and headers are never looked up.
		if (eventsService.isListenerConfigured()) {
			eventsService.publishEvent(prepareSuccessfulUploadEvent(request, message));
		}
	}

	public void publishClientSideFailureEvent(HttpServletRequest request, MetadataMessage message, Exception exception) {
		if (eventsService.isListenerConfigured()) {
			eventsService.publishEvent(prepareClientSideFailureEvent(request, message, exception));
		}
	}

	public void publishStratusSideFailureEvent(HttpServletRequest request, UploadFailureInfo uploadFailureInfo) {
		if (eventsService.isListenerConfigured()) {
			eventsService.publishEvent(prepareStratusSideFailureEvent(request, uploadFailureInfo));
		}
	}

	private StratusClientEvent prepareSuccessfulUploadEvent(HttpServletRequest request, MetadataMessage message) {
		RestApiUploadEventParams params = RestApiUploadEventParams.builder()
				.withStatus(RestApiUploadEventParams.Status.SUCCESSFUL)
				.withResource(getResourceByRequest(request, message))
				.withPrincipal(servlet.getPrincipalByRequest(request))
				.withDataspaceId(request.getHeader("x-dataspace-id"))
				.withExtraParam(request.getHeader("x-extra-param"))
				.build();
		return prepareEventInstance(params);
	}

	private StratusClientEvent prepareStratusSideFailureEvent(HttpServletRequest request, UploadFailureInfo failureInfo) {
		ErrorInfo errorInfo = ErrorInfo.ofType(translateStratusFailureType(failureInfo.getCause()));
		RestApiUploadEventParams params = RestApiUploadEventParams.builder()
				.withStatus(RestApiUploadEventParams.Status.UNSUCCESSFUL)
				.withResource(servlet.getResourceByRequest(request))
				.withPrincipal(servlet.getPrincipalByRequest(request))
				.withDataspaceId(request.getHeader("x-dataspace-id"))
				.withExtraParam(request.getHeader("x-extra-param"))
				.withErrorInfo(errorInfo)
				.build();
		return prepareEventInstance(params);
	}

	private StratusClientEvent prepareClientSideFailureEvent(HttpServletRequest request, MetadataMessage message, Exception exception) {
		// Client-side failures are always typed META_PERSISTENCE_ERROR and keep the causing
		// exception, while Stratus-side failures carry only a type.
		ErrorInfo errorInfo = ErrorInfo.ofTypeAndException(ErrorInfo.Type.META_PERSISTENCE_ERROR, exception);
		RestApiUploadEventParams params = RestApiUploadEventParams.builder()
				.withStatus(RestApiUploadEventParams.Status.UNSUCCESSFUL)
				.withResource(getResourceByRequest(request, message))
				.withPrincipal(servlet.getPrincipalByRequest(request))
				.withDataspaceId(request.getHeader("x-dataspace-id"))
				.withExtraParam(request.getHeader("x-extra-param"))
				.withErrorInfo(errorInfo)
				.build();
		return prepareEventInstance(params);
	}

	/**
	 * All three paths end here, so every event has type REST_API_UPLOAD; the timestamp is taken
	 * when the event is built, just before publishing.
	 */
	private StratusClientEvent prepareEventInstance(EventParams params) {
		return StratusClientEvent.builder()
				.withType(EventType.REST_API_UPLOAD)
				.withParams(params)
				.withTimestamp(Instant.now())
				.build();
	}

	/**
	 * Only DISK_WRITE_FAILED has a specific mapping, to DISK_WRITE_ERROR; every other cause
	 * becomes UNKNOWN_ERROR, so a new cause needs its own case here to be reported distinctly.
	 */
	private ErrorInfo.Type translateStratusFailureType(UploadFailureInfo.Cause cause) {
		switch (cause) {
			case DISK_WRITE_FAILED:
				return ErrorInfo.Type.DISK_WRITE_ERROR;

			default:
				return ErrorInfo.Type.UNKNOWN_ERROR;
		}
	}

	/**
	 * Picks the resource shape from the x-operation header. add_element gives an element in a
	 * container and upload gives an object key and version. A missing header is an upload, as in
	 * ObjectServletImpl.doPost.
	 */
	private Resource getResourceByRequest(HttpServletRequest request, MetadataMessage message) {
		switch (Objects.requireNonNullElse(request.getHeader(OPERATION_TYPE_HEADER), UPLOAD_OPERATION_TYPE)) {
			case ADD_ELEMENT_OPERATION_TYPE:
				return ElementResource.builder()
						.withBucketName(message.getBucketName())
						.withContainerName(message.getContainerName())
						.withContainerVersion(message.getContainerVersion())
						.withElementName(message.getElementName())
						.build();

			case UPLOAD_OPERATION_TYPE:
				return ObjectResource.builder()
						.withBucketName(message.getBucketName())
						.withObjectKey(message.getKey())
						.withObjectVersion(message.getVersionId())
						.build();

			// Any other header value, for example "delete", throws here while the event is being
			// prepared, so the exception leaves the publish method and no event is published.
			default:
				throw new RuntimeException("Unexpected operation type - does not support throwing event");
		}
	}
}
