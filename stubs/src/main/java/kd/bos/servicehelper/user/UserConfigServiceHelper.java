/*
 * Stand-in for the platform's user settings: kept in the store as bos_usersetting records
 * (user, key, value), one per user and key.
 */
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityQuery;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;

public final class UserConfigServiceHelper {

    private UserConfigServiceHelper() {
    }

    public static void setSetting(long userId, String key, String value) {
        QFilter filter = new QFilter("user", "=", userId).and("key", "=", key);
        List<DynamicObject> existing = EntityQuery.objects("bos_usersetting", filter.toArray(), null);
        DynamicObject setting = existing.isEmpty() ? new DynamicObject(DynamicObjectType.of("bos_usersetting")) : existing.get(0);
        setting.set("user", userId);
        setting.set("key", key);
        setting.set("value", value);
        EntityStore.save(setting);
    }
}
