/*
 * Tests helpers that read rounding settings from insurance standards, list usable sum items for an
 * organisation, and build permission filters. The filters come from data rules, permitted
 * organisations and permitted insured companies. Filters are checked with QFilter.matches against
 * objects built in the test, not by querying. Permission settings are placed on
 * SITPermissionServiceHelper and reset after each test.
 */
package kd.sit.hcsi.business.common.helper;

import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class StandardsAndPermissionFiltersTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
    }

    @AfterEach
    void allowEverything() {
        // Null is the state in which the tests below see no restriction.
        SITPermissionServiceHelper.setPermittedOrgs(null);
        SITPermissionServiceHelper.setPermittedWelfarePayers(null);
        SITPermissionServiceHelper.setDataRule("hcsi_calperson", null);
    }

    @Test
    void roundTypesAreReadPerStandardVersionAndItem() {
        record("sitbs_insuranceitem", "id", 831L, "name", "个人进位", "insurancetypeattr", ref("sitbs_insurtypeattr", 1150L));
        record("sitbs_insuranceitem", "id", 832L, "name", "个人金额", "insurancetypeattr", ref("sitbs_insurtypeattr", 1070L));
        // One dimension result with two items: 831 with round type 3, and 832 with an item value
        // but no round type.
        DynamicObject dimResult = object("sitbs_sinsurstddimrs", "id", 900L);
        rows(dimResult, "itementryentity", new Object[] {"insuritem", ref("sitbs_insuranceitem", 831L), "roundtype", "3"},
                new Object[] {"insuritem", ref("sitbs_insuranceitem", 832L), "itemvalue", BigDecimal.TEN});
        EntityStore.save(dimResult);
        DynamicObject standard = object("sitbs_sinsurstd", "id", 602L);
        // Standard 602 links that result through the multi-valued mulstddimrs of its only type
        // row.
        DynamicObject typeRow = rows(standard, "stdentryentity", new Object[] {"insurtype", ref("sitbs_welfaretype", 7L)}).get(0);
        rows(typeRow, "mulstddimrs", new Object[] {"fbasedataid", ref("sitbs_sinsurstddimrs", 900L)});
        EntityStore.save(standard);

        Map<Long, String> names = new HashMap<>();
        // Standard 603 does not exist and adds nothing; the names map is filled by the call as a
        // side result.
        Table<Long, Long, String> roundTypes = InsuranceStandardService.getInsuranceStandardBy(Arrays.asList(602L, 603L), names);
        assertEquals("3", roundTypes.get(602L, 831L));
        // Only item 831 enters the table and the names map; 832, which has no round type and a
        // different type attribute, is absent from both.
        assertEquals(1, roundTypes.size());
        assertEquals(Collections.singletonMap(831L, "个人进位"), names);
    }

    @Test
    void sumItemsAreThoseOfChinaOrOfTheAreaTypeUsableByTheOrganisation() {
        // A, B and C share status C, enable 1 and current version; D has status A and no creating
        // organisation.
        record("sitbs_sumitem", "number", "A", "areatype", "1", "createorg", ref("bos_org", 5L), "status", "C", "enable", "1", "iscurrentversion", "1");
        record("sitbs_sumitem", "number", "B", "country", ref("bd_country", 1000001L), "createorg", ref("bos_org", 6L),
                "status", "C", "enable", "1", "iscurrentversion", "1");
        record("sitbs_sumitem", "number", "C", "areatype", "2", "createorg", ref("bos_org", 5L), "status", "C", "enable", "1", "iscurrentversion", "1");
        record("sitbs_sumitem", "number", "D", "areatype", "1", "status", "A", "enable", "1", "iscurrentversion", "1");
        // For organisation 5 only A comes back; with no organisation B, tied to a country rather
        // than an area type, joins it, while C (area type 2) and D stay out of both calls.
        assertEquals(Collections.singletonList("A"), numbers(SumItemHelper.getSumItemList(5L)));
        assertEquals(Arrays.asList("A", "B"), numbers(SumItemHelper.getSumItemList(null)));
    }

    private static java.util.List<String> numbers(DynamicObject[] items) {
        return Arrays.stream(items).map(item -> item.getString("number")).collect(Collectors.toList());
    }

    @Test
    void dataRulesBecomeOneFilter() {
        DynamicObject mine = object("hcsi_calperson", "org", ref("bos_org", 5L), "calstatus", "1");
        DynamicObject other = object("hcsi_calperson", "org", ref("bos_org", 6L), "calstatus", "2");
        // With no data rule set, the rule filter matches any object.
        assertTrue(AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_calperson", "donothing_audit").matches(other));
        // A null filter list gives a filter that matches nothing, not everything.
        assertFalse(AuthorizedQFilterHelper.getAuthorizedQFilter(null).matches(mine));
        QFilter combined = AuthorizedQFilterHelper.getAuthorizedQFilter(new ArrayList<>(Arrays.asList(
                new QFilter("org", "=", 5L), new QFilter("calstatus", "=", "2"))));
        // mine meets org = 5 but not calstatus = 2 and is rejected, so the list is combined with
        // AND.
        assertFalse(combined.matches(mine));
        SITPermissionServiceHelper.setDataRule("hcsi_calperson", new QFilter("org", "=", 5L));
        QFilter rule = AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_calperson", "donothing_audit");
        // Once a rule is set, the filter follows it: org 5 passes and org 6 does not.
        assertTrue(rule.matches(mine));
        assertFalse(rule.matches(other));
    }

    @Test
    void insuredCompaniesAreLimitedToThePermittedOnes() {
        DynamicObject allowed = record("sitbs_welfarepayer", "id", 31L, "org", ref("bos_org", 5L), "status", "C", "enable", "1");
        DynamicObject otherOrg = record("sitbs_welfarepayer", "id", 32L, "org", ref("bos_org", 6L), "status", "C", "enable", "1");
        DynamicObject notPermitted = record("sitbs_welfarepayer", "id", 33L, "org", ref("bos_org", 5L), "status", "C", "enable", "1");
        // With no permissions set, any insured company passes.
        assertTrue(AuthorizedQFilterHelper.welfarePayerDataAuthFilter("hcsi", "hcsi_sinsurtask", "donothing_launchcal").matches(otherOrg));
        SITPermissionServiceHelper.setPermittedOrgs(Collections.singletonList(5L));
        SITPermissionServiceHelper.setPermittedWelfarePayers(Set.of(31L, 32L));
        QFilter filter = AuthorizedQFilterHelper.welfarePayerDataAuthFilter("hcsi", "hcsi_sinsurtask", "donothing_launchcal");
        // Both conditions must hold: 31 is permitted and in org 5, 32 is permitted but in org 6,
        // and 33 is in org 5 but not permitted.
        assertTrue(filter.matches(allowed));
        assertFalse(filter.matches(otherOrg));
        assertFalse(filter.matches(notPermitted));
    }
}
