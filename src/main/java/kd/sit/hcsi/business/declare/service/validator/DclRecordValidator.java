package kd.sit.hcsi.business.declare.service.validator;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;

/**
 * 申报清单校验: the checks of a run, each recording its failure in the DTO's ErrMsg. Period and
 * company are checked on every DTO; the later checks skip DTOs that an earlier check made invalid.
 */
public class DclRecordValidator {

    private final IDclRecordType dclRecordType;

    public DclRecordValidator(IDclRecordType dclRecordType) {
        this.dclRecordType = dclRecordType;
    }

    /**
     * 校验期间: the period must exist, be enabled and audited.
     */
    public void checkPeriodValid() {
        Map<Long, DynamicObject> periodDys = queryEnabledAndAudited("sitbs_sinsurperiod", DclRecordDTO::getCurrPeriodId);
        for (DclRecordDTO dclRecordDTO : dclRecordType.getDclRecordDTOS()) {
            dclRecordDTO.setCurrPeriodDy(periodDys.get(dclRecordDTO.getCurrPeriodId()));
            if (dclRecordDTO.getCurrPeriodDy() == null) {
                dclRecordDTO.getErrMsg().setPeriodMsg(HCSIErrInfoEnum.DCL_RECORD_PERIOD_NOT_EXISTS.getErrInfo());
            }
        }
    }

    /**
     * 校验参保单位: the insured company must exist, be enabled and audited.
     */
    public void checkCompanyValid() {
        Map<Long, DynamicObject> companyDys = queryEnabledAndAudited("sitbs_welfarepayer", DclRecordDTO::getCompanyId);
        for (DclRecordDTO dclRecordDTO : dclRecordType.getDclRecordDTOS()) {
            dclRecordDTO.setCompanyDy(companyDys.get(dclRecordDTO.getCompanyId()));
            if (dclRecordDTO.getCompanyDy() == null) {
                dclRecordDTO.getErrMsg().setCompanyMsg(HCSIErrInfoEnum.DCL_RECORD_COMPANY_NOT_EXISTS.getErrInfo());
            }
        }
    }

    /**
     * 校验申报规则: the company must have a declaration rule with its current version.
     */
    public void checkCurrDclRuleValid() {
        for (DclRecordDTO dclRecordDTO : validDclRecordDTOs()) {
            if (dclRecordDTO.getDclRecordRuleDy() == null || dclRecordDTO.getDclRecordRuleVDy() == null) {
                dclRecordDTO.getErrMsg().setDclRuleMsg(HCSIErrInfoEnum.DCL_RECORD_DCL_RULE_NOT_EXISTS.getErrInfo(companyName(dclRecordDTO)));
            }
        }
    }

    /**
     * 校验期间和参保单位: no record of the period and company may come from another rule.
     */
    public void checkPeriodAndCompanyValid() {
        for (DclRecordDTO dclRecordDTO : validDclRecordDTOs()) {
            QFilter filter = periodAndCompanyFilter(dclRecordDTO);
            filter.and("sinsurdclrule", "!=", dclRecordDTO.getDclRecordRuleDy().getLong("id"));
            if (!DclRecordHelper.queryNormalDclRecordsByQFilter(filter).isEmpty()) {
                dclRecordDTO.getErrMsg().setExistOtherDclRuleForSamePeriodAndCompanyMsg(
                        HCSIErrInfoEnum.DCL_RECORD_EXIST_OTHER_DCL_RULE.getErrInfo(companyName(dclRecordDTO)));
            }
        }
    }

    /**
     * 校验申报清单是否已生成: the record of the DTO's business, among those the user may see for the
     * operation. An unlocked one is updated; when all are locked the DTO fails; with none a new
     * record gets its id and its name (company-period-business).
     */
    public void checkDclRecordAuthorizedAndExisted() {
        for (DclRecordDTO dclRecordDTO : validDclRecordDTOs()) {
            QFilter filter = periodAndCompanyFilter(dclRecordDTO);
            filter.and("dclbusinessname", "=", dclRecordDTO.getDclBizName());
            filter.and(DclRecordHelper.getDclRecordAuthorizedDataRuleQFilter(dclRecordDTO.getOpKey()));
            List<DynamicObject> dclRecordDys = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);
            if (dclRecordDys.isEmpty()) {
                dclRecordDTO.setDclRecordId(DB.genLongId("hcsi_dclrecord"));
                dclRecordDTO.setDclRecordName(String.join("-", companyName(dclRecordDTO),
                        dclRecordDTO.getCurrPeriodDy().getString("name"), dclRecordDTO.getDclBizName()));
                continue;
            }
            DynamicObject dclRecordDy = dclRecordDys.stream().filter(recordDy -> !"1".equals(recordDy.getString("lockstatus")))
                    .findFirst().orElse(null);
            if (dclRecordDy == null) {
                dclRecordDTO.getErrMsg().setDclRecordMsg(HCSIErrInfoEnum.DCL_RECORD_IS_LOCKED.getErrInfo(companyName(dclRecordDTO)));
                continue;
            }
            dclRecordDTO.setUpdate(Boolean.TRUE);
            dclRecordDTO.setDclRecordDy(dclRecordDy);
            dclRecordDTO.setDclRecordId(dclRecordDy.getLong("id"));
            dclRecordDTO.setDclRecordName(dclRecordDy.getString("name"));
            dclRecordType.setDclRecordExists(true);
        }
    }

    /**
     * 校验申报清单锁并加锁: an existing record is locked for the DTO's operation, unless another
     * operation holds it.
     */
    public void checkDclRecordLockedAndLockIt(DclRecordDTO dclRecordDTO) {
        if (dclRecordDTO.getUpdate()) {
            dclRecordDTO.getErrMsg().setMutexLockMsg(DclRecordHelper.checkAndLock(dclRecordDTO.getDclRecordId(),
                    dclRecordDTO.getDclRecordDy().getString("number"), dclRecordDTO.getOpKey(), dclRecordType.isUpdateDclPersonList()));
        }
    }

    /**
     * 校验名称重复: true, with its message, when a record of that name exists.
     */
    public boolean checkNameRepeated(DclRecordDTO dclRecordDTO) {
        boolean nameRepeated = DclRecordHelper.isNameRepeated(dclRecordDTO.getDclRecordName());
        if (nameRepeated) {
            dclRecordDTO.getErrMsg().setNameRepeatedMsg(HCSIErrInfoEnum.DCL_RECORD_NAME_REPEATED.getErrInfo(dclRecordDTO.getDclRecordName()));
        }
        return nameRepeated;
    }

    private List<DclRecordDTO> validDclRecordDTOs() {
        return dclRecordType.getDclRecordDTOS().stream().filter(dclRecordDTO -> !dclRecordDTO.getErrMsg().isInvalid())
                .collect(Collectors.toList());
    }

    private Map<Long, DynamicObject> queryEnabledAndAudited(String entityNumber, Function<DclRecordDTO, Long> idOfDTO) {
        Set<Long> ids = dclRecordType.getDclRecordDTOS().stream().map(idOfDTO).filter(Objects::nonNull).collect(Collectors.toSet());
        return DclRecordHelper.queryEntityDy(entityNumber, ids, true).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldVal, newVal) -> oldVal));
    }

    private static QFilter periodAndCompanyFilter(DclRecordDTO dclRecordDTO) {
        QFilter filter = new QFilter("period", "=", dclRecordDTO.getCurrPeriodId());
        filter.and("insuredcompany", "=", dclRecordDTO.getCompanyId());
        return filter;
    }

    private static String companyName(DclRecordDTO dclRecordDTO) {
        return dclRecordDTO.getCompanyDy().getString("name");
    }
}
