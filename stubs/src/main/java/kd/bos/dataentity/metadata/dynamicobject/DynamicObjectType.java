/*
 * Stand-in for the platform's DynamicObjectType: the type of a DynamicObject. It knows its name
 * and, for the entities described in the schema file, its properties, which of them reference
 * another entity and which hold entry rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, String> refEntities = new HashMap<>();

    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The type of an entity, as the metadata cache gives it. */
    public static DynamicObjectType of(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The entity that the named property references, or null when it is no reference. */
    public String getRefEntity(String property) {
        return refEntities.get(property);
    }

    public void addRefEntity(String property, String entity) {
        refEntities.put(property, entity);
    }

    public boolean isEntry(String property) {
        return entryTypes.containsKey(property);
    }

    public DynamicObjectType getEntryType(String property) {
        DynamicObjectType entryType = entryTypes.get(property);
        return entryType != null ? entryType : new DynamicObjectType(property);
    }

    public void addEntryType(String property, DynamicObjectType entryType) {
        entryTypes.put(property, entryType);
    }
}
