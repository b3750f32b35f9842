/*
 * Loads the number, name and boid of sum items that are audited, enabled and current versions,
 * from area type "1" or a fixed country id. When an organisation id is given, the results are
 * further limited by that organisation's base-data filter. The method never returns null.
 */
package kd.sit.hcsi.business.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

/**
 * @Description 求和项工具类
 */
public class SumItemHelper {

    private SumItemHelper() {}

    public static DynamicObject[] getSumItemList(Long orgId) {
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_sumitem",
                new String[] {"number", "name", "boid"});
        QFilter filter = new QFilter("areatype", QCP.equals, "1");
        filter.or("country", QCP.equals, 1000001L);
        // A null orgId skips the use-org restriction; otherwise that filter is joined onto the
        // area/country filter with and().
        if (orgId != null) {
            QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_sumitem", orgId);
            filter.and(useOrgFilter);
        }
        QFilter validFilter = new QFilter("status", QCP.equals, "C");
        validFilter.and("enable", QCP.equals, "1");
        validFilter.and("iscurrentversion", QCP.equals, Boolean.TRUE);
        // The scope filter and the validity filter are passed together in one array.
        DynamicObject[] sumItemObjs = SitDataServiceHelper.commonQuery(info, new QFilter[] {filter, validFilter});
        // A null query result becomes an empty array, so callers can loop over the result
        // directly.
        if (sumItemObjs == null) {
            sumItemObjs = new DynamicObject[0];
        }
        return sumItemObjs;
    }
}
