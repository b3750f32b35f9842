/*
 * Creates calculation tasks for a remote call from each pair of requested period and insured
 * company, then maps every created task to the file versions that pair holds. The base class first
 * fills the period and company maps and the period-by-company table of file version ids, so this
 * override must run after that call. Pairs without files, or whose task cannot be created, are
 * recorded in apiResult as errors and skipped. The rest end up in taskDyAndSiFileVIdsMap for the
 * later calculation.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

public class CalServiceImplForRpcAdd extends AbsCalServiceForRpc {

    public CalServiceImplForRpcAdd(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        this.calType = "1";
        this.opKey = "donothing_launchcal";
    }

    @Override
    public void checkDataAndInitTaskInfo() {
        super.checkDataAndInitTaskInfo();
        Collection<Long> welfareTypeIdSet = getSinsurTypeFromRpc();
        // Sized for the worst case of one task per pair, e.g. 3 periods and 4 companies give room
        // for 12 ids; the set is only used for lock release on failure.
        Set<Long> taskIds = new HashSet<Long>(this.periodIdAndInfoMap.size() * this.insuredCompanyIdAndInfoMap.size());
        try {
            for (Map.Entry<Long, DynamicObject> periodEntry : this.periodIdAndInfoMap.entrySet()) {
                for (Map.Entry<Long, DynamicObject> companyEntry : this.insuredCompanyIdAndInfoMap.entrySet()) {
                    Set<Long> fileVIds = this.periodIdAndCompanyIdToSiFileVIdsTable.get(periodEntry.getKey(), companyEntry.getKey());
                    if (CollectionUtils.isEmpty(fileVIds)) {
                        String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(companyEntry.getValue().getString("name"), periodEntry.getValue().getString("name"));
                        SocialInsuranceCalFilterHelper.setApiResult(this.apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodEntry.getKey(), companyEntry.getKey());
                    } else {
                        Map<String, Object> extendTaskParam = new HashMap<String, Object>(2);
                        extendTaskParam.put("extendParams", this.extendParams);
                        // Collects the reasons checkAndCreateTask gives when it returns null,
                        // joined with the comma from HCSIErrInfoEnum, so they can be reported
                        // together below.
                        StringJoiner errMsgSj = new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo());
                        DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(companyEntry.getValue(), periodEntry.getValue(), welfareTypeIdSet, extendTaskParam, errMsgSj);
                        if (calTaskDy != null) {
                            this.taskDyAndSiFileVIdsMap.put(calTaskDy, fileVIds);
                            taskIds.add(calTaskDy.getLong("id"));
                            continue;
                        }
                        SocialInsuranceCalFilterHelper.setApiResult(this.apiResult, errMsgSj.toString(), CalApiResultErrInfoEnum.CAL_TASK_SAVE_ERROR, "error", periodEntry.getKey(), companyEntry.getKey());
                    }
                }
            }
        } catch (Exception exception) {
            // releaseLock is called on the ids of tasks created before the failure, then the
            // original exception is rethrown unchanged.
            releaseLock(taskIds);
            throw exception;
        }
        clearUnusedData();
    }

    @Override
    protected void addMutexLock(DynamicObject taskDy) {
        // Locks by the task's period, payer and id under this service's opKey, passing apiResult
        // so the helper can report into it.
        SocialInsuranceCalFilterHelper.addMutexLock(taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"), taskDy.getLong("id"), this.opKey, this.apiResult);
    }
}
