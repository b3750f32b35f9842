/*
 * Stand-in for the shared library's permission service. Sign-in and permissions are the
 * platform's: here the current user may see every organisation and all data, unless the run sets
 * the organisations (setPermittedOrgs), the insured companies (setPermittedWelfarePayers) or a
 * data rule of an entity (setDataRule).
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SITPermissionServiceHelper {

    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();

    private static volatile List<Long> permittedOrgs;

    private static volatile Set<Long> permittedWelfarePayers;

    private SITPermissionServiceHelper() {
    }

    /** The organisations the current user may work in; null for all of them. */
    public static void setPermittedOrgs(List<Long> orgIds) {
        permittedOrgs = orgIds;
    }

    /** The insured companies the current user may work with; null for all of them. */
    public static void setPermittedWelfarePayers(Set<Long> welfarePayerIds) {
        permittedWelfarePayers = welfarePayerIds;
    }

    /** The data rule on an entity ("entity") or on a base-data field of it ("entity.field"); null removes it. */
    public static void setDataRule(String key, QFilter rule) {
        if (rule == null) {
            DATA_RULES.remove(key);
        } else {
            DATA_RULES.put(key, rule);
        }
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        List<Long> orgs = permittedOrgs;
        return new HasPermOrgResult(orgs == null, orgs == null ? Collections.emptyList() : orgs);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return getPermOrgs(appId, entityNumber);
    }

    public static Optional<List<Long>> getPermOrgsOpt(String appId, String entityNumber, String permItemId) {
        return Optional.ofNullable(permittedOrgs);
    }

    public static Set<Long> getWelfarePayerSetByPermItem(long userId, String appId, String entityNumber, String permItemId) {
        return permittedWelfarePayers;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return getAuthorizedDataRuleQFilterByOpKey(appId, entityNumber, permItemId);
    }

    /** The base data an organisation may use: that created by it. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityNumber, String opKey) {
        List<QFilter> rules = new ArrayList<>();
        QFilter rule = DATA_RULES.get(entityNumber);
        if (rule != null) {
            rules.add(rule);
        }
        return rules;
    }

    public static QFilter getDataRuleForBdProp(String appId, String entityNumber, String property) {
        return DATA_RULES.get(entityNumber + "." + property);
    }

    /** The permission item that guards the operation; the stand-in names it after the operation. */
    public static String getPermissionOfDataEntityOperate(String entityNumber, String opKey) {
        return opKey;
    }
}
