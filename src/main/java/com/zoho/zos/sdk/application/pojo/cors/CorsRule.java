/*
 * Models one CORS rule for JSON: origins, methods, request and exposed headers, a max age and a
 * credentials flag. Jackson builds instances through the annotated constructor and writes them
 * through the JsonGetter methods under snake_case keys. Code can instead use builder(), which
 * collects values into its own hash sets and passes them to the same constructor in build().
 */
package com.zoho.zos.sdk.application.pojo.cors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * Null sets are left out of serialized JSON; maxAgeSeconds and allowCredentials are primitives, so
 * they are always written, -1 included.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CorsRule {

  /**
   * Jackson's single-value feature lets a lone string such as "GET" be read as a one-element set;
   * the same holds for the other three sets.
   */
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  private final Set<String> allowedOrigins;

  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  private final Set<String> allowedMethods;

  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  private final Set<String> allowedHeaders;

  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  private final Set<String> exposeHeaders;

  private final int maxAgeSeconds;
  private final boolean allowCredentials;

  /**
   * A missing max age is stored as -1.
   */
  @JsonCreator
  public CorsRule(
      @JsonProperty("allowed_origin") Set<String> allowedOrigins,
      @JsonProperty("allowed_method") Set<String> allowedMethods,
      @JsonProperty("allowed_header") Set<String> allowedHeaders,
      @JsonProperty("expose_header") Set<String> exposeHeaders,
      @JsonProperty("max_age_seconds") Integer maxAgeSeconds,
      @JsonProperty("allow_credentials") boolean allowCredentials) {
    // Sets are stored as passed, not copied, and stay null when their key is absent from the JSON.
    this.allowedOrigins = allowedOrigins;
    this.allowedMethods = allowedMethods;
    this.allowedHeaders = allowedHeaders;
    this.exposeHeaders = exposeHeaders;
    this.maxAgeSeconds = maxAgeSeconds != null ? maxAgeSeconds : -1;
    // A missing allow_credentials key arrives as false, since the parameter is a primitive
    // boolean.
    this.allowCredentials = allowCredentials;
  }
  
  @JsonGetter("allowed_origin")
  public Set<String> allowedOrigins() {
    return this.allowedOrigins;
  }

  @JsonGetter("allowed_method")
  public Set<String> allowedMethods() {
    return this.allowedMethods;
  }

  @JsonGetter("allowed_header")
  public Set<String> allowedHeaders() {
    return this.allowedHeaders;
  }

  @JsonGetter("expose_header")
  public Set<String> exposeHeaders() {
    return this.exposeHeaders;
  }

  @JsonGetter("max_age_seconds")
  public int maxAgeSeconds() {
    return this.maxAgeSeconds;
  }

  @JsonGetter("allow_credentials")
  public boolean isAllowCredentials() {
    return this.allowCredentials;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    /**
     * Hash sets drop duplicate entries, so adding "GET" twice keeps one copy; sets that are never
     * filled reach the rule empty rather than null, and are therefore still serialized.
     */
    private final Set<String> allowedOrigins = new HashSet<>();
    private final Set<String> allowedMethods = new HashSet<>();
    private final Set<String> allowedHeaders = new HashSet<>();
    private final Set<String> exposeHeaders = new HashSet<>();
    /**
     * Left at 0 unless maxAgeSeconds is called; because the builder passes a plain int, built
     * rules never get the -1 used for a missing JSON value.
     */
    private int maxAgeSeconds = 0;
    private boolean allowCredentials = false;

    private Builder() {}

    public Builder allowedOrigins(Set<String> allowedOrigins) {
      this.allowedOrigins.addAll(Validate.notNull(allowedOrigins, "allowed origins"));
      return this;
    }

    public Builder allowedOrigin(String origin) {
      this.allowedOrigins.add(Validate.paramNotBlank(origin, "allowed origin"));
      return this;
    }

    public Builder allowedMethods(Set<String> allowedMethods) {
      this.allowedMethods.addAll(Validate.notNull(allowedMethods, "allowed methods"));
      return this;
    }

    public Builder allowedMethod(String method) {
      this.allowedMethods.add(Validate.paramNotBlank(method, "allowed method"));
      return this;
    }

    public Builder allowedHeaders(Set<String> allowedHeaders) {
      this.allowedHeaders.addAll(Validate.notNull(allowedHeaders, "allowed headers"));
      return this;
    }

    public Builder allowedHeader(String header) {
      this.allowedHeaders.add(Validate.paramNotBlank(header, "allowed header"));
      return this;
    }

    public Builder exposeHeaders(Set<String> exposeHeaders) {
      this.exposeHeaders.addAll(Validate.notNull(exposeHeaders, "exposed headers"));
      return this;
    }

    public Builder exposeHeader(String header) {
      this.exposeHeaders.add(Validate.paramNotBlank(header, "exposed header"));
      return this;
    }

    public Builder maxAgeSeconds(int maxAgeSeconds) {
      this.maxAgeSeconds = Validate.isPositive(maxAgeSeconds, "max-age");
      return this;
    }

    public Builder allowCredentials(boolean allowCredentials) {
      this.allowCredentials = allowCredentials;
      return this;
    }

    /**
     * The rule receives these same set objects, so adding to this builder after build also changes
     * rules already built.
     */
    public CorsRule build() {
      return new CorsRule(
          allowedOrigins,
          allowedMethods,
          allowedHeaders,
          exposeHeaders,
          maxAgeSeconds,
          allowCredentials);
    }
  }
}
