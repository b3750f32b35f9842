/*
 * Stand-in for the platform's EntityType: the type of an entity or of one of its entries, with
 * the properties the schema file gives it.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private LocaleString displayName;

    private String parentKey;

    public EntityType(String name) {
        super(name);
        this.displayName = new LocaleString(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** For an entry kept apart from its record: the field of a row that holds the record's id. */
    public String getParentKey() {
        return parentKey;
    }

    void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    void setDisplayName(String displayName) {
        this.displayName = new LocaleString(displayName);
    }
}
