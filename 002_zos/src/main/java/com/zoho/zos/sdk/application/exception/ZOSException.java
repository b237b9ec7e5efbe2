package com.zoho.zos.sdk.application.exception;

/**
 * Checked exception carrying an ErrorCode whose hundreds digit selects its Family.
 */
public class ZOSException extends Exception {
  private ErrorCode errorCode;

  /**
   * Leaves the error code null, so getErrorCode returns null for an exception built this way.
   */
  public ZOSException(Throwable cause) {
    super(cause);
  }

  public ZOSException(ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  public ZOSException(String message, Throwable cause, ErrorCode errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ZOSException(String message, ErrorCode errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public ZOSException(Throwable cause, ErrorCode errorCode) {
    super(cause);
    this.errorCode = errorCode;
  }

  public ErrorCodeType getErrorCode() {
    return this.errorCode;
  }

  /**
   * The same text that ErrorCode.toString returns.
   */
  public String getErrorPhrase() {
    return this.errorCode == null ? ErrorCode.OTHER.getReasonPhrase() : this.errorCode.getReasonPhrase();
  }

  public ErrorCode.Family getErrorFamily() {
    return this.errorCode == null ? ErrorCode.Family.OTHER : this.errorCode.getFamily();
  }

  /**
   * Codes are grouped by hundreds, and the hundreds digit decides the Family. Codes must stay
   * unique because fromStatusCode returns the first constant that matches.
   */
  public static enum ErrorCode implements ErrorCodeType {

    /**
     * Invalid Setup
     */
    INVALID_SETUP(100, "Invalid StratusClient Setup"),
    
    /**
     * Bucket Not Found
     */
    BUCKET_NOT_FOUND(200, "Bucket Not Found"),

    /**
     * Bucket Name Is Invalid
     */
    INVALID_BUCKET_NAME(201, "Bucket Name Is Invalid"),

    /**
     * Bucket Already Exists
     */
    BUCKET_NAME_CONFLICT(202, "Bucket Already Exists"),

    /**
     * Bucket Versioning Is Not Enabled
     */
    BUCKET_NOT_VERSIONED(203, "Unsupported Version"),

    /**
     * Bucket Creation Failed
     */
    BUCKET_CREATION_ERROR(204, "Unable To Create Bucket"),

    /**
     * Bucket Is Not Empty
     */
    BUCKET_NOT_EMPTY(205, "Bucket Not Empty"),

    /**
     * Bucket Deletion Failed
     */
    BUCKET_DELETION_UNSUCCESSFUL(206, "Unable To Delete Bucket"),

    /**
     * Error in getting CORS of a bucket
     */
    GET_CORS_ERROR(207, "Unable To Get Cors For The Bucket"),
    
    /**
     * Error in adding CORS of a bucket
     */
    ADD_CORS_ERROR(208, "Unable To Add Cors To The Bucket"),
    
    /**
     * Error in updating CORS of a bucket
     */
    UPDATE_CORS_ERROR(209, "Unable To Update Cors To The Bucket"),
    
    /**
     * Error in deleting CORS of a bucket
     */
    DELETE_CORS_ERROR(210, "Unable To Delete Cors For The Bucket"),
    
    /**
     * Key Does Not Exist In The Bucket
     */
    KEY_NOT_FOUND(300, "Key Not Found In Bucket"),

    /**
     * Key Already Exists In The Bucket
     */
    KEY_CONFLICT(301, "Key Already Exists In Bucket"),

    /**
     * Specified Key Is Not Valid
     */
    INVALID_KEY(302, "Key Not Valid"),
    
    /**
     * Key TTL is invalid
     */
    INVALID_TTL_VALUE(303, "TTL value is invalid"),
    
    /**
     * File Does Not Exist In DFS
     */
    NO_CONTENT(400, "File Not Found In Datanodes"),

    /**
     * File Was Supposed To Be Encrypted But Is Not
     */
    OBJECT_NOT_ENCRYPTED(401, "Object Not Encrypted"),
    
    /**
     * File Was Not Supposed To Be Encrypted But Is
     */
    OBJECT_IS_ENCRYPTED(402, "Object Is Encrypted"),
    
    /**
     * File Encryption Failed
     */
    FILE_ENCRYPTION_ERROR(403, "Encryption Failed"),
    
    /**
     * File Decryption Failed
     */
    FILE_DECRYPTION_ERROR(404, "Decryption Failed"),
    
    /**
     * File is additionally compressed
     */    
    OBJECT_IS_COMPRESSED(405, "Object is additionally compressed"),
    
    /**
     * Specified range exceeds length of object
     */
    INVALID_RANGE(416, "Specified range exceeds length of object"),
    
    /**
     * Internal Database Error
     */
    INTERNAL_DB_ERROR(500, "Internal Database Error"),

    /**
     * Encryption Service Initialization Failed
     */
    ENCRYPTION_SERVICE_ERROR(501, "Encryption Service Initialization Failed"),
    
    /**
     * DFS Access Failed
     */
    DFS_ERROR(502, "DFS Access Error"),

    /**
     * Service Initialization Failed
     */
    SERVICE_INIT_ERROR(503, "Service Initialization Error"),

    /**
     * Catchall
     */
    SDK_INTERNAL_ERROR(504, "StratusClient Internal Error"),

    /**
     * Remote Server Error
     */
    REMOTE_SERVER_ERROR(505, "Remote Server Error"),

    /**
     * Data Persistence Error
     */
    PERSISTENCE_ERROR(506, "Data Persistence Error"),

    
    /**
     * Invalid Parameters Provided
     */
    INVALID_PARAMS(600, "Invalid Parameters Provided"),
    
    /**
     * Unauthorized
     */
    UNAUTHORIZED(700, "Unauthorized"),
    
    /**
     * Container Not Found
     */
    CONTAINER_NOT_FOUND(800,"Container Not Found"),
    
    /**
     * Invalid Element Name
     */
    INVALID_ELEMENT_NAME(801,"Invalid Element Name"),
    
    /**
     * Element Not Found
     */
    ELEMENT_NOT_FOUND(802, "Element Not Found"),
    
    /**
     * Container Already Exists
     */
    CONTAINER_ALREADY_EXISTS(803,"Container Already Exists"),
    /**
     * Catchall
     */
    OTHER(0, "Other");
    

    private final int code;
    private final String reason;
    private final Family family;

    private ErrorCode(final int statusCode, final String reasonPhrase) {
      this.code = statusCode;
      this.reason = reasonPhrase;
      // The family is fixed once, here, from the code. For example, INVALID_RANGE gives 416 / 100
      // = 4, which maps to FILE_ERROR.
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
      // Delegates to toString, so overriding toString also changes the reason phrase.
      return this.toString();
    }

    @Override
    public String toString() {
      return this.reason;
    }

    public static enum Family {

      SETUP_ERROR,
      BUCKET_ERROR,
      KEY_ERROR,
      FILE_ERROR,
      SDK_ERROR,
      API_SIG_ERROR,
      PERMISSION_ERROR,
      OTHER;

      public static Family familyOf(int errorCode) {
        // Integer division keeps only the hundreds digit. 803 / 100 = 8 has no case, so container
        // codes fall into OTHER, as does code 0. 600 / 100 = 6 maps INVALID_PARAMS to
        // API_SIG_ERROR.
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
            return Family.OTHER;
        }
      }
    }

    /**
     * Linear scan over every constant. For a code no constant carries, such as 999, it returns
     * null rather than OTHER.
     */
    public static ErrorCode fromStatusCode(final int errorCode) {
      for (final ErrorCode ec : values()) {
        if (ec.code == errorCode) {
          return ec;
        }
      }
      return null;
    }
  }

  /**
   * Interface describing ZOS error code related behavior.
   */
  public interface ErrorCodeType {

    /**
     * Retrieve the ZOS error code family.
     *
     * @return Family for the error code, never {@code null}.
     */
    ErrorCode.Family getFamily();

    /**
     * Get the code value of a status.
     *
     * @return Code value.
     */
    int getCode();

    /**
     * Get the reason phrase of a ZOS error code.
     *
     * @return Reason phrase.
     */
    String getReasonPhrase();

    /**
     * Get the ZOS error code enum value.
     *
     * @return Code enum value.
     */
    default ErrorCode toEnum() {
      // Returns null when getCode matches no ErrorCode constant.
      return ErrorCode.fromStatusCode(getCode());
    }
  }

}
