/*
 * Defines ZOSObject, an immutable protocol buffers message with 27 fields of strings, 64- and
 * 32-bit integers, booleans and three nested enums, plus its mutable Builder, the read-only
 * ZOSObjectOrBuilder view both implement, and the file descriptor used for reflection. Bytes come
 * in through the static parseFrom methods, which pass them via PARSER to a private constructor
 * that reads one tag at a time into the fields. Bytes go out through writeTo, whose checks
 * getSerializedSize repeats exactly. Values are set on a Builder and copied into a new message by
 * build. Every descriptor lookup reads what the outer class's static block builds when that class
 * loads.
 */
package com.zoho.zos.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for the ZOSObject message, its Builder, its three enums and the file descriptor. Its
 * private constructor keeps it from being instantiated.
 */
public  final class ZOSObjectProto {
  private ZOSObjectProto() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast is what selects the ExtensionRegistryLite overload. Without it, overload resolution
    // would pick this same method again, because ExtensionRegistry is the more specific parameter
    // type, and the call would recurse until the stack overflowed. Passing a full registry
    // therefore does exactly what passing it as a Lite registry does.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Protobuf type {@code ZOSObject}
   */
  public  static final class ZOSObject extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:ZOSObject)
      ZOSObjectOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use ZOSObject.newBuilder() to construct.
    private ZOSObject(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Used only by buildPartial. The library constructor takes over the builder's unknown
      // fields, but every declared field is left at its Java zero value, so the string slots are
      // null. buildPartial must assign each field afterwards, or the message would hold nulls that
      // the getters and writeTo do not expect.
      super(builder);
    }
    /**
     * Sets every field to its proto3 default: 0, false, the empty string, and 0 for each enum,
     * which is the number of its first constant (NONE, NOT_COMPRESSED, STANDARD). It backs
     * DEFAULT_INSTANCE and newInstance. The parsing constructor calls it first, so any field
     * missing from the input keeps its default.
     */
    private ZOSObject() {
      id_ = 0L;
      key_ = "";
      version_ = "";
      owner_ = 0L;
      contentType_ = "";
      contentLength_ = 0L;
      contentLanguage_ = "";
      blockId_ = "";
      compressed_ = false;
      encrypted_ = false;
      encryptionType_ = 0;
      bucketGuid_ = "";
      bucketName_ = "";
      etag_ = "";
      createdAt_ = 0L;
      updatedAt_ = 0L;
      compressionType_ = 0;
      compressedLength_ = 0L;
      partitionId_ = 0;
      resourceId_ = "";
      userMetaLength_ = 0;
      bigFile_ = false;
      uploadedBy_ = "";
      ttl_ = 0L;
      contentChecksum_ = "";
      uploadedAt_ = 0L;
      storageClass_ = 0;
    }

    /**
     * Hook the library calls when it needs a fresh, empty message of this type. The parameter is
     * ignored, and the result equals the default instance.
     */
    @Override
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new ZOSObject();
    }

    /**
     * Holds the fields whose tags the parser did not recognise. writeTo and getSerializedSize
     * include them, and equals and hashCode compare them, so fields this class does not declare
     * survive a parse followed by writeTo.
     */
    public final com.google.protobuf.UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads a whole message from the stream. Each loop pass reads one tag and assigns the matching
     * field. A field that occurs more than once keeps the last value read, and a field that never
     * occurs keeps the default set by this(). Reading stops at tag 0, or when parseUnknownField
     * reports an end-group tag.
     */
    private ZOSObject(CodedInputStream input,ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {      this();
      // The registry is checked up front because it is used only in the default branch. Without
      // this check, a null registry would go unnoticed on any input that has no unknown fields.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Unknown fields are collected in a local builder and frozen into this.unknownFields only in
      // the finally block, so even a failed parse leaves a complete, built set on the message.
      com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag packs the field number and the wire type as (number << 3) | type, where wire
          // type 0 is a varint and 2 is length-delimited. Field 1, an int64, gives (1 << 3) | 0 =
          // 8, and field 2, a string, gives (2 << 3) | 2 = 18, which is how the case labels below
          // are formed.
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 once the input is exhausted, which ends the loop normally. An
            // input of zero bytes therefore parses to a message equal to the default instance.
            case 0:
              done = true;
              break;
            case 8: {

              id_ = input.readInt64();
              break;
            }
            case 18: {
              // readStringRequireUtf8 rejects bytes that are not valid UTF-8 with an
              // InvalidProtocolBufferException. As a result, each string field of a parsed message
              // holds a decoded String, not raw bytes.
              String s = input.readStringRequireUtf8();

              key_ = s;
              break;
            }
            case 26: {
              String s = input.readStringRequireUtf8();

              version_ = s;
              break;
            }
            case 32: {

              owner_ = input.readInt64();
              break;
            }
            case 42: {
              String s = input.readStringRequireUtf8();

              contentType_ = s;
              break;
            }
            case 48: {

              contentLength_ = input.readInt64();
              break;
            }
            case 58: {
              String s = input.readStringRequireUtf8();

              contentLanguage_ = s;
              break;
            }
            case 66: {
              String s = input.readStringRequireUtf8();

              blockId_ = s;
              break;
            }
            case 72: {

              compressed_ = input.readBool();
              break;
            }
            case 80: {

              encrypted_ = input.readBool();
              break;
            }
            case 88: {
              // The raw number is stored without checking it against EncryptionType, so a value
              // such as 9 is kept as 9. getEncryptionType then reports UNRECOGNIZED, while writeTo
              // still writes 9 back out, so the value survives a round trip.
              int rawValue = input.readEnum();

              encryptionType_ = rawValue;
              break;
            }
            case 98: {
              String s = input.readStringRequireUtf8();

              bucketGuid_ = s;
              break;
            }
            case 106: {
              String s = input.readStringRequireUtf8();

              bucketName_ = s;
              break;
            }
            case 114: {
              String s = input.readStringRequireUtf8();

              etag_ = s;
              break;
            }
            case 120: {

              createdAt_ = input.readInt64();
              break;
            }
            // Field 16 gives tag (16 << 3) | 0 = 128, the first label too large for a one-byte
            // varint. readTag decodes the two-byte form, so the switch still sees the plain int.
            // Every label from here up to 216, which is field 27, uses a two-byte tag.
            case 128: {

              updatedAt_ = input.readInt64();
              break;
            }
            case 136: {
              int rawValue = input.readEnum();

              compressionType_ = rawValue;
              break;
            }
            case 144: {

              compressedLength_ = input.readInt64();
              break;
            }
            case 152: {

              // readInt32 reads a varint and keeps its low 32 bits, so a negative partitionId,
              // which is written as a ten-byte sign-extended varint, reads back unchanged.
              partitionId_ = input.readInt32();
              break;
            }
            case 162: {
              String s = input.readStringRequireUtf8();

              resourceId_ = s;
              break;
            }
            case 168: {

              userMetaLength_ = input.readInt32();
              break;
            }
            case 176: {

              bigFile_ = input.readBool();
              break;
            }
            case 186: {
              String s = input.readStringRequireUtf8();

              uploadedBy_ = s;
              break;
            }
            case 192: {

              ttl_ = input.readInt64();
              break;
            }
            case 202: {
              String s = input.readStringRequireUtf8();

              contentChecksum_ = s;
              break;
            }
            case 208: {

              uploadedAt_ = input.readInt64();
              break;
            }
            case 216: {
              int rawValue = input.readEnum();

              storageClass_ = rawValue;
              break;
            }
            // Any tag not listed goes here, including a known field number sent with another wire
            // type, such as field 1 as length-delimited (tag 10). parseUnknownField stores it in
            // unknownFields and returns false only for an end-group tag.
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // setUnfinishedMessage attaches this partly filled message to the exception, so
        // Builder.mergeFrom can recover the fields read before the error. The finally block has
        // already run by the time a caller catches it.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other stream failures are wrapped, with the original kept as the cause, so I/O errors
        // from this constructor reach callers as InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even a message attached to an exception has a
        // built unknown-field set and immutable extensions.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Reads the descriptor that the outer class's static block stores. The first call therefore
     * triggers initialization of ZOSObjectProto if that has not happened yet.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ZOSObjectProto.internal_static_ZOSObject_descriptor;
    }

    /**
     * ensureFieldAccessorsInitialized binds the shared table to the message and Builder classes on
     * first use and returns the same table on later calls. Reflective calls such as getField and
     * setField go through it.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ZOSObjectProto.internal_static_ZOSObject_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ZOSObject.class, ZOSObject.Builder.class);
    }

    /**
     * Protobuf type {@code ZOSObject.EncryptionType}
     */
    public enum EncryptionType
        implements ProtocolMessageEnum {
      /**
       * <code>NONE = 0;</code>
       */
      NONE(0),
      /**
       * <code>SSE_C = 1;</code>
       */
      SSE_C(1),
      /**
       * <code>SSE_ZOS = 2;</code>
       */
      SSE_ZOS(2),
      /**
       * Stands for any wire number not listed above. forNumber never returns it. The message and
       * Builder getters substitute it when forNumber returns null, and getNumber and
       * getValueDescriptor throw when called on it.
       */
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>NONE = 0;</code>
       */
      public static final int NONE_VALUE = 0;
      /**
       * <code>SSE_C = 1;</code>
       */
      public static final int SSE_C_VALUE = 1;
      /**
       * <code>SSE_ZOS = 2;</code>
       */
      public static final int SSE_ZOS_VALUE = 2;


      /**
       * Returns the number used on the wire. UNRECOGNIZED holds only -1, not the number that was
       * actually read, so asking it for a number throws. Callers that need the exact stored number
       * must read getEncryptionTypeValue instead.
       */
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new java.lang.IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static EncryptionType valueOf(int value) {
        // Returns the same result as forNumber, including null for an unknown number.
        return forNumber(value);
      }

      /**
       * Maps a wire number to its constant and returns null, rather than throwing, for an unknown
       * number. For example, forNumber(2) gives SSE_ZOS and forNumber(3) gives null.
       */
      public static EncryptionType forNumber(int value) {
        switch (value) {
          case 0: return NONE;
          case 1: return SSE_C;
          case 2: return SSE_ZOS;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<EncryptionType>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Lookup handed out by internalGetValueMap, so library code can turn numbers into constants
       * through the Internal.EnumLiteMap interface. It delegates to forNumber, so unknown numbers
       * map to null here as well.
       */
      private static final Internal.EnumLiteMap<
          EncryptionType> internalValueMap =
            new Internal.EnumLiteMap<EncryptionType>() {
              public EncryptionType findValueByNumber(int number) {
                return EncryptionType.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        if (this == UNRECOGNIZED) {
          throw new java.lang.IllegalStateException(
              "Can't get the descriptor of an unrecognized enum value.");
        }
        // Indexes the descriptor's value list by ordinal. This works only while the constants
        // above are declared in the same order as the descriptor lists its values. UNRECOGNIZED,
        // the last constant, is rejected first, because the list has no entry at its ordinal of 3.
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Position 0 among the message's nested enum types. The three nested enums use positions
        // 0, 1 and 2, so these indices must keep matching the order of the enum types in the
        // descriptor the outer class builds.
        return ZOSObject.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * values() returns a new array on each call, so the constants are copied once here and
       * reused by valueOf(EnumValueDescriptor).
       */
      private static final EncryptionType[] VALUES = values();

      public static EncryptionType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        // Descriptors are compared by identity, so a value descriptor from any other enum type is
        // rejected, even one with the same value names.
        if (desc.getType() != getDescriptor()) {
          throw new java.lang.IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 marks a value descriptor outside the declared list and maps to
        // UNRECOGNIZED. Any other index is a position in that list and, by the same ordering rule
        // as getValueDescriptor, equals the constant's ordinal.
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private EncryptionType(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:ZOSObject.EncryptionType)
    }

    /**
     * Protobuf type {@code ZOSObject.CompressionType}
     */
    public enum CompressionType
        implements ProtocolMessageEnum {
      /**
       * <code>NOT_COMPRESSED = 0;</code>
       */
      NOT_COMPRESSED(0),
      /**
       * <code>GZIP = 1;</code>
       */
      GZIP(1),
      /**
       * <code>DEFLATE = 2;</code>
       */
      DEFLATE(2),
      /**
       * <code>BR = 3;</code>
       */
      BR(3),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>NOT_COMPRESSED = 0;</code>
       */
      public static final int NOT_COMPRESSED_VALUE = 0;
      /**
       * <code>GZIP = 1;</code>
       */
      public static final int GZIP_VALUE = 1;
      /**
       * <code>DEFLATE = 2;</code>
       */
      public static final int DEFLATE_VALUE = 2;
      /**
       * <code>BR = 3;</code>
       */
      public static final int BR_VALUE = 3;


      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new java.lang.IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static CompressionType valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Same rule as EncryptionType.forNumber, over four known values: 3 gives BR, while 4 or -1
       * gives null, which the message getter turns into UNRECOGNIZED.
       */
      public static CompressionType forNumber(int value) {
        switch (value) {
          case 0: return NOT_COMPRESSED;
          case 1: return GZIP;
          case 2: return DEFLATE;
          case 3: return BR;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<CompressionType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          CompressionType> internalValueMap =
            new Internal.EnumLiteMap<CompressionType>() {
              public CompressionType findValueByNumber(int number) {
                return CompressionType.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        if (this == UNRECOGNIZED) {
          throw new java.lang.IllegalStateException(
              "Can't get the descriptor of an unrecognized enum value.");
        }
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Position 1 among the nested enum types; it must track the descriptor's order in the same
        // way as EncryptionType's position 0.
        return ZOSObject.getDescriptor().getEnumTypes().get(1);
      }

      private static final CompressionType[] VALUES = values();

      public static CompressionType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new java.lang.IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private CompressionType(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:ZOSObject.CompressionType)
    }

    /**
     * Protobuf type {@code ZOSObject.StorageClass}
     */
    public enum StorageClass
        implements ProtocolMessageEnum {
      /**
       * <code>STANDARD = 0;</code>
       */
      STANDARD(0),
      /**
       * <code>ARCHIVE = 1;</code>
       */
      ARCHIVE(1),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>STANDARD = 0;</code>
       */
      public static final int STANDARD_VALUE = 0;
      /**
       * <code>ARCHIVE = 1;</code>
       */
      public static final int ARCHIVE_VALUE = 1;


      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new java.lang.IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static StorageClass valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Only 0 and 1 are known, so a stored storage class of 2 comes back from here as null and
       * from the message getter as UNRECOGNIZED, while getStorageClassValue still returns 2.
       */
      public static StorageClass forNumber(int value) {
        switch (value) {
          case 0: return STANDARD;
          case 1: return ARCHIVE;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<StorageClass>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          StorageClass> internalValueMap =
            new Internal.EnumLiteMap<StorageClass>() {
              public StorageClass findValueByNumber(int number) {
                return StorageClass.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        if (this == UNRECOGNIZED) {
          throw new java.lang.IllegalStateException(
              "Can't get the descriptor of an unrecognized enum value.");
        }
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Position 2 among the nested enum types, the last of the three.
        return ZOSObject.getDescriptor().getEnumTypes().get(2);
      }

      private static final StorageClass[] VALUES = values();

      public static StorageClass valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new java.lang.IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private StorageClass(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:ZOSObject.StorageClass)
    }

    /**
     * hashCode mixes each of these field numbers in ahead of the field's value, so the same value
     * held in two different fields contributes differently to the hash.
     */
    public static final int ID_FIELD_NUMBER = 1;
    private long id_;
    /**
     * <code>int64 id = 1;</code>
     * @return The id.
     */
    @Override
    public long getId() {
      return id_;
    }

    public static final int KEY_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a UTF-8 ByteString of the same text. The getters below cache
     * whichever form was last asked for. volatile makes the swapped reference visible to other
     * threads, and a thread that still sees the older form decodes the same text.
     */
    private volatile Object key_;
    /**
     * <code>string key = 2;</code>
     * @return The key.
     */
    @Override
    public String getKey() {
      // The slot is read once into a local, so the type test and the cast act on the same
      // reference even if another thread swaps the form in between.
      Object ref = key_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        // The decoded String replaces the bytes in the slot, so the next getKey returns it
        // directly. A later getKeyBytes call re-encodes it and swaps bytes back in.
        String s = bs.toStringUtf8();
        key_ = s;
        return s;
      }
    }
    /**
     * <code>string key = 2;</code>
     * @return The bytes for key.
     */
    @Override
    public ByteString
        getKeyBytes() {
      Object ref = key_;
      if (ref instanceof String) {
        // Encodes the String once and keeps the bytes, so later byte reads reuse them without
        // re-encoding. Parsing stores Strings, so for a freshly parsed message the first call here
        // takes this branch.
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        key_ = b;
        return b;
      } else {
        // Once bytes are cached, repeated calls return the same ByteString instance without
        // allocating.
        return (ByteString) ref;
      }
    }

    public static final int VERSION_FIELD_NUMBER = 3;
    private volatile Object version_;
    /**
     * <code>string version = 3;</code>
     * @return The version.
     */
    @Override
    public String getVersion() {
      Object ref = version_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        version_ = s;
        return s;
      }
    }
    /**
     * <code>string version = 3;</code>
     * @return The bytes for version.
     */
    @Override
    public ByteString
        getVersionBytes() {
      Object ref = version_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        version_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int OWNER_FIELD_NUMBER = 4;
    private long owner_;
    /**
     * <code>int64 owner = 4;</code>
     * @return The owner.
     */
    @Override
    public long getOwner() {
      return owner_;
    }

    public static final int CONTENTTYPE_FIELD_NUMBER = 5;
    private volatile Object contentType_;
    /**
     * <code>string contentType = 5;</code>
     * @return The contentType.
     */
    @Override
    public String getContentType() {
      Object ref = contentType_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        contentType_ = s;
        return s;
      }
    }
    /**
     * <code>string contentType = 5;</code>
     * @return The bytes for contentType.
     */
    @Override
    public ByteString
        getContentTypeBytes() {
      Object ref = contentType_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        contentType_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int CONTENTLENGTH_FIELD_NUMBER = 6;
    private long contentLength_;
    /**
     * <code>int64 contentLength = 6;</code>
     * @return The contentLength.
     */
    @Override
    public long getContentLength() {
      return contentLength_;
    }

    public static final int CONTENTLANGUAGE_FIELD_NUMBER = 7;
    private volatile Object contentLanguage_;
    /**
     * <code>string contentLanguage = 7;</code>
     * @return The contentLanguage.
     */
    @Override
    public String getContentLanguage() {
      Object ref = contentLanguage_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        contentLanguage_ = s;
        return s;
      }
    }
    /**
     * <code>string contentLanguage = 7;</code>
     * @return The bytes for contentLanguage.
     */
    @Override
    public ByteString
        getContentLanguageBytes() {
      Object ref = contentLanguage_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        contentLanguage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int BLOCKID_FIELD_NUMBER = 8;
    private volatile Object blockId_;
    /**
     * <code>string blockId = 8;</code>
     * @return The blockId.
     */
    @Override
    public String getBlockId() {
      Object ref = blockId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        blockId_ = s;
        return s;
      }
    }
    /**
     * <code>string blockId = 8;</code>
     * @return The bytes for blockId.
     */
    @Override
    public ByteString
        getBlockIdBytes() {
      Object ref = blockId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        blockId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int COMPRESSED_FIELD_NUMBER = 9;
    private boolean compressed_;
    /**
     * <code>bool compressed = 9;</code>
     * @return The compressed.
     */
    @Override
    public boolean getCompressed() {
      return compressed_;
    }

    public static final int ENCRYPTED_FIELD_NUMBER = 10;
    private boolean encrypted_;
    /**
     * <code>bool encrypted = 10;</code>
     * @return The encrypted.
     */
    @Override
    public boolean getEncrypted() {
      return encrypted_;
    }

    public static final int ENCRYPTIONTYPE_FIELD_NUMBER = 11;
    private int encryptionType_;
    /**
     * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
     * @return The enum numeric value on the wire for encryptionType.
     */
    @Override public int getEncryptionTypeValue() {
      // Returns the stored number unchanged, including numbers that EncryptionType does not list.
      // Use this accessor when the exact wire value matters.
      return encryptionType_;
    }
    /**
     * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
     * @return The encryptionType.
     */
    @Override public EncryptionType getEncryptionType() {
      // valueOf(int) is the deprecated alias of forNumber. Its null for an unknown number is
      // turned into UNRECOGNIZED, so this getter never returns null: a stored 0 gives NONE, and a
      // stored 5 gives UNRECOGNIZED.
      EncryptionType result = EncryptionType.valueOf(encryptionType_);
      return result == null ? EncryptionType.UNRECOGNIZED : result;
    }

    public static final int BUCKETGUID_FIELD_NUMBER = 12;
    private volatile Object bucketGuid_;
    /**
     * <code>string bucketGuid = 12;</code>
     * @return The bucketGuid.
     */
    @Override
    public String getBucketGuid() {
      Object ref = bucketGuid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        bucketGuid_ = s;
        return s;
      }
    }
    /**
     * <code>string bucketGuid = 12;</code>
     * @return The bytes for bucketGuid.
     */
    @Override
    public ByteString
        getBucketGuidBytes() {
      Object ref = bucketGuid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        bucketGuid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int BUCKETNAME_FIELD_NUMBER = 13;
    private volatile Object bucketName_;
    /**
     * <code>string bucketName = 13;</code>
     * @return The bucketName.
     */
    @Override
    public String getBucketName() {
      Object ref = bucketName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        bucketName_ = s;
        return s;
      }
    }
    /**
     * <code>string bucketName = 13;</code>
     * @return The bytes for bucketName.
     */
    @Override
    public ByteString
        getBucketNameBytes() {
      Object ref = bucketName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        bucketName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int ETAG_FIELD_NUMBER = 14;
    private volatile Object etag_;
    /**
     * <code>string etag = 14;</code>
     * @return The etag.
     */
    @Override
    public String getEtag() {
      Object ref = etag_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        etag_ = s;
        return s;
      }
    }
    /**
     * <code>string etag = 14;</code>
     * @return The bytes for etag.
     */
    @Override
    public ByteString
        getEtagBytes() {
      Object ref = etag_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        etag_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int CREATEDAT_FIELD_NUMBER = 15;
    private long createdAt_;
    /**
     * <code>int64 createdAt = 15;</code>
     * @return The createdAt.
     */
    @Override
    public long getCreatedAt() {
      return createdAt_;
    }

    public static final int UPDATEDAT_FIELD_NUMBER = 16;
    private long updatedAt_;
    /**
     * <code>int64 updatedAt = 16;</code>
     * @return The updatedAt.
     */
    @Override
    public long getUpdatedAt() {
      return updatedAt_;
    }

    public static final int COMPRESSIONTYPE_FIELD_NUMBER = 17;
    private int compressionType_;
    /**
     * <code>.ZOSObject.CompressionType compressionType = 17;</code>
     * @return The enum numeric value on the wire for compressionType.
     */
    @Override public int getCompressionTypeValue() {
      return compressionType_;
    }
    /**
     * <code>.ZOSObject.CompressionType compressionType = 17;</code>
     * @return The compressionType.
     */
    @Override public CompressionType getCompressionType() {
      // Same raw-number rule as encryptionType: a stored compression number of 4 reads back as 4
      // from getCompressionTypeValue and as UNRECOGNIZED here.
      CompressionType result = CompressionType.valueOf(compressionType_);
      return result == null ? CompressionType.UNRECOGNIZED : result;
    }

    public static final int COMPRESSEDLENGTH_FIELD_NUMBER = 18;
    private long compressedLength_;
    /**
     * <code>int64 compressedLength = 18;</code>
     * @return The compressedLength.
     */
    @Override
    public long getCompressedLength() {
      return compressedLength_;
    }

    public static final int PARTITIONID_FIELD_NUMBER = 19;
    private int partitionId_;
    /**
     * <code>int32 partitionId = 19;</code>
     * @return The partitionId.
     */
    @Override
    public int getPartitionId() {
      return partitionId_;
    }

    public static final int RESOURCEID_FIELD_NUMBER = 20;
    private volatile Object resourceId_;
    /**
     * <code>string resourceId = 20;</code>
     * @return The resourceId.
     */
    @Override
    public String getResourceId() {
      Object ref = resourceId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        resourceId_ = s;
        return s;
      }
    }
    /**
     * <code>string resourceId = 20;</code>
     * @return The bytes for resourceId.
     */
    @Override
    public ByteString
        getResourceIdBytes() {
      Object ref = resourceId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        resourceId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int USERMETALENGTH_FIELD_NUMBER = 21;
    private int userMetaLength_;
    /**
     * <code>int32 userMetaLength = 21;</code>
     * @return The userMetaLength.
     */
    @Override
    public int getUserMetaLength() {
      return userMetaLength_;
    }

    public static final int BIGFILE_FIELD_NUMBER = 22;
    private boolean bigFile_;
    /**
     * <code>bool bigFile = 22;</code>
     * @return The bigFile.
     */
    @Override
    public boolean getBigFile() {
      return bigFile_;
    }

    public static final int UPLOADEDBY_FIELD_NUMBER = 23;
    private volatile Object uploadedBy_;
    /**
     * <code>string uploadedBy = 23;</code>
     * @return The uploadedBy.
     */
    @Override
    public String getUploadedBy() {
      Object ref = uploadedBy_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        uploadedBy_ = s;
        return s;
      }
    }
    /**
     * <code>string uploadedBy = 23;</code>
     * @return The bytes for uploadedBy.
     */
    @Override
    public ByteString
        getUploadedByBytes() {
      Object ref = uploadedBy_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        uploadedBy_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int TTL_FIELD_NUMBER = 24;
    private long ttl_;
    /**
     * <code>int64 ttl = 24;</code>
     * @return The ttl.
     */
    @Override
    public long getTtl() {
      return ttl_;
    }

    public static final int CONTENTCHECKSUM_FIELD_NUMBER = 25;
    private volatile Object contentChecksum_;
    /**
     * <code>string contentChecksum = 25;</code>
     * @return The contentChecksum.
     */
    @Override
    public String getContentChecksum() {
      Object ref = contentChecksum_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        contentChecksum_ = s;
        return s;
      }
    }
    /**
     * <code>string contentChecksum = 25;</code>
     * @return The bytes for contentChecksum.
     */
    @Override
    public ByteString
        getContentChecksumBytes() {
      Object ref = contentChecksum_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        contentChecksum_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int UPLOADEDAT_FIELD_NUMBER = 26;
    private long uploadedAt_;
    /**
     * <code>int64 uploadedAt = 26;</code>
     * @return The uploadedAt.
     */
    @Override
    public long getUploadedAt() {
      return uploadedAt_;
    }

    public static final int STORAGECLASS_FIELD_NUMBER = 27;
    private int storageClass_;
    /**
     * <code>.ZOSObject.StorageClass storageClass = 27;</code>
     * @return The enum numeric value on the wire for storageClass.
     */
    @Override public int getStorageClassValue() {
      return storageClass_;
    }
    /**
     * <code>.ZOSObject.StorageClass storageClass = 27;</code>
     * @return The storageClass.
     */
    @Override public StorageClass getStorageClass() {
      StorageClass result = StorageClass.valueOf(storageClass_);
      return result == null ? StorageClass.UNRECOGNIZED : result;
    }

    /**
     * Caches the isInitialized result, where -1 means not yet computed, 1 means true and 0 means
     * false. This message declares no required fields, so the check has nothing to test and stores
     * 1.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Fields are written in ascending field-number order, and each is skipped when it holds its
      // default (0, false, the empty string or enum number 0). After a round trip, a default value
      // cannot be told apart from an absent one. With only id_ = 150 set and no unknown fields,
      // the output is the three bytes 0x08 0x96 0x01.
      if (id_ != 0L) {
        output.writeInt64(1, id_);
      }
      // isStringEmpty and writeString both accept either form of the slot, String or ByteString,
      // so writing leaves the cached form as it is.
      if (!GeneratedMessageV3.isStringEmpty(key_)) {
        GeneratedMessageV3.writeString(output, 2, key_);
      }
      if (!GeneratedMessageV3.isStringEmpty(version_)) {
        GeneratedMessageV3.writeString(output, 3, version_);
      }
      if (owner_ != 0L) {
        output.writeInt64(4, owner_);
      }
      if (!GeneratedMessageV3.isStringEmpty(contentType_)) {
        GeneratedMessageV3.writeString(output, 5, contentType_);
      }
      if (contentLength_ != 0L) {
        output.writeInt64(6, contentLength_);
      }
      if (!GeneratedMessageV3.isStringEmpty(contentLanguage_)) {
        GeneratedMessageV3.writeString(output, 7, contentLanguage_);
      }
      if (!GeneratedMessageV3.isStringEmpty(blockId_)) {
        GeneratedMessageV3.writeString(output, 8, blockId_);
      }
      // writeBool encodes true as the single byte 1, so a true compressed flag adds two bytes: tag
      // 72, which is (9 << 3) | 0, then 1.
      if (compressed_ != false) {
        output.writeBool(9, compressed_);
      }
      if (encrypted_ != false) {
        output.writeBool(10, encrypted_);
      }
      // The comparison uses the raw number, so an unrecognized value such as 9 is still written.
      // Only 0, the number of NONE, is omitted.
      if (encryptionType_ != EncryptionType.NONE.getNumber()) {
        output.writeEnum(11, encryptionType_);
      }
      if (!GeneratedMessageV3.isStringEmpty(bucketGuid_)) {
        GeneratedMessageV3.writeString(output, 12, bucketGuid_);
      }
      if (!GeneratedMessageV3.isStringEmpty(bucketName_)) {
        GeneratedMessageV3.writeString(output, 13, bucketName_);
      }
      if (!GeneratedMessageV3.isStringEmpty(etag_)) {
        GeneratedMessageV3.writeString(output, 14, etag_);
      }
      if (createdAt_ != 0L) {
        output.writeInt64(15, createdAt_);
      }
      if (updatedAt_ != 0L) {
        output.writeInt64(16, updatedAt_);
      }
      if (compressionType_ != CompressionType.NOT_COMPRESSED.getNumber()) {
        output.writeEnum(17, compressionType_);
      }
      if (compressedLength_ != 0L) {
        output.writeInt64(18, compressedLength_);
      }
      if (partitionId_ != 0) {
        // A negative partitionId is written as a sign-extended ten-byte varint. Its tag, 152,
        // takes two bytes, so a value of -1 costs 12 bytes in all.
        output.writeInt32(19, partitionId_);
      }
      if (!GeneratedMessageV3.isStringEmpty(resourceId_)) {
        GeneratedMessageV3.writeString(output, 20, resourceId_);
      }
      if (userMetaLength_ != 0) {
        output.writeInt32(21, userMetaLength_);
      }
      if (bigFile_ != false) {
        output.writeBool(22, bigFile_);
      }
      if (!GeneratedMessageV3.isStringEmpty(uploadedBy_)) {
        GeneratedMessageV3.writeString(output, 23, uploadedBy_);
      }
      if (ttl_ != 0L) {
        output.writeInt64(24, ttl_);
      }
      if (!GeneratedMessageV3.isStringEmpty(contentChecksum_)) {
        GeneratedMessageV3.writeString(output, 25, contentChecksum_);
      }
      if (uploadedAt_ != 0L) {
        output.writeInt64(26, uploadedAt_);
      }
      if (storageClass_ != StorageClass.STANDARD.getNumber()) {
        output.writeEnum(27, storageClass_);
      }
      // Unknown fields go last, after every declared field, in the form they were parsed.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first computation. The size can be cached because a built
      // message's values do not change; the string getters only swap between two encodings of the
      // same text, which have the same length.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (id_ != 0L) {
        // computeInt64Size counts the tag plus the varint, so id_ = 150 costs 1 + 2 = 3 bytes,
        // matching what writeTo emits. Each condition in this method must match the one in
        // writeTo, or any length prefix written for this message would not fit its bytes.
        size += CodedOutputStream
          .computeInt64Size(1, id_);
      }
      if (!GeneratedMessageV3.isStringEmpty(key_)) {
        // A string costs its tag, a varint length and its UTF-8 bytes, so a key of "abc" adds 1 +
        // 1 + 3 = 5.
        size += GeneratedMessageV3.computeStringSize(2, key_);
      }
      if (!GeneratedMessageV3.isStringEmpty(version_)) {
        size += GeneratedMessageV3.computeStringSize(3, version_);
      }
      if (owner_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(4, owner_);
      }
      if (!GeneratedMessageV3.isStringEmpty(contentType_)) {
        size += GeneratedMessageV3.computeStringSize(5, contentType_);
      }
      if (contentLength_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(6, contentLength_);
      }
      if (!GeneratedMessageV3.isStringEmpty(contentLanguage_)) {
        size += GeneratedMessageV3.computeStringSize(7, contentLanguage_);
      }
      if (!GeneratedMessageV3.isStringEmpty(blockId_)) {
        size += GeneratedMessageV3.computeStringSize(8, blockId_);
      }
      if (compressed_ != false) {
        size += CodedOutputStream
          .computeBoolSize(9, compressed_);
      }
      if (encrypted_ != false) {
        size += CodedOutputStream
          .computeBoolSize(10, encrypted_);
      }
      if (encryptionType_ != EncryptionType.NONE.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(11, encryptionType_);
      }
      if (!GeneratedMessageV3.isStringEmpty(bucketGuid_)) {
        size += GeneratedMessageV3.computeStringSize(12, bucketGuid_);
      }
      if (!GeneratedMessageV3.isStringEmpty(bucketName_)) {
        size += GeneratedMessageV3.computeStringSize(13, bucketName_);
      }
      if (!GeneratedMessageV3.isStringEmpty(etag_)) {
        size += GeneratedMessageV3.computeStringSize(14, etag_);
      }
      if (createdAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(15, createdAt_);
      }
      // Field 16 is the first field whose tag needs two bytes, so an updatedAt of 1 adds 2 + 1 =
      // 3.
      if (updatedAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(16, updatedAt_);
      }
      if (compressionType_ != CompressionType.NOT_COMPRESSED.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(17, compressionType_);
      }
      if (compressedLength_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(18, compressedLength_);
      }
      if (partitionId_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(19, partitionId_);
      }
      if (!GeneratedMessageV3.isStringEmpty(resourceId_)) {
        size += GeneratedMessageV3.computeStringSize(20, resourceId_);
      }
      if (userMetaLength_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(21, userMetaLength_);
      }
      if (bigFile_ != false) {
        size += CodedOutputStream
          .computeBoolSize(22, bigFile_);
      }
      if (!GeneratedMessageV3.isStringEmpty(uploadedBy_)) {
        size += GeneratedMessageV3.computeStringSize(23, uploadedBy_);
      }
      if (ttl_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(24, ttl_);
      }
      if (!GeneratedMessageV3.isStringEmpty(contentChecksum_)) {
        size += GeneratedMessageV3.computeStringSize(25, contentChecksum_);
      }
      if (uploadedAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(26, uploadedAt_);
      }
      if (storageClass_ != StorageClass.STANDARD.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(27, storageClass_);
      }
      // Unknown fields are added last, as in writeTo, and then the total is cached.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Objects of any other class are left to the library's comparison in super.equals.
      if (!(obj instanceof ZOSObject)) {
        return super.equals(obj);
      }
      ZOSObject other = (ZOSObject) obj;

      if (getId()
          != other.getId()) return false;
      // Strings are compared through their getters, which decode a ByteString slot. A message
      // holding bytes and one holding a String of the same text therefore compare equal.
      if (!getKey()
          .equals(other.getKey())) return false;
      if (!getVersion()
          .equals(other.getVersion())) return false;
      if (getOwner()
          != other.getOwner()) return false;
      if (!getContentType()
          .equals(other.getContentType())) return false;
      if (getContentLength()
          != other.getContentLength()) return false;
      if (!getContentLanguage()
          .equals(other.getContentLanguage())) return false;
      if (!getBlockId()
          .equals(other.getBlockId())) return false;
      if (getCompressed()
          != other.getCompressed()) return false;
      if (getEncrypted()
          != other.getEncrypted()) return false;
      // Enums are compared by raw number, not by constant. Two messages holding unrecognized
      // values 7 and 8 both report UNRECOGNIZED, yet they are not equal.
      if (encryptionType_ != other.encryptionType_) return false;
      if (!getBucketGuid()
          .equals(other.getBucketGuid())) return false;
      if (!getBucketName()
          .equals(other.getBucketName())) return false;
      if (!getEtag()
          .equals(other.getEtag())) return false;
      if (getCreatedAt()
          != other.getCreatedAt()) return false;
      if (getUpdatedAt()
          != other.getUpdatedAt()) return false;
      if (compressionType_ != other.compressionType_) return false;
      if (getCompressedLength()
          != other.getCompressedLength()) return false;
      if (getPartitionId()
          != other.getPartitionId()) return false;
      if (!getResourceId()
          .equals(other.getResourceId())) return false;
      if (getUserMetaLength()
          != other.getUserMetaLength()) return false;
      if (getBigFile()
          != other.getBigFile()) return false;
      if (!getUploadedBy()
          .equals(other.getUploadedBy())) return false;
      if (getTtl()
          != other.getTtl()) return false;
      if (!getContentChecksum()
          .equals(other.getContentChecksum())) return false;
      if (getUploadedAt()
          != other.getUploadedAt()) return false;
      if (storageClass_ != other.storageClass_) return false;
      // Unknown fields must match too, so two messages that differ only in undeclared fields are
      // unequal.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode is 0 until computed. A hash that happens to come out as 0 is recomputed
      // on each call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41 and mixes in the descriptor's hash with factor 19. For each field it
      // multiplies by 37 and adds the field number, then multiplies by 53 and adds the value's
      // hash. unknownFields are mixed in last with factor 29. Overflow simply wraps, as int
      // arithmetic does in Java.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ID_FIELD_NUMBER;
      // Internal.hashLong folds a long into an int as (int) (value ^ (value >>> 32)), so an id of
      // 5 contributes 5.
      hash = (53 * hash) + Internal.hashLong(
          getId());
      hash = (37 * hash) + KEY_FIELD_NUMBER;
      hash = (53 * hash) + getKey().hashCode();
      hash = (37 * hash) + VERSION_FIELD_NUMBER;
      hash = (53 * hash) + getVersion().hashCode();
      hash = (37 * hash) + OWNER_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getOwner());
      hash = (37 * hash) + CONTENTTYPE_FIELD_NUMBER;
      hash = (53 * hash) + getContentType().hashCode();
      hash = (37 * hash) + CONTENTLENGTH_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getContentLength());
      hash = (37 * hash) + CONTENTLANGUAGE_FIELD_NUMBER;
      hash = (53 * hash) + getContentLanguage().hashCode();
      hash = (37 * hash) + BLOCKID_FIELD_NUMBER;
      hash = (53 * hash) + getBlockId().hashCode();
      hash = (37 * hash) + COMPRESSED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getCompressed());
      hash = (37 * hash) + ENCRYPTED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getEncrypted());
      hash = (37 * hash) + ENCRYPTIONTYPE_FIELD_NUMBER;
      // Enum slots contribute their raw number, which matches equals comparing raw numbers.
      hash = (53 * hash) + encryptionType_;
      hash = (37 * hash) + BUCKETGUID_FIELD_NUMBER;
      hash = (53 * hash) + getBucketGuid().hashCode();
      hash = (37 * hash) + BUCKETNAME_FIELD_NUMBER;
      hash = (53 * hash) + getBucketName().hashCode();
      hash = (37 * hash) + ETAG_FIELD_NUMBER;
      hash = (53 * hash) + getEtag().hashCode();
      hash = (37 * hash) + CREATEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCreatedAt());
      hash = (37 * hash) + UPDATEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getUpdatedAt());
      hash = (37 * hash) + COMPRESSIONTYPE_FIELD_NUMBER;
      hash = (53 * hash) + compressionType_;
      hash = (37 * hash) + COMPRESSEDLENGTH_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCompressedLength());
      hash = (37 * hash) + PARTITIONID_FIELD_NUMBER;
      hash = (53 * hash) + getPartitionId();
      hash = (37 * hash) + RESOURCEID_FIELD_NUMBER;
      hash = (53 * hash) + getResourceId().hashCode();
      hash = (37 * hash) + USERMETALENGTH_FIELD_NUMBER;
      hash = (53 * hash) + getUserMetaLength();
      hash = (37 * hash) + BIGFILE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getBigFile());
      hash = (37 * hash) + UPLOADEDBY_FIELD_NUMBER;
      hash = (53 * hash) + getUploadedBy().hashCode();
      hash = (37 * hash) + TTL_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTtl());
      hash = (37 * hash) + CONTENTCHECKSUM_FIELD_NUMBER;
      hash = (53 * hash) + getContentChecksum().hashCode();
      hash = (37 * hash) + UPLOADEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getUploadedAt());
      hash = (37 * hash) + STORAGECLASS_FIELD_NUMBER;
      hash = (53 * hash) + storageClass_;
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static ZOSObject parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Parsing from bytes, a ByteBuffer or a ByteString reports malformed input, including
      // invalid UTF-8 in a string field, as InvalidProtocolBufferException.
      return PARSER.parseFrom(data);
    }
    public static ZOSObject parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ZOSObject parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ZOSObject parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ZOSObject parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ZOSObject parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ZOSObject parseFrom(InputStream input)
        throws IOException {
      // parseWithIOException passes stream errors through as IOException rather than wrapping
      // them. It treats the rest of the stream as one message, so the stream must hold only this
      // message.
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ZOSObject parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ZOSObject parseDelimitedFrom(InputStream input)
        throws IOException {
      // The delimited form first reads a varint byte count and then parses exactly that many
      // bytes. This lets several messages be read one after another from the same stream.
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static ZOSObject parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static ZOSObject parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ZOSObject parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Without a parent, this is the same as newBuilder.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Because the receiver is DEFAULT_INSTANCE, toBuilder returns a plain new Builder, so every
      // field starts at its default.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ZOSObject prototype) {
      // Copies the prototype's non-default fields into a fresh builder via mergeFrom(ZOSObject).
      // Fields the prototype holds at their default are already default in the fresh builder, so
      // the result matches the prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance skips a merge that would change nothing. Any other message is copied
      // by mergeFrom into a new, empty builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A builder created with a parent reports its changes to that parent through onChanged.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code ZOSObject}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:ZOSObject)
        ZOSObjectOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return ZOSObjectProto.internal_static_ZOSObject_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ZOSObjectProto.internal_static_ZOSObject_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ZOSObject.class, ZOSObject.Builder.class);
      }

      // Construct using ZOSObjectProto.ZOSObject.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (ZOSObject.alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // super.clear resets what the library builder holds, including unknown fields. The
        // declared fields are then set back to the same defaults that the message's no-arg
        // constructor uses.
        super.clear();
        id_ = 0L;

        key_ = "";

        version_ = "";

        owner_ = 0L;

        contentType_ = "";

        contentLength_ = 0L;

        contentLanguage_ = "";

        blockId_ = "";

        compressed_ = false;

        encrypted_ = false;

        encryptionType_ = 0;

        bucketGuid_ = "";

        bucketName_ = "";

        etag_ = "";

        createdAt_ = 0L;

        updatedAt_ = 0L;

        compressionType_ = 0;

        compressedLength_ = 0L;

        partitionId_ = 0;

        resourceId_ = "";

        userMetaLength_ = 0;

        bigFile_ = false;

        uploadedBy_ = "";

        ttl_ = 0L;

        contentChecksum_ = "";

        uploadedAt_ = 0L;

        storageClass_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return ZOSObjectProto.internal_static_ZOSObject_descriptor;
      }

      @Override
      public ZOSObject getDefaultInstanceForType() {
        return ZOSObject.getDefaultInstance();
      }

      @Override
      public ZOSObject build() {
        // Copies the fields through buildPartial, then applies the message's isInitialized check
        // and throws the library's uninitialized-message exception if the check fails.
        ZOSObject result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ZOSObject buildPartial() {
        // The new message takes the builder's unknown fields through its constructor and every
        // declared field by plain assignment. String slots share the builder's String or
        // ByteString, which works because both types are immutable. Later builder changes replace
        // the builder's own references and leave the built message untouched.
        ZOSObject result = new ZOSObject(this);
        result.id_ = id_;
        result.key_ = key_;
        result.version_ = version_;
        result.owner_ = owner_;
        result.contentType_ = contentType_;
        result.contentLength_ = contentLength_;
        result.contentLanguage_ = contentLanguage_;
        result.blockId_ = blockId_;
        result.compressed_ = compressed_;
        result.encrypted_ = encrypted_;
        result.encryptionType_ = encryptionType_;
        result.bucketGuid_ = bucketGuid_;
        result.bucketName_ = bucketName_;
        result.etag_ = etag_;
        result.createdAt_ = createdAt_;
        result.updatedAt_ = updatedAt_;
        result.compressionType_ = compressionType_;
        result.compressedLength_ = compressedLength_;
        result.partitionId_ = partitionId_;
        result.resourceId_ = resourceId_;
        result.userMetaLength_ = userMetaLength_;
        result.bigFile_ = bigFile_;
        result.uploadedBy_ = uploadedBy_;
        result.ttl_ = ttl_;
        result.contentChecksum_ = contentChecksum_;
        result.uploadedAt_ = uploadedAt_;
        result.storageClass_ = storageClass_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // super.clone produces a second builder with the same contents; the cast only narrows the
        // library's return type. The reflective overrides below likewise add nothing except the
        // Builder return type for chaining.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A ZOSObject goes to the typed merge. Any other Message goes to the library's reflective
        // merge, which works field by field through descriptors and rejects a message of a
        // different type.
        if (other instanceof ZOSObject) {
          return mergeFrom((ZOSObject)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(ZOSObject other) {
        // Merging the default instance would copy nothing, so the method returns early and, unlike
        // the general path, does not call onChanged.
        if (other == ZOSObject.getDefaultInstance()) return this;
        // A field is copied only when the other message holds a non-default value, so merging can
        // set fields but never reset one to its default. For example, merging a message with id 0
        // into a builder with id 7 leaves the id at 7.
        if (other.getId() != 0L) {
          setId(other.getId());
        }
        if (!other.getKey().isEmpty()) {
          // Strings are copied as the raw slot, String or ByteString, so the merge neither decodes
          // nor encodes. onChanged is called directly because no setter is used here.
          key_ = other.key_;
          onChanged();
        }
        if (!other.getVersion().isEmpty()) {
          version_ = other.version_;
          onChanged();
        }
        if (other.getOwner() != 0L) {
          setOwner(other.getOwner());
        }
        if (!other.getContentType().isEmpty()) {
          contentType_ = other.contentType_;
          onChanged();
        }
        if (other.getContentLength() != 0L) {
          setContentLength(other.getContentLength());
        }
        if (!other.getContentLanguage().isEmpty()) {
          contentLanguage_ = other.contentLanguage_;
          onChanged();
        }
        if (!other.getBlockId().isEmpty()) {
          blockId_ = other.blockId_;
          onChanged();
        }
        if (other.getCompressed() != false) {
          setCompressed(other.getCompressed());
        }
        if (other.getEncrypted() != false) {
          setEncrypted(other.getEncrypted());
        }
        // Reads the raw number rather than the enum constant, so an unrecognized number such as 9
        // is copied as 9 instead of being lost.
        if (other.encryptionType_ != 0) {
          setEncryptionTypeValue(other.getEncryptionTypeValue());
        }
        if (!other.getBucketGuid().isEmpty()) {
          bucketGuid_ = other.bucketGuid_;
          onChanged();
        }
        if (!other.getBucketName().isEmpty()) {
          bucketName_ = other.bucketName_;
          onChanged();
        }
        if (!other.getEtag().isEmpty()) {
          etag_ = other.etag_;
          onChanged();
        }
        if (other.getCreatedAt() != 0L) {
          setCreatedAt(other.getCreatedAt());
        }
        if (other.getUpdatedAt() != 0L) {
          setUpdatedAt(other.getUpdatedAt());
        }
        if (other.compressionType_ != 0) {
          setCompressionTypeValue(other.getCompressionTypeValue());
        }
        if (other.getCompressedLength() != 0L) {
          setCompressedLength(other.getCompressedLength());
        }
        if (other.getPartitionId() != 0) {
          setPartitionId(other.getPartitionId());
        }
        if (!other.getResourceId().isEmpty()) {
          resourceId_ = other.resourceId_;
          onChanged();
        }
        if (other.getUserMetaLength() != 0) {
          setUserMetaLength(other.getUserMetaLength());
        }
        if (other.getBigFile() != false) {
          setBigFile(other.getBigFile());
        }
        if (!other.getUploadedBy().isEmpty()) {
          uploadedBy_ = other.uploadedBy_;
          onChanged();
        }
        if (other.getTtl() != 0L) {
          setTtl(other.getTtl());
        }
        if (!other.getContentChecksum().isEmpty()) {
          contentChecksum_ = other.contentChecksum_;
          onChanged();
        }
        if (other.getUploadedAt() != 0L) {
          setUploadedAt(other.getUploadedAt());
        }
        if (other.storageClass_ != 0) {
          setStorageClassValue(other.getStorageClassValue());
        }
        // Unknown fields are merged into the builder's set rather than replacing it. onChanged
        // then runs once more, even if nothing above changed.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Always true: ZOSObject has no required fields, so a builder can be built in any state.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        ZOSObject parsedMessage = null;
        try {
          // Parses a complete message from the stream and merges it into this builder. Fields
          // already set in the builder survive unless the input gives them a non-default value.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse error, the partly read message is taken from the exception and merged by
          // the finally block before the exception leaves, so the builder keeps every field read
          // before the bad input. unwrapIOException rethrows the original IOException when the
          // error was a wrapped stream failure.
          parsedMessage = (ZOSObject) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private long id_ ;
      /**
       * <code>int64 id = 1;</code>
       * @return The id.
       */
      @Override
      public long getId() {
        return id_;
      }
      /**
       * <code>int64 id = 1;</code>
       * @param value The id to set.
       * @return This builder for chaining.
       */
      public Builder setId(long value) {
        
        id_ = value;
        // onChanged tells a parent builder, if one was given, that this builder's contents
        // changed. Every setter and clear method in this Builder calls it.
        onChanged();
        return this;
      }
      /**
       * <code>int64 id = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearId() {
        
        id_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Starts as the empty string, the default. It holds a String or a ByteString depending on
       * whether setKey, setKeyBytes or a merge wrote it last, and the getters convert and cache as
       * the message's getters do.
       */
      private Object key_ = "";
      /**
       * <code>string key = 2;</code>
       * @return The key.
       */
      public String getKey() {
        Object ref = key_;
        // Bytes stored by setKeyBytes or copied in by mergeFrom are decoded on the first read, and
        // the String is kept for later reads.
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          key_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string key = 2;</code>
       * @return The bytes for key.
       */
      public ByteString
          getKeyBytes() {
        Object ref = key_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          key_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string key = 2;</code>
       * @param value The key to set.
       * @return This builder for chaining.
       */
      public Builder setKey(
          String value) {
        // Null is rejected with NullPointerException. An empty string is accepted and has the same
        // effect as clearKey, because writeTo omits empty strings.
        if (value == null) {
    throw new NullPointerException();
  }
  
        key_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string key = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearKey() {
        
        // Takes the default from the default instance, which holds the empty string.
        key_ = getDefaultInstance().getKey();
        onChanged();
        return this;
      }
      /**
       * <code>string key = 2;</code>
       * @param value The bytes for key to set.
       * @return This builder for chaining.
       */
      public Builder setKeyBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // checkByteStringIsUtf8 throws IllegalArgumentException for bytes that are not valid UTF-8, so
  // invalid bytes never reach the slot.
  checkByteStringIsUtf8(value);
        
        key_ = value;
        onChanged();
        return this;
      }

      private Object version_ = "";
      /**
       * <code>string version = 3;</code>
       * @return The version.
       */
      public String getVersion() {
        Object ref = version_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          version_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string version = 3;</code>
       * @return The bytes for version.
       */
      public ByteString
          getVersionBytes() {
        Object ref = version_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          version_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string version = 3;</code>
       * @param value The version to set.
       * @return This builder for chaining.
       */
      public Builder setVersion(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        version_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string version = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearVersion() {
        
        version_ = getDefaultInstance().getVersion();
        onChanged();
        return this;
      }
      /**
       * <code>string version = 3;</code>
       * @param value The bytes for version to set.
       * @return This builder for chaining.
       */
      public Builder setVersionBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        version_ = value;
        onChanged();
        return this;
      }

      private long owner_ ;
      /**
       * <code>int64 owner = 4;</code>
       * @return The owner.
       */
      @Override
      public long getOwner() {
        return owner_;
      }
      /**
       * <code>int64 owner = 4;</code>
       * @param value The owner to set.
       * @return This builder for chaining.
       */
      public Builder setOwner(long value) {
        
        owner_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 owner = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearOwner() {
        
        owner_ = 0L;
        onChanged();
        return this;
      }

      private Object contentType_ = "";
      /**
       * <code>string contentType = 5;</code>
       * @return The contentType.
       */
      public String getContentType() {
        Object ref = contentType_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          contentType_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string contentType = 5;</code>
       * @return The bytes for contentType.
       */
      public ByteString
          getContentTypeBytes() {
        Object ref = contentType_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          contentType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string contentType = 5;</code>
       * @param value The contentType to set.
       * @return This builder for chaining.
       */
      public Builder setContentType(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        contentType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string contentType = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearContentType() {
        
        contentType_ = getDefaultInstance().getContentType();
        onChanged();
        return this;
      }
      /**
       * <code>string contentType = 5;</code>
       * @param value The bytes for contentType to set.
       * @return This builder for chaining.
       */
      public Builder setContentTypeBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        contentType_ = value;
        onChanged();
        return this;
      }

      private long contentLength_ ;
      /**
       * <code>int64 contentLength = 6;</code>
       * @return The contentLength.
       */
      @Override
      public long getContentLength() {
        return contentLength_;
      }
      /**
       * <code>int64 contentLength = 6;</code>
       * @param value The contentLength to set.
       * @return This builder for chaining.
       */
      public Builder setContentLength(long value) {
        
        contentLength_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 contentLength = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearContentLength() {
        
        contentLength_ = 0L;
        onChanged();
        return this;
      }

      private Object contentLanguage_ = "";
      /**
       * <code>string contentLanguage = 7;</code>
       * @return The contentLanguage.
       */
      public String getContentLanguage() {
        Object ref = contentLanguage_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          contentLanguage_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string contentLanguage = 7;</code>
       * @return The bytes for contentLanguage.
       */
      public ByteString
          getContentLanguageBytes() {
        Object ref = contentLanguage_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          contentLanguage_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string contentLanguage = 7;</code>
       * @param value The contentLanguage to set.
       * @return This builder for chaining.
       */
      public Builder setContentLanguage(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        contentLanguage_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string contentLanguage = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearContentLanguage() {
        
        contentLanguage_ = getDefaultInstance().getContentLanguage();
        onChanged();
        return this;
      }
      /**
       * <code>string contentLanguage = 7;</code>
       * @param value The bytes for contentLanguage to set.
       * @return This builder for chaining.
       */
      public Builder setContentLanguageBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        contentLanguage_ = value;
        onChanged();
        return this;
      }

      private Object blockId_ = "";
      /**
       * <code>string blockId = 8;</code>
       * @return The blockId.
       */
      public String getBlockId() {
        Object ref = blockId_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          blockId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string blockId = 8;</code>
       * @return The bytes for blockId.
       */
      public ByteString
          getBlockIdBytes() {
        Object ref = blockId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          blockId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string blockId = 8;</code>
       * @param value The blockId to set.
       * @return This builder for chaining.
       */
      public Builder setBlockId(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        blockId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string blockId = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearBlockId() {
        
        blockId_ = getDefaultInstance().getBlockId();
        onChanged();
        return this;
      }
      /**
       * <code>string blockId = 8;</code>
       * @param value The bytes for blockId to set.
       * @return This builder for chaining.
       */
      public Builder setBlockIdBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        blockId_ = value;
        onChanged();
        return this;
      }

      private boolean compressed_ ;
      /**
       * <code>bool compressed = 9;</code>
       * @return The compressed.
       */
      @Override
      public boolean getCompressed() {
        return compressed_;
      }
      /**
       * <code>bool compressed = 9;</code>
       * @param value The compressed to set.
       * @return This builder for chaining.
       */
      public Builder setCompressed(boolean value) {
        
        compressed_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bool compressed = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearCompressed() {
        
        compressed_ = false;
        onChanged();
        return this;
      }

      private boolean encrypted_ ;
      /**
       * <code>bool encrypted = 10;</code>
       * @return The encrypted.
       */
      @Override
      public boolean getEncrypted() {
        return encrypted_;
      }
      /**
       * <code>bool encrypted = 10;</code>
       * @param value The encrypted to set.
       * @return This builder for chaining.
       */
      public Builder setEncrypted(boolean value) {
        
        encrypted_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bool encrypted = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearEncrypted() {
        
        encrypted_ = false;
        onChanged();
        return this;
      }

      private int encryptionType_ = 0;
      /**
       * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
       * @return The enum numeric value on the wire for encryptionType.
       */
      @Override public int getEncryptionTypeValue() {
        return encryptionType_;
      }
      /**
       * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
       * @param value The enum numeric value on the wire for encryptionType to set.
       * @return This builder for chaining.
       */
      public Builder setEncryptionTypeValue(int value) {
        
        // Stores any number without validation. After setEncryptionTypeValue(7), getEncryptionType
        // returns UNRECOGNIZED, and the built message writes 7.
        encryptionType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
       * @return The encryptionType.
       */
      @Override
      public EncryptionType getEncryptionType() {
        EncryptionType result = EncryptionType.valueOf(encryptionType_);
        return result == null ? EncryptionType.UNRECOGNIZED : result;
      }
      /**
       * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
       * @param value The encryptionType to set.
       * @return This builder for chaining.
       */
      public Builder setEncryptionType(EncryptionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        
        // getNumber throws IllegalArgumentException for UNRECOGNIZED, so passing that constant
        // fails before the field is touched, and the previous value stays.
        encryptionType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
       * @return This builder for chaining.
       */
      public Builder clearEncryptionType() {
        
        // 0 is the number of NONE, the default, which writeTo omits.
        encryptionType_ = 0;
        onChanged();
        return this;
      }

      private Object bucketGuid_ = "";
      /**
       * <code>string bucketGuid = 12;</code>
       * @return The bucketGuid.
       */
      public String getBucketGuid() {
        Object ref = bucketGuid_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          bucketGuid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string bucketGuid = 12;</code>
       * @return The bytes for bucketGuid.
       */
      public ByteString
          getBucketGuidBytes() {
        Object ref = bucketGuid_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          bucketGuid_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string bucketGuid = 12;</code>
       * @param value The bucketGuid to set.
       * @return This builder for chaining.
       */
      public Builder setBucketGuid(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        bucketGuid_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string bucketGuid = 12;</code>
       * @return This builder for chaining.
       */
      public Builder clearBucketGuid() {
        
        bucketGuid_ = getDefaultInstance().getBucketGuid();
        onChanged();
        return this;
      }
      /**
       * <code>string bucketGuid = 12;</code>
       * @param value The bytes for bucketGuid to set.
       * @return This builder for chaining.
       */
      public Builder setBucketGuidBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        bucketGuid_ = value;
        onChanged();
        return this;
      }

      private Object bucketName_ = "";
      /**
       * <code>string bucketName = 13;</code>
       * @return The bucketName.
       */
      public String getBucketName() {
        Object ref = bucketName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          bucketName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string bucketName = 13;</code>
       * @return The bytes for bucketName.
       */
      public ByteString
          getBucketNameBytes() {
        Object ref = bucketName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          bucketName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string bucketName = 13;</code>
       * @param value The bucketName to set.
       * @return This builder for chaining.
       */
      public Builder setBucketName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        bucketName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string bucketName = 13;</code>
       * @return This builder for chaining.
       */
      public Builder clearBucketName() {
        
        bucketName_ = getDefaultInstance().getBucketName();
        onChanged();
        return this;
      }
      /**
       * <code>string bucketName = 13;</code>
       * @param value The bytes for bucketName to set.
       * @return This builder for chaining.
       */
      public Builder setBucketNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        bucketName_ = value;
        onChanged();
        return this;
      }

      private Object etag_ = "";
      /**
       * <code>string etag = 14;</code>
       * @return The etag.
       */
      public String getEtag() {
        Object ref = etag_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          etag_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string etag = 14;</code>
       * @return The bytes for etag.
       */
      public ByteString
          getEtagBytes() {
        Object ref = etag_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          etag_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string etag = 14;</code>
       * @param value The etag to set.
       * @return This builder for chaining.
       */
      public Builder setEtag(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        etag_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string etag = 14;</code>
       * @return This builder for chaining.
       */
      public Builder clearEtag() {
        
        etag_ = getDefaultInstance().getEtag();
        onChanged();
        return this;
      }
      /**
       * <code>string etag = 14;</code>
       * @param value The bytes for etag to set.
       * @return This builder for chaining.
       */
      public Builder setEtagBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        etag_ = value;
        onChanged();
        return this;
      }

      private long createdAt_ ;
      /**
       * <code>int64 createdAt = 15;</code>
       * @return The createdAt.
       */
      @Override
      public long getCreatedAt() {
        return createdAt_;
      }
      /**
       * <code>int64 createdAt = 15;</code>
       * @param value The createdAt to set.
       * @return This builder for chaining.
       */
      public Builder setCreatedAt(long value) {
        
        createdAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 createdAt = 15;</code>
       * @return This builder for chaining.
       */
      public Builder clearCreatedAt() {
        
        createdAt_ = 0L;
        onChanged();
        return this;
      }

      private long updatedAt_ ;
      /**
       * <code>int64 updatedAt = 16;</code>
       * @return The updatedAt.
       */
      @Override
      public long getUpdatedAt() {
        return updatedAt_;
      }
      /**
       * <code>int64 updatedAt = 16;</code>
       * @param value The updatedAt to set.
       * @return This builder for chaining.
       */
      public Builder setUpdatedAt(long value) {
        
        updatedAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 updatedAt = 16;</code>
       * @return This builder for chaining.
       */
      public Builder clearUpdatedAt() {
        
        updatedAt_ = 0L;
        onChanged();
        return this;
      }

      private int compressionType_ = 0;
      /**
       * <code>.ZOSObject.CompressionType compressionType = 17;</code>
       * @return The enum numeric value on the wire for compressionType.
       */
      @Override public int getCompressionTypeValue() {
        return compressionType_;
      }
      /**
       * <code>.ZOSObject.CompressionType compressionType = 17;</code>
       * @param value The enum numeric value on the wire for compressionType to set.
       * @return This builder for chaining.
       */
      public Builder setCompressionTypeValue(int value) {
        
        compressionType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.ZOSObject.CompressionType compressionType = 17;</code>
       * @return The compressionType.
       */
      @Override
      public CompressionType getCompressionType() {
        CompressionType result = CompressionType.valueOf(compressionType_);
        return result == null ? CompressionType.UNRECOGNIZED : result;
      }
      /**
       * <code>.ZOSObject.CompressionType compressionType = 17;</code>
       * @param value The compressionType to set.
       * @return This builder for chaining.
       */
      public Builder setCompressionType(CompressionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        
        compressionType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.ZOSObject.CompressionType compressionType = 17;</code>
       * @return This builder for chaining.
       */
      public Builder clearCompressionType() {
        
        compressionType_ = 0;
        onChanged();
        return this;
      }

      private long compressedLength_ ;
      /**
       * <code>int64 compressedLength = 18;</code>
       * @return The compressedLength.
       */
      @Override
      public long getCompressedLength() {
        return compressedLength_;
      }
      /**
       * <code>int64 compressedLength = 18;</code>
       * @param value The compressedLength to set.
       * @return This builder for chaining.
       */
      public Builder setCompressedLength(long value) {
        
        compressedLength_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 compressedLength = 18;</code>
       * @return This builder for chaining.
       */
      public Builder clearCompressedLength() {
        
        compressedLength_ = 0L;
        onChanged();
        return this;
      }

      private int partitionId_ ;
      /**
       * <code>int32 partitionId = 19;</code>
       * @return The partitionId.
       */
      @Override
      public int getPartitionId() {
        return partitionId_;
      }
      /**
       * <code>int32 partitionId = 19;</code>
       * @param value The partitionId to set.
       * @return This builder for chaining.
       */
      public Builder setPartitionId(int value) {
        
        // Any int is accepted. Because writeTo skips 0, setting 0 encodes the same as calling
        // clearPartitionId.
        partitionId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 partitionId = 19;</code>
       * @return This builder for chaining.
       */
      public Builder clearPartitionId() {
        
        partitionId_ = 0;
        onChanged();
        return this;
      }

      private Object resourceId_ = "";
      /**
       * <code>string resourceId = 20;</code>
       * @return The resourceId.
       */
      public String getResourceId() {
        Object ref = resourceId_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          resourceId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string resourceId = 20;</code>
       * @return The bytes for resourceId.
       */
      public ByteString
          getResourceIdBytes() {
        Object ref = resourceId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          resourceId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string resourceId = 20;</code>
       * @param value The resourceId to set.
       * @return This builder for chaining.
       */
      public Builder setResourceId(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        resourceId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string resourceId = 20;</code>
       * @return This builder for chaining.
       */
      public Builder clearResourceId() {
        
        resourceId_ = getDefaultInstance().getResourceId();
        onChanged();
        return this;
      }
      /**
       * <code>string resourceId = 20;</code>
       * @param value The bytes for resourceId to set.
       * @return This builder for chaining.
       */
      public Builder setResourceIdBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        resourceId_ = value;
        onChanged();
        return this;
      }

      private int userMetaLength_ ;
      /**
       * <code>int32 userMetaLength = 21;</code>
       * @return The userMetaLength.
       */
      @Override
      public int getUserMetaLength() {
        return userMetaLength_;
      }
      /**
       * <code>int32 userMetaLength = 21;</code>
       * @param value The userMetaLength to set.
       * @return This builder for chaining.
       */
      public Builder setUserMetaLength(int value) {
        
        userMetaLength_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 userMetaLength = 21;</code>
       * @return This builder for chaining.
       */
      public Builder clearUserMetaLength() {
        
        userMetaLength_ = 0;
        onChanged();
        return this;
      }

      private boolean bigFile_ ;
      /**
       * <code>bool bigFile = 22;</code>
       * @return The bigFile.
       */
      @Override
      public boolean getBigFile() {
        return bigFile_;
      }
      /**
       * <code>bool bigFile = 22;</code>
       * @param value The bigFile to set.
       * @return This builder for chaining.
       */
      public Builder setBigFile(boolean value) {
        
        bigFile_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bool bigFile = 22;</code>
       * @return This builder for chaining.
       */
      public Builder clearBigFile() {
        
        bigFile_ = false;
        onChanged();
        return this;
      }

      private Object uploadedBy_ = "";
      /**
       * <code>string uploadedBy = 23;</code>
       * @return The uploadedBy.
       */
      public String getUploadedBy() {
        Object ref = uploadedBy_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          uploadedBy_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string uploadedBy = 23;</code>
       * @return The bytes for uploadedBy.
       */
      public ByteString
          getUploadedByBytes() {
        Object ref = uploadedBy_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          uploadedBy_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string uploadedBy = 23;</code>
       * @param value The uploadedBy to set.
       * @return This builder for chaining.
       */
      public Builder setUploadedBy(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        uploadedBy_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string uploadedBy = 23;</code>
       * @return This builder for chaining.
       */
      public Builder clearUploadedBy() {
        
        uploadedBy_ = getDefaultInstance().getUploadedBy();
        onChanged();
        return this;
      }
      /**
       * <code>string uploadedBy = 23;</code>
       * @param value The bytes for uploadedBy to set.
       * @return This builder for chaining.
       */
      public Builder setUploadedByBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        uploadedBy_ = value;
        onChanged();
        return this;
      }

      private long ttl_ ;
      /**
       * <code>int64 ttl = 24;</code>
       * @return The ttl.
       */
      @Override
      public long getTtl() {
        return ttl_;
      }
      /**
       * <code>int64 ttl = 24;</code>
       * @param value The ttl to set.
       * @return This builder for chaining.
       */
      public Builder setTtl(long value) {
        
        // The value is stored as given, with no range check. A negative ttl is kept and is encoded
        // as a ten-byte varint.
        ttl_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 ttl = 24;</code>
       * @return This builder for chaining.
       */
      public Builder clearTtl() {
        
        ttl_ = 0L;
        onChanged();
        return this;
      }

      private Object contentChecksum_ = "";
      /**
       * <code>string contentChecksum = 25;</code>
       * @return The contentChecksum.
       */
      public String getContentChecksum() {
        Object ref = contentChecksum_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          contentChecksum_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string contentChecksum = 25;</code>
       * @return The bytes for contentChecksum.
       */
      public ByteString
          getContentChecksumBytes() {
        Object ref = contentChecksum_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          contentChecksum_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string contentChecksum = 25;</code>
       * @param value The contentChecksum to set.
       * @return This builder for chaining.
       */
      public Builder setContentChecksum(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        contentChecksum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string contentChecksum = 25;</code>
       * @return This builder for chaining.
       */
      public Builder clearContentChecksum() {
        
        contentChecksum_ = getDefaultInstance().getContentChecksum();
        onChanged();
        return this;
      }
      /**
       * <code>string contentChecksum = 25;</code>
       * @param value The bytes for contentChecksum to set.
       * @return This builder for chaining.
       */
      public Builder setContentChecksumBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        contentChecksum_ = value;
        onChanged();
        return this;
      }

      private long uploadedAt_ ;
      /**
       * <code>int64 uploadedAt = 26;</code>
       * @return The uploadedAt.
       */
      @Override
      public long getUploadedAt() {
        return uploadedAt_;
      }
      /**
       * <code>int64 uploadedAt = 26;</code>
       * @param value The uploadedAt to set.
       * @return This builder for chaining.
       */
      public Builder setUploadedAt(long value) {
        
        uploadedAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 uploadedAt = 26;</code>
       * @return This builder for chaining.
       */
      public Builder clearUploadedAt() {
        
        uploadedAt_ = 0L;
        onChanged();
        return this;
      }

      private int storageClass_ = 0;
      /**
       * <code>.ZOSObject.StorageClass storageClass = 27;</code>
       * @return The enum numeric value on the wire for storageClass.
       */
      @Override public int getStorageClassValue() {
        return storageClass_;
      }
      /**
       * <code>.ZOSObject.StorageClass storageClass = 27;</code>
       * @param value The enum numeric value on the wire for storageClass to set.
       * @return This builder for chaining.
       */
      public Builder setStorageClassValue(int value) {
        
        storageClass_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.ZOSObject.StorageClass storageClass = 27;</code>
       * @return The storageClass.
       */
      @Override
      public StorageClass getStorageClass() {
        // A builder holding 1 gives ARCHIVE. Any number other than 0 or 1 gives UNRECOGNIZED,
        // while getStorageClassValue returns the number itself.
        StorageClass result = StorageClass.valueOf(storageClass_);
        return result == null ? StorageClass.UNRECOGNIZED : result;
      }
      /**
       * <code>.ZOSObject.StorageClass storageClass = 27;</code>
       * @param value The storageClass to set.
       * @return This builder for chaining.
       */
      public Builder setStorageClass(StorageClass value) {
        if (value == null) {
          throw new NullPointerException();
        }
        
        storageClass_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.ZOSObject.StorageClass storageClass = 27;</code>
       * @return This builder for chaining.
       */
      public Builder clearStorageClass() {
        
        storageClass_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // The given set replaces the unknown fields the builder holds. mergeUnknownFields below
        // combines the two sets instead, and mergeFrom(ZOSObject) uses that one.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:ZOSObject)
    }

    // @@protoc_insertion_point(class_scope:ZOSObject)
    private static final ZOSObject DEFAULT_INSTANCE;
    static {
      // The shared default instance, built with the no-arg constructor when ZOSObject loads.
      // newBuilder, the shortcut in toBuilder and the early return in mergeFrom all compare
      // against this exact object.
      DEFAULT_INSTANCE = new ZOSObject();
    }

    public static ZOSObject getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * The parser behind every parseFrom overload and Builder.mergeFrom. parsePartialFrom just runs
     * the parsing constructor, and AbstractParser builds its other entry points, for arrays,
     * buffers and streams, on top of it.
     */
    private static final Parser<ZOSObject>
        PARSER = new AbstractParser<ZOSObject>() {
      @Override
      public ZOSObject parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new ZOSObject(input, extensionRegistry);
      }
    };

    /**
     * parser() and getParserForType return the same shared PARSER.
     */
    public static Parser<ZOSObject> parser() {
      return PARSER;
    }

    @Override
    public Parser<ZOSObject> getParserForType() {
      return PARSER;
    }

    @Override
    public ZOSObject getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view implemented by both ZOSObject and its Builder, so code that only reads fields
   * can accept either. Each string field has a String getter and a ByteString getter, and each
   * enum field has a constant getter and a raw-number getter.
   */
  public interface ZOSObjectOrBuilder extends
      // @@protoc_insertion_point(interface_extends:ZOSObject)
      MessageOrBuilder {

    /**
     * <code>int64 id = 1;</code>
     * @return The id.
     */
    long getId();

    /**
     * <code>string key = 2;</code>
     * @return The key.
     */
    String getKey();
    /**
     * <code>string key = 2;</code>
     * @return The bytes for key.
     */
    ByteString
        getKeyBytes();

    /**
     * <code>string version = 3;</code>
     * @return The version.
     */
    String getVersion();
    /**
     * <code>string version = 3;</code>
     * @return The bytes for version.
     */
    ByteString
        getVersionBytes();

    /**
     * <code>int64 owner = 4;</code>
     * @return The owner.
     */
    long getOwner();

    /**
     * <code>string contentType = 5;</code>
     * @return The contentType.
     */
    String getContentType();
    /**
     * <code>string contentType = 5;</code>
     * @return The bytes for contentType.
     */
    ByteString
        getContentTypeBytes();

    /**
     * <code>int64 contentLength = 6;</code>
     * @return The contentLength.
     */
    long getContentLength();

    /**
     * <code>string contentLanguage = 7;</code>
     * @return The contentLanguage.
     */
    String getContentLanguage();
    /**
     * <code>string contentLanguage = 7;</code>
     * @return The bytes for contentLanguage.
     */
    ByteString
        getContentLanguageBytes();

    /**
     * <code>string blockId = 8;</code>
     * @return The blockId.
     */
    String getBlockId();
    /**
     * <code>string blockId = 8;</code>
     * @return The bytes for blockId.
     */
    ByteString
        getBlockIdBytes();

    /**
     * <code>bool compressed = 9;</code>
     * @return The compressed.
     */
    boolean getCompressed();

    /**
     * <code>bool encrypted = 10;</code>
     * @return The encrypted.
     */
    boolean getEncrypted();

    /**
     * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
     * @return The enum numeric value on the wire for encryptionType.
     */
    int getEncryptionTypeValue();
    /**
     * <code>.ZOSObject.EncryptionType encryptionType = 11;</code>
     * @return The encryptionType.
     */
    ZOSObject.EncryptionType getEncryptionType();

    /**
     * <code>string bucketGuid = 12;</code>
     * @return The bucketGuid.
     */
    String getBucketGuid();
    /**
     * <code>string bucketGuid = 12;</code>
     * @return The bytes for bucketGuid.
     */
    ByteString
        getBucketGuidBytes();

    /**
     * <code>string bucketName = 13;</code>
     * @return The bucketName.
     */
    String getBucketName();
    /**
     * <code>string bucketName = 13;</code>
     * @return The bytes for bucketName.
     */
    ByteString
        getBucketNameBytes();

    /**
     * <code>string etag = 14;</code>
     * @return The etag.
     */
    String getEtag();
    /**
     * <code>string etag = 14;</code>
     * @return The bytes for etag.
     */
    ByteString
        getEtagBytes();

    /**
     * <code>int64 createdAt = 15;</code>
     * @return The createdAt.
     */
    long getCreatedAt();

    /**
     * <code>int64 updatedAt = 16;</code>
     * @return The updatedAt.
     */
    long getUpdatedAt();

    /**
     * <code>.ZOSObject.CompressionType compressionType = 17;</code>
     * @return The enum numeric value on the wire for compressionType.
     */
    int getCompressionTypeValue();
    /**
     * <code>.ZOSObject.CompressionType compressionType = 17;</code>
     * @return The compressionType.
     */
    ZOSObject.CompressionType getCompressionType();

    /**
     * <code>int64 compressedLength = 18;</code>
     * @return The compressedLength.
     */
    long getCompressedLength();

    /**
     * <code>int32 partitionId = 19;</code>
     * @return The partitionId.
     */
    int getPartitionId();

    /**
     * <code>string resourceId = 20;</code>
     * @return The resourceId.
     */
    String getResourceId();
    /**
     * <code>string resourceId = 20;</code>
     * @return The bytes for resourceId.
     */
    ByteString
        getResourceIdBytes();

    /**
     * <code>int32 userMetaLength = 21;</code>
     * @return The userMetaLength.
     */
    int getUserMetaLength();

    /**
     * <code>bool bigFile = 22;</code>
     * @return The bigFile.
     */
    boolean getBigFile();

    /**
     * <code>string uploadedBy = 23;</code>
     * @return The uploadedBy.
     */
    String getUploadedBy();
    /**
     * <code>string uploadedBy = 23;</code>
     * @return The bytes for uploadedBy.
     */
    ByteString
        getUploadedByBytes();

    /**
     * <code>int64 ttl = 24;</code>
     * @return The ttl.
     */
    long getTtl();

    /**
     * <code>string contentChecksum = 25;</code>
     * @return The contentChecksum.
     */
    String getContentChecksum();
    /**
     * <code>string contentChecksum = 25;</code>
     * @return The bytes for contentChecksum.
     */
    ByteString
        getContentChecksumBytes();

    /**
     * <code>int64 uploadedAt = 26;</code>
     * @return The uploadedAt.
     */
    long getUploadedAt();

    /**
     * <code>.ZOSObject.StorageClass storageClass = 27;</code>
     * @return The enum numeric value on the wire for storageClass.
     */
    int getStorageClassValue();
    /**
     * <code>.ZOSObject.StorageClass storageClass = 27;</code>
     * @return The storageClass.
     */
    ZOSObject.StorageClass getStorageClass();
  }

  /**
   * Set once by the static block below and read by both getDescriptor methods. The accessor table
   * next to it backs reflective field access for the message and the Builder.
   */
  private static final Descriptors.Descriptor
    internal_static_ZOSObject_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable internal_static_ZOSObject_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once in the static block that follows. Class initialization finishes that block
   * before getDescriptor can return the value.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor, split across two string literals. The library joins the pieces
    // and parses them into a FileDescriptor.
    String[] descriptorData = {
      "\n\025proto/ZOSObject.proto\"\223\006\n\tZOSObject\022\n" +
      "\n\002id\030\001 \001(\003\022\013\n\003key\030\002 \001(\t\022\017\n\007version\030\003 \001(" +
      "\t\022\r\n\005owner\030\004 \001(\003\022\023\n\013contentType\030\005 \001(\t\022\025" +
      "\n\rcontentLength\030\006 \001(\003\022\027\n\017contentLanguag" +
      "e\030\007 \001(\t\022\017\n\007blockId\030\010 \001(\t\022\022\n\ncompressed\030" +
      "\t \001(\010\022\021\n\tencrypted\030\n \001(\010\0221\n\016encryptionT" +
      "ype\030\013 \001(\0162\031.ZOSObject.EncryptionType\022\022\n\n" +
      "bucketGuid\030\014 \001(\t\022\022\n\nbucketName\030\r \001(\t\022\014\n\004" +
      "etag\030\016 \001(\t\022\021\n\tcreatedAt\030\017 \001(\003\022\021\n\tupdate" +
      "dAt\030\020 \001(\003\0223\n\017compressionType\030\021 \001(\0162\032.ZO" +
      "SObject.CompressionType\022\030\n\020compressedLen" +
      "gth\030\022 \001(\003\022\023\n\013partitionId\030\023 \001(\005\022\022\n\nresour",
      "ceId\030\024 \001(\t\022\026\n\016userMetaLength\030\025 \001(\005\022\017\n\007bi" +
      "gFile\030\026 \001(\010\022\022\n\nuploadedBy\030\027 \001(\t\022\013\n\003ttl\030\030" +
      " \001(\003\022\027\n\017contentChecksum\030\031 \001(\t\022\022\n\nuploade" +
      "dAt\030\032 \001(\003\022-\n\014storageClass\030\033 \001(\0162\027.ZOSObj" +
      "ect.StorageClass\"2\n\016EncryptionType\022\010\n\004NO" +
      "NE\020\000\022\t\n\005SSE_C\020\001\022\013\n\007SSE_ZOS\020\002\"D\n\017Compress" +
      "ionType\022\022\n\016NOT_COMPRESSED\020\000\022\010\n\004GZIP\020\001\022\013\n" +
      "\007DEFLATE\020\002\022\006\n\002BR\020\003\")\n\014StorageClass\022\014\n\010ST" +
      "ANDARD\020\000\022\013\n\007ARCHIVE\020\001B)\n\025com.zoho.zos.pr" +
      "otobufB\016ZOSObjectProtoH\001b\006proto3"
    };
    // The empty array means no other file descriptors are supplied, so the descriptor is built
    // without resolving any names from other files.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Index 0 is the first message type in the file. Both getDescriptor methods in ZOSObject and
    // its Builder return this value.
    internal_static_ZOSObject_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name is combined with prefixes such as get, set and clear to find this class's methods
    // by reflection, so "Id" binds getId, setId and clearId. The names must follow the
    // descriptor's field order and match the method names exactly, or reflective access fails when
    // the table is first initialized.
    internal_static_ZOSObject_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_ZOSObject_descriptor,
        new String[] { "Id", "Key", "Version", "Owner", "ContentType", "ContentLength", "ContentLanguage", "BlockId", "Compressed", "Encrypted", "EncryptionType", "BucketGuid", "BucketName", "Etag", "CreatedAt", "UpdatedAt", "CompressionType", "CompressedLength", "PartitionId", "ResourceId", "UserMetaLength", "BigFile", "UploadedBy", "Ttl", "ContentChecksum", "UploadedAt", "StorageClass", });
  }


  // @@protoc_insertion_point(outer_class_scope)
}
