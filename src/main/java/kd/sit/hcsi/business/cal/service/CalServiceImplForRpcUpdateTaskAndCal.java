/*
 * Recalculates tasks named by id in a remote call instead of by period and company.
 * checkDataAndInitTaskInfo loads the tasks and reports ids that do not exist. It then derives the
 * period and company maps from the loaded tasks so checkDataInvalid can build the
 * period-by-company file-version table. Finally it locks each task and narrows its file versions
 * to the files the call specified for it, if it specified any. updateTaskAndReport later restricts
 * calculation to the file bo ids in siPreCalFileVos when such files were specified.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

public class CalServiceImplForRpcUpdateTaskAndCal extends AbsCalServiceForRpc {

    private static final Log log = LogFactory.getLog(CalServiceImplForRpcUpdateTaskAndCal.class);

    private Set<Long> taskIds;

    public CalServiceImplForRpcUpdateTaskAndCal(String pageId, Set<Long> taskIds, Map<String, Object> extendParams) {
        // Period and company sets start empty because they are derived from the loaded tasks.
        super(pageId, new HashSet<>(0), new HashSet<>(0), extendParams);
        this.calType = "6";
        this.opKey = "donothing_updatecal";
        // The caller's set is kept, not copied, so the removeAll below changes the caller's
        // collection.
        this.taskIds = taskIds;
    }

    @Override
    public void checkDataAndInitTaskInfo() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", this.taskIds);
        DynamicObject[] taskDys = helper.loadDynamicObjectArray(filter.toArray());
        if (taskDys == null) {
            taskDys = new DynamicObject[0];
        }
        // Duplicate ids keep the first loaded object.
        Map<Long, DynamicObject> taskInfo = Arrays.stream(taskDys).collect(Collectors.toMap(taskDy -> Long.valueOf(taskDy.getLong("id")), taskDy -> taskDy, (oldVal, newVal) -> oldVal));
        // Afterwards only unknown ids remain. For example, requesting {1,2,3} with 1 and 3 found
        // leaves {2}, which gets one error entry, and the field is then reset to {1,3}.
        taskIds.removeAll(taskInfo.keySet());
        for (Long taskId : this.taskIds)
            SocialInsuranceCalFilterHelper.setApiResultForTask(this.apiResult, CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY.getErrInfo(), CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY, "error", null, null, taskId);
        this.taskIds = new HashSet<>(taskInfo.keySet());
        for (DynamicObject taskDy : taskDys) {
            this.periodIdAndInfoMap.put(Long.valueOf(taskDy.getLong("sinsurperiod.id")), taskDy.getDynamicObject("sinsurperiod"));
            this.insuredCompanyIdAndInfoMap.put(Long.valueOf(taskDy.getLong("welfarepayer.id")), taskDy.getDynamicObject("welfarepayer"));
        }
        Table<Long, Long, Set<Long>> periodIdAndCompanyIdToSiFileVIdsTable = HashBasedTable.create(16, 64);
        // Fills the local table with file version ids for each period and company pair, passing
        // apiResult for any problems found.
        checkDataInvalid(this.periodIdAndInfoMap, this.insuredCompanyIdAndInfoMap, null, periodIdAndCompanyIdToSiFileVIdsTable, this.apiResult);
        for (DynamicObject taskDy : taskDys) {
            DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
            DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
            long taskId = taskDy.getLong("id");
            long periodId = periodDy.getLong("id");
            long companyId = insuredCompanyDy.getLong("id");
            boolean isInvalid = SocialInsuranceCalFilterHelper.addMutexLock(periodId, companyId, taskId, this.opKey, this.apiResult);
            // The task is mapped only when addMutexLock returns false. A pair with no file
            // versions maps the task to an empty set without querying files; a task whose call
            // named no files keeps all of the pair's versions.
            if (!isInvalid) {
                Set<Long> siFileVIds = periodIdAndCompanyIdToSiFileVIdsTable.get(Long.valueOf(periodId), Long.valueOf(companyId));
                if (siFileVIds == null || siFileVIds.isEmpty()) {
                    siFileVIds = new HashSet<>(0);
                } else if (!getSinsurFileFromRpcByTask(Long.valueOf(taskId)).isEmpty()) {
                    siFileVIds = getSiFileVIds(Long.valueOf(taskId), siFileVIds);
                }
                this.taskDyAndSiFileVIdsMap.put(taskDy, siFileVIds);
            }
        }
        // Tasks returned by filterCallingTask have their locks released before unused data is
        // cleared.
        Set<Long> invalidTaskIds = SocialInsuranceCalFilterHelper.filterCallingTask(this.taskDyAndSiFileVIdsMap.keySet(), this.apiResult);
        releaseLock(invalidTaskIds);
        clearUnusedData();
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        QFilter extQFilter = null;
        if (!getSinsurFileFromRpcByTask(Long.valueOf(taskDy.getLong("id"))).isEmpty() && siPreCalFileVos != null) {
            Set<Long> specifiedFileBoIds = siPreCalFileVos.stream().map(SiPreCalFileVo::getSiFileBoId).collect(Collectors.toSet());
            extQFilter = new QFilter("sinsurfilev.boid", "in", specifiedFileBoIds);
        }
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, Long.valueOf(reportId), siPreCalFileVos, extQFilter, dependonOnTheoryPayer);
    }

    /**
     * Keeps only those file versions of a pair whose boid the remote call listed for this task.
     * Ids are queried in chunks of 50000 and the results are merged; for example, 120000 ids give
     * three queries of 50000, 50000 and 20000.
     */
    private Set<Long> getSiFileVIds(Long taskId, Set<Long> siFileVIds) {
        List<Long> srcFileIds = new ArrayList<>(siFileVIds);
        List<List<Long>> partition = (srcFileIds.size() > 50000) ? Lists.partition(srcFileIds, 50000) : Collections.singletonList(srcFileIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        List<DynamicObject> files = partition.stream().flatMap(subFiles -> helper.queryOriginalCollection("id,boid", (new QFilter("id", "in", subFiles)).toArray()).stream()).collect(Collectors.toList());
        // Each boid must appear once among the loaded versions, since toMap without a merge
        // function throws IllegalStateException on a duplicate key.
        Map<Long, Long> fileBoIdAndVIdMap = files.stream().collect(Collectors.toMap(file -> Long.valueOf(file.getLong("boid")), file -> Long.valueOf(file.getLong("id"))));
        Collection<Long> specialSiFileBoIds = getSinsurFileFromRpcByTask(taskId);
        // retainAll on the key set removes entries from the map itself, so values() then holds
        // only the kept version ids.
        fileBoIdAndVIdMap.keySet().retainAll(specialSiFileBoIds);
        return new HashSet<>(fileBoIdAndVIdMap.values());
    }
}
