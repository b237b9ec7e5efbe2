/*
 * Streams a zip archive of objects from one bucket into a caller's OutputStream.
 * zipMultipleObjects reads the bucket, keys and prefixes from a ZipObjectsPayload. It collects the
 * objects named directly, then those matched by prefix, and lets the payload's handler filter each
 * one. It rejects the batch in validateZipSize before any entry is written. Each object then gets
 * decryption settings from setEncryption, is fetched and decompressed by
 * getUncompressedInputStream, and is copied into its own entry, and the zip stream is closed in a
 * finally block.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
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

public class ZipObjects
{

	private static final Logger LOG = Logger.getLogger(ZipObjects.class.getName());

	/**
	 * Collaborators are looked up from ComponentRegistry once, when each ZipObjects instance is
	 * constructed, not on every call.
	 */
	private final ObjectService					objectService			= ComponentRegistry.resolve(ObjectService.class);
	private final ConfigurationService			configurationService	= ComponentRegistry.resolve(ConfigurationService.class);

	private final ObjectRepository				objectRepository		= ComponentRegistry.resolve(ObjectRepository.class);
	private final BucketRepository				bucketRepository		= ComponentRegistry.resolve(BucketRepository.class);

	/**
	 * Upper bound on entries in one zip; it is also passed to objectRepository.findAll for each
	 * prefix.
	 */
	private static final int					MAX_ZIP_ENTRIES			= 500;								// FIXME configurable ?

	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes, the cap on the summed getContentLength of all chosen
	 * objects.
	 */
	private static final long					ZIP_THRESHOLD_SIZE		= 1024 * 1024 * 10;					// FIXME configurable ?

	/**
	 * Failures while gathering objects or in validateZipSize are thrown; most failures for a
	 * single object are only logged, and that object is left out.
	 */
	public void zipMultipleObjects(ZipObjectsPayload payload, OutputStream os) throws Exception
	{
		ZipOutputStream zipOutputStream = new ZipOutputStream(os);

		try
		{
			String bucketName = payload.getBucketName();

			ZOSBucket bucket = bucketRepository.find(bucketName);
			
			if (bucket == null)
			{
				throw new ZOSException("Bucket not found", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
			}

			List<String> objectKeys = payload.getObjectKeys();

			List<String> prefix = payload.getPrefixes();

			if (objectKeys == null && prefix == null)
			{
				throw new ZOSException("Both objects and prefix not found", ZOSException.ErrorCode.NO_CONTENT);
			}

			// Both lists empty means there is nothing to zip; the payload getters return empty
			// lists, not null, when a field is absent.
			if ((objectKeys == null || objectKeys.isEmpty()) && (prefix == null || prefix.isEmpty()))
			{
				throw new ZOSException("Both objects and prefix array is empty", ZOSException.ErrorCode.NO_CONTENT);
			}

			List<ZOSObject> zipObject = new ArrayList<ZOSObject>();

			if (objectKeys != null)
			{
				for (String objectKey : objectKeys)
				{
					// One missing explicit key aborts the whole request, whereas a prefix only
					// brings in objects that exist.
					ZOSObject object = objectService.find(bucketName, objectKey, null);

					if (object == null)
					{
						throw new ZOSException("Object not found", ZOSException.ErrorCode.KEY_NOT_FOUND);
					}

					if (payload.getObjectHandler() != null)
					{
						if (payload.getObjectHandler().handleObject(object))
						{
							zipObject.add(object);
						}
					}

					else
					{
						zipObject.add(object);
					}
				}
			}

			if (prefix != null)
			{
				// Runs after the explicit keys so that an object already listed by key is not
				// added a second time from a prefix.
				addObjectsByPrefix(zipObject, prefix, bucket, objectKeys, payload);
			}

			// Check for Objects Zipped Size

			validateZipSize(zipObject);
			InputStream uncompressedInputStream = null;

			for (ZOSObject object : zipObject)
			{
				// Set only after putNextEntry succeeds. An error before that, such as a missing
				// decryption key, a bad gzip header or a duplicate entry name, is logged and the
				// object skipped. An error after it is rethrown, because a half-written entry
				// would corrupt the archive.
				boolean entryStarted = false;
				try
				{
					if (object == null)
					{
						throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", object.getKey(), bucketName), ZOSException.ErrorCode.KEY_NOT_FOUND);
					}

					// Must come before the fetch, because it stores key settings on the object
					// that getUncompressedInputStream hands to DfsStorageService.
					setEncryption(object, payload);
					
					uncompressedInputStream = getUncompressedInputStream(object);

					// The object key becomes the entry name, and a name already used in this
					// archive makes putNextEntry throw ZipException.
					ZipEntry file = new ZipEntry(object.getKey());

					zipOutputStream.putNextEntry(file);
					entryStarted = true;

					byte[] buffer = new byte[1024];

					int len;

					// Copies in 1 KiB chunks until read returns -1 at the end of the stream.
					while ((len = uncompressedInputStream.read(buffer)) > 0)
					{
						zipOutputStream.write(buffer, 0, len);
					}

				}
				catch (StorageException e)
				{
					// Both catch blocks only log, so one bad object does not abort the rest of the
					// zip, unless its entry is started and would be left cut.
					LOG.log(Level.WARNING, e, () -> String.format("Skipping object %s due to StorageException", object.getKey()));
				}
				catch (Exception e)
				{
					LOG.log(Level.WARNING, "Exception generating zip stream", e);
					if (entryStarted)
					{
						throw e;
					}
				}
				finally
				{
					if (uncompressedInputStream != null)
					{
						uncompressedInputStream.close();
					}
				}
			}

		}
		finally
		{
			// Closing writes the zip central directory and also closes the caller's OutputStream.
			zipOutputStream.close();
		}

	}
	
	/**
	 * Appends to zipObject in place, prefix by prefix, and skips keys already in objectKeys; an
	 * object matching two prefixes is added twice.
	 */
	private void addObjectsByPrefix(List<ZOSObject> zipObject, List<String> prefix, ZOSBucket bucket, List<String> objectKeys, ZipObjectsPayload payload) throws PersistenceException
	{
		List<ZOSObject> objectsByPrefix = new ArrayList<ZOSObject> ();
		
		for (String preString : prefix)
		{
			// Each prefix's results replace the previous list rather than accumulating, which is
			// fine because they are copied into zipObject right away.
			objectsByPrefix = objectRepository.findAll(bucket, preString, 0, MAX_ZIP_ENTRIES, System.currentTimeMillis());
			
			for (ZOSObject obj : objectsByPrefix)
			{
				if(objectKeys == null || !objectKeys.contains(obj.getKey()))
				{
					if (payload.getObjectHandler() != null)
					{
						if (payload.getObjectHandler().handleObject(obj))
						{
							zipObject.add(obj);
						}
					}

					else
					{
						zipObject.add(obj);
					}
				}
			}
		}
	}
	
	/**
	 * Opens a new DfsStorageService for each object and picks a wrapper by compression type: GZIP
	 * and DEFLATE streams are inflated, and anything else is returned raw.
	 */
	private InputStream getUncompressedInputStream(ZOSObject object) throws IOException, StorageException
	{
		StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());
		ZOSInputStream rawInputStream = storageService.fetch(configurationService.getEarRefreshToken());

		InputStream uncompressedInputStream;

		switch (object.getCompressionType())
		{
			case GZIP:
				// GZIPInputStream reads the header while being constructed, so non-gzip data fails
				// here, before the zip entry starts.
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
	 * The count is checked before the size. For example, 501 objects are rejected whatever their
	 * size, and 3 objects of 4 MiB sum to 12,582,912 bytes, over the 10,485,760 cap.
	 */
	private void validateZipSize(List<ZOSObject> zipObject) throws ZOSException
	{
		if (zipObject.size() > MAX_ZIP_ENTRIES)
		{
			LOG.severe(String.format("max %d objects are allowed", MAX_ZIP_ENTRIES));
			throw new ZOSException(String.format("Max %d elements are allowed", MAX_ZIP_ENTRIES), ZOSException.ErrorCode.INVALID_PARAMS);
		}

		else
		{
			long zipSize = 0;
			for (ZOSObject object : zipObject)
			{
				zipSize = zipSize + object.getContentLength();
			}

			LOG.fine(String.format("Sum of object size is %d", zipSize));
			if (zipSize > ZIP_THRESHOLD_SIZE)
			{
				LOG.severe(String.format("Size of target zip [%d] larger than threshold [%d]", zipSize, ZIP_THRESHOLD_SIZE));
				throw new ZOSException("Zip size is too large", ZOSException.ErrorCode.INVALID_PARAMS);
			}
		}
	}
	
	/**
	 * Does nothing for unencrypted objects. Encrypted ones first need the encryption agent
	 * configured; then SSE_C takes the payload's decryptionCSK and SSE_ZOS its decryptionId, and
	 * both getters throw when the value is absent.
	 */
	private void setEncryption(ZOSObject object, ZipObjectsPayload payload) throws ZOSException
	{
		if (object.isEncrypted())
		{

			if (!configurationService.isEARConfigured())
			{
				throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
			}
			
			LOG.info("Object content encrypted");

			switch (object.getEncryptionType())
			{
				case SSE_C:
					String clientDecryptionKey = payload.getDecryptionCSK();

					object.setUseCSKForEncryption(true);
					object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);

					break;

				case SSE_ZOS:
					long decryptionKey = payload.getDecryptionId();

					object.setUseCSKForEncryption(false);
					object.setEncryptionId(decryptionKey);
					break;

				default:
					break;
			}
		}
	}

}
