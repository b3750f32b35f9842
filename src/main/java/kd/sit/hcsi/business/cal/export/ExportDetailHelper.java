/*
 * Builds export column lists. One method orders existing columns by a user's visibility settings,
 * and the others turn insured-standard items into columns and merge them by key into the column
 * map.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * 明细导出相关通用方法类
 */
public class ExportDetailHelper {

    /**
     * 重新排列导出列的顺序：序号列在前，其次为用户定制的可见列，最后为其余列
     *
     * @param columnEntityGroupByListFieldKey 所有列信息，key为列名
     * @param userListColumnsVisibleMap       用户定制过的列，key为列名，value为是否可见
     */
    public static List<ColumnEntity> sortColumns(Map<String, ColumnEntity> columnEntityGroupByListFieldKey
            , Map<String, Boolean> userListColumnsVisibleMap) {
        // The caller's column map is changed here: "fseq" and every key the user has customised
        // are removed from it. A caller that needs the full map afterwards must pass a copy.
        List<ColumnEntity> sortedColumns = new ArrayList<>(userListColumnsVisibleMap.size());
        ColumnEntity columnEntity = columnEntityGroupByListFieldKey.get("fseq");
        if (columnEntity != null) {
            sortedColumns.add(columnEntity);
            columnEntityGroupByListFieldKey.remove("fseq");
        }
        // The user map's iteration order decides the order of the visible columns. For example,
        // columns {fseq, a, b, c} with user entries {b:true, a:false} give [fseq, b, c]: b comes
        // next, a is dropped as hidden, and c is appended after them.
        for (Map.Entry<String, Boolean> entry : userListColumnsVisibleMap.entrySet()) {
            String fieldKey = entry.getKey();
            columnEntity = columnEntityGroupByListFieldKey.remove(fieldKey);
            // A user key with no matching column is skipped and removes nothing.
            if (columnEntity == null) {
                continue;
            } else {
                if (Boolean.TRUE.equals(entry.getValue())) {
                    sortedColumns.add(columnEntity);
                }
            }
        }
        // Columns the user never customised keep their map order and always come after the
        // customised visible ones.
        sortedColumns.addAll(columnEntityGroupByListFieldKey.values());
        return sortedColumns;
    }

    /**
     * 将动态项转换成ColumnEntity，并按列key合并到已有列信息中
     */
    public static Map<String, ColumnEntity> mergeColumnEntity(Map<String, ColumnEntity> columnEntityGroupByListFieldKey
            , List<InsuredStandard> insuranceItemDtos) {
        // A null item list leaves the map as it was, and the same map instance is returned in
        // every case.
        Optional.ofNullable(insuranceItemDtos)
                .ifPresent(items ->
                        items.stream()
                                .map(ExportDetailHelper::convertDynamicItemToColumnEntity)
                                .forEach(columnEntity -> {
                                    // A dynamic item replaces any existing column with the same
                                    // key, and among duplicate items the last one wins. The
                                    // replaced value is not used.
                                    ColumnEntity entity = columnEntityGroupByListFieldKey.put(columnEntity.getListFieldKey()
                                            , columnEntity);
                                }));
        return columnEntityGroupByListFieldKey;
    }


    /**
     * The column key comes from SocialInsuranceCalHelper and the data type from looking up the
     * item's data type id. The display format is fixed at "0" and the scale is copied from the
     * item.
     */
    public static ColumnEntity convertDynamicItemToColumnEntity(InsuredStandard insuredStandard) {
        ColumnEntity columnEntity = new ColumnEntity();
        columnEntity.setListFieldKey(SocialInsuranceCalHelper.getColumnKey(insuredStandard));
        columnEntity.setListFieldName(insuredStandard.getInsuredItemName());
        Long dataTypeId = insuredStandard.getDataTypeId();
        columnEntity.setDataType(SitDataTypeEnum.getEnumById(dataTypeId).getDataType());
        columnEntity.setDisplayFormatString("0");
        columnEntity.setComboListColumn(Boolean.FALSE);
        columnEntity.setScale(insuredStandard.getScale());
        return columnEntity;
    }
}
