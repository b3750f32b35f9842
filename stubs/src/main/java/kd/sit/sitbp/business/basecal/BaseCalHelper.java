/*
 * Stand-in for the shared library's pay-base calculation helper. Base-calculation rules
 * (sitbs_basecalrule) keep time versions: a version row (iscurrentversion "0") names the insured
 * companies it serves (multi-select welfarepayer) and its dates (bsed, bsled). A calculation run is
 * recorded in hcsi_basecalrecord, and its start in the operation log.
 */
package kd.sit.sitbp.business.basecal;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityQuery;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;

public final class BaseCalHelper {

    private BaseCalHelper() {
    }

    /** Insured company id -> the id of the rule version in force for it on the date. */
    public static Map<Long, Long> getWelfarepayerRulevRelByBsed(Set<Long> welfarePayerIds, Date date) {
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "in", welfarePayerIds)
                .and("iscurrentversion", "=", "0").and("status", "=", "C").and("enable", "=", "1")
                .and("bsed", "<=", date).and("bsled", ">=", date);
        Map<Long, Long> result = new LinkedHashMap<>();
        for (DynamicObject rule : EntityQuery.objects("sitbs_basecalrule", filter.toArray(), "bsed desc")) {
            for (DynamicObject row : rule.getDynamicObjectCollection("welfarepayer")) {
                long payerId = row.getLong("fbasedataid_id");
                if (welfarePayerIds.contains(payerId)) {
                    result.putIfAbsent(payerId, rule.getLong("id"));
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static long createBaseCalRecord(Map<String, Object> varMap) {
        DynamicObject record = new DynamicObject(DynamicObjectType.of("hcsi_basecalrecord"));
        int fileCount = 0;
        for (Object fileIds : ((Map<Long, Collection<Long>>) varMap.get("welfarePayerFileMap")).values()) {
            fileCount += ((Collection<Long>) fileIds).size();
        }
        record.set("startdate", varMap.get("startDate"));
        record.set("org", varMap.get("org"));
        record.set("rangetype", varMap.get("rangeType"));
        record.set("matchtype", varMap.get("matchType"));
        record.set("filecount", fileCount);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return EntityStore.save(record).getLong("id");
    }

    public static void addCalLog() {
        SITLogServiceHelper.addLog("hcsi", "hcsi_basecalrecord", "基数计算", "已成功发起基数计算");
    }
}
