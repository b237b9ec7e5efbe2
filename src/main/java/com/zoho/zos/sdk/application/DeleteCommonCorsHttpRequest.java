/*
 * Builds the CORS delete request for a whole dataspace's common CORS rules, using the dataspace id
 * as the endpoint's final path segment.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;

public class DeleteCommonCorsHttpRequest extends AbstractDeleteCorsHttpRequest {
    
    private final String dataspaceId;
    
    public DeleteCommonCorsHttpRequest(String dataspaceId, AuthInfo authInfo, String service, String stratusServerUrl) {
        super(authInfo, service, stratusServerUrl);
        this.dataspaceId = dataspaceId;
    }

    @Override
    protected String getEndPoint() {
        // For dataspace id "ds1" this returns "storage/client/common-cors/ds1"; a null id would
        // format as "null".
        return String.format("storage/client/common-cors/%s", this.dataspaceId);
    }

}
