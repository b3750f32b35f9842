/*
 * Reads the insurance standard configurations and returns the insurance types that may be paid in
 * more than one city.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保标准配置帮助类
 */
public class StandardCfgHelper {

    private StandardCfgHelper() {
    }

    /**
     * 查询允许多城市缴纳的险种
     *
     * @return 险种id集合，无配置时为空集合
     */
    public static Set<Long> filterInsurTypeIdsInMultipleArea() {
        QFilter filter = new QFilter("multiplearea", QCP.equals, Boolean.TRUE);
        // Only rows that are enabled, have status C and are the current version count, besides
        // having the multiplearea flag.
        filter.and("enable", QCP.equals, "1");
        filter.and("status", QCP.equals, "C");
        filter.and("iscurrentversion", QCP.equals, Boolean.TRUE);
        // Only the insurance type id is queried, and an original collection is used rather than
        // loaded objects.
        DynamicObjectCollection stdCfgs = HRBaseServiceHelper.create("sitbs_sinsurstdcfg")
                .queryOriginalCollection("insurtype.id", filter.toArray());
        // When several configurations name the same insurance type, the set keeps it once. With no
        // matching row the result is an empty set, never null.
        return stdCfgs.stream().map(stdCfg -> stdCfg.getLong("insurtype.id")).collect(Collectors.toSet());
    }
}
