/*
 * Puts a backslash before each '*' and '?' in a string, so "a*b?" becomes "a\*b\?". Existing
 * backslashes are not doubled.
 */
package com.zoho.zos.sdk.application;

import java.util.Set;

public class QueryUtils {

    private static final Set<Character> SPECIAL_CHARACTERS = Set.of('*', '?');
    private static final String ESCAPE_CHARACTER = "\\";

    public static String escapeSpecialCharacters(String queryString) {
        // Null and empty input are returned as they are.
        if (queryString == null || queryString.isEmpty()) {
            return queryString;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < queryString.length(); i++) {
            if (SPECIAL_CHARACTERS.contains(queryString.charAt(i))) {
                result.append(ESCAPE_CHARACTER);
            }
            result.append(queryString.charAt(i));
        }
        return result.toString();
    }
}
