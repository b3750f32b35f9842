/*
 * Stand-in for the platform's system parameters: the values an administrator set, kept in the
 * store as records of bos_sysparameter (fields "key" and "value"); a key nobody set is absent.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityQuery;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        QFilter filter = new QFilter("key", "in", customParam.getSearchKeySet());
        for (DynamicObject parameter : EntityQuery.objects("bos_sysparameter", filter.toArray(), null)) {
            values.put(parameter.getString("key"), parameter.getString("value"));
        }
        return values;
    }
}
