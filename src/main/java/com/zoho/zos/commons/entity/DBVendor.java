/*
 * Maps a vendor string to MYSQL, POSTGRES or OTHER, ignoring case.
 */
package com.zoho.zos.commons.entity;

public enum DBVendor {
    MYSQL,POSTGRES,OTHER;

    public static DBVendor lookup(String dbvendor) {
        // Lowercasing lets "MySQL" match "mysql", and null is set aside because a switch on a null
        // String throws.
        dbvendor=(dbvendor!=null)?dbvendor.toLowerCase():null;
        if (dbvendor==null){
            return OTHER;
        }
        switch (dbvendor) {
            case "mysql":
                return MYSQL;
            case "postgres":
                return POSTGRES;
            default:
                return OTHER;
        }
    }
}
