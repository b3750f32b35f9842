/*
 * Scheduled upgrade task that backfills sum-item detail entries on every calculation-result record
 * in hcsi_calperson. It first assembles the configured sum items and their child insurance item
 * mapping, and disables itself and stops if either is empty. It then streams all calperson ids in
 * batches and, for each batch, loads the entry rows, lets
 * SocialInsuranceCalHelper.writeSumItemEntries add the sum-item entries, and saves them in a
 * separate transaction. The task is disabled only after the whole scan completes.
 */
package kd.sit.hcsi.business.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.service.IDataHandelPartitionService;

/**
 * 社保计算结果合计项目数据升级任务
 * @description
 * 1. 遍历计算结果，写入合计项目的明细记录
 */
public class CalPersonSumItemUpgradeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CalPersonSumItemUpgradeTask.class);
    /**
     * Batch size handed to the partitioned query under the customBatchSize key.
     */
    private static final int BATCH_SIZE = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("CalPersonSumItemUpgradeTask start ...");
        long startTime = System.currentTimeMillis();

        // 1. 组装合计项目
        List<InsuredSumItem> sumItemList = SocialInsuranceCalHelper.assembleSumItemList();
        // With no sum items there is nothing to write, so the task disables itself instead of
        // scanning every record.
        if (sumItemList.isEmpty()) {
            log.info("CalPersonSumItemUpgradeTask: 无合计项目，跳过升级");
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }

        // 2. 构建合计项目的子险种映射
        Map<Long, List<Long>> sumItemEntryMap = SocialInsuranceCalHelper.buildSumItemEntryMap(sumItemList);
        if (sumItemEntryMap.isEmpty()) {
            log.info("CalPersonSumItemUpgradeTask: 合计项目无子险种项目配置，跳过升级");
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }

        HRBaseServiceHelper calPersonHelper = HRBaseServiceHelper.create("hcsi_calperson");

        Map<String, Object> extraMap = new HashMap<>(2);
        extraMap.put("customBatchSize", BATCH_SIZE);

        // A null filter scans the whole hcsi_calperson entity reading only ids, and each callback
        // receives one batch of rows.
        IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_calperson", null, "id",
                extraMap, (dataSet, num, extMap) -> {
                    Set<Long> calPersonIds = new HashSet<>(num);
                    for (Row row : dataSet) {
                        Long calPersonId = row.getLong("id");
                        // Null or non-positive ids are ignored, and a batch left with no valid ids
                        // is skipped without opening a transaction.
                        if (calPersonId != null && calPersonId > 0) {
                            calPersonIds.add(calPersonId);
                        }
                    }
                    if (!calPersonIds.isEmpty()) {
                        processBatch(calPersonHelper, calPersonIds, sumItemEntryMap);
                    }
                });

        // Reached only after every batch has been processed; if a batch throws, execution leaves
        // earlier and the task stays enabled.
        UpgradeTaskHelper.disableTask(taskId);
        log.info("CalPersonSumItemUpgradeTask end, cost {}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Loads the given records with their entry rows, applies the sum-item writer to each and saves
     * them, all inside a new transaction. Because of this, one batch's failure rolls back only
     * that batch, while earlier batches stay committed.
     */
    private void processBatch(HRBaseServiceHelper calPersonHelper, Set<Long> calPersonIds,
                              Map<Long, List<Long>> sumItemEntryMap) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                QFilter idFilter = new QFilter("id", "in", calPersonIds);
                DynamicObject[] calPersonDys = calPersonHelper.load(
                        "calstatus,entryentity,entryentity.insuranceitem,entryentity.amountvalue"
                                + ",entryentity.seq,entryentity.currency,entryentity.sumitem"
                                + ",entryentity.isnull,entryentity.datasrc,entryentity.storagetype",
                        idFilter.toArray());

                if (calPersonDys == null || calPersonDys.length == 0) {
                    return;
                }

                for (DynamicObject calPerson : calPersonDys) {
                    // 核心逻辑：写入合计项目的明细记录
                    SocialInsuranceCalHelper.writeSumItemEntries(calPerson, sumItemEntryMap);
                }

                calPersonHelper.update(calPersonDys);
            } catch (Exception e) {
                // Marks this batch for rollback before rethrowing, so the failure reaches execute
                // and the task is not disabled.
                txHandle.markRollback();
                log.error("CalPersonSumItemUpgradeTask processBatch error", e);
                throw e;
            }
        }
    }
}
