/*
 * Static helpers that get, check for and reserve the client common database schema. Each helper
 * delegates to the inherited schema utilities. The schema name comes from the configuration key
 * stratus.client.common.schema.name and defaults to StratusClientCommons.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.persistence.Persistence;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.exceptions.SchemaLookupException;
import com.zoho.zos.commons.persistence.ZOSPersistenceUtil;

public class ClientPersistenceUtil extends ZOSPersistenceUtil {

    private static final String CLIENT_COMMON_SCHEMA = "StratusClientCommons";

    public static Persistence getCommonsDB() throws SchemaLookupException {
        return getSchema(getCommonSchemaName());
    }

    public static boolean doesCommonsDBExist() {
        return doesSchemaExist(getCommonSchemaName());
    }

    /**
     * Reserves the common dataspace under the configured name and lets any exception propagate to
     * the caller.
     */
    public static void reserveCommonsDB() throws Exception {
        reserveCommonDataSpace(getCommonSchemaName());
    }

    private static String getCommonSchemaName() {
        return Configuration.getString("stratus.client.common.schema.name", CLIENT_COMMON_SCHEMA);
    }
}
