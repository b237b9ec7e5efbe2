/*
 * Wraps the IAM security signing call and offers a variant that never throws.
 */
package com.zoho.zos.sdk.application.auth;

import com.adventnet.iam.security.SecurityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil {

    private static final Logger LOG = Logger.getLogger(AuthUtil.class.getName());

    /**
     * Any exception is logged at SEVERE and swallowed; both that case and a null signature give
     * the empty string.
     */
    public static String getISCOrEmpty() {
        String sign = null;
        try {
            sign = getISCSignature();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error occurred while getting ISC Signature :: ", e);
        }
        return sign != null ? sign : "";
    }

    public static String getISCSignature() throws Exception {
        return SecurityUtil.sign();
    }
}
