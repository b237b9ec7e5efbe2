/*
 * Converts metadata between a JSONObject and a flat "key=value;" string, in both directions.
 */
package com.zoho.zos.commons.entity.object;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MetadataTypeCasting {

    /**
     * A null object gives an empty string. An object holding a=1 gives "a=1;", with a trailing
     * semicolon. Pairs follow the JSONObject's key order.
     */
    public static String jsonObjectToString(JSONObject jsonMetadata) {
        StringBuilder metaAsString = new StringBuilder();
        if (jsonMetadata != null) {
            metaAsString = new StringBuilder();

            for (String key : jsonMetadata.keySet()) {
                metaAsString.append(key).append("=").append(jsonMetadata.get(key)).append(";");
            }
        }
        return metaAsString.toString();
    }

    /**
     * Null or empty input gives an empty JSONObject. In "a=1;b", b has no "=" and is stored with a
     * null value. For "a=b=c", only "b" is kept as the value. The trailing semicolon from the
     * writer yields no extra pair, since split drops trailing empty parts.
     */
    public static JSONObject stringToJsonObject(String stringMetadata) {
        JSONObject jsonMetadata = new JSONObject();
        if (stringMetadata != null && !stringMetadata.isEmpty()) {
            Map<String, String> map = new HashMap<>();
            String[] splitMeta = stringMetadata.split(";");

            for (String meta : splitMeta) {
                String[] stringMeta = meta.split("=");
                String key = stringMeta[0];
                String value = stringMeta.length > 1 ? stringMeta[1] : null;
                map.put(key, value);
            }
            jsonMetadata = new JSONObject(map);
        }
        return jsonMetadata;
    }
}
