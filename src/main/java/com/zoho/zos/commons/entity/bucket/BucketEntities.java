/*
 * Plain three-value enum with no fields or methods of its own.
 */
package com.zoho.zos.commons.entity.bucket;

/**
 * Which entities of a bucket a metrics request counts.
 */
public enum BucketEntities {
    ALL, OBJECTS, CONTAINERS
}
