/*
 * Defines the checked exception used to report failures, which may carry an error code from a
 * fixed table of numeric codes and reason phrases. Each code's family is computed once in the enum
 * constructor from the code's hundreds digit, so the number alone decides its category. Callers
 * read the code, phrase and family from the exception; when no code was set, the phrase and family
 * accessors fall back to the OTHER entry, while getErrorCode returns null. A number maps back to a
 * constant by a scan of the constants in declaration order.
 */
package com.zoho.zos.sdk.application.exception;

/**
 * Generic Exception class thrown by the StratusClient.
 */
public class ZOSException extends Exception {

    /**
     * Stays null when the exception is built from a Throwable alone, so readers of this field must
     * handle null.
     */
    private ErrorCode errorCode;

    /**
     * Leaves errorCode null; the message and cause come only from the wrapped Throwable.
     */
    public ZOSException(Throwable e) {
        super(e);
    }

    /**
     * No message or cause is set here, so getMessage comes from Throwable's defaults and callers
     * rely on the code's phrase instead.
     */
    public ZOSException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ZOSException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ZOSException(String message, ErrorCode errorCodeType) {
        super(message);
        this.errorCode = errorCodeType;
    }

    public ZOSException(Throwable e, ErrorCode errorCodeType){
        super(e);
        this.errorCode = errorCodeType;
    }

    /**
     * Returns the enum through its interface type and can return null, unlike the two accessors
     * below.
     */
    public ErrorCodeType getErrorCode() {
        return this.errorCode;
    }

    /**
     * Falls back to OTHER's phrase, so a null code yields "Other" rather than a
     * NullPointerException.
     */
    public String getErrorPhrase() {
        return this.errorCode == null ? ErrorCode.OTHER.getReasonPhrase() : this.errorCode.getReasonPhrase();
    }

    /**
     * Same null fallback as getErrorPhrase, giving Family.OTHER when no code was set.
     */
    public ErrorCode.Family getErrorFamily() {
        return this.errorCode == null ? ErrorCode.Family.OTHER : this.errorCode.getFamily();
    }

    /**
     * Interface to represent the stratus error codes.
     */
    public interface ErrorCodeType {
        int getCode();
        ErrorCode.Family getFamily();
        String getReasonPhrase();

        /**
         * Resolves by number, not identity, so a code sharing its number with an earlier constant
         * maps to that earlier one, and an unknown number gives null.
         */
        default ErrorCode toEnum() {
            return ErrorCode.fromStatusCode(getCode());
        }

    }


    /**
     * Potential Error codes in Stratus.
     */
    public enum ErrorCode implements ErrorCodeType {

        INVALID_SETUP(100, "Invalid StratusClient Setup"),
        BUCKET_NOT_FOUND(200, "Bucket Not Found"),
        INVALID_BUCKET_NAME(201, "Bucket Name Is Invalid"),
        BUCKET_NAME_CONFLICT(202, "Bucket Already Exists"),
        BUCKET_NOT_VERSIONED(203, "Unsupported Version"),
        BUCKET_CREATION_ERROR(204, "Unable To Create Bucket"),
        BUCKET_NOT_EMPTY(205, "Bucket Not Empty"),
        BUCKET_DELETION_UNSUCCESSFUL(206, "Unable To Delete Bucket"),
        GET_CORS_ERROR(207, "Unable To Get Cors For The Bucket"),
        ADD_CORS_ERROR(208, "Unable To Add Cors To The Bucket"),
        UPDATE_CORS_ERROR(209, "Unable To Update Cors To The Bucket"),
        DELETE_CORS_ERROR(210, "Unable To Delete Cors For The Bucket"),
        BUCKET_PARTITIONING_ERROR(211, "Unable To Create Partition For The Bucket"),
        KEY_NOT_FOUND(300, "Key Not Found In Bucket"),
        KEY_CONFLICT(301, "Key Already Exists In Bucket"),        
        INVALID_KEY(302, "Key Not Valid"),
        INVALID_TTL_VALUE(303,"TTL value is invalid"),
        ADD_COMMON_CORS_ERROR(304, "Unable To Add Cors To The Dataspae"),
        GET_COMMON_CORS_ERROR(305, "Unable To Get Cors For The Dataspace"),
        UPDATE_COMMON_CORS_ERROR(306, "Unable To Update Cors To The Dataspace"),
        DELETE_COMMON_CORS_ERROR(307, "Unable To Delete Cors For The Dataspace"),
        /**
         * This and NO_CONTENT both use 400; a lookup by number returns
         * BUCKET_ENCRYPTION_NOT_ENABLED because it is declared first.
         */
        BUCKET_ENCRYPTION_NOT_ENABLED(400, "Bucket Encryption not enabled"),
        NO_CONTENT(400, "File Not Found In Datanodes"),
        OBJECT_NOT_ENCRYPTED(401, "Object Not Encrypted"),
        OBJECT_IS_ENCRYPTED(402, "Object Is Encrypted"),
        FILE_ENCRYPTION_ERROR(403, "Encryption Failed"),
        FILE_DECRYPTION_ERROR(404, "Decryption Failed"),
        OBJECT_IS_COMPRESSED(405, "Object is additionally compressed"),
        /**
         * Codes 416 to 423 still fall in family FILE_ERROR, since 416 / 100 is 4.
         */
        INVALID_RANGE(416, "Specified range exceeds length of object"),
        INVALID_CONTINUATION_TOKEN(417, "Continuation does not match for the specified request"),
        INVALID_PREFIX_IN_CONTINUATION_TOKEN(418, "Prefix in continuation token does not match prefix in specified request"),
        INVALID_SORT_ORDER_IN_CONTINUATION_TOKEN(419, "sort order in continuation token does not match with sort order in specified request"),
        INVALID_SORT_CRITERIA_IN_CONTINUATION_TOKEN(420, "sort criteria in continuation token does not match with sort criteria in specified request"),
        INVALID_TIME_RANGE_IN_CONTINUATION_TOKEN(421, "time range in continuation token does not match with time range in specified request"),
        INVALID_CONTAINS_CRITERIA_IN_CONTINUATION_TOKEN(422, "'contains' field in continuation token does not match with 'contains' field in specified request"),
        RETRIEVE_METADATA_CRITERIA_MISMATCH(423, "'retrieveMetadata' field in continuation token does not match with 'retrieveMetadata' field in specified request"),
        INTERNAL_DB_ERROR(500, "Internal Database Error"),
        ENCRYPTION_SERVICE_ERROR(501, "Encryption Service Initialization Failed"),
        DFS_ERROR(502, "DFS Access Error"),
        SERVICE_INIT_ERROR(503, "Service Initialization Error"),     
        SDK_INTERNAL_ERROR(504, "StratusClient Internal Error"),
        REMOTE_SERVER_ERROR(505,"Remote Server Error"),
        PERSISTENCE_ERROR(506, "Data Persistence Error"),
        PREVIEW_SERVER_ERROR(507, "Preview Server Error"),
        INVALID_PARAMS(600, "Invalid Parameters Provided"),
        UNAUTHORIZED(700, "Unauthorized"),
        /**
         * The 8xx codes, here and below, have no case in familyOf, so their family is OTHER; for
         * example 805 / 100 is 8.
         */
        CONTAINER_NOT_FOUND(800,"Container Not Found"),
        INVALID_ELEMENT_NAME(801,"Invalid Element Name"),
        ELEMENT_NOT_FOUND(802,"Element Not Found"),
        CONTAINER_ALREADY_EXISTS(803,"Container Already Exists"),
        /**
         * The 9xx preview codes likewise fall to Family.OTHER.
         */
        UNSUPPORTED_PREVIEW_FORMAT(900,"Unsupported Preview Format"),
        INVALID_PREVIEW_PARAM(901,"Invalid Preview Param"),
        PREVIEW_DISABLED(902,"Preview Disabled"),
        CONTAINER_FEATURE_NOT_ENABLED(804, "Container feature not enabled"),
        RATE_LIMIT_EXCEEDED(805, "Rate limit exceeded"),
        CONTENT_FETCH_ERROR(806, "Error while fetching content"),        
        INVALID_CONTAINER_NAME(807, "Invalid Container Name"),
        MULTIPLE_VERSIONS_OF_CONTAINER_EXIST(808, "Multiple Versions of container exists"),
        ELEMENT_ALREADY_EXISTS(809, "Element Already Exists"),
        /**
         * Code 0 divides to 0, which familyOf maps to Family.OTHER; this constant is also the
         * fallback used for a null code.
         */
        OTHER(0, "Other");

        private final int code;
        private final String reason;
        private final Family family;

        /**
         * The family is derived here, not passed in, so moving a constant to another hundred
         * changes its category.
         */
        ErrorCode(final int statusCode, final String reasonPhrase) {
            this.code = statusCode;
            this.reason = reasonPhrase;
            this.family = Family.familyOf(statusCode);
        }

        /**
         * Category of the ErrorCodes.
         */
        public enum Family {
            SETUP_ERROR,
            BUCKET_ERROR,
            KEY_ERROR,
            FILE_ERROR,
            SDK_ERROR,
            API_SIG_ERROR,
            PERMISSION_ERROR,
            OTHER;

            /**
             * Uses integer division, so any code from 100 to 199 is SETUP_ERROR; values below 100,
             * negatives, and 800 or above all reach the default.
             */
            public static Family familyOf(int errorCode) {
                switch (errorCode / 100) {
                    case 1:
                        return SETUP_ERROR;
                    case 2:
                        return BUCKET_ERROR;
                    case 3:
                        return KEY_ERROR;
                    case 4:
                        return FILE_ERROR;
                    case 5:
                        return SDK_ERROR;
                    case 6:
                        return API_SIG_ERROR;
                    case 7:
                        return PERMISSION_ERROR;
                    default:
                        return OTHER;
                }
            }
        }

        @Override
        public Family getFamily() {
            return family;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getReasonPhrase() {
            // Delegates to toString, so the phrase and the string form are the same reason text;
            // overriding one changes both.
            return toString();
        }

        @Override
        public String toString() {
            return reason;
        }

        /**
         * Retrieve the error code enum based on the value.
         * @param errorCode the error code value.
         * @return the Error code enum.
         */
        public static ErrorCode fromStatusCode(final int errorCode) {
            // Linear scan in declaration order; the first match wins, which matters where two
            // constants share a number.
            for (ErrorCode ec : ErrorCode.values()) {
                if (ec.code == errorCode) {
                    return ec;
                }
            }
            // Returns null rather than OTHER for an unmatched number, so callers of toEnum must
            // check for null.
            return null;
        }
    }

}
