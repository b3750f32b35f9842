/*
 * Stand-in for the shared library's insurance-item helper: insurance items (sitbs_insuranceitem)
 * as result columns, in the order of their numbers.
 */
package kd.sit.sitbp.business.insurance.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.hcsi.common.InsuredStandard;

public final class InsuranceItemHelper {

    private InsuranceItemHelper() {
    }

    /** The items with the given ids (all items when none are given), by id. */
    public static Map<Long, InsuredStandard> getInsuranceItemInfo(Optional<Collection<Long>> itemIds) {
        QFilter[] filters = itemIds.map(ids -> new QFilter("id", "in", ids).toArray()).orElse(null);
        Map<Long, InsuredStandard> items = new LinkedHashMap<>();
        for (DynamicObject item : EntityQuery.objects("sitbs_insuranceitem", filters, "number asc")) {
            InsuredStandard standard = new InsuredStandard(item.getLong("id"), item.getString("name"), item.getLong("datatype.id"), "1");
            if (item.get("scale") != null) {
                standard.setScale(item.getInt("scale"));
            }
            items.put(standard.getInsuredItemId(), standard);
        }
        return items;
    }
}
