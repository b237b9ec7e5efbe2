/*
 * Checked exception that carries an ErrorType with its message, so callers can branch on a failure
 * category rather than parse the text. The nested enum gives each category a fixed integer code
 * and can map a code back to its category.
 */
package com.zoho.zos.commons.fs;

import java.util.HashMap;
import java.util.Map;

public class StoreException extends Exception{
	
	private final ErrorType errorType;
	
	public StoreException(String message, ErrorType errorType) {
		super(message);
		this.errorType = errorType;
	}
	
	public ErrorType getErrorType() {
		return errorType;
	}
	
	public enum ErrorType {
		FILE_ALREADY_AVAILABLE(101),
		NAMENODE_NOT_AVAILABLE(102),
		LOOKUP_LOCKED(103),
		CHUNK_NOT_AVAILABLE(104),
		FILE_SIZE_EXCEEDS_BLOCK_SIZE(105),
		MIN_REPLICATION_NOT_MET(106),
		LARGE_FILE_WRITTEN_IN_EXISTING_BLOCK(107),
		FILE_NOT_AVAILABLE(108),
		READ_ONLY_CLIENT(109),
		READ_WRITE_CLIENT(110),
		WRITE_NOT_SUPPORTED_IN_READ_ONLY_MODE(111),
		READ_OPERATION(112),
		WRITE_OPERATION(113),
		SOCKET_TIMEOUT(114),
		BLOCK_NOT_AVAILABLE(115),
		COMPLETE_FILE_FAILED(116),
		DATANODES_NOT_AVAILABLE(117),
		WRITE_COMPLETE_FLAG_NOT_RECEIVED(118),
		WRITE_OPERATION_FAILED(119),
		READ_OPERATION_FAILED(120),
		DATANODE_CAPACITY_REACHED(121),
		BIG_FILE_LOOKUP_ALREADY_AVAILABLE(122),
		FILE_SIZE_EXCEEDS_ALLOWED_THRESHOLD(123),
		;
		
		/**
		 * Filled once by the static block from values(), so a lookup by code is a single map get.
		 * If two constants shared a code, the one later in values() order would win.
		 */
		private static final Map<Integer, ErrorType> TYPE_TO_VALUE_MAP = new HashMap<Integer, ErrorType>();
		public int code;
		
		static {
			for (ErrorType type : ErrorType.values()){
		        TYPE_TO_VALUE_MAP.put(type.code, type);
		    }
		}
		
		private ErrorType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
		
		/**
		 * Returns null for any code not in the enum, e.g. 999, so a StoreException built from it
		 * carries a null ErrorType.
		 */
		public static ErrorType fromExceptionCode(int errorCode) {
			return TYPE_TO_VALUE_MAP.get(errorCode);
		}
	}
}
