package com.zoho.zos.commons.entity.object;

import com.zoho.stratus.util.Strings;

public class ZOSObjectKeyNameValidator {

    /**
     * These are the prohibited characters named in the isValid documentation.
     */
    private static final char[] INVALID_CHARS = new char[] { '\\', '<', '>', '|', '"' };
    
    public static final String ERROR_MSG = "Key name contains one or more invalid characters";

    /**
     * Verify an object key name's syntax. A key name is classified as invalid
     * for the following:
     * <ul>
     * <li>If the name is <code>null</code> or empty</li>
     * <li>If the name contains one of these prohibited characters (\ &lt; &gt;
     * | ")</li>
     * <li>If the name contains non-printable characters.</li>
     * </ul>
     * 
     * @param objectKey The key name provided for a bucket or object.
     * 
     * @return <code>true</code> if the key name is syntactically valid.
     */
	public static boolean isValid(String objectKey) {
		// Null and empty keys are rejected before any character scan.
		if (Strings.isNullOrEmpty(objectKey)) {
			return false;
		}
		return !doesContainInvalidChars(objectKey);
	}
	
	private static boolean doesContainInvalidChars(String objectKey) {
		final int keyLength = objectKey.length();
		final int keyLastCharIndex = keyLength - 1;
		final int invalidCharacterSetLength = INVALID_CHARS.length;
		final int invalidCharacterSetLastCharIndex = invalidCharacterSetLength - 1;
		
		for (int i = 0; i < keyLength; i++) {
			char ch = objectKey.charAt(i);
			for (int j = 0; j < invalidCharacterSetLength; j++) {
				if (INVALID_CHARS[j] == ch) {
					if (!Character.isHighSurrogate(ch)) {
						return true;
					}
					if (j == invalidCharacterSetLastCharIndex) {
						return true;
					}
					if (i < keyLastCharIndex && INVALID_CHARS[j + 1] == objectKey.charAt(i + 1)) {
						return true;
					}
				}
			}
			// Every character, whether or not it matched the prohibited set, is also checked for
			// non-printability.
			if (isNonPrintable(ch)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNonPrintable(char ch) {
		final Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
		// This rejects control characters (U+0000-U+001F, U+007F-U+009F), U+FFFF, characters in no
		// Unicode block and the Specials block (U+FFF0-U+FFFF). Surrogates belong to a block, so
		// they pass this check.
		return Character.isISOControl(ch) || ch == 65535 || unicodeBlock == null
				|| unicodeBlock == Character.UnicodeBlock.SPECIALS;
	}

}
