package com.zoho.stratus.util;

/**
 * Stand-in for the storage platform's unique-id generator contract: an id as text, and its raw
 * bytes in Base64 and URL-safe Base64.
 */
public interface UIDGenerator {

	String nextUID();

	String nextUIDBase64();

	String nextUIDUrlSafeBase64();
}
