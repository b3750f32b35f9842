/*
 * Prepares a recalculation of existing tasks for a remote call, keyed by requested periods and
 * insured companies. The base class first loads those maps and the file-version table. Existing
 * tasks for every pair are then fetched and pairs without tasks are reported. Each task is mapped
 * to its pair's file versions, and tasks are filtered and locked before clearUnusedData trims the
 * state. The per-task update calls updateTaskReportAndCalPerson with an optional extra filter.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

public class CalServiceImplForRpcUpdate extends AbsCalServiceForRpc {

    public CalServiceImplForRpcUpdate(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        this.calType = "3";
        this.opKey = "donothing_updatecal";
    }

    @Override
    public void checkDataAndInitTaskInfo() {
        super.checkDataAndInitTaskInfo();
        // One lookup covers all periods and companies; a cell may hold several tasks.
        Table<Long, Long, List<DynamicObject>> periodIdCompanyIdAndTaskDyTable = SocialInsuranceCalFilterHelper.getInsurTasksBy(this.periodIdAndInfoMap.keySet(), this.insuredCompanyIdAndInfoMap.keySet());
        for (Map.Entry<Long, DynamicObject> periodEntry : this.periodIdAndInfoMap.entrySet()) {
            for (Map.Entry<Long, DynamicObject> companyEntry : this.insuredCompanyIdAndInfoMap.entrySet()) {
                List<DynamicObject> insurTaskDys = periodIdCompanyIdAndTaskDyTable.get(periodEntry.getKey(), companyEntry.getKey());
                if (CollectionUtils.isEmpty(insurTaskDys)) {
                    String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(periodEntry.getValue().getString("name"), companyEntry.getValue().getString("name"));
                    SocialInsuranceCalFilterHelper.setApiResult(this.apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodEntry.getKey(), companyEntry.getKey());
                }
            }
        }
        // Every task in a cell receives the same file-version set instance. If the table has no
        // entry for that pair, the task gets its own empty set, so later code never sees null.
        for (Table.Cell<Long, Long, List<DynamicObject>> cell : (Iterable<Table.Cell<Long, Long, List<DynamicObject>>>) periodIdCompanyIdAndTaskDyTable.cellSet()) {
            Set<Long> fileVIds = this.periodIdAndCompanyIdToSiFileVIdsTable.get(cell.getRowKey(), cell.getColumnKey());
            cell.getValue().forEach(taskDy -> this.taskDyAndSiFileVIdsMap.put(taskDy, (fileVIds == null) ? new HashSet<>(0) : fileVIds));
        }
        SocialInsuranceCalFilterHelper.filterCallingTask(this.taskDyAndSiFileVIdsMap.keySet(), this.apiResult);
        // Iterating the key set directly lets iterator.remove drop a task from
        // taskDyAndSiFileVIdsMap in place; tasks whose lock was not obtained (addMutexLock returns
        // true) are removed.
        Iterator<DynamicObject> iterator = this.taskDyAndSiFileVIdsMap.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject taskDy = iterator.next();
            long taskId = taskDy.getLong("id");
            boolean isInvalid = SocialInsuranceCalFilterHelper.addMutexLock(taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"), taskId, this.opKey, this.apiResult);
            if (isInvalid)
                iterator.remove();
        }
        clearUnusedData();
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        // Stays null, so no extra filter is passed, unless the remote call named files and
        // siPreCalFileVos is non-null. In that case only the details of those files are replaced.
        QFilter extQFilter = null;
        if (!getSinsurFileFromRpc().isEmpty() && siPreCalFileVos != null) {
            Set<Long> specifiedBoIdSet = siPreCalFileVos.stream().map(SiPreCalFileVo::getSiFileBoId).collect(Collectors.toSet());
            extQFilter = new QFilter("sinsurfilev.boid", "in", specifiedBoIdSet);
        }
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, Long.valueOf(reportId), siPreCalFileVos, extQFilter, dependonOnTheoryPayer);
    }
}
