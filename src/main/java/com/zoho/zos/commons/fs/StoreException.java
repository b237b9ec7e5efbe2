/*
 * A checked exception that carries an ErrorType, whose enum maps each numeric code back to its
 * constant so a code held as a plain int can be turned into a typed error again.
 */
package com.zoho.zos.commons.fs;

import java.util.HashMap;
import java.util.Map;

public class StoreException extends Exception {

	private final ErrorType errorType;

	public StoreException(String message, ErrorType errorType) {
		super(message);
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public enum ErrorType {
		FILE_ALREADY_AVAILABLE(101), NAMENODE_NOT_AVAILABLE(102), LOOKUP_LOCKED(103), CHUNK_NOT_AVAILABLE(104), FILE_SIZE_EXCEEDS_BLOCK_SIZE(105), MIN_REPLICATION_NOT_MET(106), LARGE_FILE_WRITTEN_IN_EXISTING_BLOCK(107), FILE_NOT_AVAILABLE(108), READ_ONLY_CLIENT(109), READ_WRITE_CLIENT(110), WRITE_NOT_SUPPORTED_IN_READ_ONLY_MODE(111), READ_OPERATION(112), WRITE_OPERATION(113), SOCKET_TIMEOUT(114), BLOCK_NOT_AVAILABLE(115), COMPLETE_FILE_FAILED(116), DATANODES_NOT_AVAILABLE(117), WRITE_COMPLETE_FLAG_NOT_RECEIVED(118), WRITE_OPERATION_FAILED(119), READ_OPERATION_FAILED(120), DATANODE_CAPACITY_REACHED(121), BIG_FILE_LOOKUP_ALREADY_AVAILABLE(122), FILE_SIZE_EXCEEDS_ALLOWED_THRESHOLD(123),
		
		RATE_LIMIT_ERROR(137);

		private static final Map<Integer, ErrorType> TYPE_TO_VALUE_MAP = new HashMap<Integer, ErrorType>();

		static {
			for (ErrorType type : values()) {
				TYPE_TO_VALUE_MAP.put(type.code, type);
			}
		}

		public int code;

		private ErrorType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any number without a constant, such as 124 or 130, since the codes jump
		 * from 123 to 137.
		 */
		public static ErrorType fromExceptionCode(int exceptionCode) {
			return TYPE_TO_VALUE_MAP.get(exceptionCode);
		}
	}

}
