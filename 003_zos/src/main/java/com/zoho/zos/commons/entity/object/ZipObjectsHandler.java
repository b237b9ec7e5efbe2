/*
 * Filter that ZipObjects calls for each found object; returning true puts the object in the zip.
 */
package com.zoho.zos.commons.entity.object;

public interface ZipObjectsHandler
{
	public boolean handleObject(ZOSObject object);
}
