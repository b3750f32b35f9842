/*
 * Stand-in for the platform's database: one in-memory store of entity records, keyed by entity
 * number and id. Saving assigns ids where they are 0 and keeps a copy whose references are held
 * by id; loading returns copies with those references resolved from the store. Writes made inside
 * a transaction (TX) are undone when it rolls back. fill(...) reads the JSON data file described
 * in the README.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;

public final class EntityStore {

    private static final int RESOLVE_DEPTH = 3;

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private EntityStore() {
    }

    /**
     * Saves the object (and its entry rows), assigning the ids that are 0; returns it. Over a
     * stored record, the object's values replace the stored ones and the others stay.
     */
    public static synchronized DynamicObject save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        assignIds(object);
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Long id = DynamicObject.toLong(object.getPkValue());
        DynamicObject previous = table.get(id);
        DynamicObject stored = copy(object, -1);
        if (previous != null) {
            Map<String, Object> merged = new LinkedHashMap<>(previous.getValues());
            for (Map.Entry<String, Object> field : stored.getValues().entrySet()) {
                String key = field.getKey();
                merged.remove(key + "_id");
                if (key.endsWith("_id")) {
                    merged.remove(key.substring(0, key.length() - 3));
                }
                merged.put(key, field.getValue());
            }
            stored.getValues().clear();
            stored.getValues().putAll(merged);
        }
        table.put(id, stored);
        TX.recordUndo(() -> restore(entity, id, previous));
        return object;
    }

    /**
     * Saves a record of an entity that keeps time versions. The current row (id == boid,
     * iscurrentversion "1") takes the record's data; so does the history row (iscurrentversion
     * "0", same boid) that starts on the record's bsed, or, when there is none, a new history row,
     * which ends the history row running at that date the day before. A new record is enabled and
     * in force ("enable" "1", "datastatus" "1") unless it says otherwise.
     */
    public static synchronized DynamicObject saveVersion(DynamicObject object) {
        if (object.getLong("boid") == 0L) {
            object.set("boid", object.getLong("id") != 0L ? object.getLong("id") : DB.genLongId(object.getDataEntityType().getName()));
        }
        long boid = object.getLong("boid");
        if (object.get("enable") == null) {
            object.set("enable", "1");
        }
        if (object.get("datastatus") == null) {
            object.set("datastatus", "1");
        }
        String entity = object.getDataEntityType().getName();
        Date bsed = object.getDate("bsed");
        DynamicObject sameStart = null;
        for (DynamicObject version : list(entity)) {
            Date start = version.getDate("bsed");
            Date end = version.getDate("bsled");
            if (version.getLong("boid") != boid || version.getLong("id") == boid || bsed == null || start == null) {
                continue;
            }
            if (start.equals(bsed)) {
                sameStart = version;
            } else if (start.before(bsed) && (end == null || !end.before(bsed))) {
                version.set("bsled", new Date(bsed.getTime() - 24L * 3600 * 1000));
                save(version);
            }
        }
        DynamicObject history = copy(object, -1);
        history.set("id", sameStart != null ? sameStart.getLong("id") : 0L);
        history.set("iscurrentversion", "0");
        save(history);
        object.set("id", boid);
        object.set("iscurrentversion", "1");
        return save(object);
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = table(entity).get(DynamicObject.toLong(id));
        return stored == null ? null : copy(stored, RESOLVE_DEPTH);
    }

    /** Copies of every record of the entity, references resolved, in the order they were saved. */
    public static synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            rows.add(copy(stored, RESOLVE_DEPTH));
        }
        return rows;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Long key = DynamicObject.toLong(id);
        DynamicObject previous = table(entity).remove(key);
        if (previous != null) {
            TX.recordUndo(() -> restore(entity, key, previous));
        }
        return previous != null;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Fills the store from a JSON data file: entity number -> list of records (see README). */
    public static void fill(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
            text.append(buffer, 0, n);
        }
        JSONObject data = JSON.parseObject(text.toString(), Feature.OrderedField);
        for (Map.Entry<String, Object> table : data.entrySet()) {
            for (Object record : (JSONArray) table.getValue()) {
                save(fromJson(DynamicObjectType.of(table.getKey()), (JSONObject) record));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
                JSONObject ref = (JSONObject) value;
                DynamicObject target = new DynamicObject(DynamicObjectType.of(ref.getString("$ref")));
                target.set("id", ref.getLong("id"));
                value = target;
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) row));
                }
                continue;
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            } else if (value instanceof String) {
                value = parseDate((String) value);
            } else if (value instanceof BigDecimal || value instanceof Double) {
                value = new BigDecimal(value.toString());
            }
            object.set(field.getKey(), value);
        }
        return object;
    }

    private static Object parseDate(String text) {
        String pattern = text.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        if (pattern == null) {
            return text;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return text;
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>());
    }

    private static synchronized void restore(String entity, Long id, DynamicObject previous) {
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        if (previous == null) {
            table.remove(id);
        } else {
            table.put(id, previous);
        }
    }

    private static void assignIds(DynamicObject object) {
        if (DynamicObject.toLong(object.getPkValue()) == 0L) {
            object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        } else {
            DB.reserve(DynamicObject.toLong(object.getPkValue()));
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /**
     * Copies an object. depth -1 makes the stored form (references held as id-only objects);
     * depth 0 or more resolves references from the store that many levels deep. A reference to a
     * record that the store does not hold is kept whole.
     */
    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection sourceRows = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(sourceRows.getDynamicObjectType(), target);
                for (DynamicObject row : sourceRows) {
                    rows.add(copy(row, depth));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copyReference((DynamicObject) value, depth);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            target.getValues().put(field.getKey(), value);
        }
        return target;
    }

    private static DynamicObject copyReference(DynamicObject reference, int depth) {
        Object id = reference.getPkValue();
        if (DynamicObject.toLong(id) == 0L) {
            return copy(reference, depth);
        }
        if (depth < 0 && table(reference.getDataEntityType().getName()).containsKey(DynamicObject.toLong(id))) {
            DynamicObject marker = new DynamicObject(reference.getDataEntityType());
            marker.getValues().put("id", id);
            return marker;
        }
        DynamicObject stored = depth <= 0 ? null : table(reference.getDataEntityType().getName()).get(DynamicObject.toLong(id));
        return copy(stored != null ? stored : reference, depth < 0 ? depth : Math.max(depth - 1, 0));
    }
}
