/*
 * Stand-in for the shared library's SitDataServiceHelper: queries over the store, masked fields,
 * names of combo values, an operation option free of permission checks.
 */
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.OperateOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.EntityQuery;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public final class SitDataServiceHelper {

    private SitDataServiceHelper() {
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return EntityQuery.objects(info.getEntityNumber(), filters, null).toArray(new DynamicObject[0]);
    }

    /** The properties among the given ones whose values are masked (the schema marks them "desensitize"). */
    public static Map<String, IDataEntityProperty> generateDesensitizeMap(MainEntityType type, Collection<String> properties) {
        Map<String, IDataEntityProperty> masked = new HashMap<>();
        for (String name : properties) {
            IDataEntityProperty property = type.getFields().get(name);
            if (property instanceof FieldProp && ((FieldProp) property).isDesensitize()) {
                masked.put(name, property);
            }
        }
        return masked;
    }

    /** For each combo or yes/no property: stored value (as text) -> the name shown for it. */
    public static Map<String, Map<String, String>> resolveCombAndBooleanValues(String entityNumber, List<String> properties,
                                                                              boolean withName) {
        Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(entityNumber).getFields();
        Map<String, Map<String, String>> names = new HashMap<>();
        for (String name : properties) {
            IDataEntityProperty property = fields.get(name);
            Map<String, String> valueNames = new HashMap<>();
            if (property instanceof ComboProp) {
                ((ComboProp) property).getComboItems().forEach(item -> valueNames.put(item.getValue(), item.getName().getLocaleValue()));
            } else if (property instanceof BooleanProp) {
                valueNames.put("true", "是");
                valueNames.put("false", "否");
            } else {
                continue;
            }
            names.put(name, valueNames);
        }
        return names;
    }

    /** An operation option that skips the permission checks. */
    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }
}
