/*
 * Stand-in for the shared library's list-page helper: the columns of an entity's list, as the
 * schema file gives them (listColumns), and which of them the user shows.
 */
package kd.sit.sitbp.business.helper.listpage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public final class ListPageHelper {

    private ListPageHelper() {
    }

    public static List<ColumnEntity> getColumnEntitiesOf(String entityNumber) {
        Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(entityNumber).getFields();
        List<ColumnEntity> columns = new ArrayList<>();
        for (Object item : EntityMetadataCache.getListColumns(entityNumber)) {
            JSONObject column = (JSONObject) item;
            ColumnEntity entity = new ColumnEntity();
            entity.setListFieldKey(column.getString("key"));
            entity.setListFieldName(column.getString("name"));
            entity.setDataType(DataTypeEnum.valueOf(column.getString("type") == null ? "STRING" : column.getString("type")));
            entity.setDisplayFormatString(column.getString("format"));
            IDataEntityProperty property = fields.get(column.getString("key"));
            entity.setComboListColumn(property instanceof ComboProp || property instanceof BooleanProp);
            columns.add(entity);
        }
        return columns;
    }

    /** The user's list columns and whether each is shown, in their order. */
    public static Map<String, Boolean> getUserListColumnsVisibleMap(String entityNumber, boolean includeHidden) {
        Map<String, Boolean> visible = new LinkedHashMap<>();
        for (Object item : EntityMetadataCache.getListColumns(entityNumber)) {
            JSONObject column = (JSONObject) item;
            visible.put(column.getString("key"), !Boolean.FALSE.equals(column.getBoolean("visible")));
        }
        return visible;
    }
}
