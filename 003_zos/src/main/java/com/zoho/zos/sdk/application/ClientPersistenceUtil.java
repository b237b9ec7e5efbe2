/*
 * Binds the inherited schema helpers to the single StratusClientCommons schema, so callers can
 * look up, check for or reserve it without naming it; a failed lookup throws
 * SchemaLookupException.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.persistence.Persistence;
import com.zoho.zos.commons.exceptions.SchemaLookupException;
import com.zoho.zos.commons.persistence.ZOSPersistenceUtil;

public class ClientPersistenceUtil extends ZOSPersistenceUtil {

  private static final String CLIENT_COMMON_SCHEMA = "StratusClientCommons";

  public static Persistence getCommonsDB() throws SchemaLookupException {
    return getSchema(CLIENT_COMMON_SCHEMA);
  }

  public static boolean doesCommonsDBExist() {
    return doesSchemaExist(CLIENT_COMMON_SCHEMA);
  }

  public static void reserveCommonsDB() throws Exception {
    reserveCommonDataSpace(CLIENT_COMMON_SCHEMA);
  }
}
