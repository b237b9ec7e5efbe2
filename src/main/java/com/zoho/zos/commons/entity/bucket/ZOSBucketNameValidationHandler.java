package com.zoho.zos.commons.entity.bucket;

import java.util.regex.Pattern;

/**
 * S3 bucket name validation.
 * <p>
 * Bucket names cannot be formatted as IP Addresses
 * Bucket names can be between 3 and 63 characters long
 * Bucket names can contain only lower case characters, numbers, periods, and dashes
 * Bucket names should not contain underscores (_)
 * Bucket names must end with a lowercase letter or number
 * Bucket names should not contain uppercase characters
 * Bucket name should not contain white space and carriage return
 * Bucket name should not contain period next to dash ("-")
 */
public class ZOSBucketNameValidationHandler {

    /**
     * Both bounds are inclusive: 3 and 63 characters pass, while 2 and 64 fail.
     */
    private static final int BUCKET_NAME_MIN_LENGTH = 3;

    private static final int BUCKET_NAME_MAX_LENGTH = 63;

    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile("(\\d+\\.){3}\\d+");


    /**
     * When the flag is false, exception() throws nothing, so the checks below run without effect.
     */
    public static void validate(String bucketName, boolean throwExceptionOnMisMatch) {
        if (bucketName == null) {
            exception(throwExceptionOnMisMatch,"Bucket name can not be null");
        }
        // Length must be 3 to 63 characters
        if ((bucketName.length() < BUCKET_NAME_MIN_LENGTH) || (bucketName.length() > BUCKET_NAME_MAX_LENGTH)) {
            exception(throwExceptionOnMisMatch,"Bucket name should contain 3 to 63 characters");
        }
        if (IP_ADDRESS_PATTERN.matcher(bucketName).matches()) {
            exception(throwExceptionOnMisMatch,"Bucket name must not be formatted as an IP Address");
        }
        // The zero char marks that no character has been seen yet, which is how a leading '.' or
        // '-' is detected.
        char previous = 0x00;
        for (int index = 0; index < bucketName.length(); index++) {
            char next = bucketName.charAt(index);
            // Checked before unsupportedChar so an uppercase letter gets its own message instead
            // of the generic one.
            if('A' <= next && next <= 'Z'){
                exception(throwExceptionOnMisMatch,"Bucket name can not contain uppercase characters");
            }
            switch (next) {
                case ' ':
                case '\r':
                case '\n':
                case '\t':
                    exception(throwExceptionOnMisMatch,"Bucket name can not contain white space or carriage return");
                case '.':
                    if (previous == 0x00) {
                        exception(throwExceptionOnMisMatch,"Bucket name can not begin with a period");
                    }
                    if (previous == '.') {
                        exception(throwExceptionOnMisMatch,"Bucket name can not contain two consecutive periods");
                    }
                    // Together with the '.' check in the '-' case, this rejects both ".-" and
                    // "-.".
                    if (previous == '-') {
                        exception(throwExceptionOnMisMatch,"Bucket name can not contain dashes next to periods");
                    }
                    // With the end checks for '-' below, a name can only end in a letter or digit
                    // once every check passes.
                    if (index == bucketName.length() - 1) {
                        exception(throwExceptionOnMisMatch,"Bucket name can not end with '.'");
                    }
                    break;
                case '-':
                    if (previous == '.') {
                        exception(throwExceptionOnMisMatch,"Bucket name can not contain dashes next to periods");
                    }
                    if (previous == 0x00) {
                        exception(throwExceptionOnMisMatch,"Bucket name can not begin with a '-'");
                    }
                    if (index == bucketName.length() - 1) {
                        exception(throwExceptionOnMisMatch,"Bucket name can not end with '-'");
                    }
                    break;
            }

            // Runs for every character after the switch, so anything outside a-z, 0-9, '.' and
            // '-', including non-ASCII letters, is rejected here.
            if(unsupportedChar(next)){
                exception(throwExceptionOnMisMatch,"Bucket name can not contain '" + next + "'");
            }
            previous = next;
        }
    }

    /**
     * Characters other than lower case characters, numbers, periods, and dashes are not allowed.
     *
     * @param next character to be checked
     * @return true if the character is not a allowed character, false otherwise.
     */
    private static boolean unsupportedChar(char next) {
        if (next == '-' || next == '.') {
            return false;
        }
        return (('0' <= next) && (next <= '9')) ? false : (('a' <= next) && (next <= 'z')) ? false : true;
    }
    /**
     * Throws IllegalArgumentException only when the flag is set. Otherwise it returns and
     * validation carries on.
     */
    private static void exception(boolean throwExceptionOnMisMatch,String message){
        if(throwExceptionOnMisMatch) {
            throw new IllegalArgumentException(message);
        }
    }
}
