/* Stand-in of the host platform's MainEntityType, not the real one. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {

    private final String appId;
    private final DataEntityPropertyCollection properties;

    public MainEntityType(String appId, DataEntityPropertyCollection properties) {
        this.appId = appId;
        this.properties = properties;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public String getAppId() {
        return appId;
    }
}
