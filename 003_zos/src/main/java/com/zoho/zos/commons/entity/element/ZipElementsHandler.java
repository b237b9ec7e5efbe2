/*
 * Per-element filter that decides, by returning true, which elements enter the zip.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.commons.entity.container.ZOSContainer;

public interface ZipElementsHandler {
    boolean handleElement(ZOSContainer container, ZOSElement element);
}
