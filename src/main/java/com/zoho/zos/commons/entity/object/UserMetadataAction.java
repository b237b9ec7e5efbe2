/*
 * Four-constant enum, NONE through DELETE, with no fields or behaviour of its own.
 */
package com.zoho.zos.commons.entity.object;

/**
 * What an update does to an object's user metadata.
 */
public enum UserMetadataAction {
    NONE, ADD, UPDATE, DELETE
}
