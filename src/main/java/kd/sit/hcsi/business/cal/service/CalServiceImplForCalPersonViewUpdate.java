/*
 * Runs the view-driven task update inherited from CalServiceImplForViewUpdate under its own
 * calType. The per-task step differs: it calls
 * SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport, which takes no extra file filter,
 * instead of updateTaskReportAndCalPerson with an optional one.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

public class CalServiceImplForCalPersonViewUpdate extends CalServiceImplForViewUpdate {

    public CalServiceImplForCalPersonViewUpdate(String pageId, Map<Long, Set<Long>> calTaskToFileMap, String opKey, String recordId) {
        super(pageId, calTaskToFileMap, opKey, recordId);
        this.calType = "5";
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        return SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport(taskDy, reportId, siPreCalFileVos, dependonOnTheoryPayer);
    }
}
