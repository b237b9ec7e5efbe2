/*
 * Streams every chosen element of one container into a single zip archive written to the caller's
 * output stream. The payload's bucket and container names are resolved first. The container's
 * elements are then narrowed by the payload's optional handler and checked against a count cap and
 * a summed-size cap before anything is written. For each element, decryption fields are set, the
 * content is fetched from DFS storage, decompressed according to its compression type, and copied
 * into its own zip entry. A failure before an element's entry starts skips that element; a failure
 * after the entry has started aborts the whole archive.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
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
import com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode;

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
     * These collaborators are resolved from the registry once, when the instance is created, and
     * are shared by every call on that instance.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

    private final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);

    private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);

    private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);

    /**
     * Checked against the list after the handler has filtered it, so a container may hold more
     * than this many elements if the handler keeps at most 500; 501 kept elements are rejected.
     */
    private static final int MAX_ZIP_ENTRIES = 500; // max 500 elements

    /**
     * This is 10 * 1024 * 1024 bytes. It is compared with the sum of each element's recorded size,
     * not with the bytes the zip finally produces.
     */
    private static final long ZIP_THRESHOLD_SIZE = 10485760L; //Threshold size of 10 mb

    /**
     * Missing-bucket, missing-container and cap errors are all thrown before any entry is written.
     * The finally block still closes the zip stream in those cases.
     */
    public void zipMultipleElements(ZipElementsPayload payload, OutputStream os) throws Exception {
        // Closing this wrapper also closes the caller's stream, so the caller must not write to os
        // after this method returns.
        ZipOutputStream zipOutputStream = new ZipOutputStream(os);

        try {
            String bucketName = payload.getBucketName();
            // A null result means the bucket is unknown, and the call fails with BUCKET_NOT_FOUND
            // before the container is looked up.
            ZOSBucket bucket = bucketRepository.find(bucketName);
            if (bucket == null) {
                throw new ZOSException("Bucket not found", ErrorCode.BUCKET_NOT_FOUND);
            }

            //Perform lookup container by name and bucket name
            String containerName = payload.getContainerName();
            // The container is looked up by name within this bucket, so the same container name in
            // another bucket is not matched.
            ZOSContainer zosContainer = containerService.lookupByName(containerName, bucketName);
            if (zosContainer == null) {
                throw new ZOSException("Container not found", ErrorCode.CONTAINER_NOT_FOUND);
            }

            //fetch all the elements related to this container
            List<ZOSElement> zipElement = getElements(zosContainer, payload);

            //check the total size of elements fetched
            validateZipSize(zipElement);
            // This is declared outside the loop so the inner finally can close it. It is reset to
            // null after each close, so a fetch that fails on the next element does not leave the
            // previous, already closed stream here to be closed again.
            InputStream uncompressedInputStream = null;

            //Write the element to the zip outputstream
            for (ZOSElement element : zipElement) {
                // This becomes true only after putNextEntry succeeds. It separates failures that
                // leave the zip intact from those that would leave a cut entry.
                boolean entryStarted = false;
                try {
                    // This must run before the fetch, because the storage service is built from
                    // this same element and reads the decryption fields this step sets. A missing
                    // key throws ZOSException here, before the entry starts, so the element is
                    // skipped.
                    setEncryption(element, payload);
                    uncompressedInputStream = getUncompressedInputStream(element);

                    // The entry is named by the element name alone. A repeated name makes
                    // putNextEntry throw, which happens before entryStarted is set, so the later
                    // element with that name is skipped.
                    ZipEntry file = new ZipEntry(element.getElementName());
                    zipOutputStream.putNextEntry(file);
                    entryStarted = true;

                    byte[] buffer = new byte[1024];
                    int len;

                    // read returns -1 at end of stream, which ends the loop. Each pass copies at
                    // most 1024 bytes.
                    while ((len = uncompressedInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                } catch (StorageException e) {
                    // StorageException is declared by the fetch, which runs before the entry
                    // starts, so the element is left out and the loop continues.
                    LOG.log(Level.WARNING, e, () -> String.format("Skipping element due to StorageException", element.getElementName()));
                } catch (Exception e) {
                    // Any other failure also skips only this element, unless its entry is started
                    // and would be left cut.
                    LOG.log(Level.WARNING, "Exception generating zip stream", e);
                    // Rethrowing stops the archive. The outer finally still closes the zip stream.
                    if (entryStarted) {
                        throw e;
                    }
                } finally {
                    // This runs on success, on a skip and on a rethrow alike, so each fetched
                    // stream is closed before the next element is processed.
                    if (uncompressedInputStream != null) {
                        uncompressedInputStream.close();
                        uncompressedInputStream = null;
                    }
                }
            }
        } finally {
            // Closing finishes the archive by writing its central directory, and closes the
            // caller's stream.
            zipOutputStream.close();
        }
    }

    /**
     * When the payload has no handler, every element of the container is kept. Otherwise only
     * elements for which handleElement returns true are kept, in the order the element service
     * returned them.
     */
    private List<ZOSElement> getElements(ZOSContainer zosContainer, ZipElementsPayload payload) throws StratusException {
        List<ZOSElement> zipElement = new ArrayList<>();
        List<ZOSElement> elementsByContainer = elementService.getElements(zosContainer);

        for (ZOSElement element : elementsByContainer) {
            if (payload.getElementHandler() != null) {
                if (payload.getElementHandler().handleElement(zosContainer, element)) {
                    zipElement.add(element);
                }
            } else {
                zipElement.add(element);
            }
        }

        return zipElement;
    }

    /**
     * A new storage service is created for each element using the configured service id, and the
     * fetch is authorised with the configured refresh token. GZIP and DEFLATE content is wrapped
     * in the matching inflating stream; any other compression type is returned raw.
     */
    private InputStream getUncompressedInputStream(ZOSElement element) throws IOException, StorageException {
        StorageService storageService = new DfsService(element, configurationService.getServiceId());
        ZOSInputStream rawInputStream = storageService.fetch(configurationService.getEarRefreshToken());
        InputStream uncompressedInputStream;
        switch (element.getCompressionType()) {
            case GZIP:
                uncompressedInputStream = new GZIPInputStream(rawInputStream);
                break;
            case DEFLATE:
                uncompressedInputStream = new InflaterInputStream(rawInputStream);
                break;
            default:
                uncompressedInputStream = rawInputStream;
                break;
        }
        return uncompressedInputStream;
    }

    /**
     * The count is checked before sizes are summed, so an over-count list fails without summing.
     * Sizes add up in a long; a total of exactly 10485760 passes, and one byte more fails with
     * INVALID_PARAMS.
     */
    private void validateZipSize(List<ZOSElement> zipElement) throws ZOSException {
        if (zipElement.size() > MAX_ZIP_ENTRIES) {
            LOG.severe(String.format("max %d elements are allowed", MAX_ZIP_ENTRIES));
            throw new ZOSException(String.format("Max %d elements are allowed", MAX_ZIP_ENTRIES), ErrorCode.INVALID_PARAMS);
        }

        long zipSize = 0;
        for (ZOSElement element : zipElement) {
            zipSize += element.getSize();
        }

        LOG.fine(String.format("Sum of element size is %d", zipSize));
        if (zipSize > ZIP_THRESHOLD_SIZE) {
            LOG.severe(String.format("Size of target zip [%d] larger than threshold [%d]", zipSize, ZIP_THRESHOLD_SIZE));
            throw new ZOSException("Zip size is too large", ErrorCode.INVALID_PARAMS);
        }
    }

    /**
     * Unencrypted elements are left untouched. Encrypted ones need an encryption agent to be
     * configured. The element is mutated in place: SSE_C takes the payload's client key, and
     * SSE_ZOS takes the payload's decryption id. Any other encryption type sets nothing.
     */
    private void setEncryption(ZOSElement element, ZipElementsPayload payload) throws ZOSException {
        if (element.isEncrypted()) {
            if (!configurationService.isEARConfigured()) {
                throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file", ErrorCode.ENCRYPTION_SERVICE_ERROR);
            }
            LOG.info("Element content encrypted");

            switch (element.getEncryptionType()) {
                case SSE_C: {
                    String clientDecryptionKey = payload.getDecryptionCSK();
                    element.setUseCSKForEncryption(true);
                    element.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
                    break;
                }
                case SSE_ZOS: {
                    long decryptionKey = payload.getDecryptionId();
                    element.setUseCSKForEncryption(false);
                    element.setEncryptionId(decryptionKey);
                    break;
                }
            }
        }
    }
}
