/*
 * Shared logic for upgrade tasks that rewrite calculation-result records task by task.
 * updateCalPerson reads every calculation task id directly from T_HCSI_SINSURTASK, and for each id
 * updateForOneTask loads the task and collects the ids of its hcsi_calperson records. It then
 * splits those ids into chunks and passes each chunk, with the task object, to the implementer's
 * updateData. Each task runs in its own new transaction, and the upgrade task named by
 * updateTaskId is disabled only after all tasks finish without error.
 */
package kd.sit.hcsi.business.task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.SITListUtil;

/**
 * desc: 升级任务父类
 */
public interface InsuranceCalPersonTask {

    Log LOG = LogFactory.getLog(InsuranceCalPersonTask.class);
    /**
     * Chunk size for the id lists passed to updateData.
     */
    int SPLIT_SIZE = 1000;


    default void updateCalPerson(String updateTaskId) {
        long startTime = System.currentTimeMillis();
        try {
            // A set, so an id returned twice is processed only once.
            Set<Long> taskIds = new HashSet<>(64);
            //查询所有的计算任务id
            String selectSql = "SELECT FID FROM T_HCSI_SINSURTASK";

            // The raw SQL runs on the SIT database route, and try-with-resources closes the
            // DataSet even when reading fails.
            try (DataSet dataSet = HRDBUtil.queryDataSet("InsuranceCalPersonTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long taskId = row.getLong("FID");
                    taskIds.add(taskId);
                }
            }

            // Each task commits separately, so when a later task fails, earlier tasks keep their
            // changes and the remaining tasks are not processed.
            for (Long taskId : taskIds) {
               updateForOneTask(taskId);
            }
        } catch (Exception e) {
            LOG.error("InsuranceCalPersonTask updateCalPerson error:", e);
            throw e;
        }
        // Reached only when no task threw, because the catch above rethrows.
        UpgradeTaskHelper.disableTask(updateTaskId);
        LOG.info("InsuranceCalPersonTask.updateCalPerson: update successfully, cost {}", System.currentTimeMillis()- startTime);
    }

    /**
     * 处理某个任务下面的计算结果数据
     *
     * @param taskId 计算任务id
     */
    default void updateForOneTask(Long taskId) {
        // requiresNew gives each task an independent transaction, so all chunks of one task commit
        // or roll back together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObject taskDy = HRBaseServiceHelper.create("hcsi_sinsurtask").loadSingle(taskId);
                // A task id that no longer loads is skipped without error, and so is a task with
                // no calculation results below.
                if (null == taskDy) {
                    return;
                }
                HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_calperson");
                QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
                DynamicObjectCollection calPersonDys = helper.queryOriginalCollection("id", filter.toArray());
                if (null == calPersonDys || calPersonDys.isEmpty()) {
                    return;
                }
                List<Long> calPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toList());
                // For example, 2,500 ids become chunks of 1000, 1000 and 500, each handed to
                // updateData with the same task object.
                List<List<Long>> subCalPersonIdsList = SITListUtil.split(calPersonIds, SPLIT_SIZE);
                for (List<Long> subCalPersonIds : subCalPersonIdsList) {
                    updateData(subCalPersonIds, taskDy);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        LOG.info("InsuranceCalPersonTask.updateForOneTask: update successfully.");
    }

    /**
     * 增量更新数据
     * @param subCalPersonIds 计算结果id
     * @param taskDy 计算任务
     */
    void updateData(List<Long> subCalPersonIds, DynamicObject taskDy);
}
