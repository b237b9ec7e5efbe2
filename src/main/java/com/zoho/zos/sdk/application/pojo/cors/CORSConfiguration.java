/*
 * Wraps a list of CorsRule entries that is read from and written to JSON under the key cors_rule;
 * the constructor stores the list that Validate.paramNotNull returns.
 */
package com.zoho.zos.sdk.application.pojo.cors;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class CORSConfiguration {

  private final List<CorsRule> corsRules;

  public CORSConfiguration(
      @JsonProperty("cors_rule") List<CorsRule> corsRules) {
    this.corsRules = Validate.paramNotNull(corsRules, "cors rules");
  }

  @JsonGetter("cors_rule")
  public List<CorsRule> corsRules() {
    return corsRules;
  }
}
