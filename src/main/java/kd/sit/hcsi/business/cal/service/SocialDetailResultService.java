/*
 * Copies calculated social insurance results onto per-person detail rows and offers two queries
 * over calculated persons. inputDetailResultToDetailCol indexes the rows by id and splits the
 * insured standards into item ids and type "2" summary ids. It loads the matching result records
 * through the multithreaded helper, then hands each record to buildDetailResult. That method
 * writes "i<itemId>" columns and passes the same entries to readSumItemDataFromEntry, which writes
 * "s<sumItemId>" columns. resultCoverMap is shared with the caller and filled with column keys
 * whose value came from rule coverage, keyed by zero-based row index.
 */
package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.common.util.SitDateUtil;

public class SocialDetailResultService {

    /**
     * Data source code marking an entry whose value was set by rule coverage; columns with this
     * code are recorded in resultCoverMap.
     */
    public static final String DATASRC_RESULTCOVER = "R";
    private final Log log = LogFactory.getLog(SocialDetailResultService.class);

    /**
     * The holder class is loaded on the first call, so the single instance is created then and
     * reused afterwards.
     */
    public static SocialDetailResultService getInstance() {
        return SocialDetailResultServiceHolder.SERVICE;
    }

    /**
     * Each row must carry "id" and "fseq"; the rows and resultCoverMap are modified in place. An
     * empty or null collection returns before insuredStandardList is touched.
     */
    public void inputDetailResultToDetailCol(DynamicObjectCollection detailDataCol,
                                             List<InsuredStandard> insuredStandardList, String entityName,
                                             Map<Integer, Set<String>> resultCoverMap){
        if (detailDataCol == null || detailDataCol.size() == 0){
            return;
        }
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        Map<Long, DynamicObject> detailIdDetailMap = detailDataCol.stream().collect(Collectors.toMap(detail -> detail.getLong("id"), detail -> detail));

        // 类型为"2"的险种同时作为汇总项读取
        Set<Long> insuredItemIdSet = new HashSet<>(insuredStandardList.size());
        // Type "2" ids are later matched against each entry's sumitem.id, not its
        // insuranceitem.id.
        Set<Long> sumItemIdSet = new HashSet<>(insuredStandardList.size());
        for(InsuredStandard item : insuredStandardList) {
            insuredItemIdSet.add(item.getInsuredItemId());
            if ("2".equals(item.getType())) {
                sumItemIdSet.add(item.getInsuredItemId());
            }
        }

        // Load time and build time are logged separately.
        long startTime = System.currentTimeMillis();
        DynamicObject[] resultCol = this.getDetailResultFormMultiThread(new ArrayList<>(detailIdDetailMap.keySet()), entityName);
        log.info("get result finish,cost:{} ms", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        for(DynamicObject result : resultCol){
            this.buildDetailResult(sumItemIdSet, detailIdDetailMap, insuredItemIdSet, result,resultCoverMap);
        }
        log.info("build result finish,cost:{} ms", System.currentTimeMillis() - startTime);
    }

    private static final String SELECTPROPERTIES = "id,insuranceitem.id,numvalue,amountvalue,isnull,currency.id,storagetype,datasrc,sumitem.id";
    /**
     * Only InterruptedException is wrapped in a KDBizException with an empty error code; other
     * exceptions from the helper propagate unchanged.
     */
    private DynamicObject[] getDetailResultFormMultiThread(List<Long> detailIdList, String entityName){
        try {
            return SITMultithreadedQueryHelper.getInstance().getData(entityName,
                    SELECTPROPERTIES,detailIdList,"");
        } catch (InterruptedException e) {
            log.error(e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * Result records whose id has no matching detail row are ignored.
     */
    private void buildDetailResult(Set<Long> sumItemIdSet, Map<Long, DynamicObject> detailIdDetailMap,
                                                Set<Long> insuredItemIdSet, DynamicObject result, Map<Integer, Set<String>> resultCoverMap){
        Long detailId = result.getLong("id");

        DynamicObject detailDy = detailIdDetailMap.get(detailId);
        if (detailDy == null){
            return;
        }
        // fseq is one-based, so a row with fseq 3 is keyed 2. The set is created even when no
        // entry turns out to be covered.
        int seq = detailDy.getInt("fseq")-1;
        Set<String> itemIdSet = resultCoverMap.computeIfAbsent(seq, k -> new HashSet<>(16));
        DynamicObjectCollection resultCol = result.getDynamicObjectCollection("entryentity");
        for(DynamicObject itemResult : resultCol){
            Long insuranceItemId = itemResult.getLong("insuranceitem.id");
            // Entries for items outside the standard list, or flagged isnull, leave the row's
            // column unchanged.
            if (!insuredItemIdSet.contains(insuranceItemId) ||
                    itemResult.getBoolean("isnull")){
                // 表明此险种值不需要展现
                continue;
            }
            String spinealColumnKey;
            Object value;
            String storageType = itemResult.getString("storagetype");
            // Both branches build the same key, so item 1001 always maps to column "i1001". Only
            // the source field differs: numvalue for "number" storage and amountvalue otherwise.
            if ("number".equals(storageType)){
                spinealColumnKey = "i" + insuranceItemId;
                value = itemResult.get("numvalue");
            }else{
                spinealColumnKey = "i" + insuranceItemId;
                value = itemResult.get("amountvalue");
            }

            // If several entries carry the same item, the last one written wins.
            detailDy.set(spinealColumnKey,value);
            // 如果结果之类的值有来源于规则覆盖得到的,需要缓存记录后期展示使用;
            if (DATASRC_RESULTCOVER.equals(itemResult.getString("datasrc"))){
                itemIdSet.add(spinealColumnKey);
            }
        }

        // Summary columns are filled from the same entry collection after the item columns.
        this.readSumItemDataFromEntry(sumItemIdSet, detailDy, resultCol);
    }

    private void readSumItemDataFromEntry(Set<Long> sumItemIdSet, DynamicObject detailDy,
                                          DynamicObjectCollection resultCol) {
        // With no entries, no "s" columns are set at all, rather than being set to zero.
        if (resultCol == null || resultCol.isEmpty()) {
            return;
        }
        for(DynamicObject entry : resultCol){
            long sumItemId = entry.getLong("sumitem.id");
            if (sumItemIdSet.contains(sumItemId)) {
                BigDecimal amount = entry.getBigDecimal("amountvalue");

                // Amounts are rounded half up to two places, so 12.345 becomes 12.35, and a null
                // amount becomes 0.00.
                detailDy.set("s" + sumItemId,
                        amount != null ? amount.setScale(2, BigDecimal.ROUND_HALF_UP) :
                                BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }

    }

    private static class SocialDetailResultServiceHolder {
        private static final SocialDetailResultService SERVICE =  new SocialDetailResultService();
    }

    /**
     * Works in two phases. A paged query collects matching ids using start and limit, then the
     * full records are loaded in bulk. Null filters give an empty list.
     */
    public List<DynamicObject> getSocialInsuranceCalPersonInfos(String selectProperties,
                                                                   Collection<QFilter> filters,
                                                                   Date bizDate, String orderBy,
                                                                   int start,int limit) {
        if (filters == null){
            return new ArrayList<>(0);
        }
        List<QFilter> currFilters = new ArrayList<>(filters);
        if (bizDate != null){
            // If no period covers bizDate, periodId is null and the added filter compares
            // sinsurperiod to null.
            Long periodId = getPeriodId(bizDate);
            currFilters.add(new QFilter("sinsurperiod", "=", periodId));
        }
        // A HashSet does not keep the ids in query order, so orderBy is passed to the bulk load
        // again.
        Set<Long> pkIds = new HashSet<>(64);
        try (DataSet dataSet = ORM.create()
                .queryDataSet("hcsi_calpersonSocialDetailResultService.getCalPersonInfos",
                "hcsi_calperson", "id",
                currFilters.toArray(new QFilter[0]), orderBy,start,limit)){
            dataSet.forEach(row -> pkIds.add(row.getLong("id")));
        }
        try {
            DynamicObject[] calPersonArr = SITMultithreadedQueryHelper.getInstance().getData(
                    "hcsi_calperson", selectProperties,
                    new ArrayList<>(pkIds), orderBy);
            if (calPersonArr == null){
                calPersonArr = new DynamicObject[0];
            }
            // Always returns a new mutable list, empty when nothing was loaded.
            return new ArrayList<>(Arrays.asList(calPersonArr));
        } catch (Exception ex) {
            // Any exception from the bulk load, including a runtime one, is wrapped in a
            // KDBizException.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    private static Long getPeriodId(Date bizDate) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurperiod");
        // The date is passed through SitDateUtil.ceil before the range test. The period returned
        // is one whose startdate and enddate both enclose that value.
        bizDate = SitDateUtil.ceil(bizDate);
        QFilter filter = new QFilter("startdate", "<=", bizDate);
        filter.and("enddate", ">=", bizDate);

        DynamicObject periodDy = helper.loadOne("id", filter.toArray());
        if (periodDy == null){
            return null;
        }
        return periodDy.getLong("id");
    }

    /**
     * Sums amountvalue over every entry of every matching calculated person, grouped by insurance
     * item id. qFilters must not be null.
     */
    public Map<Long, BigDecimal> getSumValue(List<QFilter> qFilters) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("HCSI_CALPERSON_SUM",
                "hcsi_calperson",
                "entryentity.insuranceitem.id,entryentity.amountvalue",
                qFilters.toArray(new QFilter[0]),
                null)) {
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"entryentity.insuranceitem.id"});
            groupbyDataSet.sum("entryentity.amountvalue", "amountvalue");
            // Both the source and grouped datasets are closed by the nested try blocks. Each item
            // id appears once in the map because the values are already grouped.
            try (DataSet resultDataSet = groupbyDataSet.finish()) {
                Map<Long, BigDecimal> resultMap = new HashMap<>(16);
                while (resultDataSet.hasNext()) {
                    Row next = resultDataSet.next();
                    Long itemId = next.getLong("entryentity.insuranceitem.id");
                    BigDecimal amountvalue = next.getBigDecimal("amountvalue");
                    resultMap.put(itemId, amountvalue);
                }
                return resultMap;
            }
        }
    }
}
