/*
 * Scheduled upgrade task that refreshes the certificate type and number on every social insurance
 * file in hcsi_sinsurfile. It pages through all files in batches reading id and employee, and
 * looks up certificate records for each batch's employees in one call. It then loads the files,
 * lets SinsurFileServiceHelper.updatePersonCertificateInfo apply the values to each, and saves the
 * batch. The whole scan runs inside one transaction, so any failure rolls back every batch, and
 * the task disables itself only after the scan succeeds.
 */
package kd.sit.hcsi.business.task;

import java.util.HashMap;
import java.util.HashSet;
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
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.business.service.IDataHandelPartitionService;

/**
 * desc:更新社保缴纳档案的证件类型，证件号码字段
 */
public class UpdateCertificateInfoOfSinsurFileTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UpdateCertificateInfoOfSinsurFileTask.class);
    private static final int DEFAULT_BATCH_SIZE = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("UpdateCertificateInfoOfSinsurFileTask run start ... ");
        Map<String, Object> extraMap = new HashMap<>(2);
        extraMap.put("customBatchSize", DEFAULT_BATCH_SIZE);
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurfile");
        // TX.required joins an enclosing transaction if one exists and otherwise starts one, which
        // here spans every batch of the scan.
        try (TXHandle txHandle = TX.required()) {
            try {
                IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_sinsurfile", null, "id,employee", extraMap,
                        (innerDataSet, size, extMap) -> {
                            Set<Long> sinsurFileIds = new HashSet<>(size);
                            Set<Long> employeeIds = new HashSet<>(size);
                            // Ids are gathered into sets so that one lookup and one load cover the
                            // whole batch.
                            for (Row waitDealRow : innerDataSet) {
                                // 收集批量处理数据
                                employeeIds.add(waitDealRow.getLong("employee"));
                                sinsurFileIds.add(waitDealRow.getLong("id"));
                            }
                            // 查询人员信息证件
                            Map<Long, DynamicObject> personPerCreGroupByEmployeeIdMap = SinsurFileServiceHelper.queryPersonPerCreByEmployeeIds(employeeIds);
                            DynamicObject[] sinsurFileDyObjs = helper.load("id,employee.id,certificatetype.id,certificatenumber",
                                    new QFilter("id", "in", sinsurFileIds).toArray());
                            for (DynamicObject sinsurFileDyObj : sinsurFileDyObjs) {
                                // An employee with no entry in the map passes null as the
                                // certificate record to the updater.
                                SinsurFileServiceHelper.updatePersonCertificateInfo(sinsurFileDyObj, personPerCreGroupByEmployeeIdMap.get(sinsurFileDyObj.getLong("employee.id")));
                            }
                            // The whole batch is saved with a single update call.
                            helper.update(sinsurFileDyObjs);
                        });
            } catch (Exception ex) {
                log.error("UpdateCertificateInfoOfSinsurFileTask run error", ex);
                // The rollback covers every batch processed so far, since they all share this
                // transaction.
                txHandle.markRollback();
                throw ex;
            }
        }
        UpgradeTaskHelper.disableTask(taskId);
        log.info("UpdateCertificateInfoOfSinsurFileTask end ... ");
    }
}
