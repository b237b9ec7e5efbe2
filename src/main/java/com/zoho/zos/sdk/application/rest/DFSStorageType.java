/*
 * Storage type for a DFS backend. It records a client type through a small builder and, when
 * asked, writes that type's value into a MetadataMessage as the enterprise client type.
 */
package com.zoho.zos.sdk.application.rest;

import com.adventnet.dfs.ClientType;
import com.zoho.stratus.bridge.MetadataMessage;

public class DFSStorageType implements StorageType {

    private ClientType clientType;

    public DFSStorageType(Builder builder) {
        this.clientType = builder.clientType;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Calls getValue on the stored client type, so an instance built without withClientType throws
     * NullPointerException here.
     */
    @Override
    public void setMetadataContext(MetadataMessage message) {
        message.setEnterpriseClientType(clientType.getValue());
    }

    public static class Builder {

        private ClientType clientType;

        public Builder withClientType(ClientType clientType) {
            this.clientType = clientType;
            return this;
        }

        public DFSStorageType build() {
            return new DFSStorageType(this);
        }

    }

}
