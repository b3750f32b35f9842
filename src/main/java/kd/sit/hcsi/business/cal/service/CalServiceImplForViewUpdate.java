/*
 * Updates existing calculation tasks chosen from a view, where the caller supplies task ids mapped
 * to file version ids. checkDataAndInitTaskInfo loads those tasks and gives each its file set. It
 * then passes them through filterCallingTask and releases locks on the ids that call returns.
 * updateTaskAndReport then recalculates each task, limited to specified files when the remote call
 * named some for it.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.HashMap;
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
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

public class CalServiceImplForViewUpdate extends AbsCalService {

    protected static final Log log = LogFactory.getLog(CalServiceImplForViewUpdate.class);

    private Map<Long, Set<Long>> calTaskToFileMap;

    public CalServiceImplForViewUpdate(String pageId, Map<Long, Set<Long>> calTaskToFileMap, String opKey, String recordId) {
        // Supplies an empty extendParams map when the caller has none.
        this(pageId, calTaskToFileMap, opKey, recordId, new HashMap<>(2));
    }

    public CalServiceImplForViewUpdate(String pageId, Map<Long, Set<Long>> calTaskToFileMap, String opKey, String recordId, Map<String, Object> extendParams) {
        super(pageId, extendParams);
        this.recordId = recordId;
        this.calType = "4";
        this.opKey = opKey;
        this.calTaskToFileMap = calTaskToFileMap;
        // A null map becomes empty, so the id filter below always receives a collection.
        if (this.calTaskToFileMap == null)
            this.calTaskToFileMap = new HashMap<>(16);
    }

    @Override
    public void checkDataAndInitTaskInfo() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", this.calTaskToFileMap.keySet());
        DynamicObject[] taskDys = helper.loadDynamicObjectArray(filter.toArray());
        for (DynamicObject taskDy : taskDys) {
            Long taskId = Long.valueOf(taskDy.getLong("id"));
            // Ids absent from the map get an empty set; ids that load no task are simply absent
            // from taskDyAndSiFileVIdsMap.
            this.taskDyAndSiFileVIdsMap.put(taskDy, this.calTaskToFileMap.getOrDefault(taskId, new HashSet<>(0)));
        }
        Set<Long> invalidTaskIds = SocialInsuranceCalFilterHelper.filterCallingTask(this.taskDyAndSiFileVIdsMap.keySet(), this.apiResult);
        releaseLock(invalidTaskIds);
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        QFilter extQFilter = null;
        Long taskId = Long.valueOf(taskDy.getLong("id"));
        // The extra filter limits rows to the bo ids in siPreCalFileVos. It is built only when
        // files were named for this task and the list is non-null; otherwise null is passed.
        if (!getSinsurFileFromRpcByTask(taskId).isEmpty() && siPreCalFileVos != null) {
            Set<Long> specifiedBoIdSet = siPreCalFileVos.stream().map(SiPreCalFileVo::getSiFileBoId).collect(Collectors.toSet());
            extQFilter = new QFilter("sinsurfilev.boid", "in", specifiedBoIdSet);
        }
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, Long.valueOf(reportId), siPreCalFileVos, extQFilter, dependonOnTheoryPayer);
    }
}
