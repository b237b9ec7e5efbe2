/*
 * Holds the service name, Stratus host and HTTP client shared by the request classes, and builds
 * their User-Agent value from the service name, Java version and operating system.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;

public abstract class AbstractBaseHttpRequest {
  protected final String serviceName;
  protected final String stratusHost;
  protected final HttpClient networkClient;

  public AbstractBaseHttpRequest(String serviceName, String stratusHost, HttpClient networkClient) {
    this.serviceName = serviceName;
    this.stratusHost = stratusHost;
    this.networkClient = networkClient;
  }

  /**
   * For service "mail" on Java 11 and Linux 5.4, this returns "mail-stratus-client/java-11; Linux
   * 5.4".
   */
  String getUserAgentInfo() {
    String platformInfo = System.getProperty("java.version") + "; " + getOSInformation();
    return serviceName + "-stratus-client/java-" + platformInfo;
  }

  private String getOSInformation() {
    return String.join(" ", System.getProperty("os.name"), System.getProperty("os.version"));
  }
}
