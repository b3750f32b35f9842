/*
 * Static helpers for social insurance files ("hcsi_sinsurfile") and their detail rows
 * ("hcsi_sibase"). They load detail rows and current file versions, turn standard items into
 * per-welfare-type attribute maps, check pay bases against standard limits, and publish batched
 * base-calculation messages. The largest part detects when one welfare type is insured under two
 * different file axes (boid) of the same employee over overlapping dates. queryEmployeeSinSurBases
 * loads and groups the data by employee; the validateWelfareTypeInsuredFile overloads then clip
 * date periods and compare them through checkTimesHasOverlap. The private steps pass period maps
 * keyed by START_DATE and END_DATE, and they append into lists and maps owned by their caller; no
 * mutable state survives between calls.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.common.StdResultInfoDTO;
import kd.sit.hcsi.business.cal.mq.BatchSocialBaseCalPublisher;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保档案附表工具类
 */
public class SIBaseHelper {
    private static final Log LOGGER = LogFactory.getLog(SIBaseHelper.class);

    /**
     * Entity and field names used in filters and loads. START_DATE and END_DATE also serve as the
     * keys of the date-period maps built by the overlap checks. ROUND_TYPE and ROUND_TYPE_ERR_MSG
     * are the keys under which querySinsurFileRefStandardItem stores a round-type item.
     */
    public static final String SIN_SUR_STD = "sinsurstd";
    public static final String SIN_SUR_FILE = "sinsurfile";
    public static final String WELFARE_TYPE = "welfaretype";
    public static final String WELFARE_TYPE_ID = "welfaretype.id";
    public static final String WELFARE_PAYER = "welfarepayer";
    public static final String EMPLOYEE = "employee";
    public static final String INSURED = "insured";
    public static final String START_DATE = "startdate";
    public static final String END_DATE = "enddate";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ROUND_TYPE = "roundType";
    public static final String ROUND_TYPE_ERR_MSG = "roundTypeerrMsg";
    public static final String MUL_SIN_SUR_STD = "mulsinsurstd";
    /**
     * Compared with the rangeType argument of baseCalPublish in isByCompany; any other value, null
     * included, makes grouping use the file rows passed in by the caller.
     */
    public static final String RANGE_COMPANY = "bycompany";

    //获取社保附表list形态
    public  static ListShowParameter getSIBaseListForm(){
        // Builds a list parameter for the "hcsi_sibase" bill that opens in a new main tab and
        // returns it without showing it, so callers can add filters or parameters first.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hcsi_sibase");
        return listShowParameter;
    }
    // 获取社保附表字段
    public static List<String> getsIBaseFields(){
        // Reads property names from an empty object of "hcsi_sibase", so the list follows the
        // entity's metadata and needs no read of stored rows.
        HRBaseServiceHelper sIBaseserviceHelper = new HRBaseServiceHelper("hcsi_sibase");

        DynamicObject emptyDynamicObject = sIBaseserviceHelper.generateEmptyDynamicObject();

        DataEntityPropertyCollection properties = emptyDynamicObject.getDynamicObjectType().getProperties();
        List<String> sIBaseFields = new ArrayList<>();

        // Every property is included, whatever its kind, in the order the property collection
        // yields them.
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            sIBaseFields.add(propertyName);
        }
        return sIBaseFields;
    }
    //获取当前有效社保档案的附表明细记录
    public static DynamicObject[] getsIBases(Long sinSurFileId){
        // Loads, with the history-aware field set, the detail rows of one file that are insured
        // and marked as current data. They are sorted by welfare type number ascending and, within
        // one type, by start date descending, so the latest row of each type comes first.
        HRBaseServiceHelper sIBaseserviceHelper = new HRBaseServiceHelper("hcsi_sibase");
        QFilter fileQfilter = new QFilter(SIN_SUR_FILE, QFilter.equals, sinSurFileId);
        QFilter insuredQfilter = new QFilter(INSURED, QFilter.equals,"1");
        QFilter isCurrentDataQfilter = new QFilter("iscurrentdata", QFilter.equals,"1");
        DynamicObject[] sIBases = sIBaseserviceHelper.load(BaseDataHisHelper.getSelectProperties("hcsi_sibase"), new QFilter[]{fileQfilter,insuredQfilter,isCurrentDataQfilter}, WELFARE_TYPE+".number asc,"+START_DATE+" desc");
        return sIBases;
    }

    /**
     * Loads a file row by its primary id and returns the first match, or null when the query
     * returns no row.
     */
    public static DynamicObject querySinSurFile(Long sinSurFileId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter sinSurFileFilter = new QFilter("id", QFilter.equals, sinSurFileId);
        DynamicObject[] dys = hrBaseServiceHelper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), new QFilter[]{sinSurFileFilter});
        return dys.length > 0 ? dys[0] : null;
    }

    /**
     * 查询所属险种是否选用了参数险种属性
     *
     * @param welfareTypeIds          险种ID集合
     * @param insuranceTypeAttrs      参数险种属性
     * @return 返回结果中Map的key为险种ID，value为险种属性Map,险种属性Map的key为险种属性ID,value为该险种是否选取了该险种属性
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(Collection<Long> welfareTypeIds,
                                                                              Collection<Long> insuranceTypeAttrs) {
        // Every requested welfare type starts with every requested attribute set to FALSE, so a
        // type with no matching standard configuration still appears in the result with all FALSE
        // values.
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(welfareTypeIds.size());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        //初始化返回Map
        for (Long welfareTypeId : welfareTypeIds) {
            //险种属性和是否选取初始化为Map
            Map<Long, Boolean> map = new HashMap<>(insuranceTypeAttrs.size());
            for (Long insuranceTypeAttrId : insuranceTypeAttrs) {
                map.put(insuranceTypeAttrId, Boolean.FALSE);
            }
            result.put(welfareTypeId, map);
        }
        // Only enabled configurations with status C that are the current version are read. Because
        // insurtype is limited to welfareTypeIds, the lookup below always finds a map that was
        // pre-filled above.
        QFilter inSurTypeQFilter = new QFilter("insurtype", QCP.in, welfareTypeIds);
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusQFilter = new QFilter("status", QCP.equals, "C");
        QFilter currentQFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE);
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);
        // Only the entry rows' insurance item and the insurance type are loaded, which is all the
        // marking loop reads.
        DynamicObject[] sinSurStdCfgDynamicObjects = hrBaseServiceHelper
                .load("rentryentity.insuritem,insurtype", new QFilter[]{inSurTypeQFilter});
        for (DynamicObject sinSurStdCfgDynamicObject : sinSurStdCfgDynamicObjects) {
            Long welfareTypeId = sinSurStdCfgDynamicObject.getLong("insurtype.id");
            Map<Long, Boolean> insuranceTypeAttrMap = result.get(welfareTypeId);
            //险种属性是否选用判断
            DynamicObjectCollection rentryentity =
                    sinSurStdCfgDynamicObject.getDynamicObjectCollection("rentryentity");
            for (DynamicObject dynamicObject : rentryentity) {
                DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                // Attributes that were not requested are ignored, so the inner maps never gain new
                // keys, and one matching entry row is enough to set an attribute to TRUE. Example:
                // types {10} and attributes {1, 2}, with one configuration for type 10 whose items
                // carry attributes 2 and 3, give {10: {1: FALSE, 2: TRUE}}.
                if (insuranceTypeAttrMap.containsKey(insuranceItem.getLong("insurancetypeattr.id"))) {
                    insuranceTypeAttrMap.put(insuranceItem.getLong("insurancetypeattr.id"), Boolean.TRUE);
                }
            }
        }

        return result;
    }

    public static DynamicObject querySinSurFileVersion(long sinSurFileId) {
        // Wraps the single id in a list and returns null when no current, enabled version whose
        // status is not E exists for it.
        Map<Long, DynamicObject> sinSurFilesByBoId = loadSinSurFileCurrentVersion(Lists.newArrayList(sinSurFileId));
        return sinSurFilesByBoId.get(sinSurFileId);
    }

    private static Map<Long, DynamicObject> loadSinSurFileCurrentVersion(List<Long> sinSurFileIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // The filter is on boid, so the ids passed in must be file axis ids. Status E rows are
        // excluded, and only enabled current versions are loaded.
        QFilter boIdFilter = new QFilter("boid", QCP.in, sinSurFileIds);
        QFilter statusFilter = new QFilter("status", QCP.not_equals, "E");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, '1');
        boIdFilter.and(statusFilter);
        boIdFilter.and(enableFilter);
        boIdFilter.and(isCurrentVersionFilter);
        DynamicObject[] dynamicObjectCollection = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{boIdFilter});
        // The result is keyed by boid. If several rows share a boid, the merge function keeps the
        // first one loaded, so a duplicate never throws.
        return Arrays.stream(dynamicObjectCollection)
                .collect(Collectors.toMap(sinSurFile -> sinSurFile.getLong("boid"), sinSurFile -> sinSurFile, (oldVal, newVal) -> oldVal));
    }

    /**
     * Adapts one file version to the batch overload. It builds a single person DTO from the
     * version's fields and links the version's boid to the standard version to evaluate; the
     * result is keyed the way the batch overload keys it.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> querySinsurFileRefStandardItem(
            DynamicObject sinSurFileVersion, Long sinSurStdVid, Date bsed,
            BiMap<String, Long> attrKeyAndIdBiMap) {

        // 1. 准备查询参数
        Map<Long, Long> sinsurFileBoidAndRefStdVIdMap = new HashMap<>();
        sinsurFileBoidAndRefStdVIdMap.put(sinSurFileVersion.getLong("boid"), sinSurStdVid);

        // 2. 准备人员信息DTO
        List<HrpiPersonInfoDTO> hrpiPersonInfoDTOs = new ArrayList<>();
        long sinSurFileVId = sinSurFileVersion.getLong("id");

        // The DTO carries the version id, employee, assignment, position relation, relation
        // sequence and admin org of this version; the relation sequence is read with getInt, the
        // rest with getLong.
        HrpiPersonInfoDTO hrpiPersonInfoDTO = new HrpiPersonInfoDTO();
        hrpiPersonInfoDTO.setSinsurFileVId(sinSurFileVId);
        hrpiPersonInfoDTO.setEmployeeId(sinSurFileVersion.getLong("employee.id"));
        hrpiPersonInfoDTO.setAssignmentId(sinSurFileVersion.getLong("assignment.id"));
        hrpiPersonInfoDTO.setOrgrelseq(sinSurFileVersion.getInt("empposorgrel.orgrelseq"));
        hrpiPersonInfoDTO.setEmpPosorgrelId(sinSurFileVersion.getLong("empposorgrel.id"));
        hrpiPersonInfoDTO.setAdminorgId(sinSurFileVersion.getLong("adminorg.id"));
        hrpiPersonInfoDTO.setSinsurFileBoId(sinSurFileVersion.getLong("boid"));
        hrpiPersonInfoDTOs.add(hrpiPersonInfoDTO);

        // 3. 调用公共方法查询标准数据
        return querySinsurFileRefStandardItem(hrpiPersonInfoDTOs, sinsurFileBoidAndRefStdVIdMap, bsed, attrKeyAndIdBiMap);
    }

    /**
     * Returns, for each key of the standard lookup, a map from welfare type id to an attribute
     * map. Round-type items fill ROUND_TYPE and ROUND_TYPE_ERR_MSG. Every other item is stored
     * under the BiMap key whose id equals the item's property id, and items whose property id is
     * not in the BiMap are dropped. Because BiMap values are unique, at most one key matches an
     * item.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> querySinsurFileRefStandardItem(
            Collection<HrpiPersonInfoDTO> hrpiPersonInfoDTOs, Map<Long, Long> sinsurFileBoidAndRefStdVIdMap,
            Date bsed, BiMap<String, Long> attrKeyAndIdBiMap) {
        Map<Long, Map<Long, Map<String, Object>>> sinSurFileInsurTypeMap = new HashMap<>(16);

        // Only the items' values are used from the nested map; the inner keys are never read.
        Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap =
                SInsurFileStdHelper.querySinsurFileRefStandardItem(hrpiPersonInfoDTOs, sinsurFileBoidAndRefStdVIdMap, bsed);

        for (Map.Entry<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMapEntry : sinsurFileAndInsuranceItemMap
                .entrySet()) {
            Long sinSurFileVid = sinsurFileAndInsuranceItemMapEntry.getKey();
            Map<Long, StdInsuranceItemDTO> sinsurFileAndInsuranceItemMapEntryValue =
                    sinsurFileAndInsuranceItemMapEntry.getValue();
            Map<Long, Map<String, Object>> insurTypeMap = new HashMap<>(sinsurFileAndInsuranceItemMapEntryValue.size());
            //保存险种属性值
            for (Map.Entry<Long, StdInsuranceItemDTO> entry : sinsurFileAndInsuranceItemMapEntryValue.entrySet()) {
                // Items of the same welfare type share one inner map through computeIfAbsent, so
                // each adds its own key, and a later item with the same key overwrites an earlier
                // one.
                StdInsuranceItemDTO value = entry.getValue();
                Long insurTypeId = value.getInsurTypeId();
                Long insurPropId = value.getInsurPropId();
                //保存险种ID对应属性值
                Map<String, Object> map = insurTypeMap.computeIfAbsent(insurTypeId, key -> new HashMap<>());
                //处理取值方式
                if (value.valueTypeIsRoundType()) {
                    // A round-type item writes only the round type and its error message; a later
                    // round-type item of the same welfare type overwrites both.
                    map.put(ROUND_TYPE, value.getRoundType());
                    map.put(ROUND_TYPE_ERR_MSG, value.getErrMsg());
                } else {
                    attrKeyAndIdBiMap.forEach((key, id) -> {
                        if (id.equals(insurPropId)) {
                            Object val;
                            //缴费比例需要转换为百分比
                            boolean isProportion = InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(id) ||
                                    InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(id);
                            // Employee and company pay proportions are stored as percentages, but
                            // only when a value exists; a null proportion falls through and is
                            // stored unchanged.
                            if (isProportion && value.getItemValue() != null) {
                                // Multiplying by 100 moves the decimal point two places, so two
                                // digits of scale are dropped, but never below zero. Example:
                                // value 0.0850 with scale 4 becomes 8.5000 and then 8.50 at scale
                                // 2; value 0.08 with scale 2 becomes 8.00 and then 8 at scale 0.
                                int scale = value.getScale() > 2 ? value.getScale() - 2 : 0;
                                BigDecimal multiplyVal = value.getItemValue().multiply(new BigDecimal(100));
                                // RoundingMode.UNNECESSARY throws ArithmeticException when
                                // non-zero digits would have to be removed. Example: value 0.085
                                // reported with scale 2 becomes 8.500, which cannot be set to
                                // scale 0.
                                val = multiplyVal.setScale(scale, RoundingMode.UNNECESSARY);
                            } else {
                                val = value.valueTypeIsRoundType() ? value.getRoundType() : value.getItemValue();
                            }
                            map.put(key, val);
                        }
                    });
                }
            }
            // The inner map is stored even when it stays empty, so callers find an entry for every
            // key the standard lookup returned.
            sinSurFileInsurTypeMap.put(sinSurFileVid, insurTypeMap);
        }


        return sinSurFileInsurTypeMap;
    }

    /**
     * Looks up the standard result for sinsurStdId, finds the result for welfareTypeId, and
     * returns the round type of the item whose property id equals insurancePropId. It returns null
     * when the map is null, when the standard or type is missing, or when no item matches.
     * welfareTypeId and insurancePropId must be non-null, since equals is called on them.
     */
    public static String getTruncationCode(Long welfareTypeId, Long insurancePropId, Long sinsurStdId,Map<Long, StdResultInfoDTO> stdInfoAndStdDimFromColl){
        if (stdInfoAndStdDimFromColl != null) {
            StdResultInfoDTO stdResultInfoDTO = stdInfoAndStdDimFromColl.get(sinsurStdId);
            if (stdResultInfoDTO != null){
                List<StdResultInfoDTO.StdInsurTypeResultInfoDTO> stdInsurTypeResultInfoDTOS = stdResultInfoDTO.getStdInsurTypeResultInfoDTOS();
                for (StdResultInfoDTO.StdInsurTypeResultInfoDTO stdInsurTypeResultInfoDTO : stdInsurTypeResultInfoDTOS) {
                    Long insurTypeId = stdInsurTypeResultInfoDTO.getInsurTypeId();
                    List<StdResultInfoDTO.StdDimRsInfo> stdDimRsInfos = stdInsurTypeResultInfoDTO.getStdDimRsInfos();
                    if (!welfareTypeId.equals(insurTypeId)){
                        continue;
                    }
                    // A type result with no dimension results is skipped rather than ending the
                    // search, so a later type result with the same id can still match.
                    if (stdDimRsInfos.isEmpty()){
                        continue;
                    }
                    // Only the first dimension result of a matching type is searched; items in
                    // later dimension results are never examined.
                    StdResultInfoDTO.StdDimRsInfo stdDimRsInfo = stdDimRsInfos.get(0);
                    List<StdInsuranceItemDTO> stdInsuranceItemDTOs = stdDimRsInfo.getStdInsuranceItemDTOs();
                    for (StdInsuranceItemDTO stdInsuranceItemDTO : stdInsuranceItemDTOs) {
                        Long insurPropId = stdInsuranceItemDTO.getInsurPropId();
                        if (insurancePropId.equals(insurPropId)){
                            return stdInsuranceItemDTO.getRoundType();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 构建校验险种的制度档案集合
     * @param sinSurFileInBase 启用社保档案VO
     * @param welfareTypeId 险种ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param employeeSinSurBases 批量查询的人员对应社保档案及附表集合
     * @return 校验结果，如果不通过，则险种冲突社保档案VO
     */
    public static DynamicObject validateWelfareTypeInsuredFile(DynamicObject sinSurFileInBase, Long welfareTypeId,Date startDate, Date endDate,
                                                         Map<Long, Map<String, List<DynamicObject>>> employeeSinSurBases) {
        // employeeSinSurBases must have the shape built by queryEmployeeSinSurBases: employee id
        // mapped to a map holding the "hcsi_sibase" and "hcsi_sinsurfile" lists. An employee
        // absent from it gives null, meaning no conflict.
        Map<String, List<DynamicObject>> map = employeeSinSurBases.get(sinSurFileInBase.getLong("employee.id"));
        if (map != null) {
            //附表集合
            List<DynamicObject> allSinSurBases = map.getOrDefault("hcsi_sibase", Collections.emptyList());
            //该人员有效社保档案集合
            List<DynamicObject> sinSurFilesTemp = map.getOrDefault("hcsi_sinsurfile", Collections.emptyList());
            //如果没有社保档案或附表信息则直接返回没问题
            if (sinSurFilesTemp.isEmpty() || allSinSurBases.isEmpty()) {
                // getOrDefault is needed because queryEmployeeSinSurBases omits the "hcsi_sibase"
                // key when the employee has no current version. It may also store an empty file
                // list when all of that employee's axes were dropped.
                return null;
            }
            // 社保档案集合根据社保档案表头ID分类
            Map<Long, List<DynamicObject>> siFileBoIdAndRefVDyObjsMap = new HashMap<>(sinSurFilesTemp.size());
            // Versions are grouped by boid, so each file axis of the employee, with all its
            // versions, forms one group.
            for (DynamicObject dynamicObject : sinSurFilesTemp) {
                List<DynamicObject> sinSurFiles = siFileBoIdAndRefVDyObjsMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
                sinSurFiles.add(dynamicObject);
            }
            //如果只有一条，则无需校验直接返回
            if (siFileBoIdAndRefVDyObjsMap.size() == 1) {
                // With only one axis there is no other axis to conflict with.
                return null;
            }

            // 附表集合根据社保档案表头ID分类
            Map<Long, List<DynamicObject>> siFileBoIdAndSiBaseDyObjsMap = new HashMap<>(allSinSurBases.size());
            // Detail rows are grouped by their sinsurfile reference. That reference holds the boid
            // values queried in queryEmployeeSinSurBases, so both maps share the same keys.
            for (DynamicObject dynamicObject : allSinSurBases) {
                List<DynamicObject> sinSurBases = siFileBoIdAndSiBaseDyObjsMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
                sinSurBases.add(dynamicObject);
            }

            // Hands both grouped maps to welfareTypeInsuredFile, which returns the first version
            // of a conflicting axis or null.
            return welfareTypeInsuredFile(sinSurFileInBase.getLong("id"), welfareTypeId, startDate, endDate, siFileBoIdAndRefVDyObjsMap, siFileBoIdAndSiBaseDyObjsMap);
        }
        return null;
    }


    /**
     * 构建校验险种的制度档案集合
     * @param sinSurFileId 启用社保档案ID
     * @param welfareTypeId 险种ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param siFileBoIdAndRefVDyObjsMap 有效的社保档案集合
     * @param siFileBoIdAndSiBaseDyObjsMap 有效的附表集合
     * @return 校验结果，如果不通过，则险种冲突社保档案VO
     */
    public static DynamicObject welfareTypeInsuredFile(Long sinSurFileId, Long welfareTypeId, Date startDate, Date endDate,
                                                         Map<Long, List<DynamicObject>> siFileBoIdAndRefVDyObjsMap,
                                                         Map<Long, List<DynamicObject>> siFileBoIdAndSiBaseDyObjsMap) {

        // sinSurFileId is both the key into siFileBoIdAndRefVDyObjsMap and the value compared with
        // each version's boid, so it must be a file axis id; an id with no group gives an empty
        // list and a null result. The method clips this axis's normal versions to the requested
        // range and intersects them with other axes' normal versions. It then asks handleOtherBase
        // whether those axes insure welfareTypeId inside the intersections.
        List<DynamicObject> siFileVDyObjs = siFileBoIdAndRefVDyObjsMap.getOrDefault(sinSurFileId, Collections.emptyList());

        // An open end is replaced by the system maximum date, so the overlap test and the clipping
        // below always have a bound; startDate must be non-null.
        if (endDate == null) {
            endDate = generateBsledDate();
        }
        // 当前档案明细来记录时间是否有交集的日期段，因为有多条含险记录
        List<Map<String, Date>> currentSinSurFileDatePeriods = new ArrayList<>(siFileVDyObjs.size());
        // 循环把所有有交集的时间段加入当前档案明细集合
        for (DynamicObject currentSinSurFile : siFileVDyObjs) {
            Date currentSinSurFileBsed = currentSinSurFile.getDate("bsed");
            Date currentSinSurFileBsled = currentSinSurFile.getDate("bsled");
            // As for the other axes below, an open-ended version lasts until the system maximum
            // date.
            if (currentSinSurFileBsled == null) {
                currentSinSurFileBsled = HRDateTimeUtils.getSysMaxDate();
            }
            // A version counts only if it belongs to this axis, has business status "normal" and
            // overlaps the range. Its bsed must be non-null here.
            if (sinSurFileId.equals(currentSinSurFile.getLong("boid"))
                    && HRStringUtils.equals("normal", currentSinSurFile.getString("sinsurstatus"))
                    && checkTimesHasOverlap(currentSinSurFileBsed, currentSinSurFileBsled, startDate, endDate)) {
                Map<String, Date> sinSurFileDatePeriod = new HashMap<>(siFileVDyObjs.size());
                // Clipping keeps the intersection. Example: a range of days 10 to 40 and a version
                // from day 5 to day 20 give a period from day 10 to day 20.
                sinSurFileDatePeriod.put("bsed", currentSinSurFileBsed.compareTo(startDate) < 0 ? startDate : currentSinSurFileBsed);
                sinSurFileDatePeriod.put("bsled", currentSinSurFileBsled.compareTo(endDate) > 0 ? endDate : currentSinSurFileBsled);
                currentSinSurFileDatePeriods.add(sinSurFileDatePeriod);
            }
        }
        // No normal overlapping version means this axis is not in force during the range, so
        // nothing can conflict.
        if (currentSinSurFileDatePeriods.size() == 0) {
            return null;
        }

        // Collects, per other axis, the intersections of its normal versions with every clipped
        // period; one version may add several periods.
        Map<Long, List<Map<String, Date>>> otherSinSurFileDatePeriodMap = new HashMap<>(16);
        // 遍历其他的社保档案明细记录
        for (Map.Entry<Long, List<DynamicObject>> entry : siFileBoIdAndRefVDyObjsMap.entrySet()) {
            Long sinSurFileBoId = entry.getKey();
            List<DynamicObject> sinSurFiles = entry.getValue();
            // 非自身并且是生效时是正常的一条或多条其他社保档案
            if (!sinSurFileId.equals(sinSurFileBoId)) {
                for (DynamicObject otherSinSurFile : sinSurFiles) {
                    // 循环多条其他社保档案明细记录时间是否与当前日期分段日期有交集
                    if (HRStringUtils.equals("normal", otherSinSurFile.getString("sinsurstatus"))) {
                        Date otherSinSurFileBsed = otherSinSurFile.getDate("bsed");
                        Date otherSinSurFileBsled = otherSinSurFile.getDate("bsled");
                        // Open-ended versions of other axes are treated as lasting until the
                        // system maximum date.
                        if (otherSinSurFileBsled == null) {
                            otherSinSurFileBsled = HRDateTimeUtils.getSysMaxDate();
                        }
                        for (Map<String, Date> sinSurFileDatePeriod : currentSinSurFileDatePeriods) {
                            Date currentBsed = sinSurFileDatePeriod.get("bsed");
                            Date currentBsled = sinSurFileDatePeriod.get("bsled");
                            if (checkTimesHasOverlap(otherSinSurFileBsed, otherSinSurFileBsled, currentBsed, currentBsled)) {
                                Map<String, Date> otherSinSurFileDatePeriod = new HashMap<>(siFileVDyObjs.size());
                                // Intersection example: a current period of days 10 to 20 and
                                // another version starting on day 15 with no end give days 15 to
                                // 20.
                                otherSinSurFileDatePeriod.put(START_DATE, otherSinSurFileBsed.compareTo(currentBsed) < 0 ? currentBsed : otherSinSurFileBsed);
                                otherSinSurFileDatePeriod.put(END_DATE, otherSinSurFileBsled.compareTo(currentBsled) > 0 ? currentBsled : otherSinSurFileBsled);
                                List<Map<String, Date>> otherSinSurFileDatePeriods = otherSinSurFileDatePeriodMap.computeIfAbsent(sinSurFileBoId, key -> new ArrayList<>());
                                otherSinSurFileDatePeriods.add(otherSinSurFileDatePeriod);
                            }
                        }
                    }
                }
            }
        }
        // No other axis overlaps in time, so no conflict is possible.
        if (otherSinSurFileDatePeriodMap.size() == 0) {
            return null;
        }

        for (Map.Entry<Long, List<Map<String, Date>>> entry : otherSinSurFileDatePeriodMap.entrySet()) {
            Long sinSurFileBoId = entry.getKey();
            List<Map<String, Date>> otherSinSurFileDatePeriods = entry.getValue();
            List<DynamicObject> otherSinSurBases =
                    siFileBoIdAndSiBaseDyObjsMap.getOrDefault(sinSurFileBoId, Collections.emptyList());
            // The map's iteration order decides which axis is reported when more than one
            // conflicts.
            if (handleOtherBase(welfareTypeId, otherSinSurFileDatePeriods, otherSinSurBases)) {
                // Returns the first version in the conflicting axis's list, not necessarily the
                // version that overlapped.
                return siFileBoIdAndRefVDyObjsMap.get(sinSurFileBoId).get(0);
            }
        }
        return null;
    }

    /**
     * 处理包含险种和时间段的其他档案信息
     */
    private static boolean handleOtherBase(Long welfareTypeId, List<Map<String, Date>> otherSinSurFileDatePeriods, List<DynamicObject> otherSinSurBases) {
        // 遍历其他档案明细记录，判断是否包含险种的记录
        for (DynamicObject otherSinSurBase : otherSinSurBases) {
            // A row conflicts only if it has the same welfare type, is insured, and its own start
            // and end dates overlap one of the shared periods. The first such row ends the search
            // with true; its start and end dates must be non-null.
            if (welfareTypeId.equals(otherSinSurBase.getLong("welfaretype.id"))) {
                Date otherSinSurBaseStartDate = otherSinSurBase.getDate("startdate");
                Date otherSinSurBaseEndDate = otherSinSurBase.getDate("enddate");
                if (otherSinSurBase.getBoolean("insured")) {
                    // 判断其他档案有效时间段是否与该附表记录时间有交集
                    for (Map<String, Date> otherSinSurFileDatePeriod : otherSinSurFileDatePeriods) {
                        if (checkTimesHasOverlap(otherSinSurFileDatePeriod.get(START_DATE),
                                otherSinSurFileDatePeriod.get(END_DATE), otherSinSurBaseStartDate,
                                otherSinSurBaseEndDate)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断时间段动态二是否与时间段固定一有交集
     */
    public static Boolean checkTimesHasOverlap(Date dynaStartTime, Date dynaEndTime, Date fixedStartTime,
                                               Date fixedEndTime) {
        // Both ends are inclusive, so periods that meet at one instant count as overlapping, and
        // swapping the two pairs gives the same answer. Example: days 1 to 10 against days 10 to
        // 20 gives true, days 1 to 9 against days 10 to 20 gives false. Any null argument throws
        // NullPointerException from getTime.
        return dynaEndTime.getTime() >= fixedStartTime.getTime() && dynaStartTime.getTime() <= fixedEndTime.getTime();
    }

    public static Date generateBsledDate() {
        // Used as the end of every open-ended period, so such periods compare as lasting to the
        // system maximum date.
        return HRDateTimeUtils.getSysMaxDate();
    }

    public static void showChangeForm(IFormView view, IFormPlugin plugin, String desc) {

        // The user's answer is routed to the plugin's confirm callback under the id
        // "continue_close", which the plugin must handle.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        // The Cancel result's button is labelled to return to editing and the Yes result's button
        // to cancel without saving, overriding the default labels of the OK/Cancel box.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "SIBaseHelper_0", "sit-hcsi-business"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接取消", "SIBaseHelper_1", "sit-hcsi-business"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String confirmText = ResManager.loadKDString("检测到您有更改内容，是否不保存直接取消？", "SIBaseHelper_2",
                "sit-hcsi-business");
        String lossText = ResManager.loadKDString("若不保存，将丢失这些更改。", "SIBaseHelper_3", "sit-hcsi-business");
        String message = confirmText + "\\r\\n" + lossText;
        view.showConfirm(message, desc, options,
                ConfirmTypes.Save, confirmCallBack, btnNameMaps);
    }

    /**
     * Checks each detail row's employee and company pay base against the top and bottom limits
     * that the file's standard gives for that row's welfare type, evaluated at the current date. A
     * formatted message is appended to errorMessage for each breach, so the list must be mutable.
     * A null or empty file returns without any change.
     */
    public static void validateTopBottomBase(List<String> errorMessage, List<DynamicObject> siBaseDyObjs, DynamicObject sinSurFile) {
        if (HRObjectUtils.isEmpty(sinSurFile)) {
            return;
        }
        // The BiMap chooses which standard attributes are extracted; only these four limit keys
        // can appear in the attribute maps.
        BiMap<String, Long> attrKeyAndIdBiMap = HashBiMap.create(16);
        attrKeyAndIdBiMap.put(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getKey(),
                InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId());
        attrKeyAndIdBiMap.put(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getKey(),
                InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId());
        attrKeyAndIdBiMap.put(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getKey(),
                InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId());
        attrKeyAndIdBiMap.put(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getKey(),
                InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId());
        Map<Long, Map<Long, Map<String, Object>>> welfareTypeInsuranceTypeSystemValueMap =
                querySinsurFileRefStandardItem(sinSurFile,
                        Long.valueOf(sinSurFile.getLong("sinsurstd.id")), new Date(),
                        attrKeyAndIdBiMap);
        for (DynamicObject dynamicObject : siBaseDyObjs) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("welfaretype");
            long welfareTypeId = welfareType.getLong("id");
            // A file or welfare type missing from the standard result gives an empty map, so all
            // limits are null and no message is added.
            Map<String, Object> insurTypeMap =
                    welfareTypeInsuranceTypeSystemValueMap.getOrDefault(sinSurFile.getLong("id"), Collections.emptyMap()).getOrDefault(welfareTypeId, Collections.emptyMap());
            BigDecimal payBaseTopOfCompany =
                    (BigDecimal) insurTypeMap.get(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getKey());
            BigDecimal payBaseBottomOfCompany =
                    (BigDecimal) insurTypeMap.get(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getKey());
            BigDecimal payBaseTopOfEmployee =
                    (BigDecimal) insurTypeMap.get(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getKey());
            BigDecimal payBaseBottomOfEmployee =
                    (BigDecimal) insurTypeMap.get(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getKey());
            BigDecimal payBaseOfEmployee = dynamicObject.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
            // Each check runs only when both the row value and the limit exist. Example: employee
            // limits of 3000 to 30000 and a base of 35000 add one message naming the attribute and
            // the welfare type.
            if (payBaseOfEmployee != null) {
                if (payBaseTopOfEmployee != null && payBaseOfEmployee.compareTo(payBaseTopOfEmployee) > 0) {
                    errorMessage.add(MessageFormat.format(
                            ResManager.loadKDString("“{0}”{1}高于上限。", "SIBaseHelper_4", "sit-hcsi-business"),
                            InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getName(), welfareType.getString("name")));
                }
                if (payBaseBottomOfEmployee != null && payBaseOfEmployee.compareTo(payBaseBottomOfEmployee) < 0) {
                    errorMessage.add(MessageFormat.format(
                            ResManager.loadKDString("“{0}”{1}低于下限。", "SIBaseHelper_5", "sit-hcsi-business"),
                            InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getName(), welfareType.getString("name")));
                }
            }
            // Company values are checked in the same way and independently, so one row can add
            // messages for both the employee and the company side.
            BigDecimal payBaseOfCompany = dynamicObject.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
            if (payBaseOfCompany != null) {
                if (payBaseTopOfCompany != null && payBaseOfCompany.compareTo(payBaseTopOfCompany) > 0) {
                    errorMessage.add(MessageFormat.format(
                            ResManager.loadKDString("“{0}”{1}高于上限。", "SIBaseHelper_4", "sit-hcsi-business"),
                            InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getName(), welfareType.getString("name")));
                }
                if (payBaseBottomOfCompany != null && payBaseOfCompany.compareTo(payBaseBottomOfCompany) < 0) {
                    errorMessage.add(MessageFormat.format(
                            ResManager.loadKDString("“{0}”{1}低于下限。", "SIBaseHelper_5", "sit-hcsi-business"),
                            InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getName(), welfareType.getString("name")));
                }
            }
        }
    }

    /**
     * 过滤掉放弃的社保档案
     */
    public static void filterAbandonedSinSurFile(Map<Long, List<DynamicObject>> sinSurFileMap) {
        // Removes a whole file axis when any of its versions has status E, and changes the map in
        // place.
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = sinSurFileMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, List<DynamicObject>> entry = iterator.next();
            List<DynamicObject> value = entry.getValue();
            for (DynamicObject dynamicObject : value) {
                if (HRStringUtils.equals("E", dynamicObject.getString("status"))) {
                    // Removing through the iterator avoids ConcurrentModificationException; the
                    // break stops the inner loop because the entry is already gone.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * <p>
     * 通过社保档案ID查询附表，返回存在附表记录的社保档案ID，超过50000条时分批查询
     * </p>
     *
     * @param sinSurFileIds 社保档案ID集合
     * @return 存在附表记录的社保档案ID集合
     */
    public static Set<Long> querySIBasesBySinSurFileIds(Collection<Long> sinSurFileIds) {
        // Null or empty input gives an empty mutable set without running a query.
        if (sinSurFileIds == null || sinSurFileIds.isEmpty()) {
            return new HashSet<>(0);
        }
        long startQuerySinSurFileBasesTime = System.currentTimeMillis();
        Set<Long> siFileIds = new HashSet<>(sinSurFileIds.size());
        List<Long> srcColl = new ArrayList<>(sinSurFileIds);
        // Example: 120000 ids become batches of 50000, 50000 and 20000, each run as one IN query;
        // 50000 ids or fewer stay in a single batch.
        List<List<Long>> partition = srcColl.size() > 50000 ? Lists.partition(srcColl, 50000) : Collections.singletonList(srcColl);
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sibase");
        partition.forEach(subSiFileIds -> {
            QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", QFilter.in, subSiFileIds);
            // Only the file reference column is read. Duplicates collapse in the set, so the
            // result holds each file id that has at least one detail row, with no insured or
            // current-data filter.
            DynamicObjectCollection siBaseColl =
                    helper.queryOriginalCollection("sinsurfile.id", sinSurFileIdQFilter.toArray());
            if (siBaseColl != null) {
                siBaseColl.forEach(siBaseDy -> siFileIds.add(siBaseDy.getLong("sinsurfile.id")));
            }
        });
        // Logs the input size and the elapsed milliseconds of all batches together.
        LOGGER.info("querySinSurFileBasesBySinSurFileIds： sinSurFileIds size is {}, HCSI_SIBASE cost time :{}",
                sinSurFileIds.size(), (System.currentTimeMillis() - startQuerySinSurFileBasesTime));
        return siFileIds;
    }

    /**
     * 构建校验险种的制度档案集合
     *
     * @param sinSurFileDys 当前批量的人员社保档案VO
     * @return 校验结果，如果不通过，则险种冲突社保档案VO（key=当前正在校验社保档案表头ID，value=冲突的社保档案及附表）
     */
    public static Map<Long, Map<String, DynamicObject>> validateWelfareTypeInsuredFile(List<DynamicObject> sinSurFileDys) {
        // For each batch version with status "normal", finds another axis of the same employee
        // that insures one of this version's welfare types in an overlapping period. The first
        // conflict is recorded under the version's boid as a map of "hcsi_sinsurfile" to the other
        // version and "hcsi_sibase" to the other row. Returns null for null input or when nothing
        // was loaded; otherwise returns a possibly empty map.
        if (sinSurFileDys == null) {
            return null;
        }
        // Only employees with a normal version are queried, matching the status check in the loop
        // below.
        Set<Long> employeeIds = new HashSet<>(sinSurFileDys.size());
        for (DynamicObject sinSurFileDy : sinSurFileDys) {
            if (HRStringUtils.equals("normal", sinSurFileDy.getString("sinsurstatus"))) {
                employeeIds.add(sinSurFileDy.getLong("employee.id"));
            }
        }
        // 最终返回结果
        Map<Long, Map<String, DynamicObject>> results = new HashMap<>(sinSurFileDys.size());
        // Passing null welfare types loads every insured detail row of these employees.
        Map<Long, Map<String, List<DynamicObject>>> employeeSinSurBases = queryEmployeeSinSurBases(employeeIds, null);
        //如果没有社保档案或附表信息则直接返回没问题
        if (employeeSinSurBases.size() == 0) {
            // queryEmployeeSinSurBases adds an entry for each requested employee once any axis
            // survives its filtering. An empty map here therefore means there were no normal
            // versions or every axis was dropped.
            return null;
        }
        // Welfare types allowed to be paid in several areas are removed from the periods below, so
        // they are never reported as conflicts.
        Set<Long> insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();
        for (DynamicObject sinSurFileDy : sinSurFileDys) {
            // 只处理正常业务办理状态的数据
            if (HRStringUtils.equals("normal", sinSurFileDy.getString("sinsurstatus"))) {
                // 当前人员ID
                long employeeId = sinSurFileDy.getLong("employee.id");
                // 当前档案轴ID
                long currentSinSurFileBoId = sinSurFileDy.getLong("boid");
                Map<String, List<DynamicObject>> map = employeeSinSurBases.get(employeeId);
                if (map != null) {
                    //附表集合
                    List<DynamicObject> allSinSurBases = map.get("hcsi_sibase");
                    //该人员有效社保档案集合
                    List<DynamicObject> sinSurFilesTemp = map.get("hcsi_sinsurfile");
                    // Both lists must exist; an employee with no current version has no
                    // "hcsi_sibase" list and is skipped.
                    if (sinSurFilesTemp != null && allSinSurBases != null) {
                        // 社保档案集合根据社保档案表头ID分类
                        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(sinSurFilesTemp.size());
                        for (DynamicObject dynamicObject : sinSurFilesTemp) {
                            List<DynamicObject> sinSurFiles =
                                    sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
                            sinSurFiles.add(dynamicObject);
                        }
                        // A single axis cannot conflict with itself.
                        if (sinSurFileMap.size() == 1) {
                            continue;
                        }
                        // 附表集合根据社保档案表头ID分类
                        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.size());
                        for (DynamicObject dynamicObject : allSinSurBases) {
                            List<DynamicObject> sinSurBases =
                                    sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
                            sinSurBases.add(dynamicObject);
                        }

                        // 当前档案轴自身附表集
                        List<DynamicObject> currentFileSinSurBases = sinSurBaseMap.get(sinSurFileDy.getLong("boid"));
                        // An axis with no insured detail rows has nothing that could conflict.
                        if (currentFileSinSurBases == null) {
                            continue;
                        }
                        // 将附表明细按照福利类型ID分类
                        Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap =
                                new HashMap<>(currentFileSinSurBases.size());
                        // All of the employee's rows, not only this axis's rows, are grouped by
                        // welfare type. validateCurrentFileSinSurBase keeps only the current
                        // axis's rows, and validateOtherFileSinSurBase picks the other axis's rows
                        // from the same map.
                        for (DynamicObject dynamicObject : allSinSurBases) {
                            List<DynamicObject> sinSurBaseByWelfareType =
                                    sinSurBaseByWelfareTypeMap.computeIfAbsent(dynamicObject.getLong("welfaretype.id"), key -> new ArrayList<>());
                            sinSurBaseByWelfareType.add(dynamicObject);
                        }

                        //针对当前社保档案集合构建有效险种的时间分段日期集合
                        Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps =
                                new HashMap<>(sinSurBaseByWelfareTypeMap.size());
                        // Fills the period map with this version's clipped insured periods, per
                        // welfare type.
                        validateCurrentFileSinSurBase(sinSurFileDy, sinSurBaseByWelfareTypeMap,
                                currentSinSurFileDatePeriodMaps);

                        //移除允许多城市缴纳的险种
                        currentSinSurFileDatePeriodMaps.keySet()
                                .removeAll(insurTypeIdsAllowedPayInMultipleArea);

                        // Stops at the first axis that conflicts. results is written by
                        // validateOtherFileSinSurBase, so a later batch version with the same boid
                        // can overwrite an earlier entry.
                        for (Entry<Long, List<DynamicObject>> entry : sinSurFileMap.entrySet()) {
                            //过滤掉同一人员是当前档案轴下多条版本社保档案
                            if (validateCurrentFileInOtherSinSurBase(results, currentSinSurFileBoId,
                                    sinSurBaseByWelfareTypeMap, currentSinSurFileDatePeriodMaps, entry)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Versions without a conflict leave no entry in the result.
        return results;
    }

    /**
     * 查询人员对应的社保档案及附表集合
     *
     * @param employeeIds    批量的人员
     * @param welfareTypeIds 查询附表明细存在的福利类型，如果为空则查询所有
     * @return 制度档案集合
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryEmployeeSinSurBases(
            Set<Long> employeeIds, Collection<Long> welfareTypeIds) {
        // 定义返回结果
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);

        // Null or empty employee ids return an empty map without running a query.
        if (employeeIds == null || employeeIds.size() == 0) {
            return result;
        }
        // 先查询有效期范围内的社保档案信息
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Loads, for every version of the employees' files, only the columns the overlap checks
        // read, excluding rows whose datastatus is -2.
        QFilter employeeIdFilter = new QFilter("employee", QCP.in, employeeIds);
        // 排除datastatus为-2的数据
        employeeIdFilter.and("datastatus", QCP.not_equals, "-2");
        long startQuerySinSuFileTime = System.currentTimeMillis();
        DynamicObject[] DBSinSurFiles = hrBaseServiceHelper.load("id,employee,iscurrentversion,status,sinsurstatus,boid,bsed,bsled", new QFilter[]{employeeIdFilter});
        long endQuerySinSuFileTime = System.currentTimeMillis();
        LOGGER.info("QuerySinSuFile cost time :{}", endQuerySinSuFileTime - startQuerySinSuFileTime);

        // 社保档案集合根据社保档案表头ID分类
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(DBSinSurFiles.length);
        // Grouping by boid lets filterAbandonedSinSurFile drop whole axes rather than single
        // versions.
        for (DynamicObject dynamicObject : DBSinSurFiles) {
            List<DynamicObject> sinSurFilesTemp =
                    sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
            sinSurFilesTemp.add(dynamicObject);
        }
        // 过滤掉包含已放弃(E)状态的档案
        filterAbandonedSinSurFile(sinSurFileMap);

        // With no axis left there is nothing to check, and the empty result tells callers so.
        if (sinSurFileMap.size() == 0) {
            return result;
        }

        hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");
        // Detail rows are matched against the remaining boid values and limited to insured rows;
        // when welfare types are given, they are limited to those types too.
        QFilter fileIdFilter = new QFilter(SIN_SUR_FILE, QCP.in, sinSurFileMap.keySet());
        QFilter insuredQfilter = new QFilter(INSURED, QCP.equals, Boolean.TRUE);
        if (welfareTypeIds != null) {
            QFilter welfareTypeFilter = new QFilter(WELFARE_TYPE, QCP.in, welfareTypeIds);
            fileIdFilter.and(welfareTypeFilter);
        }
        fileIdFilter.and(insuredQfilter);
        long startQuerySinSurBaseTime = System.currentTimeMillis();
        DynamicObject[] allSinSurBases = hrBaseServiceHelper
                .load("sinsurfile,welfaretype,insured,startdate,enddate", new QFilter[]{fileIdFilter});
        long endQuerySinSuBaseTime = System.currentTimeMillis();
        LOGGER.info("QuerySinSuFile cost time :{}", endQuerySinSuBaseTime - startQuerySinSurBaseTime);
        // 附表集合根据社保档案表头ID分类，且附表明细的福利类型为当前传入福利类型
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.length);
        for (DynamicObject dynamicObject : allSinSurBases) {
            List<DynamicObject> sinSurBases =
                    sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }

        // The surviving axis ids are copied before sinSurFileMap is reused for grouping by
        // employee.
        HashSet<Long> validFileBoIds = new HashSet<>(sinSurFileMap.keySet());
        // 社保档案集合根据人员ID分类
        sinSurFileMap = new HashMap<>(DBSinSurFiles.length);
        // Every loaded employee gets a list, even one whose axes were all dropped; such a list
        // stays empty.
        for (DynamicObject dynamicObject : DBSinSurFiles) {
            // 初始化人员信息
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("employee.id"), key -> new ArrayList<>());
            // 只过滤档案轴下自己有效的社保档案
            if (validFileBoIds.contains(dynamicObject.getLong("boid"))) {
                sinSurFilesTemp.add(dynamicObject);
            }
        }
        // 组装最终结果返回
        for (Long employeeId : employeeIds) {
            // Each requested employee gets an entry, which is an empty map when none of their
            // versions was loaded.
            Map<String, List<DynamicObject>> map = new HashMap<>();
            // 初始化人员信息
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.get(employeeId);
            if (sinSurFilesTemp != null) {
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    // Detail rows are collected only through current versions. An axis without a
                    // current version therefore contributes versions but no rows, and
                    // "hcsi_sibase" is created only when at least one current version exists.
                    if (dynamicObject.getBoolean("iscurrentversion")) {
                        List<DynamicObject> sinSurBases =
                                sinSurBaseMap.getOrDefault(dynamicObject.getLong("boid"), new ArrayList<>(10));
                        List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sibase", key -> new ArrayList<>());
                        allSinSurFileSinSurBases.addAll(sinSurBases);
                    }
                }
                // The file list holds all surviving versions, current or not, so the checks also
                // cover historical periods.
                map.put("hcsi_sinsurfile", sinSurFilesTemp);
            }
            result.put(employeeId, map);
        }
        return result;
    }

    /**
     * 按福利类型构建当前档案有效段内参保附表的时间分段
     *
     * @param sinSurFileDy                    当前社保档案
     * @param sinSurBaseByWelfareTypeMap      按福利类型分类的附表集合
     * @param currentSinSurFileDatePeriodMaps 福利类型与有效时间段集合
     */
    private static void validateCurrentFileSinSurBase(
            DynamicObject sinSurFileDy,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps) {
        // 当前社保档案bsed
        Date sinSurFileDyBsed = sinSurFileDy.getDate("bsed");

        // 当前社保档案bsled
        Date sinSurFileDyBsled = sinSurFileDy.getDate("bsled");
        // An open-ended version is clipped against the system maximum date.
        if (sinSurFileDyBsled == null) {
            sinSurFileDyBsled = generateBsledDate();
        }
        //循环有险种记录的时间是否有交集的日期段
        for (Entry<Long, List<DynamicObject>> entry : sinSurBaseByWelfareTypeMap.entrySet()) {
            Long welfareTypeId = entry.getKey();
            List<DynamicObject> sinSurBases = entry.getValue();
            for (DynamicObject sinSurBase : sinSurBases) {
                Date currentSinSurBaseStartDate = sinSurBase.getDate(START_DATE);
                Date currentSinSurBaseEndDate = sinSurBase.getDate(END_DATE);
                // Keeps the insured rows of this version's own axis that overlap the version's
                // effective range, clipped to it. Example: a version from day 100 with no end and
                // a row from day 50 to day 150 give a period of days 100 to 150 for that welfare
                // type. The rows' start and end dates must be non-null.
                if (sinSurBase.getLong("sinsurfile.id") == sinSurFileDy.getLong("boid")
                        && sinSurBase.getBoolean(INSURED) && checkTimesHasOverlap(currentSinSurBaseStartDate,
                        currentSinSurBaseEndDate, sinSurFileDyBsed, sinSurFileDyBsled)) {
                    Map<String, Date> sinSurFileDatePeriod = new HashMap<>(sinSurBases.size());
                    sinSurFileDatePeriod.put(START_DATE,
                            currentSinSurBaseStartDate.compareTo(sinSurFileDyBsed) < 0 ? sinSurFileDyBsed
                                    : currentSinSurBaseStartDate);
                    sinSurFileDatePeriod.put(END_DATE,
                            currentSinSurBaseEndDate.compareTo(sinSurFileDyBsled) > 0 ? sinSurFileDyBsled
                                    : currentSinSurBaseEndDate);
                    List<Map<String, Date>> sinSurFileDatePeriods =
                            currentSinSurFileDatePeriodMaps.computeIfAbsent(welfareTypeId, key -> new ArrayList<>());
                    sinSurFileDatePeriods.add(sinSurFileDatePeriod);
                }
            }
        }
    }

    /**
     * 判断是否为当前社保档案里的其它有效时间段内
     *
     * @param results                         最终返回结果
     * @param currentSinSurFileBoId           当前档案轴ID
     * @param sinSurBaseByWelfareTypeMap      根据福利类型分类后的社保档案附表明细
     * @param currentSinSurFileDatePeriodMaps 当前档案轴下福利类型与有效时间段的多条明细
     * @param entry                           同一人员的档案轴ID与档案版本集合
     * @return 是否在其它有效时间
     */
    private static boolean validateCurrentFileInOtherSinSurBase(
            Map<Long, Map<String, DynamicObject>> results,
            long currentSinSurFileBoId,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps,
            Entry<Long, List<DynamicObject>> entry) {
        // The entry is one axis of the same employee with all its versions; the current axis is
        // skipped because it cannot conflict with itself.
        Long sinSurFileId = entry.getKey();
        //过滤掉自己档案轴数据
        if (sinSurFileId != currentSinSurFileBoId) {
            List<DynamicObject> otherSinSurFiles = entry.getValue();
            // 循环其它档案表头明细(已经过滤了其它放弃掉的档案信息)
            for (DynamicObject otherSinSurFile : otherSinSurFiles) {
                // 只处理正常状态的社保档案,因为可能又多条其它不同版本,循环多条其它社保档案明细记录时间是否与当前档案明细时间分段分所有交集
                if (HRStringUtils.equals("normal", otherSinSurFile.getString("sinsurstatus"))) {
                    // Each normal version of the other axis is tested against every welfare-type
                    // period of the current version; versions with any other status are ignored.
                    Date otherSinSurFileBsed = otherSinSurFile.getDate("bsed");
                    Date otherSinSurFileBsled = otherSinSurFile.getDate("bsled");
                    // An open end becomes the system maximum date, as for the current version.
                    if (otherSinSurFileBsled == null) {
                        otherSinSurFileBsled = HRDateTimeUtils.getSysMaxDate();
                    }
                    for (Entry<Long, List<Map<String, Date>>> entrySet : currentSinSurFileDatePeriodMaps.entrySet()) {
                        Long welfareTypeId = entrySet.getKey();
                        // A fresh list is made for each version and welfare type, so the
                        // intersections handed on belong to exactly that pair.
                        List<Map<String, Date>> otherSinSurFileDatePeriods = new ArrayList<>();
                        List<Map<String, Date>> currentSinSurFileDatePeriods = entrySet.getValue();
                        /**
                         * 以其它档案表头时间段为基准过滤当前档案明细时间段，这里只保留有交集的其它档案表头时间段
                         * 其它档案表头时间集合: {档案表头A：{开始日期，结束日期}， 档案表头B:{开始日期，结束日期},档案表头C:{开始日期，结束日期}}
                         * 注意： 因为其它档案表头可能存在多条数据
                         */
                        validateOtherFileInOtherSinSurBase(otherSinSurFileBsed, otherSinSurFileBsled,
                                otherSinSurFileDatePeriods, currentSinSurFileDatePeriods);
                        // 以保留下来的其它档案表头集合明细去过滤其它档案表头下的附表，过滤出其它档案表头下存在与当前档案明细时间段附表
                        if (validateOtherFileSinSurBase(results, currentSinSurFileBoId, sinSurBaseByWelfareTypeMap,
                                sinSurFileId, otherSinSurFile, welfareTypeId, otherSinSurFileDatePeriods)) {
                            // The first conflict ends the scan of this axis and, through the
                            // caller's break, the scan of all axes for the current version.
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 以其它档案表头时间段为基准过滤当前档案明细时间段，这里会保留其它档案表头时间段与当前档案明细有交集日期段
     *
     * @param otherSinSurFileBsed            其它档案表头有效开始日期
     * @param otherSinSurFileBsled           其它档案表头有效结束日期
     * @param otherSinSurFileDatePeriods     其它档案表头有效集合(此集合只保留有交集的其它档案表头时间段)
     * @param currentSinSurFileDatePeriods   当前档案轴下同一有效的险种的时间段
     */
    private static void validateOtherFileInOtherSinSurBase(
            Date otherSinSurFileBsed,
            Date otherSinSurFileBsled,
            List<Map<String, Date>> otherSinSurFileDatePeriods,
            List<Map<String, Date>> currentSinSurFileDatePeriods) {
        // Appends the intersection of the other version's range with each current period that
        // overlaps it. Example: another version of days 30 to 60 and current periods of days 10 to
        // 40 and 50 to 90 give days 30 to 40 and 50 to 60.
        for (Map<String, Date> currentSinSurFileDatePeriod : currentSinSurFileDatePeriods) {
            Date currentSinSurFileBsed = currentSinSurFileDatePeriod.get(START_DATE);
            Date currentSinSurFileBsled = currentSinSurFileDatePeriod.get(END_DATE);
            if (checkTimesHasOverlap(otherSinSurFileBsed, otherSinSurFileBsled, currentSinSurFileBsed,
                    currentSinSurFileBsled)) {
                Map<String, Date> otherSinSurFileDatePeriod = new HashMap<>(currentSinSurFileDatePeriods.size());
                otherSinSurFileDatePeriod.put(START_DATE,
                        otherSinSurFileBsed.compareTo(currentSinSurFileBsed) < 0 ? currentSinSurFileBsed
                                : otherSinSurFileBsed);
                otherSinSurFileDatePeriod.put(END_DATE,
                        otherSinSurFileBsled.compareTo(currentSinSurFileBsled) > 0 ? currentSinSurFileBsled
                                : otherSinSurFileBsled);
                otherSinSurFileDatePeriods.add(otherSinSurFileDatePeriod);
            }
        }
    }

    /**
     * 校验当前档案的附表明细是否在其它档案下的附表中
     *
     * @param results                    最终返回结果
     * @param currentSinSurFileBoId      当前档案轴ID
     * @param sinSurBaseByWelfareTypeMap 按福利类型分类的附表集合
     * @param sinSurFileId               其它档案表头ID
     * @param otherSinSurFile            当前正在循环的其它档案表头对象
     * @param welfareTypeId              当前档案轴下的福利类型ID
     * @param otherSinSurFileDatePeriods 其它档案表头明细集合
     * @return 是否在其它有效时间
     */
    private static boolean validateOtherFileSinSurBase(
            Map<Long, Map<String, DynamicObject>> results,
            long currentSinSurFileBoId,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Long sinSurFileId,
            DynamicObject otherSinSurFile,
            Long welfareTypeId,
            List<Map<String, Date>> otherSinSurFileDatePeriods) {
        // For each intersection, looks for an insured row of the same welfare type that belongs to
        // the other axis and overlaps it. The first hit is stored in results under the current
        // boid and ends the search.
        for (Map<String, Date> otherSinSurFileDatePeriod : otherSinSurFileDatePeriods) {
            Date otherSinSurFileBaseStartDate = otherSinSurFileDatePeriod.get(START_DATE);
            Date otherSinSurFileBaseEndDate = otherSinSurFileDatePeriod.get(END_DATE);
            //取该福利类型下的附表
            List<DynamicObject> otherSinSurBases =
                    sinSurBaseByWelfareTypeMap.getOrDefault(welfareTypeId, Collections.emptyList());
            //只判断属于其它档案表头的附表，其参保有效段是否与时间段有交集
            for (DynamicObject otherSinSurBase : otherSinSurBases) {
                // sinSurFileId is unboxed for the comparison with the long returned by getLong, so
                // the ids compare by value.
                if (otherSinSurBase.getLong("sinsurfile.id") == sinSurFileId) {
                    Date otherSinSurBaseStartDate = otherSinSurBase.getDate(START_DATE);
                    Date otherSinSurBaseEndDate = otherSinSurBase.getDate(END_DATE);
                    if (otherSinSurBase.getBoolean(INSURED) && checkTimesHasOverlap(otherSinSurFileBaseStartDate,
                            otherSinSurFileBaseEndDate, otherSinSurBaseStartDate, otherSinSurBaseEndDate)) {
                        Map<String, DynamicObject> result = new HashMap<>(16);
                        result.put("hcsi_sinsurfile", otherSinSurFile);
                        result.put("hcsi_sibase", otherSinSurBase);
                        results.put(currentSinSurFileBoId, result);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取多归集参照的标准ids
     *
     * @param welfarePayerId 参保单位id
     * @return 所有参保单位关联的多归集标准和其参照标准ids
     */
    public static List<Long> getCoandDimRefSinSurStdId(Long welfarePayerId) {
        // Returns null when the payer query returns null. Otherwise it collects the base data ids
        // of every "mulsinsurstd" entry of the payer's rows, in entry order and with duplicates
        // kept.
        DynamicObject[] coandDimRefs = queryCompanyAndRefStd(welfarePayerId);
        if (coandDimRefs == null) {
            return null;
        }
        List<Long> sinSurStdIds = new ArrayList<>(coandDimRefs.length);
        for (DynamicObject coandDimRef : coandDimRefs) {
            DynamicObjectCollection dynamicObjectCollection = coandDimRef.getDynamicObjectCollection(MUL_SIN_SUR_STD);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                sinSurStdIds.add(dynamicObject.getLong("fbasedataid.id"));
            }
        }
        return sinSurStdIds;
    }

    /**
     * 查询参保单位关联的多归集标准和其参照标准
     *
     * @param welfarePayerId 参保单位id
     * @return 参保单位关联的多归集标准和其参照标准
     */
    public static DynamicObject[] queryCompanyAndRefStd(Long welfarePayerId) {
        // Wraps the single id in a set and delegates to the set overload.
        return queryCompanyAndRefStd(new HashSet<>(Collections.singletonList(welfarePayerId)));
    }

    /**
     * 查询参保单位关联的多归集标准和其参照标准
     *
     * @param welfarePayerIds 参保单位id
     * @return 参保单位关联的多归集标准和其参照标准
     */
    public static DynamicObject[] queryCompanyAndRefStd(Set<Long> welfarePayerIds) {
        // Loads only the id and the multi-select standard field of the payers with the given ids.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        QFilter welfarePayerFilter = new QFilter("id", QCP.in, welfarePayerIds);
        return hrBaseServiceHelper.load("id,mulsinsurstd", new QFilter[]{welfarePayerFilter});
    }

    /**
     * 将map数据（属性和值）覆盖到DynamicObject中
     *
     * @param fileSinSurStd    属性和值
     * @param dynamicObject    目标对象
     * @param ignoreProperties 需忽略覆盖的字段
     */
    public static void mapCovertToDynamicObject(Map<String, Object> fileSinSurStd, DynamicObject dynamicObject, List<String> ignoreProperties) {
        // 防空指针
        fileSinSurStd = fileSinSurStd == null ? Collections.emptyMap() : fileSinSurStd;

        // Copies values from the map into each property of the target whose name is a map key,
        // skipping names in ignoreProperties and null values. A null map therefore changes
        // nothing, and ignoreProperties must not be null.
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            String propertyName = property.getName();
            if (ignoreProperties.contains(propertyName)) {
                continue;
            }
            Object value = fileSinSurStd.get(propertyName);
            if (value != null) {
                // 多选基础资料字段值处理
                if (property instanceof MulBasedataProp) {
                    // A multi-select base data property takes a List of ids; each id becomes an
                    // empty object of the referenced entity with only its id set. The built list
                    // replaces the whole property value, and a value that is not a List is
                    // ignored.
                    if (value instanceof List) {
                        List<Long> mulBaseDataEditIds = (List<Long>) value;
                        String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
                        List<DynamicObject> dynamicObjects = new ArrayList<>(mulBaseDataEditIds.size());
                        for (Long mulBaseDataEditId : mulBaseDataEditIds) {
                            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
                            DynamicObject baseEntityDynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                            baseEntityDynamicObject.set("id", mulBaseDataEditId);
                            dynamicObjects.add(baseEntityDynamicObject);
                        }
                        dynamicObject.set(propertyName, dynamicObjects);
                    }
                    continue;
                }
                // 基础资料字段值处理
                if (property instanceof BasedataProp) {
                    // A single base data property gets an empty object of the referenced entity
                    // whose id is the map value; no other field of that object is filled.
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
                    DynamicObject baseEntityDynamicObject =
                            baseServiceHelper.generateEmptyDynamicObject();
                    baseEntityDynamicObject.set("id", value);
                    dynamicObject.set(propertyName, baseEntityDynamicObject);
                    continue;
                }
                // 其他字段直接赋值
                dynamicObject.set(propertyName, value);
            }
        }
    }

    /**
     * Reads its inputs from varMap and finds each payer's base calculation rule at startDate. It
     * then groups the file ids to calculate by payer, creates one calculation record, and
     * publishes batch messages carrying that record's id. Returns a map holding only errMsg when
     * no rule or no file is found; otherwise it holds "recordId" and possibly "tipMsg".
     * welfarePayerIds must be present, since its size is read.
     */
    public static Map<String, Object> baseCalPublish(Map<String, Object> varMap) {
        if (varMap == null) {
            throw new IllegalArgumentException("varMap cannot be null");
        }

        // The casts throw ClassCastException when a value has another type; absent keys give null.
        String checkRightAppId = (String) varMap.get("checkRightAppId");
        Date startDate = (Date) varMap.get("startDate");
        DynamicObject org = (DynamicObject) varMap.get("org");
        // 操作范围
        String rangeType = (String) varMap.get("rangeType");
        String matchType = (String) varMap.get("matchType");
        List<Long> sinsurtypeIds = (List<Long>) varMap.get("sinsurtypeIds");
        Set<Long> welfarePayerIds = (Set<Long>) varMap.get("welfarePayerIds");
        DynamicObjectCollection sinSurFiles = (DynamicObjectCollection) varMap.get("sinSurFiles");

        Map<String, Object> resultMap = new HashMap<>(16);
        // 查询每家参保单位的基数计算规则
        Map<Long, Long> welfarePayerRuleVRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(welfarePayerIds, startDate);
        // With no rule for any payer, processing ends with errMsg and no record is created.
        if (welfarePayerRuleVRel.isEmpty()) {
            resultMap.put("errMsg",
                    ResManager.loadKDString("所选参保单位找不到可用的基数计算规则。", "GenBasePrePagePlugin_0", "sit-hcsi-formplugin"));
            return resultMap;
        }
        // Fewer rules than payers means some payers are left out, because only the rule map's keys
        // are grouped below. Example: 3 payers with rules for 2 add tipMsg and process those 2.
        if (welfarePayerRuleVRel.size() < welfarePayerIds.size()) {
            resultMap.put("tipMsg",
                    ResManager.loadKDString("已自动排除找不到基数计算规则的参保单位/社保档案。", "GenBasePrePagePlugin_1",
                            "sit-hcsi-formplugin"));
        }

        // 按参保单位分组
        Map<Long, List<Long>> welfarePayerFileMap = groupByWelfarePayerFile(checkRightAppId, welfarePayerRuleVRel.keySet(), sinSurFiles, rangeType, matchType);

        // An empty grouping means nothing to publish, so processing ends with errMsg before any
        // record is created.
        if (welfarePayerFileMap.size() == 0) {
            resultMap.put("errMsg",
                    ResManager.loadKDString("当前选择范围下无可计算的社保人员档案。", "GenBasePrePagePlugin_4",
                            "sit-hcsi-formplugin"));
            return resultMap;
        }
        Map<String, Object> calRecordVarMap = new HashMap<>(16);
        calRecordVarMap.put("welfarePayerFileMap", welfarePayerFileMap);
        calRecordVarMap.put("startDate", startDate);
        calRecordVarMap.put("org", org);
        calRecordVarMap.put("rangeType", rangeType);
        calRecordVarMap.put("matchType", matchType);
        calRecordVarMap.put("sinsurtypeIds", sinsurtypeIds);
        // The record is created once, before any message, so every batch refers to the same record
        // id.
        long baseCalRecordId = BaseCalHelper.createBaseCalRecord(calRecordVarMap);

        for (Map.Entry<Long, List<Long>> entry : welfarePayerFileMap.entrySet()) {
            Long welfarepayerId = entry.getKey();
            List<Long> fileIds = entry.getValue();
            // 每2000份档案进行分批发布
            List<List<Long>> bathList = Lists.partition(fileIds, 2000);
            // Each payer's file ids are split into batches of 2000. Example: 4500 files give
            // messages with 2000, 2000 and 500 ids, each carrying the same record id, payer,
            // welfare types and start date.
            for (List<Long> subList : bathList) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("baseCalRecordId", baseCalRecordId);
                params.put("fileIds", subList);
                params.put("welfarepayerId", welfarepayerId);
                params.put("sinsurtypeIds", sinsurtypeIds);
                params.put("startDate", startDate);
                BatchSocialBaseCalPublisher.publish(params);
            }
        }
        // Called once, after every batch of every payer has been published.
        BaseCalHelper.addCalLog();
        resultMap.put("recordId", baseCalRecordId);
        return resultMap;
    }

    /**
     * 按参保单位分组
     */
    private static Map<Long, List<Long>> groupByWelfarePayerFile(String checkRightAppId, Set<Long> welfarePayerIds, DynamicObjectCollection inpSinSurFiles, String rangeType, String matchType) {
        Map<Long, List<Long>> welfarePayerFileMap = new HashMap<>(16);
        // 如果是按参保单位操作，查询参保单位下的所有符合条件的社保档案
        if (isByCompany(rangeType)) {
            // The company range ignores the passed file rows and queries the payers' current
            // history versions with status C or A. The query is limited by the data rules and
            // permitted orgs for the "donothing_genbasebyrule" operation.
            QFilter qFilter = new QFilter("welfarepayer.id", QCP.in, welfarePayerIds);
            BaseDataHisHelper.addHisCurrFilter(qFilter);
            addFileAuthorFilter(checkRightAppId, qFilter);

            qFilter.and("status", QFilter.in, Arrays.asList("C", "A"));


            HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
            DynamicObjectCollection sinSurFiles = helper.queryOriginalCollection("id,welfarepayer.id", qFilter.toArray());
            for (DynamicObject file : sinSurFiles) {
                long welfarePayerId = file.getLong("welfarepayer.id");
                // Rows with payer id 0 are skipped, so they are never grouped.
                if (welfarePayerId != 0) {
                    List<Long> fileGroup = welfarePayerFileMap.computeIfAbsent(welfarePayerId, o -> new ArrayList<>(10));
                    fileGroup.add(file.getLong("id"));
                }
            }
        } else {
            // 如果是按档案操作，按参保单位分组
            for (DynamicObject sinSurFile : inpSinSurFiles) {
                // Otherwise the passed rows are multi-select entries whose referenced file
                // ("fbasedataid") supplies the payer; matchType "1" reads welfarepayertheory, and
                // any other value reads welfarepayer.
                long welfarePayerId;
                if (isWelfarePayerTheory(matchType)) {
                    welfarePayerId = sinSurFile.getLong("fbasedataid.welfarepayertheory.id");
                } else {
                    welfarePayerId = sinSurFile.getLong("fbasedataid.welfarepayer.id");
                }
                // Only payers that have a rule are kept, and the file id is read from the entry's
                // fbasedataid_id column.
                if (welfarePayerId != 0 && welfarePayerIds.contains(welfarePayerId)) {
                    List<Long> fileGroup = welfarePayerFileMap.computeIfAbsent(welfarePayerId, o -> new ArrayList<>(10));
                    fileGroup.add(sinSurFile.getLong("fbasedataid_id"));
                }
            }
        }
        return welfarePayerFileMap;
    }

    private static boolean isByCompany(String rangeType) {
        // Only a rangeType equal to RANGE_COMPANY selects the company query in
        // groupByWelfarePayerFile.
        return SITStringUtils.equals(RANGE_COMPANY, rangeType);
    }

    /**
     * 判断是否选中社保参保单位理论
     */
    private static boolean isWelfarePayerTheory(String matchType) {
        // Decides which payer field groupByWelfarePayerFile reads; only "1" selects
        // welfarepayertheory.
        return SITStringUtils.equals(matchType, "1");
    }


    private static void addFileAuthorFilter(String checkRightAppId, QFilter filter) {
        // The data rules for the operation are ANDed into filter, which is changed in place.
        List<QFilter> authorFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(checkRightAppId,
                "hcsi_sinsurfile", "donothing_genbasebyrule");

        if (authorFilters == null) {
            // When no rule list comes back, a constant condition comparing 1 with 2 is added
            // instead.
            filter.and(new QFilter("1", "=", 2));
        } else {
            authorFilters.forEach(filter::and);
        }

        String permissionId =
                SITPermissionServiceHelper.getPermissionOfDataEntityOperate("hcsi_sinsurfile", "donothing_genbasebyrule");
        HasPermOrgResult permOrgs = SITPermissionServiceHelper
                .getPermOrgs(checkRightAppId, "hcsi_sinsurfile", permissionId);
        // Unless the user has permission on all orgs, files are limited to the permitted org ids;
        // a null result adds no org limit.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            filter.and(new QFilter("org", QCP.in, hasPermOrgs));
        }
    }
}
