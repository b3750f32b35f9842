/*
 * RPC-driven base that takes period IDs and insured company IDs, validates them and the requested
 * welfare types through SocialInsuranceCalFilterHelper, and then groups insured-file version IDs
 * by period and company in a Guava table. checkDataAndInitTaskInfo runs these checks in order: the
 * info maps are filled first and the later checks use only their validated keys. clearUnusedData
 * empties the validation collections afterwards.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.common.vo.SiCalResultVo;

/**
 * 抽象计算通过RPC服务层
 *
 */
public abstract class AbsCalServiceForRpc extends AbsCalService {

    /**
     * 期间ID
     */
    protected Set<Long> periodIds;

    /**
     * 参保公司ID
     */
    protected Set<Long> insuredCompanyIds;

    /**
     * 期间ID和期间映射map
     */
    protected Map<Long, DynamicObject> periodIdAndInfoMap = new LinkedHashMap<>(16);

    /**
     * 参保公司ID和参保公司信息映射map
     */
    protected Map<Long, DynamicObject> insuredCompanyIdAndInfoMap = new LinkedHashMap<>(16);

    /**
     * 期间ID、参保公司ID对应的参保档案版本ID
     */
    protected Table<Long, Long, Set<Long>> periodIdAndCompanyIdToSiFileVIdsTable
        = HashBasedTable.create(16, 64);

    /**
     * Null sets become empty mutable sets so clearUnusedData can clear them; non-null sets are
     * kept by reference, so clearing also empties the caller's sets.
     */
    public AbsCalServiceForRpc(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet,
        Map<String, Object> extendParams) {
        super(pageId, extendParams);
        this.periodIds = periodIdSet;
        if (this.periodIds == null) {
            this.periodIds = new HashSet<>(0);
        }
        this.insuredCompanyIds = insuredCompanyIdSet;
        if (this.insuredCompanyIds == null) {
            this.insuredCompanyIds = new HashSet<>(0);
        }

    }

    /**
     * Periods and companies are filtered into the info maps first. The welfare type check and file
     * collection only see the keys that survived, and problems are reported into apiResult.
     */
    @Override
    public void checkDataAndInitTaskInfo() {
        // 期间ID核对
        SocialInsuranceCalFilterHelper.filterValidPeriods(this.calType, this.periodIds,
            this.periodIdAndInfoMap, this.apiResult);
        // 参保公司ID核对
        SocialInsuranceCalFilterHelper.filterValidInsuredCompanies(this.calType, this.insuredCompanyIds,
            this.insuredCompanyIdAndInfoMap, this.apiResult);
        // 福利类型核对
        SocialInsuranceCalFilterHelper.filterValidWelfareTypes(this.calType, getSinsurTypeFromRpc(),
            this.periodIdAndInfoMap.keySet(), this.insuredCompanyIdAndInfoMap.keySet(), this.apiResult);
        // 校验参保档案并汇总档案版本ID
        checkDataInvalid(this.periodIdAndInfoMap, this.insuredCompanyIdAndInfoMap, getSinsurFileFromRpc(),
            this.periodIdAndCompanyIdToSiFileVIdsTable, this.apiResult);


    }

    /**
     * Clears the validation state; the tasks collected in taskDyAndSiFileVIdsMap are kept for the
     * calculation that follows.
     */
    protected void clearUnusedData() {
        this.periodIdAndInfoMap.clear();
        this.insuredCompanyIdAndInfoMap.clear();
        this.periodIdAndCompanyIdToSiFileVIdsTable.clear();
        this.periodIds.clear();
        this.insuredCompanyIds.clear();
    }

    /**
     * 校验参保档案，并按期间和参保公司汇总参保档案版本ID
     *
     * @param periodIdAndInfoMapParam     期间ID和期间信息
     * @param insuredCompanyIdAndInfoParam 参保公司ID和参保公司信息
     * @param specialFileBoIds                需要计算的档案
     * @param periodIdAndCompanyIdToSiFileVIdsTable 结果表
     * @param apiResult api返回消息
     */
    protected void checkDataInvalid(Map<Long, DynamicObject> periodIdAndInfoMapParam,
        Map<Long, DynamicObject> insuredCompanyIdAndInfoParam, Collection<Long> specialFileBoIds,
        Table<Long, Long, Set<Long>> periodIdAndCompanyIdToSiFileVIdsTable, ApiResult apiResult) {

        log.info("SIT_HCSI_SINSURTASK AbsCalServiceForRpc.checkDataInvalid: begin");
        long startTime = System.currentTimeMillis();
        // 期间和参保公司组合表
        Table<Long, Long, List<DynamicObject>> tmpPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
        // 期间ID
        for (Long periodId : periodIdAndInfoMapParam.keySet()) {
            // Builds the full period by company grid, for example 2 periods and 3 companies give 6
            // cells; only its row keys are used below, and the lists stay empty.
            for (Long insuredCompanyId : insuredCompanyIdAndInfoParam.keySet()) {
                tmpPeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));
            }
        }
        // One pass per period; each pass queries all validated companies together.
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> periodAndCompanyEntry : tmpPeriodIdAndCompanyIdTaskDyTable.rowMap()
            .entrySet()) {
            Long periodId = periodAndCompanyEntry.getKey();
            // Rows come from the map's own keys, so the lookup finds a period.
            DynamicObject periodDy = periodIdAndInfoMapParam.get(periodId);
            Date periodEndDate = SocialInsuranceCalHelper.getDayDate(periodDy.getDate("enddate"));

            // 查询参保档案
            SocialCalCertService socialCalCertService = new SocialCalCertService();
            // Checks files against the period end date and, when specialFileBoIds is given, the
            // requested files, returning version IDs per company and file boid.
            SiCalResultVo siCalResultVo = socialCalCertService
                .checkFileAndGetFileVIds(insuredCompanyIdAndInfoParam.keySet(), periodEndDate, specialFileBoIds,
                    "hcsi_sinsurtask");
            Map<Long, Map<Long, Long>> companyIdAndFileBoIdAndFileVIdMap = siCalResultVo
                .getCompanyIdAndFileBoIdAndFileVIdMap();
            for (Map.Entry<Long, Map<Long, Long>> entry : companyIdAndFileBoIdAndFileVIdMap.entrySet()) {
                // An existing cell is reused, so version IDs from repeated company entries are
                // merged and duplicates dropped by the HashSet.
                Set<Long> siFileVIds = periodIdAndCompanyIdToSiFileVIdsTable.get(periodId, entry.getKey());
                if (siFileVIds == null) {
                    siFileVIds = new HashSet<>(64);
                    periodIdAndCompanyIdToSiFileVIdsTable.put(periodId, entry.getKey(), siFileVIds);
                }
                // Only version IDs (the map values) are kept; the file boids are not stored.
                siFileVIds.addAll(entry.getValue().values());
            }
        }
        // Logs the elapsed milliseconds for the whole grouping.
        log.info("SIT_HCSI_SINSURTASK AbsCalServiceForRpc.checkDataInvalid: end, cost time = {}",
            (System.currentTimeMillis() - startTime));
    }

}
