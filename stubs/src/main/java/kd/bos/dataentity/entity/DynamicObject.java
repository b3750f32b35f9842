/*
 * Stand-in for the platform's DynamicObject: a property bag with a type. Values are plain values,
 * references (another DynamicObject, or an id under "<name>_id") and entry collections. Dotted
 * paths such as "welfarepayer.number" or "sinsurtask.id" are read through the references.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The names of the values this object holds, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return type.isEntry(name) ? getDynamicObjectCollection(name) : null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object value = get(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if ("id".equals(rest)) {
            return value == null ? values.get(head + "_id") : value;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.getRefEntity(name.substring(0, name.length() - 3)) != null) {
            String refName = name.substring(0, name.length() - 3);
            set(refName, value);
            return;
        }
        String refEntity = type.getRefEntity(name);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            if (id == 0L) {
                value = null;
            } else {
                DynamicObject ref = new DynamicObject(DynamicObjectType.of(refEntity));
                ref.set("id", id);
                value = ref;
            }
        }
        if (value instanceof DynamicObject && values.get(name + "_id") != null) {
            values.remove(name + "_id");
        }
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (name.indexOf('.') > 0) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, rows);
        return rows;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
