/*
 * Builds the request that sends a dataspace's common CORSConfiguration, with an optional update
 * flag. The dataspace id forms the endpoint.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;

public class PutCommonCorsHttpRequest extends AbstractPutCorsHttpRequest {
    
    private final String dataspaceId;
    
    public PutCommonCorsHttpRequest(String dataspaceId, AuthInfo authInfo, String service, String stratusServerUrl, CORSConfiguration corsConfiguration) {
        // The superclass expects service and URL first, then authInfo; since service and URL are
        // both strings, mixing them up would not be caught at compile time.
        super(service, stratusServerUrl, authInfo, corsConfiguration);
        this.dataspaceId = dataspaceId;
    }
    
    /**
     * Forwards the caller's updateCors flag, unlike the five-argument form.
     */
    public PutCommonCorsHttpRequest(String dataspaceId, AuthInfo authInfo, String service, String stratusServerUrl, CORSConfiguration corsConfiguration, boolean updateCors) {
        super(service, stratusServerUrl, authInfo, corsConfiguration, updateCors);
        this.dataspaceId = dataspaceId;
    }

    @Override
    protected String getEndPoint() {
        // For id "ds1" this returns "storage/client/common-cors/ds1".
        return String.format("storage/client/common-cors/%s", dataspaceId);
    }

}
