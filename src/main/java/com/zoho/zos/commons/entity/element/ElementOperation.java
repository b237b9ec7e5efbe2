/*
 * Names the three element write actions: add, update and replace.
 */
package com.zoho.zos.commons.entity.element;

public enum ElementOperation {
	ADD_ELEMENT,
	UPDATE_ELEMENT,
	REPLACE_ELEMENT
}
