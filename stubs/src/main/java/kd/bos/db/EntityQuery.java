/*
 * Stand-in for the platform's query engine over the in-memory store: filters (QFilter), orders
 * ("field asc, other desc", entry fields order the entry rows) and selects. A plain selection
 * gives one flat row per record, keyed by the select names as written ("sinsurtask.id", or the
 * alias after "as"), with references given as their ids; selecting fields of an entry or a
 * multi-select field gives one row per entry row.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class EntityQuery {

    private EntityQuery() {
    }

    /** The entity's records that pass the filters, references resolved, in the given order. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : EntityStore.list(entity)) {
            if (QFilter.matchesAll(filters, object)) {
                found.add(object);
            }
        }
        order(found, orderBy);
        return found;
    }

    /** Flat rows of the selected fields. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[][] fields = parseSelect(select);
        for (DynamicObject object : objects(entity, filters, orderBy)) {
            String fanOut = fanOutPrefix(object, fields);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (fanOut != null) {
                entryRows.addAll(object.getDynamicObjectCollection(fanOut));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] field : fields) {
                    boolean inEntry = fanOut != null && field[0].startsWith(fanOut + ".");
                    Object value = !inEntry ? object.get(field[0])
                            : entryRow == null ? null : entryRow.get(field[0].substring(fanOut.length() + 1));
                    row.put(field[1], plain(value));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The flat rows as a collection of DynamicObjects keyed by the select names. */
    public static DynamicObjectCollection collection(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection collection = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows(entity, select, filters, orderBy)) {
            DynamicObject object = new DynamicObject(rowType);
            object.getValues().putAll(row);
            collection.add(object);
        }
        return collection;
    }

    private static String[][] parseSelect(String select) {
        String[] parts = select.split(",");
        String[][] fields = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] nameAndAlias = parts[i].trim().split("(?i)\\s+as\\s+");
            fields[i] = new String[] {nameAndAlias[0].trim(), nameAndAlias[nameAndAlias.length - 1].trim()};
        }
        return fields;
    }

    private static String fanOutPrefix(DynamicObject object, String[][] fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            String head = dot < 0 ? field[0] : field[0].substring(0, dot);
            if (dot > 0 && object.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Orders records by "a asc, b desc"; a field inside an entry orders that entry's rows. */
    public static void order(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> recordOrder = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = byPath(words[0]);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                byField = byField.reversed();
            }
            int dot = words[0].indexOf('.');
            String head = dot < 0 ? null : words[0].substring(0, dot);
            boolean entryField = head != null && !objects.isEmpty() && objects.get(0).get(head) instanceof DynamicObjectCollection;
            if (entryField) {
                Comparator<DynamicObject> rowOrder = byPath(words[0].substring(dot + 1));
                Comparator<DynamicObject> directed = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? rowOrder.reversed() : rowOrder;
                objects.forEach(object -> object.getDynamicObjectCollection(head).sort(directed));
            } else {
                recordOrder = recordOrder == null ? byField : recordOrder.thenComparing(byField);
            }
        }
        if (recordOrder != null) {
            objects.sort(recordOrder);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> byPath(String path) {
        return (left, right) -> {
            Object a = comparable(left.get(path));
            Object b = comparable(right.get(path));
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
        };
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return comparable(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        if (value instanceof Boolean || value instanceof Date || value instanceof String || value == null) {
            return value;
        }
        return value.toString();
    }
}
