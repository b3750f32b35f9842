/*
 * Finds the insurance file versions in force at a period end for given payer companies, groups
 * them by company and file boid, and drops any boid whose record fails the status filter.
 * Caller-supplied boids are queried in batches of 10000, and each batch shares one base filter.
 * Boids collected across batches are checked together once they pass the batch size or the last
 * batch is done. The instance's resultMap is passed to every paged query, so one instance carries
 * that state across calls.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.common.vo.SiCalResultVo;
import kd.sit.sitbp.business.service.IDataHandelPartitionService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 社保核算常用服务
 * 包括档案校验、获取档案信息
 */
public class SocialCalCertService implements SITBaseConstants {

    /**
     * 分批查询时存储查询结果的Map
     */
    private Map<String, Object> resultMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * 检查档案是否正常数据，并获取档案vid
     *
     * @param companyIds             公司列表
     * @param periodEndDate          期间截止日期
     * @param specialSiFileBoIds     特殊档案boId，可为空
     * @param formKey                表单标识
     * @return 含缴纳单位、档案boId与档案vid对应关系的结果
     */
    public SiCalResultVo checkFileAndGetFileVIds(Collection<Long> companyIds, Date periodEndDate,
                                                 Collection<Long> specialSiFileBoIds, String formKey){
        // The result holds a map of company id to boid to version id; this method fills that map
        // and returns the same object.
        SiCalResultVo siCalResultVo = new SiCalResultVo();
        // 个人档案vid
        Map<Long, Map<Long, Long>> companyIdAndFileBoIdAndFileVIdMap = siCalResultVo.getCompanyIdAndFileBoIdAndFileVIdMap();
        //当前用户的档案数据权限过滤条件
        QFilter authorizedDataRuleQFilter = AuthorizedQFilterHelper.getAuthorizedQFilter(
                SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                        "hcsi_sinsurfile", "47150e89000000ac"));

        // 传入了特殊档案boId时分批查询
        int batchSize = 10000;
        // Each list element is one query pass; a null element means one pass with no boid
        // restriction.
        List<List<Long>> fileBoIdsList = null;
        if (specialSiFileBoIds != null && !specialSiFileBoIds.isEmpty()) {
            List<Long> siFileBoIds = new ArrayList<>(specialSiFileBoIds);
            // Lists.partition splits large inputs. Example: 25000 boids give three passes of
            // 10000, 10000 and 5000.
            fileBoIdsList = siFileBoIds.size() > batchSize ? Lists.partition(new ArrayList<>(siFileBoIds),
                    batchSize): Collections.singletonList(siFileBoIds);
        } else {
            fileBoIdsList = Collections.singletonList(null);
        }

        boolean dependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        // The helper's setting chooses which payer field both filters by company and supplies the
        // company key of the result.
        String welfarePayerKey = dependonOnTheoryPayer ? "welfarepayertheory" : "welfarepayer";
        QFilter filter = new QFilter(welfarePayerKey, "in", companyIds); // 缴纳单位
        filter.and("sinsurstatus", "=", "normal"); // 缴纳状态正常
        // Only records with iscurrentversion false are read in this step, and each row yields a
        // version id and its boid.
        filter.and("iscurrentversion", "=", Boolean.FALSE); // 历史版本
        SocialInsuranceCalHelper.andStatusFilter(filter);
        filter.and(authorizedDataRuleQFilter);
        // A version qualifies only when the period end date falls within its bsed to bsled range,
        // both ends included.
        filter.and("bsed", "<=", periodEndDate); // 有效期
        filter.and("bsled", ">=", periodEndDate);

        // Collects boids across passes until they are checked, so one check can cover several
        // batches.
        Set<Long> subFileBoIds = new HashSet<>(64);
        int index = 0;
        // The payer column is read under the same key it is selected with, so row values line up
        // with welfarePayerKey.
        String selectFieldsForHis = "id,boid," + welfarePayerKey;
        String selectFieldsForCurr = "id,employee.globalperson.id,sinsurstatus,employee.name,employee.empnumber";
        for (List<Long> fileBoIds : fileBoIdsList) {
            // 每批单独的过滤条件，不累加到公共条件上
            QFilter batchFilter = filter;
            if (fileBoIds != null) {
                batchFilter = new QFilter("boid", "in", fileBoIds);
                batchFilter.and(filter);
            }

            // 分批查询大数据量
            IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_sinsurfile", batchFilter, selectFieldsForHis, resultMap, (innerDataSet, size, extMap) -> {
                for (Row waitDealRow : innerDataSet) {
                    Long siFileVId = waitDealRow.getLong("id");
                    Long siFileBoId = waitDealRow.getLong("boid");
                    // Only positive ids join the set to be checked, but every row is still written
                    // to the company map below.
                    if (siFileVId != null && siFileVId.compareTo(0L) > 0 && siFileBoId != null && siFileBoId.compareTo(0L) > 0) {
                        subFileBoIds.add(siFileBoId);
                    }
                    Long welfarePayerId = waitDealRow.getLong(welfarePayerKey);
                    // A company's inner map is made on its first row. A later row with the same
                    // boid overwrites the earlier version id.
                    companyIdAndFileBoIdAndFileVIdMap.computeIfAbsent(welfarePayerId, (key) -> new HashMap<>(64)).put(siFileBoId, siFileVId);
                }
            });

            //超过一批的数据量或已是最后一批时，校验档案是否有效
            if (subFileBoIds.size() > batchSize || index == fileBoIdsList.size() - 1) {
                // Starts by treating every collected boid as invalid; boids found by the next
                // query are taken out.
                Set<Long> inValidFileBoIds = new HashSet<>(subFileBoIds);
                HRBaseServiceHelper fileHelper = HRBaseServiceHelper.create("hcsi_sinsurfile");
                // Collected boids are matched against the id column with the status filter added,
                // and boids that return no row stay invalid.
                QFilter currFilter = new QFilter("id", "in", subFileBoIds);
                SocialInsuranceCalHelper.andStatusFilter(currFilter);
                try (final DataSet currFileDataSet = fileHelper.queryDataSet("SocialCalCertService.checkFileAndGetFileVIds.hcsi_sinsurfile", selectFieldsForCurr, currFilter.toArray())){
                    // The set is emptied and refilled with the ids found, so it briefly holds the
                    // valid boids rather than the collected ones.
                    subFileBoIds.clear();
                    for (Row row : currFileDataSet) {
                        Long boid = row.getLong("id");
                        subFileBoIds.add(boid);
                    }
                }
                // 剔除无效的档案boId
                inValidFileBoIds.removeAll(subFileBoIds);
                // A boid is removed from every company's map, since the same boid may appear under
                // more than one company.
                companyIdAndFileBoIdAndFileVIdMap.values().forEach(fileBoIdAndFileVIdMap -> {
                    fileBoIdAndFileVIdMap.keySet().removeAll(inValidFileBoIds);
                });
                // Emptied after each check, so the next batch starts counting toward the threshold
                // from zero.
                subFileBoIds.clear();
            }

            // index counts passes, so the final check runs on the last element of fileBoIdsList
            // even when it is the single null pass.
            index++;
        }
        // The set is empty here after every complete run, since the last pass always runs the
        // check and clears it.
        subFileBoIds.clear();
        return siCalResultVo;
    }
}
