/*
 * Streams a zip archive of chosen elements from one container to a caller's output stream.
 * zipMultipleElements resolves the bucket and container by name, gathers the elements, filtered by
 * the payload's handler when there is one, and rejects the request by count or summed size before
 * writing any entry. For each element it then sets decryption settings, fetches the stored bytes,
 * undoes GZIP or DEFLATE compression and copies the data into a zip entry named after the element.
 * The four services are resolved once in the constructor and shared by all calls.
 */
package com.zoho.zos.commons.entity.element;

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

    private final ConfigurationService configurationService;
    private final BucketRepository bucketRepository;
    private final ContainerService containerService;
    private final ElementService elementService;

    /**
     * An archive may hold at most this many elements: 500 passes and 501 is rejected.
     */
    private static final int MAX_ZIP_ENTRIES = 500;
    /**
     * Upper bound in bytes on the summed element sizes; three elements of 4,000,000 bytes sum to
     * 12,000,000, which is over this bound, so the request fails.
     */
    private static final long ZIP_THRESHOLD_SIZE = 10485760;

    public ZipElements() {
        configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
        containerService = ComponentRegistry.resolve(ContainerService.class);
        elementService = ComponentRegistry.resolve(ElementService.class);
    }

    public void zipMultipleElements(ZipElementsPayload payload, OutputStream os) throws ZOSException, IOException {
        // Wrapped before the try so the finally can close it on every path; closing writes the
        // zip's closing records and also closes os.
        ZipOutputStream zipOutputStream = new ZipOutputStream(os);
        try {
            String bucketName = payload.getBucketName();
            ZOSBucket bucket = bucketRepository.find(bucketName);
            if (bucket == null) {
                throw new ZOSException("Bucket not found", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
            }
            String containerName = payload.getContainerName();
            ZOSContainer zosContainer = containerService.lookupByName(containerName, bucketName);
            if (zosContainer == null) {
                throw new ZOSException("Container not found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
            }

            List<ZOSElement> zipElement = getElements(zosContainer, payload);
            // Both limits are checked on the filtered list before the loop, so a rejected request
            // writes no entry.
            validateZipSize(zipElement);

            // Declared outside the loop and reset to null in finally, so a failure before the next
            // assignment never closes the previous element's stream a second time.
            InputStream uncompressedInputStream = null;
            for (ZOSElement element : zipElement) {
                boolean entryStarted = false;
                try {
                    // Must run before the fetch: it sets the element's key fields in place, and it
                    // throws when the element is encrypted but no encryption agent is configured.
                    setEncryption(element, payload);

                    uncompressedInputStream = getUncompressedInputStream(element);

                    // Entries are named by element name alone; a repeated name makes putNextEntry
                    // throw a ZipException, which arrives before entryStarted is set, so that
                    // element is logged and skipped.
                    ZipEntry file = new ZipEntry(element.getElementName());
                    zipOutputStream.putNextEntry(file);
                    entryStarted = true;
                    byte[] buffer = new byte[1024];
                    int len;
                    // read returns -1 at end of stream and, with a 1024-byte buffer, never 0
                    // before that, so the loop stops only when the data runs out.
                    while ((len = uncompressedInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                } catch (StorageException e) {
                    // A StorageException, which the fetch can raise, is logged and the element
                    // left out, whether or not its entry was already started.
                    LOG.log(Level.WARNING, e, () -> String.format("Skipping element %s due to StorageException", element.getElementName()));
                } catch (Exception e) {
                    // Before putNextEntry succeeds the element is only skipped; once its entry is
                    // open the failure aborts the whole archive as a ZOSException.
                    if (entryStarted) {
                        throw new ZOSException(e);
                    }
                    LOG.log(Level.WARNING, "Exception generating zip stream", e);
                } finally {
                    if (uncompressedInputStream != null) {
                        uncompressedInputStream.close();
                        uncompressedInputStream = null;
                    }
                }
            }

        } catch (PersistenceException | StratusException | IOException e) {
            throw new ZOSException(e);
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * With no handler every element of the container is kept; otherwise only those for which
     * handleElement returns true, in the order the element service returned them.
     */
    private List<ZOSElement> getElements(ZOSContainer zosContainer, ZipElementsPayload payload) throws StratusException {
        List<ZOSElement> zipElement = new ArrayList<>();

        List<ZOSElement> elementsByContainer = elementService.getElements(zosContainer);
        for (ZOSElement element : elementsByContainer) {
            if (payload.getElementHandler() != null) {
                if (payload.getElementHandler().handleElement(zosContainer, element)){
                    zipElement.add(element);
                }
            } else {
                zipElement.add(element);
            }
        }
        return zipElement;
    }

    /**
     * Fetches through a DfsService built for this element and service id, using the configured
     * refresh token. GZIPInputStream reads and checks the gzip header as soon as it is built,
     * InflaterInputStream expects zlib-wrapped deflate data, and any other compression type is
     * returned raw. The caller closes whichever stream comes back.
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
        }
        return uncompressedInputStream;
    }

    /**
     * The count is checked first, so a list that is too long fails without summing; the size test
     * uses each element's recorded size, not the bytes later read.
     */
    private void validateZipSize(List<ZOSElement> zipElement) throws ZOSException {
        if (zipElement.size() > MAX_ZIP_ENTRIES) {
            LOG.severe(String.format("max %d elements are allowed", MAX_ZIP_ENTRIES));
            throw new ZOSException(String.format("Max %d elements are allowed", MAX_ZIP_ENTRIES), ZOSException.ErrorCode.INVALID_PARAMS);
        }

        long zipSize = 0L;
        for (ZOSElement element : zipElement) {
            zipSize += element.getSize();
        }

        LOG.fine(String.format("Sum of element size is %d", zipSize));
        if (zipSize > ZIP_THRESHOLD_SIZE) {
            LOG.severe(String.format("Size of target zip [%d] larger than threshold [%d]", zipSize, ZIP_THRESHOLD_SIZE));
            throw new ZOSException("Zip size is too large", ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    /**
     * Only encrypted elements are changed. SSE_C puts the payload's customer key on the element
     * and turns CSK use on; SSE_ZOS puts the payload's decryption id on it and turns CSK use off;
     * any other type leaves the element as it is, since the switch has no default. The same
     * payload key goes to every element.
     */
    private void setEncryption(ZOSElement element, ZipElementsPayload payload) throws ZOSException {
        if (element.isEncrypted()) {
            if (!configurationService.isEARConfigured()) {
                throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
            }
            LOG.info("Element content encrypted");
            switch (element.getEncryptionType()) {
                case SSE_C: {
                    String clientDecryptionKey = payload.getDecryptionCSK();
                    element.setUseCSKForEncryption(true);
                    element.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
                    break;
                }
                case SSE_ZOS:
                    long decryptionKey = payload.getDecryptionId();
                    element.setUseCSKForEncryption(false);
                    element.setEncryptionId(decryptionKey);
                    break;
            }
        }
    }
}
