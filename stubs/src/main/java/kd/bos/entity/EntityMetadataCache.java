/*
 * Stand-in for the platform's metadata cache. The entity types come from the schema file shipped
 * in src/main/resources (entity-metadata.json): entity number -> {displayName, history,
 * audit {field, audited, unaudited}, operations (key -> name), netCtrlOperations (the operation
 * keys that lock their records), listColumns, fields}, a field being
 * {type, ref, alias, displayName, mustInput, maxLength, items (combo value -> name), desensitize}
 * and an entry {type: "entry", parentKey, fields}.
 * An entity the schema does not describe gets a type with no declared properties.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final JSONObject SCHEMA = readSchema();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::build);
    }

    /** The columns of the entity's list: {key, name, type, format, visible}. */
    public static JSONArray getListColumns(String entityNumber) {
        JSONObject entity = SCHEMA.getJSONObject(entityNumber);
        JSONArray columns = entity == null ? null : entity.getJSONArray("listColumns");
        return columns == null ? new JSONArray() : columns;
    }

    private static JSONObject readSchema() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-metadata.json")) {
            return in == null ? new JSONObject()
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("entity-metadata.json cannot be read", e);
        }
    }

    private static MainEntityType build(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        JSONObject entity = SCHEMA.getJSONObject(entityNumber);
        if (entity != null) {
            type.setDisplayName(entity.getString("displayName"));
            type.setHistory(entity.getBooleanValue("history"));
            JSONObject audit = entity.getJSONObject("audit");
            if (audit != null) {
                type.setAuditStatus(audit.getString("field"), audit.getString("audited"), audit.getString("unaudited"));
            }
            JSONObject operations = entity.getJSONObject("operations");
            if (operations != null) {
                operations.forEach((key, name) -> type.getOperationNames().put(key, (String) name));
            }
            JSONArray netCtrl = entity.getJSONArray("netCtrlOperations");
            if (netCtrl != null) {
                netCtrl.forEach(key -> type.getNetCtrlOperations().add((String) key));
            }
            addFields(type, type, entity.getJSONObject("fields"));
        }
        return type;
    }

    private static void addFields(MainEntityType main, EntityType type, JSONObject fields) {
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            String kind = field.getString("type");
            String alias = field.containsKey("alias") ? field.getString("alias") : "f" + name;
            String caption = field.getString("displayName");
            boolean mustInput = field.getBooleanValue("mustInput");
            String ref = field.getString("ref");
            if ("entry".equals(kind)) {
                EntityType entry = new EntityType(name);
                entry.setParentKey(field.getString("parentKey"));
                addFields(main, entry, field.getJSONObject("fields"));
                main.getAllEntities().put(name, entry);
                type.addEntryType(name, entry);
                continue;
            }
            FieldProp property;
            if ("basedata".equals(kind)) {
                property = new BasedataProp(name, alias, caption, mustInput, ref);
                type.addRefEntity(name, ref);
            } else if ("mulbasedata".equals(kind)) {
                property = new MulBasedataProp(name, alias, caption, mustInput, ref);
                DynamicObjectType rows = new DynamicObjectType(name);
                rows.addRefEntity("fbasedataid", ref);
                type.addEntryType(name, rows);
            } else if ("combo".equals(kind)) {
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject comboItems = field.getJSONObject("items");
                if (comboItems != null) {
                    comboItems.forEach((value, text) -> items.add(new ValueMapItem(value, new LocaleString((String) text))));
                }
                property = new ComboProp(name, alias, caption, mustInput, items);
            } else if ("text".equals(kind)) {
                property = new TextProp(name, alias, caption, mustInput, field.getIntValue("maxLength"));
            } else if ("boolean".equals(kind)) {
                property = new BooleanProp(name, alias, caption, mustInput);
            } else {
                property = new FieldProp(name, alias, caption, mustInput);
            }
            property.setDesensitize(field.getBooleanValue("desensitize"));
            type.getProperties().add(property);
        }
    }
}
