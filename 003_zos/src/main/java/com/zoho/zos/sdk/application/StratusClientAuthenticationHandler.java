/*
 * Checks a service's client secret with the Stratus server by a GET to
 * storage/client/s/<serviceName>/verify, sending the ISC signature, the key in x-secret-key and
 * the shared User-Agent. authenticate returns true only for a 2xx reply, and false for a 401 or
 * any other status, logging a warning for the latter.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;
import com.zoho.stratus.http.HttpResponse;
import com.zoho.stratus.http.HttpStatus;
import com.zoho.stratus.http.Requests;
import com.zoho.stratus.http.exception.RequestsException;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.sdk.application.auth.AuthUtil;
import com.zoho.zos.sdk.application.exception.StratusClientAuthenticationException;

import java.util.logging.Logger;

public class StratusClientAuthenticationHandler extends AbstractBaseHttpRequest {

  private static final Logger LOG = Logger.getLogger(StratusClientAuthenticationHandler.class.getName());

  private final String clientKey;

  public StratusClientAuthenticationHandler(String clientKey, String serviceName,
                                            String stratusHost, HttpClient networkClient) {
    super(serviceName, stratusHost, networkClient);
    this.clientKey = clientKey;
  }

  boolean authenticate() {
    boolean authenticated = false;
    String host = stratusHost;
    if (!stratusHost.endsWith("/")) {
      host = stratusHost + "/";
    }

    String url = host + "storage/client/s/" + serviceName + "/verify";
    LOG.info("Stratus endpoint: " + url);
    String isc = AuthUtil.getISCOrEmpty();
    // Fails before any request when no ISC signature is available, whereas the bucket requests
    // send getISCOrEmpty's result unchecked.
    if (Strings.isNullOrEmpty(isc)) {
      throw new StratusClientAuthenticationException("can not execute the request because of invalid"
          + " ISC signature");
    }
    // Transport failures arrive as RequestsException and are rethrown as
    // StratusClientAuthenticationException, keeping the cause.
    try {
      HttpResponse response = Requests.get(url)
          .queryParam("iscsignature", isc)
          .header("x-secret-key", clientKey)
          .userAgent(getUserAgentInfo())
          .httpClient(networkClient)
          .await();

      if (response.status().is2xxSuccessful()) {
        authenticated = true;
      } else if (response.status() == HttpStatus.UNAUTHORIZED) {
        authenticated = false;
      } else {
        // Any status that is neither 2xx nor 401 also leaves the result false; only this warning
        // sets it apart.
        LOG.warning(":::Stratus server responded with <" + response.code() +
            "> which is not an expected response:::");
      }
    } catch (RequestsException e) {
      throw new StratusClientAuthenticationException(String.format("failed to authenticate client "
          + "because %s", e.getMessage()), e);
    }
    return authenticated;
  }
}
