/*
 * Checked exception that carries an optional ErrorCode, a numeric code paired with a reason phrase
 * and a Family derived from that number. Callers read the phrase or family through accessors that
 * fall back to OTHER when no code was given. The ErrorCodeType interface lets a code be passed
 * around abstractly and turned back into the enum by number.
 */
package com.zoho.zos.sdk.application.exception;

public class ZOSException extends Exception {

	/**
	 * Stays null when the exception is built from a Throwable alone; the accessors below handle
	 * that case.
	 */
	private ErrorCode errorCode;

	public ZOSException(Throwable e) {
	    super(e);
	}

    public ZOSException(ErrorCode code) {
		errorCode = code;
	}

	public ZOSException(String message, Throwable exception, ErrorCode code) {
		super(message, exception);
		errorCode = code;
	}

    public ZOSException(String message, ErrorCode code) {
        super(message);
        errorCode = code;
    }

	public ZOSException(Throwable exception, ErrorCode code) {
		super(exception);
		errorCode = code;
	}

	/**
	 * May return null, unlike getErrorPhrase and getErrorFamily, which substitute OTHER.
	 */
	public ErrorCodeType getErrorCode() {
		return errorCode;
	}

	public String getErrorPhrase() {
		return errorCode == null ? ErrorCode.OTHER.getReasonPhrase() : errorCode.getReasonPhrase();
	}

	public ErrorCode.Family getErrorFamily() {
		return errorCode == null ? ErrorCode.Family.OTHER : errorCode.getFamily();
	}

	/**
	 * Each constant's family comes from its code's hundreds digit; for example INVALID_KEY is 302,
	 * 302 / 100 = 3, so its family is KEY_ERROR.
	 */
	public enum ErrorCode implements ErrorCodeType{
		INVALID_SETUP(100, "Invalid StratusClient Setup"),
		BUCKET_NOT_FOUND(200, "Bucket Not Found"),
		INVALID_BUCKET_NAME(201, "Bucket Name Is Invalid"),
		BUCKET_NAME_CONFLICT(202, "Bucket Already Exists"),
		BUCKET_NOT_VERSIONED(203, "Unsupported Version"),
		BUCKET_CREATION_ERROR(204, "Unable To Create Bucket"),
		BUCKET_NOT_EMPTY(205, "Bucket Not Empty"),
		BUCKET_DELETION_UNSUCCESSFUL(206, "Unable To Delete Bucket"),
		KEY_NOT_FOUND(300, "Key Not Found In Bucket"),
		KEY_CONFLICT(301, "Key Already Exists In Bucket"),
		INVALID_KEY(302, "Key Not Valid"),
		INVALID_TTL_VALUE(303, "TTL value is invalid"),
		NO_CONTENT(400, "File Not Found In Datanodes"),
		OBJECT_NOT_ENCRYPTED(401, "Object Not Encrypted"),
		OBJECT_IS_ENCRYPTED(402, "Object Is Encrypted"),
		FILE_ENCRYPTION_ERROR(403, "Encryption Failed"),
		FILE_DECRYPTION_ERROR(404, "Decryption Failed"),
		INTERNAL_DB_ERROR(500, "Internal Database Error"),
		ENCRYPTION_SERVICE_ERROR(501, "Encryption Service Initialization Failed"),
		DFS_ERROR(502, "DFS Access Error"),
		SERVICE_INIT_ERROR(503, "Service Initialization Error"),
		SDK_INTERNAL_ERROR(504, "StratusClient Internal Error"),
		REMOTE_SERVER_ERROR(505, "Remote Server Error"),
		PERSISTENCE_ERROR(506, "Data Persistence Error"),
		INVALID_PARAMS(600, "Invalid Parameters Provided"),
		UNAUTHORIZED(700, "Unauthorized"),
		/**
		 * Codes in the 800 range fall into familyOf's default branch, because 8 has no case there,
		 * so these constants belong to Family.OTHER.
		 */
		CONTAINER_NOT_FOUND(800, "Container Not Found"),
		INVALID_ELEMENT_NAME(801, "Invalid Element Name"),
		ELEMENT_NOT_FOUND(802, "Container Not Found"),
		CONTAINER_ALREADY_EXISTS(803, "Container Already Exists"),
		/**
		 * Code 0 gives 0 / 100 = 0, which also reaches the default branch and yields Family.OTHER.
		 */
		OTHER(0, "Other");

		private final int code;
		private final String reason;
		private final Family family;

		ErrorCode(final int statusCode, final String reasonPhrase) {
			this.code = statusCode;
			this.reason = reasonPhrase;
			this.family = Family.familyOf(statusCode);
		}

		@Override
		public Family getFamily() {
			return this.family;
		}

		@Override
		public int getCode() {
			return this.code;
		}

		@Override
		public String getReasonPhrase() {
			// toString is overridden below to return the readable reason, so the phrase is that
			// text rather than the constant's name.
			return this.toString();
		}

		@Override
		public String toString() {
			return reason;
		}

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
			 * Uses integer division, so any code from 0 to 99, or a negative code above -100,
			 * gives 0 and maps to OTHER, and 1000 or more gives 10 or higher, which also maps to
			 * OTHER.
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

		/**
		 * Linear scan over all constants; every code in the list is distinct, so at most one
		 * matches, and null is returned for a number such as 999 that none uses.
		 */
		public static ErrorCode fromStatusCode(final int errorCode) {
			for (ErrorCode ec : values()) {
				if (ec.code == errorCode) {
					return ec;
				}
			}
			return null;
		}
	}

	public interface ErrorCodeType {
		int getCode();
		ErrorCode.Family getFamily();
		String getReasonPhrase();
		/**
		 * Maps any ErrorCodeType back to the enum through its numeric code; returns null when that
		 * code matches no constant.
		 */
		default ErrorCode toEnum() {
			return ErrorCode.fromStatusCode(this.getCode());
		}
	}
}
