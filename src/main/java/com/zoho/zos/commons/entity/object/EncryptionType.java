/*
 * Encryption modes, each with a fixed integer code. A static map filled once at class
 * initialisation converts a code back into its constant.
 */
package com.zoho.zos.commons.entity.object;

import java.util.HashMap;
import java.util.Map;

public enum EncryptionType {
    NONE(0),
    SSE_C(1),
    SSE_ZOS(2);

    private int type;
    private static Map<Integer, EncryptionType> types = new HashMap<>();

    static {
        for (EncryptionType encryptionType : values()) {
            types.put(encryptionType.getType(), encryptionType);
        }
    }

    EncryptionType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * An unknown code returns null; for example, 3 returns null.
     */
    public static EncryptionType getEncryptionType(int type) {
        return types.get(type);
    }
}
