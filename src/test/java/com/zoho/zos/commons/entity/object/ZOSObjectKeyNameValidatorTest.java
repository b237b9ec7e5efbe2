package com.zoho.zos.commons.entity.object;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ZOSObjectKeyNameValidatorTest {

	@Test
	void acceptsPathsSpacesSymbolsAndNonLatinText() {
		for (String key : new String[] { "a", "docs/2020/report final.pdf", "a*b?c#%&{}.txt", "फ़ाइल/写真.jpg", "smile-\uD83D\uDE00.png" }) {
			assertTrue(ZOSObjectKeyNameValidator.isValid(key), key);
		}
	}

	@Test
	void rejectsEmptyProhibitedAndNonPrintableCharacters() {
		assertFalse(ZOSObjectKeyNameValidator.isValid(null));
		assertFalse(ZOSObjectKeyNameValidator.isValid(""));
		for (String key : new String[] { "a\\b", "a<b", "a>b", "a|b", "a\"b", "a\u0000b", "a\nb", "a\u007fb", "a\u0085b", "a\uFFFDb", "a\uFFFFb" }) {
			assertFalse(ZOSObjectKeyNameValidator.isValid(key), key);
		}
	}
}
