/*
 * Stand-in for the shared library's SITI18NParam: a translatable text (default text, resource id,
 * module) loaded through ResManager.
 */
package kd.sit.sitbp.common.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SITI18NParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    private final String resourceID;

    private final String systemType;

    public SITI18NParam(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public String loadKDString(Object... params) {
        return ResManager.loadKDString(description, resourceID, systemType, params);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
