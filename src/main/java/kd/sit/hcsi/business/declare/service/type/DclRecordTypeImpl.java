/*
 * Builds, in its constructor, the list of declaration records for one period and a set of insured
 * companies, reading each company's declaration rules from hcsi_sinsurdclrule. The list and the
 * mode flags are fixed once construction ends, except addAndUpdateDclRecord and dclRecordExists,
 * which are changed later through their setters. getRecordType always returns "hcsi_sinsurfile",
 * whatever the constructor was given.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;

/**
 * 申报清单类型: the run for one period and the chosen insured companies. Each company gets one DTO
 * per row (declaration business) of its audited and enabled declaration rule (hcsi_sinsurdclrule,
 * current version), or one DTO without a rule when it has none, which the validator reports. The
 * rule's and the row's display scheme's sourcevid name their version rows, which the record keeps.
 * Existing records are refreshed in person-update mode, and in list mode once the user confirms
 * (setAddAndUpdateDclRecord).
 */
public class DclRecordTypeImpl implements IDclRecordType {

    /**
     * Filled only by the constructor. getDclRecordDTOS returns this same mutable list, so a change
     * made by a caller is seen by every later caller.
     */
    private final List<DclRecordDTO> dclRecordDTOS = new ArrayList<>(10);

    private final String pageId;

    private final boolean updateDclRecordList;

    private final boolean updateDclPersonList;

    /**
     * Starts equal to updateDclPersonList, so person-update mode refreshes existing records
     * without asking. List mode starts false until setAddAndUpdateDclRecord records the user's
     * answer.
     */
    private boolean addAndUpdateDclRecord;

    /**
     * False until setDclRecordExists is called.
     */
    private boolean dclRecordExists;

    public DclRecordTypeImpl(Long periodId, Collection<Long> companyIds, String opKey, String pageId,
                             boolean updateDclRecordList, boolean updateDclPersonList) {
        this.pageId = pageId;
        this.updateDclRecordList = updateDclRecordList;
        this.updateDclPersonList = updateDclPersonList;
        this.addAndUpdateDclRecord = updateDclPersonList;
        // A single helper is reused for the rule queries of every company.
        HRBaseServiceHelper ruleHelper = HRBaseServiceHelper.create("hcsi_sinsurdclrule");
        for (Long companyId : companyIds) {
            QFilter filter = new QFilter("welfarepayer", "=", companyId);
            filter.and("iscurrentversion", "=", "1");
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] ruleDys = ruleHelper.loadDynamicObjectArray(filter.toArray());
            // A company without a matching rule still gets one DTO, with no rule objects, business
            // name or modify type, so the validator can report it.
            if (ruleDys.length == 0) {
                dclRecordDTOS.add(newDclRecordDTO(periodId, companyId, opKey));
            }
            // Each rule adds one DTO per row, and a rule with no rows adds none. For example,
            // company 101 with one rule of three rows gives three DTOs, and company 102 without a
            // rule gives one, so the list holds four.
            for (DynamicObject ruleDy : ruleDys) {
                // Loads the rule's version row by sourcevid, once per rule, and every row's DTO
                // shares the same rule and version objects.
                DynamicObject ruleVDy = ruleHelper.loadOne(ruleDy.getLong("sourcevid"));
                for (DynamicObject ruleEntry : ruleDy.getDynamicObjectCollection("entryentity")) {
                    DclRecordDTO dclRecordDTO = newDclRecordDTO(periodId, companyId, opKey);
                    dclRecordDTO.setDclRecordRuleDy(ruleDy);
                    dclRecordDTO.setDclRecordRuleVDy(ruleVDy);
                    dclRecordDTO.setDclBizName(ruleEntry.getString("dclbusinessname"));
                    dclRecordDTO.setModifyType(ruleEntry.getString("modifytype"));
                    dclRecordDTO.setHasInsurType(ruleEntry.getBoolean("haswelfaretype"));
                    // The insurance type ids are read from each multi-select entry's
                    // fbasedataid_id.
                    dclRecordDTO.setInsurTypes(ruleEntry.getDynamicObjectCollection("insurtypemul").stream()
                            .map(insurType -> insurType.getLong("fbasedataid_id")).collect(Collectors.toList()));
                    DynamicObject scmDy = ruleEntry.getDynamicObject("dcldisplayscm");
                    if (scmDy != null) {
                        // A rule row without a display scheme leaves dclDisplayScmVDy null. A new
                        // helper is created for every row that has one.
                        dclRecordDTO.setDclDisplayScmVDy(HRBaseServiceHelper.create("hcsi_dcldisplayscm").loadOne(scmDy.getLong("sourcevid")));
                    }
                    dclRecordDTOS.add(dclRecordDTO);
                }
            }
        }
    }

    private static DclRecordDTO newDclRecordDTO(Long periodId, Long companyId, String opKey) {
        DclRecordDTO dclRecordDTO = new DclRecordDTO();
        dclRecordDTO.setCurrPeriodId(periodId);
        dclRecordDTO.setCompanyId(companyId);
        dclRecordDTO.setOpKey(opKey);
        return dclRecordDTO;
    }

    @Override
    public List<DclRecordDTO> getDclRecordDTOS() {
        return dclRecordDTOS;
    }

    @Override
    public boolean isUpdateDclRecordList() {
        return updateDclRecordList;
    }

    @Override
    public boolean isUpdateDclPersonList() {
        return updateDclPersonList;
    }

    @Override
    public boolean isAddAndUpdateDclRecord() {
        return addAndUpdateDclRecord;
    }

    /** The user confirmed that the existing records are refreshed. */
    public void setAddAndUpdateDclRecord(boolean addAndUpdateDclRecord) {
        this.addAndUpdateDclRecord = addAndUpdateDclRecord;
    }

    @Override
    public boolean isDclRecordExists() {
        return dclRecordExists;
    }

    @Override
    public void setDclRecordExists(boolean dclRecordExists) {
        this.dclRecordExists = dclRecordExists;
    }

    @Override
    public String getRecordType() {
        return "hcsi_sinsurfile";
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
