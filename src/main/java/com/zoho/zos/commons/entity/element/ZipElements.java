/*
 * Streams elements from one container into a zip written to the caller's stream.
 * zipMultipleElements finds the bucket and container, gathers and filters the elements in
 * getElements, and rejects the request in validateZipSize when there are too many elements or
 * their total size is too large. For each element it then fills in decryption settings, opens an
 * uncompressed stream and copies it into its own zip entry. The four services are shared by every
 * call on the instance.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.impl.DfsService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipElements {

	private static final Logger LOG = Logger.getLogger(ZipElements.class.getName());

	/**
	 * The registry is queried once, when each ZipElements is constructed, not on every zip call.
	 */
	private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
	private final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
	private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
	private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);


	private static final int MAX_ZIP_ENTRIES = 500;
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes, compared against the sum of the elements' getSize()
	 * values.
	 */
	private static final long ZIP_THRESHOLD_SIZE = 1024L * 1024L * 10L;

	/**
	 * Sum of all element size must be limited to ZIP_THRESHOLD_SIZE
	 */
	public void zipMultipleElements(ZipElementsPayload payload, OutputStream os)
			throws ZOSException, IOException {

		// Wraps the caller's stream. The outer finally closes this wrapper, which also closes os,
		// both on success and on any exception.
		ZipOutputStream zipOutputStream = new ZipOutputStream(os);

		try {
			String bucketName = payload.getBucketName();

			ZOSBucket bucket = bucketRepository.find(bucketName);
			if (bucket == null) {
				throw new ZOSException("Bucket not found", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
			}

			ZOSContainer zosContainer;
			// A null version selects the plain name lookup; any other value, including an empty
			// string, goes to the versioned lookup.
			if (payload.getContainerVersion() == null) {
				zosContainer = containerService.lookupByName(payload.getContainerName(), bucket);
			} else {
				zosContainer = containerService.lookupByNameAndVersion(
						payload.getContainerName(), payload.getContainerVersion(), bucket);
			}

			if (zosContainer == null) {
				throw new ZOSException("Container not found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
			}

			List<ZOSElement> zipElement = getElements(zosContainer, payload);
			// Runs before any entry is written, so a request over either limit adds no entries.
			validateZipSize(zipElement);
			
			InputStream uncompressedInputStream = null;
			
			for (ZOSElement element : zipElement) {
				// A failure here is logged and the loop moves on, so the zip can hold fewer
				// entries than were listed. This includes a ZOSException from setEncryption. A
				// failure after the entry is started is passed to the caller, as the entry is cut.
				boolean entryStarted = false;
				try {
					setEncryption(element, payload, bucket);
					uncompressedInputStream = getUncompressedInputStream(element);
					// The entry name is the element name, possibly replaced in getElements by the
					// handler's key. Two elements with the same name make putNextEntry throw a
					// ZipException before entryStarted is set, so the second one is logged and
					// skipped.
					ZipEntry file = new ZipEntry(element.getElementName());
					zipOutputStream.putNextEntry(file);
					entryStarted = true;
					byte[] buffer = new byte[1024];
					int len;
					while ((len = uncompressedInputStream.read(buffer)) > 0) {
						zipOutputStream.write(buffer, 0, len);
					}
				} catch (StorageException e) {
					LOG.log(Level.WARNING, e, () -> String.format("Skipping element %s due to StorageException", element.getElementName()));
				} catch (Exception e) {
					LOG.log(Level.WARNING, "Exception generating zip stream", e);
					if (entryStarted) {
						throw e;
					}
				} finally {
					if (uncompressedInputStream != null) {
						uncompressedInputStream.close();
					}
				}
			}

		} catch (PersistenceException | StratusException | IOException e) {
			// IOExceptions from the stream, including one rethrown from the loop above, are
			// wrapped here in ZOSException.
			throw new ZOSException(e);
		} finally {
			zipOutputStream.close();
		}
	}

	/**
	 * Takes every element of the container when zipAllElements is set, and otherwise those
	 * matching the payload's prefixes or element keys. With a handler, only accepted elements are
	 * kept, and a non-empty key from elementKeyProvider overwrites the element's name in place;
	 * without a handler, all elements are kept.
	 */
	private List<ZOSElement> getElements(ZOSContainer zosContainer, ZipElementsPayload payload) throws StratusException, ZOSException {
		List<ZOSElement> zipElement = new ArrayList<>();
		List<ZOSElement> elementList;

		if (payload.isZipAllElements()) {
			elementList = elementService.getElements(zosContainer);
		}
		else {
			elementList = elementService.findAllByPrefixAndElementNames(
					zosContainer,
					payload.getPrefixes(),
					payload.getElementKeys()
			);
		}

		/* filter bad elements */
		for (ZOSElement element : elementList) {
			/* validate if element is accepted */
			if (payload.getElementHandler() != null) {
				if (payload.getElementHandler().handleElement(zosContainer, element)) {
					String elementKeyFromHandler = payload.getElementHandler().elementKeyProvider(element);
					if (!Strings.isNullOrEmpty(elementKeyFromHandler)) {
						element.setElementName(elementKeyFromHandler);
					}
					zipElement.add(element);
				}
			} else {
				zipElement.add(element);
			}
		}
		return zipElement;
	}

	private InputStream getUncompressedInputStream(ZOSElement element) throws IOException, StorageException {
		// A new DfsService is built for each element from the element itself and the configured
		// service id, and the fetch uses the configured EAR refresh token.
		StorageService storageService = new DfsService(element, this.configurationService.getServiceId());
		ZOSInputStream rawInputStream = storageService.fetch(this.configurationService.getEarRefreshToken());

		InputStream uncompressedInputStream;

		// GZIP and DEFLATE wrap the fetched stream in the matching JDK inflater; NONE and any
		// other type return the raw stream.
		switch (element.getCompressionType()) {
			case GZIP :
				uncompressedInputStream = new GZIPInputStream(rawInputStream);
				break;
			case DEFLATE :
				uncompressedInputStream = new InflaterInputStream(rawInputStream);
				break;
			default :
				uncompressedInputStream = rawInputStream;
				break;
		}
		return uncompressedInputStream;
	}

	private void validateZipSize(List<ZOSElement> zipElement) throws ZOSException {
		// The count is checked first: 501 elements fail here whatever their size, while 500 go on
		// to the size check.
		if (zipElement.size() > MAX_ZIP_ENTRIES) {
			LOG.severe(String.format("max %d elements are allowed", MAX_ZIP_ENTRIES));
			throw new ZOSException(String.format("Max %d elements are allowed", MAX_ZIP_ENTRIES), ZOSException.ErrorCode.INVALID_PARAMS);
		}
		long zipSize = 0L;
		for (ZOSElement element : zipElement) {
			zipSize += element.getSize();
		}
		LOG.fine(String.format("Sum of element size is %d", zipSize));
		// A total equal to the threshold passes. For example, two elements of 5,242,880 bytes sum
		// to exactly 10,485,760 and are accepted, while one more byte is rejected.
		if (zipSize > ZIP_THRESHOLD_SIZE) {
			LOG.severe(String.format("Size of target zip [%d] larger than threshold [%d]", zipSize, ZIP_THRESHOLD_SIZE));
			throw new ZOSException("Zip size is too large", ZOSException.ErrorCode.INVALID_PARAMS);
		}
	}

	/**
	 * Does nothing for unencrypted elements. For encrypted ones it first requires the encryption
	 * agent to be configured. It then copies the key source onto the element: the payload's
	 * decryption CSK for SSE_C, or a key id for SSE_ZOS.
	 */
	private void setEncryption(ZOSElement element, ZipElementsPayload payload, ZOSBucket bucket) throws ZOSException {
		if (element.isEncrypted()) {
			if (!this.configurationService.isEARConfigured()) {
				throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file",
						ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
			}

			LOG.fine("Element content encrypted");
			switch (element.getEncryptionType()) {
				case SSE_C:
					String clientDecryptionKey = payload.getDecryptionCSK();
					element.setUseCSKForEncryption(true);
					element.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
					break;
				// If the bucket's dataspace id is not numeric, Long.parseLong throws
				// NumberFormatException. In zipMultipleElements that reaches the general catch
				// before the entry starts, so the element is skipped.
				case SSE_ZOS:
					// if decryptionId is present then set decryptionId to the element else set to default encryptionId of bucket
					long decryptionKey = payload.isDecryptionIdExist() ? payload.getDecryptionId() :
							Long.parseLong(bucket.getDataspaceId());
					element.setUseCSKForEncryption(false);
					element.setEncryptionId(decryptionKey);
					break;
				case NONE:
				default:
					break;
			}
		}

	}

}
