package kd.sit.hcsi.business.declare.service;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonFieldDTO;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 申报名单服务: the dynamic fields of a record's person list and their values. Insure-type fields
 * are keyed by the insurtypeprop value of the person's entryentitytype rows ("1" insured, "2"
 * base adjusted, "3" newly insured, "4" stopped types); which of them a record shows depends on
 * its modifytype ("1" add, "2" subtract, "3" base adjustment, "4" insure-type change).
 * Insurance-item fields are keyed by the item id.
 */
public class DclPersonService {

    private static final DclPersonService INSTANCE = new DclPersonService();

    private DclPersonService() {
    }

    public static DclPersonService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个申报清单的险种项目字段: per record, one field per insurance item, named and typed as the
     * item is.
     */
    public Map<Long, List<DclPersonFieldDTO>> getDclPersonFieldsByRecordIdFormDB(Map<Long, List<Long>> recordIdAndItemIdsMap) {
        List<Long> itemIds = recordIdAndItemIdsMap.values().stream().flatMap(List::stream).distinct().collect(Collectors.toList());
        DynamicObject[] itemDys = HRBaseServiceHelper.create("sitbs_insuranceitem").query("id,name,datatype,scale",
                new QFilter("id", "in", itemIds).toArray());
        Map<Long, DclPersonFieldDTO> itemFields = new HashMap<>(itemDys.length);
        for (DynamicObject itemDy : itemDys) {
            itemFields.put(itemDy.getLong("id"), new DclPersonFieldDTO(itemDy.getString("id"), itemDy.getString("name"),
                    SitDataTypeEnum.getEnumById(itemDy.getLong("datatype.id")).getDataType(),
                    itemDy.get("scale") == null ? null : itemDy.getInt("scale")));
        }
        Map<Long, List<DclPersonFieldDTO>> recordIdAndFieldsMap = new HashMap<>(recordIdAndItemIdsMap.size());
        recordIdAndItemIdsMap.forEach((recordId, recordItemIds) -> recordIdAndFieldsMap.put(recordId,
                recordItemIds.stream().map(itemFields::get).filter(Objects::nonNull).collect(Collectors.toList())));
        return recordIdAndFieldsMap;
    }

    /**
     * 申报类型对应的险种字段
     */
    public static void createInsureType(List<DclPersonFieldDTO> dclPersonFieldDTOS, String modifyType) {
        if ("1".equals(modifyType) || "2".equals(modifyType)) {
            dclPersonFieldDTOS.add(insureTypeField("1", HCSIErrInfoEnum.DCL_INSURED_TYPE));
        } else if ("3".equals(modifyType)) {
            dclPersonFieldDTOS.add(insureTypeField("2", HCSIErrInfoEnum.DCL_ADJUST_BASE_INSURE_TYPE));
        } else if ("4".equals(modifyType)) {
            dclPersonFieldDTOS.add(insureTypeField("3", HCSIErrInfoEnum.DCL_NEW_INSURE_TYPE));
            dclPersonFieldDTOS.add(insureTypeField("4", HCSIErrInfoEnum.DCL_STOPPED_INSURE_TYPE));
        }
    }

    private static DclPersonFieldDTO insureTypeField(String insurTypeProp, HCSIErrInfoEnum name) {
        return new DclPersonFieldDTO(insurTypeProp, name.getErrInfo(), DataTypeEnum.STRING, null);
    }

    /**
     * 显示方案的字段: per scheme version, its hcsi_dclperson field keys in order, each with the
     * name the scheme gives it (null keeps the list's name).
     */
    public static Map<Long, Map<String, String>> getFieldKeysOfScm(Collection<Long> scmIds) {
        List<Long> ids = scmIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Map<Long, Map<String, String>> scmIdAndFieldKeysMap = new HashMap<>(ids.size());
        for (DynamicObject scmDy : HRBaseServiceHelper.create("hcsi_dcldisplayscm").loadDynamicObjectArray(new QFilter("id", "in", ids).toArray())) {
            Map<String, String> fieldKeys = new LinkedHashMap<>(16);
            scmDy.getDynamicObjectCollection("entryentity").stream().sorted(Comparator.comparingInt(entry -> entry.getInt("seq")))
                    .forEach(entry -> fieldKeys.put(entry.getString("fieldkey"), entry.getString("showname")));
            scmIdAndFieldKeysMap.put(scmDy.getLong("id"), fieldKeys);
        }
        return scmIdAndFieldKeysMap;
    }

    public static ColumnEntity convertDynamicItemToColumnEntity(DclPersonFieldDTO dclPersonFieldDTO) {
        ColumnEntity columnEntity = new ColumnEntity();
        columnEntity.setListFieldKey(String.valueOf(dclPersonFieldDTO.getFieldKey()));
        columnEntity.setListFieldName(dclPersonFieldDTO.getName());
        columnEntity.setDataType(dclPersonFieldDTO.getDataType());
        columnEntity.setDisplayFormatString("0");
        columnEntity.setComboListColumn(Boolean.FALSE);
        columnEntity.setScale(dclPersonFieldDTO.getScale());
        return columnEntity;
    }

    /**
     * 申报人员的险种: insurtypeprop -> the names of the person's insurance types of that kind.
     */
    public static Map<String, StringJoiner> getInsureTypeData(DynamicObject dclPersonDy) {
        Map<String, StringJoiner> insurTypePropMap = new LinkedHashMap<>(4);
        for (DynamicObject insurTypeDy : dclPersonDy.getDynamicObjectCollection("entryentitytype")) {
            insurTypePropMap.computeIfAbsent(insurTypeDy.getString("insurtypeprop"), key -> new StringJoiner(","))
                    .add(insurTypeDy.getString("insurtype.name"));
        }
        return insurTypePropMap;
    }
}
