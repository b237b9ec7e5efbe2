/*
 * Builds the request that reads a dataspace's common CORS rules, with the dataspace id as the
 * final path segment of the endpoint.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;

public class GetCommonCorsHttpRequest extends AbstractGetCorsHttpRequest {
    
    private final String dataspaceId;
    
    public GetCommonCorsHttpRequest(String dataspaceId, AuthInfo authInfo, String service, String stratusServerUrl) {
        super(authInfo, service, stratusServerUrl);
        this.dataspaceId = dataspaceId;
    }

    @Override
    protected String getEndPoint() {
        // For id "ds1" this returns "storage/client/common-cors/ds1", the same path the common
        // delete request uses.
        return String.format("storage/client/common-cors/%s", this.dataspaceId);
    }

}
