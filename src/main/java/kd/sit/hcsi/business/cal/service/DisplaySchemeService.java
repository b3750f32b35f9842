/*
 * Builds the column layout for a page view from a display scheme record: which fields show and
 * under what captions, which columns are frozen, how rows are ordered, and whether rows get a
 * highlight color. getDisplaySchemaIdByTaskId picks a scheme for a task's payer unit.
 * getDisplaySchemaInfoListFromCacheOrDB serves the layout from the page cache and otherwise calls
 * getDisplaySchemaDataById, which reads the scheme, builds the same result map and writes each
 * part back to the cache under keys ending in the scheme id. clearPageCache removes those keys so
 * the next read goes back to the database.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 展示方案，统一处理
 *
 */
public class DisplaySchemeService {

    private static final Log log = LogFactory.getLog(DisplaySchemeService.class);

    /**
     * 个人信息
     */
    public static final String FIELDTYPE_PERSON = "1";
    /**
     * 档案信息
     */
    public static final String FIELDTYPE_FILE = "2";
    /**
     * 险种明细金额
     */
    public static final String FIELDTYPE_INSURANCEITEM = "3";
    /**
     * 险种汇总金额
     */
    public static final String FIELDTYPE_SUMITEM = "4";

    /**
     * Values of an entry's order column: NO_ORDER keeps the column out of the order clause,
     * DESC_ORDER sorts it descending, and any other value sorts ascending.
     */
    public static final String NO_ORDER = "0";
    public static final String DESC_ORDER = "2";

    /**
     * Returns null when the task does not exist or its payer unit has no scheme with status C and
     * enable 1. Otherwise the sort puts default templates first and then higher numbers, so the
     * first row is the chosen scheme.
     */
    public static Long getDisplaySchemaIdByTaskId(Long taskId) {
        DynamicObject taskObj = getSinsurTask(taskId);
        if (taskObj == null) {
            return null;
        }

        // The scheme's payer field is multi-valued, so the task's single payer id is matched
        // against the ids in that field.
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", taskObj.getLong("welfarepayer.id"));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        DynamicObjectCollection result = helper.queryOriginalCollection("id,number,isdefaulttpl", new QFilter[]{filter},
                "isdefaulttpl desc,number desc");
        if (result.size() == 0) {
            return null;
        }
        return result.get(0).getLong("id");
    }

    /**
     * Loads only the id and payer id of the task; returns whatever queryOriginalOne returns when
     * no task has that id.
     */
    public static DynamicObject getSinsurTask(Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        return helper.queryOriginalOne("id,welfarepayer.id", taskId);
    }

    /**
     * Counts display schemes matching the caller's filter, which is used as given with no extra
     * conditions.
     */
    public static int count(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        return helper.count("hcsi_displayscheme", new QFilter[]{filter});
    }

    /**
     * The result map has the same keys on both paths: orderBy, freezeColSet, insuranceItemList,
     * sumItemList, schInfoDataList, orderByFieldSet and highlightColor.
     */
    public static Map<String, Object> getDisplaySchemaInfoListFromCacheOrDB(Long displaySchId, IFormView view) {
        log.info("getDisplaySchemaInfoListFromCacheOrDB start,displaySchId = {}", displaySchId);
        SITPageCache pageCache = new SITPageCache(view);
        Map<String, Object> resultMap = new HashMap<>(5);
        // The presence of this one key decides between the cache path and the database path. The
        // other keys are read without any check that they were written together with it.
        String schJsonStr = (String) pageCache.get("schInfoDataList_" + displaySchId, String.class);//展示方案里的信息
        if (SITStringUtils.isNotEmpty(schJsonStr)) {

            // Entries come back as plain string maps with the same keys that
            // getDisplaySchemaDataById put in each itemMap.
            List<Map<String, String>> schInfoDataList = (List) SerializationUtils.fromJsonStringToList(schJsonStr, Map.class);
            String orderBy = (String) pageCache.get("orderBy_" + displaySchId, String.class);//展示方案的排序语句
            String freezeJsonStr = (String) pageCache.get("freezeColSet_" + displaySchId, String.class);//展示方案中的冻结列
            // A missing freeze entry yields an empty set rather than null, so callers can test
            // membership without a null check.
            Set<String> freezeColSet = new HashSet<>(16);
            if (SITStringUtils.isNotEmpty(freezeJsonStr)) {
                freezeColSet = (Set<String>) SerializationUtils.fromJsonString(freezeJsonStr, Set.class);
            }

            String insuranceItemJsonStr = (String) pageCache.get("insuranceItemList_" + displaySchId, String.class);
            // A missing list in the cache becomes an empty list, never null.
            List<InsuredStandard> insuranceItemList = null;
            if (SITStringUtils.isNotEmpty(insuranceItemJsonStr)) {
                insuranceItemList = SerializationUtils.fromJsonStringToList(insuranceItemJsonStr, InsuredStandard.class);
            } else {
                insuranceItemList = new ArrayList<>(0);
            }

            String sumItemJsonStr = (String) pageCache.get("sumItemList_" + displaySchId, String.class);
            List<InsuredStandard> sumItemList = null;
            if (SITStringUtils.isNotEmpty(sumItemJsonStr)) {
                sumItemList = SerializationUtils.fromJsonStringToList(sumItemJsonStr, InsuredStandard.class);
            } else {
                sumItemList = new ArrayList<>(0);
            }
            //缓存中获取排序列
            String orderByFieldSetStr = (String) pageCache.get("orderByFieldSet_" + displaySchId, String.class);
            // Falls back to an empty set, matching the database path, where getOrderBy leaves the
            // set empty when nothing is sortable.
            Set<String> orderByFieldSet = new HashSet<>(16);
            if (SITStringUtils.isNotEmpty(orderByFieldSetStr)) {
                orderByFieldSet = (Set<String>) SerializationUtils.fromJsonString(orderByFieldSetStr, Set.class);
            }
            resultMap.put("orderBy", orderBy);
            resultMap.put("freezeColSet", freezeColSet);
            resultMap.put("insuranceItemList", insuranceItemList);
            resultMap.put("sumItemList", sumItemList);
            resultMap.put("schInfoDataList", schInfoDataList);
            resultMap.put("orderByFieldSet", orderByFieldSet);
            //背景变色
            String highlightColor = (String) pageCache.get("highlightColor_" + displaySchId, String.class);
            resultMap.put("highlightColor", highlightColor);
        } else {
            // The database path is handed the same page cache, so this call also fills the cache
            // for later requests with the same scheme id.
            resultMap = getDisplaySchemaDataById(displaySchId, pageCache);
        }

        log.info("getDisplaySchemaInfoListFromCacheOrDB end,displaySchId = {}", displaySchId);
        return resultMap;

    }

    /**
     * Public so the layout can be rebuilt without a page. A null pageCache skips the cache write
     * and nothing else. A missing scheme still returns a full map: empty lists, a null orderBy and
     * a freeze set that holds only fseq.
     */
    public static Map<String, Object> getDisplaySchemaDataById(Long displaySchId, SITPageCache pageCache) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        QFilter filter = new QFilter("id", "=", displaySchId);

        String fields = "id,ishighlight,highlightcolor,entryentity.itemclasstype,itemclass.number,itemclass.name,itemclass.id," +
                "entryentity.showname,entryentity.isfreeze,entryentity.order,entryentity.priority,entryentity.ishide";
        // Entries are loaded in seq order, so schInfoDataList and the unsorted part of sortList
        // follow the order in which the scheme lists its rows.
        DynamicObject result = helper.loadOne(fields, new QFilter[]{filter}, "entryentity.seq asc");

        //显示信息
        List<Map<String, String>> schInfoDataList = new ArrayList<>(10);
        Map<String, String> itemMap = null;

        //排序信息
        List<Map<String, String>> sortList = new ArrayList<>(5);
        //保险项目
        Set<Long> insuranceItemSet = new HashSet<>(16);
        //保险汇总项目
        Set<Long> sumItemSet = new HashSet<>(16);

        //冻结列
        Set<String> freezeColSet = new HashSet<>(16);//序号列不在方案中配置，在下面单独加入

        //高亮行
        String highlightColor = null;

        // Only entries with a code, a positive item id and ishide false produce a column; each of
        // these gets one itemMap.
        if (!HRObjectUtils.isEmpty(result)) {
            for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {

                boolean isHide = entry.getBoolean("ishide");//隐藏字段为true，不展示
                String field = entry.getString("itemclass.number");
                String fieldName = entry.getString("itemclass.name");
                long itemClassId = entry.getLong("itemclass.id");

                //字段编码为空、项目id无效或隐藏的不处理
                if (SITStringUtils.isEmpty(field) || itemClassId <= 0 || isHide) {
                    continue;
                }

                // The trimmed code becomes the column's field key, and for plain fields also its
                // freeze key.
                field = field.trim();//去空格，后面可能要根据这个取值

                // The same map object goes into schInfoDataList and, when sortable, into sortList.
                // The field key is put after the map joins schInfoDataList, and the shared
                // reference still shows it there.
                itemMap = new HashMap<>(6);

                // The item class type chooses how the field key is built: sitbs_insuranceitem
                // gives i plus the id, sitbs_sumitem gives s plus the id, and anything else uses
                // the code.
                String itemClassType = entry.getString("itemclasstype");
                itemMap.put("itemclasstype", itemClassType);
                itemMap.put("fieldname", fieldName);
                //显示名称
                itemMap.put("showname", entry.getString("showname"));

                itemMap.put("order", entry.getString("order"));//排列顺序 ： 2 降序 0 无序，其余升序

                itemMap.put("priority", entry.getString("priority"));
                schInfoDataList.add(itemMap);

                //保险项目字段名为“i”+id，保险汇总项目为“s”+id，其余取编码
                if ("sitbs_insuranceitem".equals(itemClassType)) {//保险项目
                    insuranceItemSet.add(itemClassId);

                    if (entry.getBoolean("isfreeze")) {//冻结列
                        // Frozen insurance and sum item columns are recorded by bare id, for
                        // example 1001, while their field key is i1001 or s1001.
                        freezeColSet.add(String.valueOf(itemClassId));
                    }
                    itemMap.put("field", "i" + itemClassId);

                } else if ("sitbs_sumitem".equals(itemClassType)) {//保险汇总
                    sumItemSet.add(itemClassId);

                    if (entry.getBoolean("isfreeze")) {//冻结列
                        freezeColSet.add(String.valueOf(itemClassId));
                    }
                    itemMap.put("field", "s" + itemClassId);
                } else {

                    if (entry.getBoolean("isfreeze")) {//冻结列
                        // Plain fields are frozen under the same trimmed code used as their field
                        // key.
                        freezeColSet.add(field.trim());
                    }
                    itemMap.put("field", field);
                }

                // Any order value other than NO_ORDER, including null, puts the column into the
                // order clause.
                if (!NO_ORDER.equals(entry.getString("order"))) {
                    sortList.add(itemMap);
                }

            }

            // highlightColor stays null unless the scheme's ishighlight flag is set.
            if (result.getBoolean("ishighlight")) {
                highlightColor = result.getString("highlightcolor");
            }

        }

        //把序号列也冻结了
        freezeColSet.add("fseq");

        // Filled by getOrderBy with each sortable field key, so callers can tell which columns
        // take part in the order clause.
        Set<String> orderByFieldSet = new HashSet<>(16);
        String orderBy = getOrderBy(sortList, orderByFieldSet);//返回的是如“i1001 asc,fname desc”这种格式，用于页面显示列动态排序
        //查询险种明细数据
        List<InsuredStandard> insuranceItemList = new ArrayList<>(InsuranceItemHelper.getInsuranceItemInfo(Optional.of(insuranceItemSet)).values());
        //查询险种汇总数据
        QFilter sumItemFilter = new QFilter("id", "in", sumItemSet);
        // Only the current version of each sum item is returned, so sumItemList can be shorter
        // than sumItemSet.
        sumItemFilter.and("iscurrentversion", "=", "1");
        List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList(sumItemFilter);

        // Built fresh here, so a cache hit and a database load give callers separate but
        // same-shaped maps.
        Map<String, Object> resultMap = new HashMap<>(8);//返回结果
        resultMap.put("orderBy", orderBy);
        //需要冻结的列
        resultMap.put("freezeColSet", freezeColSet);
        //险种明细数据
        resultMap.put("insuranceItemList", insuranceItemList);
        //险种汇总数据
        resultMap.put("sumItemList", sumItemList);
        // 字段展示数据
        resultMap.put("schInfoDataList", schInfoDataList);
        //背景高亮
        resultMap.put("highlightColor", highlightColor);
        resultMap.put("orderByFieldSet", orderByFieldSet);


        //存储到页面缓存里
        if (pageCache != null) {
            // Lists and sets are stored as JSON and read back by
            // getDisplaySchemaInfoListFromCacheOrDB. orderBy and highlightColor are stored as
            // plain strings and can be null.
            pageCache.put("orderBy_" + displaySchId, orderBy);
            pageCache.put("orderByFieldSet_" + displaySchId, SerializationUtils.toJsonString(orderByFieldSet));
            pageCache.put("freezeColSet_" + displaySchId, SerializationUtils.toJsonString(freezeColSet));
            pageCache.put("insuranceItemList_" + displaySchId, SerializationUtils.toJsonString(insuranceItemList));
            pageCache.put("sumItemList_" + displaySchId, SerializationUtils.toJsonString(sumItemList));
            pageCache.put("schInfoDataList_" + displaySchId, SerializationUtils.toJsonString(schInfoDataList));
            pageCache.put("highlightColor_" + displaySchId, highlightColor);
        }


        return resultMap;

    }

    /**
     * 根据展示方案的id获取险种明细的<insuranceItemId, showName>，按照展示方案分录的顺序排序，不使用页面缓存
     *
     * @param displaySchId 展示方案id
     * @return 险种明细的<insuranceItemId, showName>, 没有险种明细会返回新的空的
     */
    public static Map<Long, String> getDisplaySchemaInsuranceItemIdAndShowName(Long displaySchId) {
        // Uses no page cache and reads no priority or order, so caption or visibility changes show
        // up on every call.
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        final QFilter filter = new QFilter("id", "=", displaySchId);
        final String fields = "entryentity.ishide,entryentity.showname,entryentity.itemclasstype,itemclass.name,itemclass.id";
        // The query gives no entry sort, so the map order is the order in which queryOne returns
        // the entries.
        final DynamicObject result = helper.queryOne(fields, filter.toArray());
        if (result == null) {
            return new LinkedHashMap<>(0);
        }
        final DynamicObjectCollection entryentityDycollection = result.getDynamicObjectCollection("entryentity");
        if (entryentityDycollection == null || entryentityDycollection.size() == 0) {
            return new LinkedHashMap<>(0);
        }
        final Map<Long, String> orderedItemIdAndShowNameMap = new LinkedHashMap<>(16);
        for (DynamicObject entry : entryentityDycollection) {
            // Hidden entries and entries that are not sitbs_insuranceitem are skipped, so sum
            // items and personal fields never appear here.
            if (!entry.getBoolean("ishide") && "sitbs_insuranceitem".equals(entry.getString("itemclasstype"))) {
                final String showName = entry.getString("showname");
                final String srcName = entry.getString("itemclass.name");
                // An empty showname falls back to the item's own name. If two entries share an
                // item id, the later caption replaces the earlier one, but the key keeps its first
                // position in the LinkedHashMap.
                final String lastShowName = SITStringUtils.isEmpty(showName) ? srcName : showName;
                // itemclass.id 即险种明细的id
                orderedItemIdAndShowNameMap.put(entry.getLong("itemclass.id"), lastShowName);
            }
        }
        return orderedItemIdAndShowNameMap;
    }

    /**
     * Returns null when nothing is sortable. Example: fname with priority 1 and order 1, and i1001
     * with priority 2 and order 2, give "fname asc,i1001 desc".
     */
    private static String getOrderBy(List<Map<String, String>> sortList, Set<String> orderByFieldSet) {
        if (sortList == null || sortList.size() == 0) {
            return null;
        }

        //先根据优先级排序
        Collections.sort(sortList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> map1, Map<String, String> map2) {
                // Every sortable entry must carry a numeric priority. A null or non-numeric value
                // makes parseInt throw and stops the whole layout load. Equal priorities keep
                // their seq order, because the sort is stable.
                return Integer.parseInt(map1.get("priority")) - Integer.parseInt(map2.get("priority"));
            }
        });

        StringBuilder orderSb = new StringBuilder();//如："fcompany desc,fpayolddata desc,fname desc"
        for (Map<String, String> tempMap : sortList) {
            orderByFieldSet.add(tempMap.get("field"));
            orderSb.append(tempMap.get("field"));
            if (DESC_ORDER.equals(tempMap.get("order"))) {
                orderSb.append(' ').append("desc");
            } else {
                orderSb.append(' ').append("asc");
            }
            orderSb.append(',');
        }

        // Each field appends a trailing comma; sortList is not empty here, so the last character
        // is always that comma and is cut off.
        return orderSb.substring(0, orderSb.length() - 1);
    }

    /**
     * 清除页面缓存
     *
     * @param pageCache    页面缓存
     * @param displaySchId 展示方案id
     */
    public static void clearPageCache(SITPageCache pageCache, Long displaySchId) {
        // Has no effect without a cache, matching getDisplaySchemaDataById, which skips the write
        // in that case.
        if (pageCache == null) {
            return;
        }
        // Removing schInfoDataList_ together with the others makes the next
        // getDisplaySchemaInfoListFromCacheOrDB call miss and rebuild from the database.
        pageCache.remove("orderBy_" + displaySchId);
        //需要冻结的列
        pageCache.remove("freezeColSet_" + displaySchId);
        //险种明细数据
        pageCache.remove("insuranceItemList_" + displaySchId);
        //险种汇总数据
        pageCache.remove("sumItemList_" + displaySchId);
        // 字段展示数据
        pageCache.remove("schInfoDataList_" + displaySchId);
        //背景高亮
        pageCache.remove("highlightColor_" + displaySchId);
    }
}
