/*
 * Pins the bucket-name rules of ZOSBucketNameValidationHandler.validate: accepted names must not
 * throw, rejected ones must throw IllegalArgumentException, and each name is passed as the
 * assertion message so a failure shows which name broke.
 */
package com.zoho.zos.commons.entity.bucket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ZOSBucketNameValidationHandlerTest {

	@Test
	void acceptsLowercaseDigitsPeriodsAndDashesFrom3To63Characters() {
		for (String name : new String[] { "abc", "a".repeat(63), "rule-1.photos", "9a-b.c0", "10.0.0.a" }) {
			assertDoesNotThrow(() -> ZOSBucketNameValidationHandler.validate(name, true), name);
		}
	}

	@Test
	void rejectsBadLengthIpFormCasePunctuationAndPlacement() {
		String[] names = { "ab", "a".repeat(64), "192.168.10.1", "Rule-a", "rule_a", "rule a", "rule\ta", "rule\na",
				".rule", "-rule", "rule.", "rule-", "rule..a", "rule.-a", "rule-.a", "régle", "rule@a" };
		for (String name : names) {
			assertThrows(IllegalArgumentException.class, () -> ZOSBucketNameValidationHandler.validate(name, true), name);
		}
	}
}
