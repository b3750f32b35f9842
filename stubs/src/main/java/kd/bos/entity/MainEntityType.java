/*
 * Stand-in for the platform's MainEntityType: the type of a whole entity, with its entries, and
 * whether its records keep time versions (history rows sharing a boid).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    private final Map<String, String> operationNames = new LinkedHashMap<>();

    private final Set<String> netCtrlOperations = new LinkedHashSet<>();

    private boolean history;

    private String[] auditStatus = {"status", "C", "A"};

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The fields of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : allEntities.values()) {
            for (IDataEntityProperty property : type.getProperties()) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
        return fields;
    }

    /** This entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The name of an operation of the entity; its key when the schema names none. */
    public String getOperationName(String opKey) {
        return operationNames.getOrDefault(opKey, opKey);
    }

    Map<String, String> getOperationNames() {
        return operationNames;
    }

    /** The operations that lock the records they work on against other such operations. */
    public Set<String> getNetCtrlOperations() {
        return netCtrlOperations;
    }

    /** The status field audit sets, its audited value and its unaudited value. */
    public String[] getAuditStatus() {
        return auditStatus;
    }

    void setAuditStatus(String field, String audited, String unaudited) {
        this.auditStatus = new String[] {field, audited, unaudited};
    }

    public boolean isHistory() {
        return history;
    }

    void setHistory(boolean history) {
        this.history = history;
    }
}
