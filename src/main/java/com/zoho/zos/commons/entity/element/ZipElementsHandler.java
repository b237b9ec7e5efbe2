/*
 * Lets ZipElements callers filter elements and rename entries; the defaults accept everything and
 * keep names.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.commons.entity.container.ZOSContainer;

public interface ZipElementsHandler {

	default boolean handleElement(ZOSContainer container, ZOSElement element) {
		return true;
	}

	default String elementKeyProvider(ZOSElement element) {
		return element.getElementName();
	}

}
