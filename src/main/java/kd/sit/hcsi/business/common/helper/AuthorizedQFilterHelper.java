/*
 * Builds ORM query filters that limit results to data the current user may see. Data-rule filters
 * from the permission service are merged into one filter with and(). For welfare payers, a base
 * audited-and-enabled filter is narrowed by permitted organisations and permitted payer ids. If no
 * permission item can be resolved, only the base filter applies.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @Description: 授权QFilter辅助类
 */
public class AuthorizedQFilterHelper {
    /**
     * Logs under SocialInsuranceCalHelper's category, so errors from this helper appear under that
     * class name.
     */
    private static final Log log = LogFactory.getLog(SocialInsuranceCalHelper.class);

    public static QFilter getAuthorizedDataRuleQFilter(String entityNumber, String opKey) {
        // Fetches the data rules under a fixed app id, then reduces the returned list to one
        // filter with getAuthorizedQFilter.
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.
                getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", entityNumber, opKey);
        return getAuthorizedQFilter(authorizedDataRuleQFilters);
    }

    public static QFilter getAuthorizedQFilter(List<QFilter> authorizedDataRuleQFilters) {
        // A null list yields "1 != 1", which matches no row, while an empty list yields "1 = 1",
        // which matches every row; null and empty therefore mean opposite things.
        if (authorizedDataRuleQFilters == null) {
            return new QFilter("1", QCP.not_equals, 1);
        } else if (authorizedDataRuleQFilters.isEmpty()) {
            return new QFilter("1", QCP.equals, 1);
        }
        QFilter resultQFilter = authorizedDataRuleQFilters.get(0);
        if (authorizedDataRuleQFilters.size() > 1) {
            // This removes the first element from the caller's list, so the list must be mutable,
            // and it is one shorter afterwards. For [a, b, c] the caller is left holding [b, c],
            // and a is returned after a.and(b) and a.and(c); the return value of and() is never
            // used.
            authorizedDataRuleQFilters.remove(0);
            authorizedDataRuleQFilters.forEach(resultQFilter::and);
        }
        return resultQFilter;
    }

    /**
     * @Description 获取福利主体数据权限
     */
    public static QFilter welfarePayerDataAuthFilter(String appId, String billFormId, String opKey) {
        String permissionOfDataEntityOperate = getPermissionOfDataEntityOperate(billFormId, opKey);
        QFilter qFilter = new QFilter("status", QCP.equals, "C");
        qFilter.and("enable", QCP.equals, "1");
        // The permission item is empty when opKey is empty or the service returns nothing; neither
        // the org nor the payer restriction is then added.
        if (!HRStringUtils.isEmpty(permissionOfDataEntityOperate)) {
            // 1.平台的方案权限
            Optional<List<Long>> permOrgsOpt = SITPermissionServiceHelper.getPermOrgsOpt(appId, billFormId, permissionOfDataEntityOperate);
            // An empty Optional adds no org restriction.
            permOrgsOpt.ifPresent(permOrgIds -> qFilter.and("org", QCP.in, permOrgIds));
            // 2.福利主体权限
            Set<Long> welfarePayerIds = SITPermissionServiceHelper.getWelfarePayerSetByPermItem(RequestContext.get().getCurrUserId(), appId, billFormId, permissionOfDataEntityOperate);
            // A null id set adds no payer restriction, whereas an empty set still adds an "in"
            // condition with no values.
            if (welfarePayerIds != null) {
                qFilter.and("id", QCP.in, welfarePayerIds);
            }
        }
        return qFilter;
    }

    private static String getPermissionOfDataEntityOperate(String billFormId, String opKey) {
        String permissionOfDataEntityOperate = null;
        // Returns null for an empty opKey; any service failure is logged and then rethrown
        // unchanged.
        if (SITStringUtils.isNotEmpty(opKey)) {
            try {
                permissionOfDataEntityOperate = SITPermissionServiceHelper.getPermissionOfDataEntityOperate(billFormId, opKey);
            } catch (Exception ex) {
                log.error("SocialInsuranceCalHelper.welfarePayerDataAuthFilter: ", ex);
                throw ex;
            }
        }
        return permissionOfDataEntityOperate;
    }

}
