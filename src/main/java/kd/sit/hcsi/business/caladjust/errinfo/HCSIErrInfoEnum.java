/*
 * Defines the catalogue of social-insurance message texts as enum constants, each pairing a
 * numeric code with a SITI18NParam holding a default Chinese text, a resource key and the module
 * tag "sit-hcsi-business". A caller picks a constant and asks for text in one of several forms.
 * getErrInfo() returns plain text, getErrInfo(params) fills {0}-style slots, getInfo(params) fills
 * %-style slots, getErrInfoLocaleString returns a multi-language value, and getErrCode returns the
 * code as a string. The two static lookups work the other way, from a code string back to a
 * constant, by scanning values() on every call. Constants share no mutable state, since both
 * fields are final and set once when the enum class initializes.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * @Description 社保错误信息枚举类
 */
public enum HCSIErrInfoEnum implements IHCSIErrInfoEnum {

    /**
     * Each constant takes its errCode first, then a SITI18NParam built from the default text, the
     * resource key (HCSIErrInfoEnum_ plus a suffix) and the module tag. getErrInfoLocaleString
     * passes those three values on to ResManager. Both static lookups match on getErrCode, so a
     * new constant needs a code that no other constant uses.
     */
    SOC_INSURANCE_FILE(1000000L, new SITI18NParam("档案编号", "HCSIErrInfoEnum_0", "sit-hcsi-business")),
    /**
     * Plain labels with no placeholders, so getErrInfo() and getInfo() with no arguments return
     * the same text. String.format finds no specifier to replace.
     */
    ADJUST_DATA_NAME(1000001L, new SITI18NParam("姓名", "HCSIErrInfoEnum_1", "sit-hcsi-business")),
    ADJUST_DATA_EMP_NUMBER(1000002L, new SITI18NParam("工号", "HCSIErrInfoEnum_2", "sit-hcsi-business")),
    SOC_INSURANCE_PERIOD(1000003L, new SITI18NParam("社保期间", "HCSIErrInfoEnum_3", "sit-hcsi-business")),
    INSURED_COMPANY(1000004L, new SITI18NParam("实际参保单位", "HCSIErrInfoEnum_4", "sit-hcsi-business")),
    /**
     * Holds no placeholder, so calling getErrInfo(params) with arguments leaves the text as it is.
     */
    CLEAR_ADJUST_DATA(1000005L, new SITI18NParam("请选择要执行的数据。", "HCSIErrInfoEnum_5", "sit-hcsi-business")),
    IMPORT_ADJUST_DATA_FILE_ERROR(1000006L, new SITI18NParam("当前社保计算任务不存在该档案或状态不为“已计算”，请重新检查后再导入数据。", "HCSIErrInfoEnum_6", "sit-hcsi-business")),
    IMPORT_ADJUST_DATA_INSUR_TYPE_ERROR(1000007L, new SITI18NParam("该档案中不存在该类型的险种或该险种未参保，请重新检查后再导入数据。", "HCSIErrInfoEnum_7", "sit-hcsi-business")),
    IMPORT_ADJUST_DATA_INSUR_ITEM_ERROR(1000008L, new SITI18NParam("当前行不存在可以调整的项目，或者项目值为空。", "HCSIErrInfoEnum_8", "sit-hcsi-business")),
    ADJUST_DATA_STATUS_ERROR(1000009L, new SITI18NParam("只允许调整用户权限范围内，状态为“已计算”，且险种项目存在“计算/结果覆盖”的数据。", "HCSIErrInfoEnum_9", "sit-hcsi-business")),
    CAL_PERSON_LIST_IS_EMPTY(1000010L, new SITI18NParam("当前社保明细列表没有数据，请先计算并添加人员。", "HCSIErrInfoEnum_10", "sit-hcsi-business")),
    CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR(1000011L, new SITI18NParam("当前社保明细不存在状态为“已计算”且险种项目数据来源为“计算/结果覆盖”的数据，不能导入。", "HCSIErrInfoEnum_11", "sit-hcsi-business")),
    IMPORT_ITEM_DATA_SRC_ERROR(1000012L, new SITI18NParam("当前社保档案不存在险种项目数据来源为“计算/结果覆盖”的数据，请重新检查后再导入数据。", "HCSIErrInfoEnum_12", "sit-hcsi-business")),
    SOC_INSURANCE_ADJUST_DATA(1000013L, new SITI18NParam("社保明细调整", "HCSIErrInfoEnum_13", "sit-hcsi-business")),
    /**
     * {0} is the adjusted item's name. {0}-style slots are meant for getErrInfo(params). getInfo
     * would print "{0}" literally, because String.format acts only on % specifiers and silently
     * ignores extra arguments.
     */
    ADJUST_DATA_IMPORT_DATA_IS_NOT_NUMERICAL(1000014L, new SITI18NParam("“{0}”项目导入数据的数据类型只能为数字或金额，请重新检查再导入数据。", "HCSIErrInfoEnum_14", "sit-hcsi-business")),
    /**
     * The limits of 13 integer digits and 10 decimal digits appear only in the text. Nothing in
     * this enum checks a value against them.
     */
    ADJUST_DATA_IMPORT_DATA_OUT_OF_RANGE(1000015L, new SITI18NParam("“{0}”项目输入数字已超过小数点位前13位或超过小数点位后10位，请重新检查再导入数据。", "HCSIErrInfoEnum_15", "sit-hcsi-business")),
    ADJUST_DATA_IMPORT_WITHOUT_PERMISSION(1000016L, new SITI18NParam("该档案不在用户权限内，请检查权限后再导入数据。", "HCSIErrInfoEnum_16", "sit-hcsi-business")),
    ADJUST_DATA_WITHOUT_MODIFY_PERMISSION(1000017L, new SITI18NParam("无修改操作权限，请联系管理员。", "HCSIErrInfoEnum_17", "sit-hcsi-business")),
    ADJUST_DATA_WITHOUT_IMPORT_PERMISSION(1000018L, new SITI18NParam("您没有“社保明细”的“导入调整数据”操作的功能权限。", "HCSIErrInfoEnum_18", "sit-hcsi-business")),
    ADJUST_DATA_OPERATE_NAME(1000019L, new SITI18NParam("调整数据", "HCSIErrInfoEnum_19", "sit-hcsi-business")),
    /**
     * Codes in this run have eight digits (10000020 to 10000030), so they sit outside every
     * seven-digit block used elsewhere and collide with none of them.
     */
    IMPORT_ADJUST_DATA_INSUR_TYPE_NOT_MATCH(10000020L, new SITI18NParam("当前社保计算任务所选计算险种不包含该险种，请重新检查后再导入数据。", "HCSIErrInfoEnum_20", "sit-hcsi-business")),
    IMPORT_ADJUST_DATA_ITEM_INVALID(10000021L, new SITI18NParam("该调整数据不在该人员的社保计算范围内，请补充社保计算范围内险种项目值后再导入数据。", "HCSIErrInfoEnum_21", "sit-hcsi-business")),
    IMPORT_ADJUST_DATA_ITEM_VALUE_EMPTY(10000022L, new SITI18NParam("未填写有效的调整数据，请补充社保计算范围内险种项目的调整值后再导入数据。", "HCSIErrInfoEnum_22", "sit-hcsi-business")),
    /**
     * {0} is the maximum number of memo characters, supplied by the caller as a number or string.
     */
    ADJUST_DATA_IMPORT_MEMO_OUT_OF_RANGE(10000023L, new SITI18NParam("“备注”字段输入字符已超过{0}位，请重新检查再导入数据。", "HCSIErrInfoEnum_23", "sit-hcsi-business")),
    /**
     * {0} is the repeated field code found in the import template.
     */
    ADJUST_DATA_IMPORT_FIELD_REPEATED(10000024L, new SITI18NParam("导入模板中，字段编码为“{0}”重复，请重新检查再导入数据。", "HCSIErrInfoEnum_24", "sit-hcsi-business")),
    ADJUST_DATA_IMPORT_EXT_FIELD_DESC(10000025L, new SITI18NParam("如果该项目在参保标准中存在，则用参保标准中的舍位方式；如果不存在，当险种项目的数据类型为金额型时，使用险种的精度和项目的舍位方式进行取整，当险种项目的数据类型为数值型时，使用项目的精度和舍位方式进行取整。", "HCSIErrInfoEnum_25", "sit-hcsi-business")),
    /**
     * {0} is the count of selected rows shown before the confirmation.
     */
    ADJUST_DATA_EXPORT_ENTITY_NAME_DES(10000026L, new SITI18NParam("当前操作选中{0}条数据，将排除状态不为“已计算”和无可调整险种项目的社保人员，确认要继续吗？", "HCSIErrInfoEnum_26", "sit-hcsi-business")),
    /**
     * The 1000-row maximum is written into the text itself. This constant carries no numeric limit
     * that code could read.
     */
    ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG(10000027L, new SITI18NParam("添加的数据会导致弹窗总数据超过最大限制1000行，请重新选择。", "HCSIErrInfoEnum_27", "sit-hcsi-business")),
    ADJUST_DATA_ADD_CAL_PERSON_TITLE(10000028L, new SITI18NParam("添加社保档案", "HCSIErrInfoEnum_28", "sit-hcsi-business")),
    ADJUST_DATA_CONFIRM_BEFORE_CLEAR(10000029L, new SITI18NParam("清空调整数据后，存在已保存调整数据的险种项目结果将被置为空，确定要清空调整数据吗？", "HCSIErrInfoEnum_29", "sit-hcsi-business")),
    /**
     * {0} is a trace id, so the text lets an administrator match a failed delete to its log entry.
     * COMMON_SYS_ERROR and DCL_RECORD_ADD_ERROR follow the same pattern.
     */
    ADJUST_DATA_DELETE_EXCEPTION(10000030L, new SITI18NParam("traceId={0}，“调整数据”删除异常，请联系管理员。", "HCSIErrInfoEnum_30", "sit-hcsi-business")),

    /**
     *                            通用提示定义【文案编码从1000200】
     *
     */
    COMMON_DATA_RIGHT_CHANGED(1000200L, new SITI18NParam("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "HCSIErrInfoEnum_200", "sit-hcsi-business")),
    /**
     * A single enumeration comma kept as a resource item, so its localized form can differ from
     * the default punctuation.
     */
    COMMON_CHINA_COMMA(1000201L, new SITI18NParam("、", "HCSIErrInfoEnum_201", "sit-hcsi-business")),
    /**
     * Two slots: {0} is the number of items being exported and {1} is what they are, for example a
     * count of 5 with the task label.
     */
    COMMON_EXPORT_ALL_CONFIRM(1000202L, new SITI18NParam("当前操作将导出{0}张{1}，确定是否导出？", "HCSIErrInfoEnum_202", "sit-hcsi-business")),
    /**
     * {0} takes an operation name, such as the text of COMMON_EXPORT_OP or COMMON_DELETE_OP_NAME,
     * so one template serves every operation. COMMON_OPERATE_FAILED is its counterpart.
     */
    COMMON_OPERATE_SUCCESSFULLY(1000203L, new SITI18NParam("{0}成功。", "HCSIErrInfoEnum_203", "sit-hcsi-business")),
    COMMON_OPERATE_FAILED(1000204L, new SITI18NParam("{0}失败。", "HCSIErrInfoEnum_204", "sit-hcsi-business")),
    /**
     * {0} names the data set in which duplicates were found.
     */
    COMMON_REPEAT_FAILED(1000205L, new SITI18NParam("{0}存在重复数据，请检查数据后再重新操作。", "HCSIErrInfoEnum_205", "sit-hcsi-business")),
    /**
     * Field-name labels from here through COMMON_FILED_SINSURANCE_ACCOUNT have no placeholders.
     * They are used as plain captions in whichever language loadKDString resolves.
     */
    COMMON_FIELD_SINSUR_ORG(1000206L, new SITI18NParam("社保公积金组织", "HCSIErrInfoEnum_206", "sit-hcsi-business")),
    COMMON_FIELD_HOUSING_PROVIDENT_FUND_ACCOUNT(1000207L, new SITI18NParam("住房公积金账号", "HCSIErrInfoEnum_207", "sit-hcsi-business")),
    COMMON_FILED_GENDER(1000208L, new SITI18NParam("性别", "HCSIErrInfoEnum_208", "sit-hcsi-business")),
    COMMON_FILED_NATIONALITY(1000209L, new SITI18NParam("国籍", "HCSIErrInfoEnum_209", "sit-hcsi-business")),
    COMMON_FILED_MANAGEREGION(1000210L, new SITI18NParam("社保管理属地", "HCSIErrInfoEnum_210", "sit-hcsi-business")),
    COMMON_FILED_EMP_GROUP(1000211L, new SITI18NParam("社保档案分组", "HCSIErrInfoEnum_211", "sit-hcsi-business")),
    COMMON_FILED_INSURED_AREA(1000212L, new SITI18NParam("参保地", "HCSIErrInfoEnum_212", "sit-hcsi-business")),
    COMMON_FILED_BSED(1000213L, new SITI18NParam("生效日期", "HCSIErrInfoEnum_213", "sit-hcsi-business")),
    COMMON_FILED_BSLED(1000214L, new SITI18NParam("失效日期", "HCSIErrInfoEnum_214", "sit-hcsi-business")),
    COMMON_FILED_ENTERPRISE(1000215L, new SITI18NParam("用人单位", "HCSIErrInfoEnum_215", "sit-hcsi-business")),
    COMMON_FILED_START_DATE(1000216L, new SITI18NParam("开始日期", "HCSIErrInfoEnum_216", "sit-hcsi-business")),
    COMMON_FILED_END_DATE(1000217L, new SITI18NParam("结束日期", "HCSIErrInfoEnum_217", "sit-hcsi-business")),
    COMMON_FILED_HOUSEHOLD_TYPE(1000218L, new SITI18NParam("户口性质", "HCSIErrInfoEnum_218", "sit-hcsi-business")),
    COMMON_FILED_CENSUS_REGISTER_TYPE(1000219L, new SITI18NParam("户籍类型", "HCSIErrInfoEnum_219", "sit-hcsi-business")),
    COMMON_FILED_SINSURANCE_ACCOUNT(1000220L, new SITI18NParam("社保账号", "HCSIErrInfoEnum_220", "sit-hcsi-business")),
    COMMON_DELETE_SUCCESSFULLY(1000221L, new SITI18NParam("删除成功。", "HCSIErrInfoEnum_221", "sit-hcsi-business")),
    COMMON_CAN_NOT_DELETE_PRE_DATA(1000222L, new SITI18NParam("不可删除系统预置数据。", "HCSIErrInfoEnum_222", "sit-hcsi-business")),
    COMMON_MUST_SELECT_ONE_ROW(1000223L, new SITI18NParam("请选中一行再进行操作。", "HCSIErrInfoEnum_223", "sit-hcsi-business")),
    COMMON_SELECT_DATA_FIRST(1000224L, new SITI18NParam("请先选中数据。", "HCSIErrInfoEnum_224", "sit-hcsi-business")),
    COMMON_SEARCH_COMPLETE_WITHOUT_RESULT(1000225L, new SITI18NParam("已完成搜索，没有找到搜索项。", "HCSIErrInfoEnum_225", "sit-hcsi-business")),
    COMMON_SEARCH_COMPLETE(1000226L, new SITI18NParam("已完成搜索。", "HCSIErrInfoEnum_226", "sit-hcsi-business")),
    /**
     * {0} is the name of the field that was left empty, often one of the field-label constants
     * above.
     */
    COMMON_PROP_FIELD_IS_NULL(1000227L, new SITI18NParam("请按要求填写{0}", "HCSIErrInfoEnum_227", "sit-hcsi-business")),
    COMMON_VALUE_YES(1000228L, new SITI18NParam("是", "HCSIErrInfoEnum_228", "sit-hcsi-business")),
    COMMON_VALUE_NO(1000229L, new SITI18NParam("否", "HCSIErrInfoEnum_229", "sit-hcsi-business")),
    COMMON_SEQ(1000230L, new SITI18NParam("序号", "HCSIErrInfoEnum_230", "sit-hcsi-business")),
    COMMON_MUST_INPUT_PERIOD(1000231L, new SITI18NParam("请按要求填写“社保期间”。", "HCSIErrInfoEnum_231", "sit-hcsi-business")),
    COMMON_MUST_INPUT_COMPANY(1000232L, new SITI18NParam("请按要求填写“实际参保单位”。", "HCSIErrInfoEnum_232", "sit-hcsi-business")),
    /**
     * Despite the name, the text is only an operation label with no success wording. It reads as a
     * sentence only when passed as {0} to COMMON_OPERATE_SUCCESSFULLY.
     */
    COMMON_MODIFY_SAVE_SUCCESSFULLY(1000233L, new SITI18NParam("修改保存", "HCSIErrInfoEnum_233", "sit-hcsi-business")),
    COMMON_EXPORT_NOTHING(1000234L, new SITI18NParam("用户权限范围内，暂无数据可以导出。", "HCSIErrInfoEnum_234", "sit-hcsi-business")),
    /**
     * {0} is the elapsed-time text already formatted by the caller. This enum does no time
     * arithmetic.
     */
    COMMON_USING_TIME(1000235L, new SITI18NParam("已耗时{0}", "HCSIErrInfoEnum_235", "sit-hcsi-business")),
    COMMON_EXPORT_PROGRESS_TITLE(1000236L, new SITI18NParam("导出进度条", "HCSIErrInfoEnum_236", "sit-hcsi-business")),
    COMMON_EXPORT_OP(1000237L, new SITI18NParam("导出", "HCSIErrInfoEnum_237", "sit-hcsi-business")),
    /**
     * {0} is a trace id, as in ADJUST_DATA_DELETE_EXCEPTION.
     */
    COMMON_SYS_ERROR(1000238L, new SITI18NParam("traceId={0}，系统异常，请联系管理员。", "HCSIErrInfoEnum_238", "sit-hcsi-business")),
    COMMON_CODE_RULE_ERROR(1000239L, new SITI18NParam("编码规则异常，请联系管理员。", "HCSIErrInfoEnum_239", "sit-hcsi-business")),
    COMMON_NAME_STD(1000240L, new SITI18NParam("参保标准", "HCSIErrInfoEnum_240", "sit-hcsi-business")),
    COMMON_NAME_MEMO(1000241L, new SITI18NParam("备注", "HCSIErrInfoEnum_241", "sit-hcsi-business")),
    COMMON_DELETE_OP_NAME(1000242L, new SITI18NParam("删除", "HCSIErrInfoEnum_242", "sit-hcsi-business")),
    /**
     * {0} is the cap on how many messages are kept.
     */
    COMMON_OP_MES_MORE_THAN_MAX_SIZE(1000243L, new SITI18NParam("提示信息过多，仅保留前{0}条。", "HCSIErrInfoEnum_243", "sit-hcsi-business")),
    /**
     * {0} is the name of what is being exported.
     */
    COMMON_HCSI_EXPORT_MSG(1000244L, new SITI18NParam("正在导出{0}，完成后将自动下载。", "HCSIErrInfoEnum_244", "sit-hcsi-business")),

    /**
     *                            社保计算明细
     *【文案编码从1000400】
     */
    CAL_PERSON_EXPORT_FILE_NAME(1000400L, new SITI18NParam("导出社保明细_{0}", "HCSIErrInfoEnum_400", "sit-hcsi-business")),
    /**
     * {0} is the number of selected records about to be deleted.
     */
    CAL_PERSON_DELETE_SELECTED_DATA(1000401L, new SITI18NParam("删除选中的{0}条记录后将无法恢复，确定要删除该记录吗？", "HCSIErrInfoEnum_401", "sit-hcsi-business")),
    LAUNCH_CAL(1000402L, new SITI18NParam("发起计算", "HCSIErrInfoEnum_402", "sit-hcsi-business")),
    UPDATE_PERSON_AND_CAL(1000403L, new SITI18NParam("更新人员并计算", "HCSIErrInfoEnum_403", "sit-hcsi-business")),
    /**
     * Has no placeholder. It names the update-and-calculate operation whose label is LAUNCH_CAL's
     * sibling UPDATE_PERSON_AND_CAL.
     */
    EXISTS_TASK_FOR_PERIOD_AND_COMPANY(1000404L, new SITI18NParam("所选社保期间、参保单位和险种已存在，请使用“更新人员并计算”功能。", "HCSIErrInfoEnum_404", "sit-hcsi-business")),
    /**
     * {0} is the operation name, for example the audit or unaudit label.
     */
    CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT(1000405L, new SITI18NParam("选中的所有社保任务权限范围内社保明细结果均为空，不能进行{0}操作。", "HCSIErrInfoEnum_405", "sit-hcsi-business")),
    /**
     * In this run of task messages, {0} is a task identifier placed before the colon, so one line
     * can be built per failing task.
     */
    CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT(1000406L, new SITI18NParam("{0}：社保任务正在计算中，请在处理完成后再进行操作。", "HCSIErrInfoEnum_406", "sit-hcsi-business")),
    CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT(1000407L, new SITI18NParam("{0}：社保任务已关闭，不能进行审核/反审核操作。", "HCSIErrInfoEnum_407", "sit-hcsi-business")),
    UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT(1000408L, new SITI18NParam("{0}：权限范围内社保明细结果均为空，不能进行审核/反审核操作。", "HCSIErrInfoEnum_408", "sit-hcsi-business")),
    /**
     * {0} again prefixes the record identifier. The condition named in the text is not checked
     * here.
     */
    CAL_PERSON_COULD_PUSH_SALARY_CONDITION(1000409L, new SITI18NParam("{0}:只有已审核且未推送的数据才可推送算薪。", "HCSIErrInfoEnum_409", "sit-hcsi-business")),
    CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION(1000410L, new SITI18NParam("{0}:只有已推送的数据才可撤回推送。", "HCSIErrInfoEnum_410", "sit-hcsi-business")),
    /**
     * Two slots: {0} is the operation already running and {1} is the one refused, for example
     * calculating versus deleting.
     */
    CAL_PERSON_TASK_LOCKED(1000411L, new SITI18NParam("当前社保计算正在{0}中，无法进行{1}操作。", "HCSIErrInfoEnum_411", "sit-hcsi-business")),
    CAL_PERSON_FLOATING_BALL_NAME(1000412L, new SITI18NParam("社保计算明细", "HCSIErrInfoEnum_412", "sit-hcsi-business")),
    CAL_PERSON_CAL_OPERATE(1000413L, new SITI18NParam("计算", "HCSIErrInfoEnum_413", "sit-hcsi-business")),
    /**
     * {0} is the record identifier. The permission check that leads to this text is not part of
     * this enum.
     */
    NO_PERM_DATA_TO_PUSH(1000414L, new SITI18NParam("{0}：很抱歉，您没有[推送算薪][社保明细]的数据规则权限，请联系管理员。", "HCSIErrInfoEnum_414", "sit-hcsi-business")),
    NO_PERM_DATA_TO_UNPUSH(1000415L, new SITI18NParam("{0}：很抱歉，您没有[撤回推送][社保明细]的数据规则权限，请联系管理员。", "HCSIErrInfoEnum_415", "sit-hcsi-business")),

    /**
     * Codes jump from 1000415 to 1000420, leaving 1000416 to 1000419 free in this block.
     */
    AUDIT_FAILED_FOR_PERSON_OP(1000420L, new SITI18NParam("只有状态为已计算的社保档案才能进行审核操作。", "HCSIErrInfoEnum_420", "sit-hcsi-business")),
    /**
     * Shares code 1000421 with CANNOT_AUDIT_OR_UNADUIT_PERSON on the next line, while their
     * resource keys differ (_421 and _422). getSocInsuranceErrInfoMap keeps the first constant
     * declared for a repeated code, so "1000421" maps to this one.
     */
    UNAUDIT_FAILED_FOR_PERSON_OP(1000421L, new SITI18NParam("只有状态为已审核且未推送算薪的社保档案才能进行反审核操作。", "HCSIErrInfoEnum_421", "sit-hcsi-business")),
    /**
     * {0} is the operation name. Its code equals the previous constant's, so looking up "1000421"
     * by code does not reliably reach this constant.
     */
    CANNOT_AUDIT_OR_UNADUIT_PERSON(1000421L, new SITI18NParam("社保任务已关闭，不能“{0}”社保明细。", "HCSIErrInfoEnum_422", "sit-hcsi-business")),
    /**
     * Two slots: {0} is an entity type and {1} a property name. Its code is 1000422 while its
     * resource key ends in _423, so the code and the key suffix cannot be derived from each other.
     */
    PUSH_CFG_ERROR(1000422L, new SITI18NParam("实体类型{0}中不存在名为{1}的属性。", "HCSIErrInfoEnum_423", "sit-hcsi-business")),

    /**
     *                            申报名单显示方案
     *【文案编码从1000600】
     */
    DECLARE_DISPLAY_SCM_DEFAULT_NEW_NAME(1000600L, new SITI18NParam("新建方案", "HCSIErrInfoEnum_600", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_DELETEE_SCM(1000601L, new SITI18NParam("删除选中的方案后将无法恢复，确定要删除该方案吗？", "HCSIErrInfoEnum_601", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_REFERENCED(1000602L, new SITI18NParam("该显示方案存在引用，不允许删除。", "HCSIErrInfoEnum_602", "sit-hcsi-business")),
    /**
     * {0} is the name of the user who is editing the scheme.
     */
    DECLARE_DISPLAY_SCM_EDITING(1000603L, new SITI18NParam("‘{0}’正在PC端编辑该显示方案，请稍后再试或联系系统管理员。", "HCSIErrInfoEnum_603", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_NAME_EXISTS(1000604L, new SITI18NParam("已存在相同名称的方案，请修改方案名称。", "HCSIErrInfoEnum_604", "sit-hcsi-business")),
    /**
     * {0} is the display name that appears more than once.
     */
    DECLARE_DISPLAY_SCM_DISPLAY_NAME_REPEATED(1000605L, new SITI18NParam("显示名称{0}重复。", "HCSIErrInfoEnum_605", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_DISPLAY_HAVE_BEEN_DELETE(1000606L, new SITI18NParam("所选的方案已经被删除。", "HCSIErrInfoEnum_606", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_WITHOUT_PERMISSION_ADD_OR_MODIFY(1000607L, new SITI18NParam("当前用户不具有社保申报名单规则的新增或者修改权限，请联系管理员。", "HCSIErrInfoEnum_607", "sit-hcsi-business")),
    /**
     * {0} is the row, or list of rows, that cannot be removed.
     */
    DECLARE_DISPLAY_SCM_ROW_CAN_NOT_REMOVE(1000608L, new SITI18NParam("{0}行不能移除。", "HCSIErrInfoEnum_608", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_HAD_NOT_BEEN_SAVED(1000609L, new SITI18NParam("该申报名单显示方案未保存，请保存后再试。", "HCSIErrInfoEnum_609", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_SELECT_OR_ADD_FIRST(1000610L, new SITI18NParam("请选择方案或者新增方案后再操作。", "HCSIErrInfoEnum_610", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_MAKE_SURE_DELETE_LAST(1000611L, new SITI18NParam("已存在默认方案，是否要取消之前的默认方案？", "HCSIErrInfoEnum_611", "sit-hcsi-business")),
    DECLARE_DISPLAY_SCM_HISTORY_VERSION_LIST_NAME(1000612L, new SITI18NParam("申报名单显示方案版本", "HCSIErrInfoEnum_612", "sit-hcsi-business")),


    /**
     *                         社保申报
     *【文案编码从1000800】
     */
    DCL_INSURED_TYPE(1000800L, new SITI18NParam("参保险种", "HCSIErrInfoEnum_800", "sit-hcsi-business")),
    /**
     * Change-type labels through DCL_STATUS, with no placeholders.
     */
    DCL_ADJUST_BASE_INSURE_TYPE(1000801L, new SITI18NParam("基数调整险种", "HCSIErrInfoEnum_801", "sit-hcsi-business")),
    DCL_NEW_INSURE_TYPE(1000802L, new SITI18NParam("新增参保险种", "HCSIErrInfoEnum_802", "sit-hcsi-business")),
    DCL_STOPPED_INSURE_TYPE(1000803L, new SITI18NParam("停止参保险种", "HCSIErrInfoEnum_803", "sit-hcsi-business")),
    DCL_ADD_NUMBER(1000804L, new SITI18NParam("增员", "HCSIErrInfoEnum_804", "sit-hcsi-business")),
    DCL_SUBTRACT_NUMBER(1000805L, new SITI18NParam("减员", "HCSIErrInfoEnum_805", "sit-hcsi-business")),
    DCL_ADJUST_BASE(1000806L, new SITI18NParam("基数调整", "HCSIErrInfoEnum_806", "sit-hcsi-business")),
    DCL_MODIFY_INSURE_TYPE(1000807L, new SITI18NParam("参保险种变更", "HCSIErrInfoEnum_807", "sit-hcsi-business")),
    DCL_STATUS(1000808L, new SITI18NParam("申报状态", "HCSIErrInfoEnum_808", "sit-hcsi-business")),
    /**
     * {0} is a suffix for the export, appended directly after the base text.
     */
    DCL_PERSON_EXPORT_DATA(1000809L, new SITI18NParam("导出申报名单{0}", "HCSIErrInfoEnum_809", "sit-hcsi-business")),
    /**
     * A long tip with no placeholders. DCL_PERSON_TIPS_OF_SUBTRACT_NUMBER,
     * DCL_PERSON_TIPS_OF_ADJUST_BASE and DCL_PERSON_TIPS_OF_MODIFY_INSURE_TYPE describe the other
     * three change types in the same form.
     */
    DCL_PERSON_TIPS_OF_ADD_NUMBER(1000810L, new SITI18NParam("在该社保期间新参保（档案参保状态=正常缴纳）的人员，若增员规则指定了险种，则还需满足参保了至少一个增员规则中指定的险种。", "HCSIErrInfoEnum_810", "sit-hcsi-business")),
    DCL_PERSON_TIPS_OF_SUBTRACT_NUMBER(1000811L, new SITI18NParam("在该社保期间新停止参保（档案参保状态=停止缴纳）的人员，若减员规则指定了险种，则还需满足参保过至少一个减员规则中指定的险种。", "HCSIErrInfoEnum_811", "sit-hcsi-business")),
    DCL_PERSON_TIPS_OF_ADJUST_BASE(1000812L, new SITI18NParam("在该社保期间的缴费基数与上个社保期间的缴费基数不同的人员，若基数调整规则指定了险种，则还需满足发生基数调整的险种至少有一个基数调整规则中指定的险种。", "HCSIErrInfoEnum_812", "sit-hcsi-business")),
    DCL_PERSON_TIPS_OF_MODIFY_INSURE_TYPE(1000813L, new SITI18NParam("在该社保期间的参保险种与上个社保期间的参保险种不同的人员，若参保险种变更规则指定了险种，则还需满足发生参保状态变更的险种至少有一个参保险种变更规则中指定的险种。", "HCSIErrInfoEnum_813", "sit-hcsi-business")),
    /**
     * Two slots, like CAL_PERSON_TASK_LOCKED: {0} is the running operation and {1} is the refused
     * one.
     */
    DCL_PERSON_LOCKED(1000814L, new SITI18NParam("当前申报记录正在{0}中，无法进行{1}操作。", "HCSIErrInfoEnum_814", "sit-hcsi-business")),
    DCL_PERSON_UPDATE_ERROR(1000815L, new SITI18NParam("当前申报记录名单更新失败，请联系管理员。", "HCSIErrInfoEnum_815", "sit-hcsi-business")),
    DCL_PERSON_MARK_DCL_LABEL(1000816L, new SITI18NParam("当前操作将对全部名单执行标记申报操作，是否继续？", "HCSIErrInfoEnum_816", "sit-hcsi-business")),
    DCL_PERSON_NOTHING_NEED_MARK_DCL_LABEL(1000817L, new SITI18NParam("当前操作无名单数据可以申报。", "HCSIErrInfoEnum_817", "sit-hcsi-business")),
    DCL_PERSON_PROGRESS_TITLE(1000818L, new SITI18NParam("更新申报名单", "HCSIErrInfoEnum_818", "sit-hcsi-business")),
    /**
     * {0} is the percentage number only. The percent sign is already in the template, so passing
     * 40 shows 40 followed by the sign.
     */
    DCL_PERSON_PROGRESS_TIPS(1000819L, new SITI18NParam("名单更新中（{0}%）", "HCSIErrInfoEnum_819", "sit-hcsi-business")),
    DCL_PERSON_MARK_DECLARED_ERROR(1000820L, new SITI18NParam("只有“申报状态为未申报”的数据才能标记申报。", "HCSIErrInfoEnum_820", "sit-hcsi-business")),
    DCL_PERSON_CANCEL_DECLARED_ERROR(1000821L, new SITI18NParam("只有“申报名单记录的锁定状态=未锁定”且“名单的申报状态=已申报”的数据才能撤销申报。", "HCSIErrInfoEnum_821", "sit-hcsi-business")),
    DCL_PERSON_RULE_VERSION_INVALID(1000822L, new SITI18NParam("该申报名单记录的申报业务名称在申报名单规则中不存在，无法更新名单。", "HCSIErrInfoEnum_822", "sit-hcsi-business")),
    DCL_PERSON_MARK_ABANDONMENT_RECORD(1000823L, new SITI18NParam("该申报记录为已废弃状态，不能标记申报。", "HCSIErrInfoEnum_823", "sit-hcsi-business")),
    DCL_PERSON_IS_LOCKED_OR_ABANDONMENT(1000824L, new SITI18NParam("社保申报记录为“已废弃”或“已锁定”状态，不能更新名单。", "HCSIErrInfoEnum_824", "sit-hcsi-business")),

    /**
     *                     申报名单规则
     *【文案编码从1001000】
     */
    DCL_RULE_ENT_MUST_INPUT(1001000L, new SITI18NParam("请填写“申报名单规则”第{0}行：{1}。", "HCSIErrInfoEnum_1000", "sit-hcsi-business")),
    /**
     * {0} is the change type whose rules conflict. The two sibling constants that follow use the
     * same slot.
     */
    DCL_RULE_ENT_POINT_INSUR_TYPE_ERROR(1001001L, new SITI18NParam("相同的变动类型不允许同时存在【是否指定险种=是】和【是否指定险种=否】的规则，请检查变动类型={0}的规则。", "HCSIErrInfoEnum_1001", "sit-hcsi-business")),
    DCL_RULE_ENT_POINT_INSUR_TYPE_REPEATED(1001002L, new SITI18NParam("相同变动类型的规则“指定险种”不允许重叠，请检查变动类型={0}的规则。", "HCSIErrInfoEnum_1002", "sit-hcsi-business")),
    DCL_RULE_ENT_NOT_POINT_INSUR_TYPE_MORE_THAN_ONE(1001003L, new SITI18NParam("相同的变动类型不允许同时存在多条【是否指定险种=否】的规则，请检查变动类型={0}规则。", "HCSIErrInfoEnum_1003", "sit-hcsi-business")),
    /**
     * {0} is the rule row number. DCL_RULE_ENT_INSURTYPE_NOT_EXISTS and DCL_RULE_ENT_BIZ_NAME_USED
     * use the same slot.
     */
    DCL_RULE_ENT_SCM_NOT_EXISTS(1001004L, new SITI18NParam("“申报名单规则”第{0}行：显示方案不存在。", "HCSIErrInfoEnum_1004", "sit-hcsi-business")),
    DCL_RULE_ENT_INSURTYPE_NOT_EXISTS(1001005L, new SITI18NParam("“申报名单规则”第{0}行：存在险种被删除，请重新选择险种。", "HCSIErrInfoEnum_1005", "sit-hcsi-business")),
    DCL_RULE_ENT_BIZ_NAME_USED(1001006L, new SITI18NParam("第{0}行，存在基于该规则生成的申报名单记录，不允许删除。", "HCSIErrInfoEnum_1006", "sit-hcsi-business")),

    /**
     *                     计算任务
     *【文案编码从1001200】
     */
    CAL_TASK_EXPORT_ALL_EMPTY(1001200L, new SITI18NParam("所选任务，权限范围内暂无数据可以导出。", "HCSIErrInfoEnum_1200", "sit-hcsi-business")),
    /**
     * {0} names the task that has nothing to export. CAL_TASK_EXPORT_ALL_EMPTY is the form used
     * when every selected task is empty.
     */
    CAL_TASK_EXPORT_PARTY_EMPTY(1001201L, new SITI18NParam("{0}，权限范围内暂无数据可以导出。", "HCSIErrInfoEnum_1201", "sit-hcsi-business")),
    CAL_TASK_NOT_EXIST(1001202L, new SITI18NParam("{0}，不存在，请检查数据后再重新操作。", "HCSIErrInfoEnum_1202", "sit-hcsi-business")),
    CAL_TASK_OTHER_OPERATION(1001203L, new SITI18NParam("{0}，当前社保计算任务正在被操作，请等待计算流程完成后再重新操作。", "HCSIErrInfoEnum_1203", "sit-hcsi-business")),
    /**
     * Two slots: {0} is the task and {1} the operation name. ALL_CAL_TASK_IS_EMPTY below keeps
     * only the operation slot.
     */
    CAL_TASK_IS_EMPTY(1001204L, new SITI18NParam("{0}：选中的社保任务权限范围内社保明细结果为空，不存在可{1}的社保明细数据。", "HCSIErrInfoEnum_1204", "sit-hcsi-business")),
    ALL_CAL_TASK_IS_EMPTY(1001205L, new SITI18NParam("选中的所有社保任务权限范国内社保明细结果均为空，不存在可{0}的社保明细数据。", "HCSIErrInfoEnum_1205", "sit-hcsi-business")),
    /**
     * Three slots: {0} is the calculation's code, {1} the operation in progress and {2} the
     * refused operation.
     */
    CAL_TASK_LOCKED(1001206L, new SITI18NParam("编码为{0}的社保计算：正在{1}中，不能进行{2}操作。", "HCSIErrInfoEnum_1206", "sit-hcsi-business")),
    CAL_TASK_PRE_CAL_CHECK_TITLE(1001207L, new SITI18NParam("计算前置校验结果", "HCSIErrInfoEnum_1207", "sit-hcsi-business")),
    CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT(1001208L, new SITI18NParam("无“推送算薪”的“查询”权限，请联系管理员。", "HCSIErrInfoEnum_1208", "sit-hcsi-business")),
    /**
     * Four slots in order: total files, operation name, successes, failures. For example, 10, an
     * audit label, 8 and 2 give a summary of 10 files with 8 succeeded and 2 failed.
     */
    CAL_TASK_AUDIT_AND_UNAUDIT_OP_TITLE(1001209L, new SITI18NParam("共{0}条档案，{1}成功{2}条，失败{3}条。", "HCSIErrInfoEnum_1209", "sit-hcsi-business")),
    CAL_TASK_NOT_VALID_INSUR_TYPE(1001210L, new SITI18NParam("未选择已审核、可用的险种，无法执行“发起计算”操作。", "HCSIErrInfoEnum_1210", "sit-hcsi-business")),


    /**
     *                  申报名单记录
     *【起始编号：1001400】
     */
    DCL_RECORD_PERIOD_NOT_EXISTS(1001400L, new SITI18NParam("期间不存在。", "HCSIErrInfoEnum_1400", "sit-hcsi-business")),
    /**
     * The DCL_RECORD block skips codes 1001404, 1001405, 1001413 to 1001415 and 1001425, so those
     * values are free.
     */
    DCL_RECORD_COMPANY_NOT_EXISTS(1001401L, new SITI18NParam("非“已审核且可用”的参保单位不允许生成申报名单记录。", "HCSIErrInfoEnum_1401", "sit-hcsi-business")),
    DCL_RECORD_DCL_RULE_NOT_EXISTS(1001402L, new SITI18NParam("{0}：参保单位未维护已审核可用的申报名单规则，无法生成申报名单记录。", "HCSIErrInfoEnum_1402", "sit-hcsi-business")),
    DCL_RECORD_IS_LOCKED(1001403L, new SITI18NParam("{0}：在本期间的全部申报名单记录均为 “已锁定”状态，不允许重复生成。", "HCSIErrInfoEnum_1403", "sit-hcsi-business")),
    /**
     * Three slots with the same meaning as CAL_TASK_LOCKED: record code, running operation,
     * refused operation.
     */
    DCL_RECORD_LOCKED(1001406L, new SITI18NParam("编码为{0}的申报记录：正在{1}中，不能进行{2}操作。", "HCSIErrInfoEnum_1406", "sit-hcsi-business")),
    DCL_RECORD_NAME_REPEATED(1001407L, new SITI18NParam("名称为“{0}”的申报记录已经存在，无法生成申报名单记录。", "HCSIErrInfoEnum_1407", "sit-hcsi-business")),
    DCL_RECORD_ADD_ERROR(1001408L, new SITI18NParam("traceId={0}，社保申报记录新增失败，请联系管理员。", "HCSIErrInfoEnum_1408", "sit-hcsi-business")),
    DCL_RECORD_UPDATE_ERROR(1001409L, new SITI18NParam("名称为“{0}”的社保申报记录更新失败，请联系管理员。", "HCSIErrInfoEnum_1409", "sit-hcsi-business")),
    /**
     * Same four-slot order as CAL_TASK_AUDIT_AND_UNAUDIT_OP_TITLE (total, operation, successes,
     * failures), without the closing punctuation.
     */
    DCL_RECORD_COMMON_SUM_ERROR(1001410L, new SITI18NParam("共{0}条数据，{1}成功{2}条，失败{3}条", "HCSIErrInfoEnum_1410", "sit-hcsi-business")),
    DCL_RECORD_CONFIRM_TO_DELETE_ABANDONMENT_DATA(1001411L, new SITI18NParam("废弃后数据将不可恢复，是否继续？", "HCSIErrInfoEnum_1411", "sit-hcsi-business")),
    DCL_RECORD_UPDATE_PERSON_PROGRESS(1001412L, new SITI18NParam("更新申报名单", "HCSIErrInfoEnum_1412", "sit-hcsi-business")),
    DCL_RECORD_PROGRESS_TITLE(1001416L, new SITI18NParam("生成申报名单记录", "HCSIErrInfoEnum_1416", "sit-hcsi-business")),
    DCL_RECORD_PROGRESS_TIPS(1001417L, new SITI18NParam("生成中（{0}%）", "HCSIErrInfoEnum_1417", "sit-hcsi-business")),
    DCL_RECORD_LOCK_CHECKED_ERROR(1001418L, new SITI18NParam("只有名单申报记录的“锁定状态=未锁定”且“申报状态=已申报/空”的数据才能锁定。", "HCSIErrInfoEnum_1418", "sit-hcsi-business")),
    DCL_RECORD_UNLOCK_CHECKED_ERROR(1001419L, new SITI18NParam("只有锁定状态为已锁定的数据才能撤销锁定。", "HCSIErrInfoEnum_1419", "sit-hcsi-business")),
    DCL_RECORD_DISCARD_CHECKED_ERROR_1(1001420L, new SITI18NParam("申报名单记录已锁定，不允许废弃。", "HCSIErrInfoEnum_1420", "sit-hcsi-business")),
    DCL_RECORD_DISCARD_CHECKED_ERROR_2(1001421L, new SITI18NParam("只有无申报名单或申报名单全部为“未申报”的记录才能废弃。", "HCSIErrInfoEnum_1421", "sit-hcsi-business")),
    /**
     * {0} is the record name. The template only appends a discarded marker after it, so the result
     * starts with the original name.
     */
    DCL_RECORD_DISCARD_NAME(1001422L, new SITI18NParam("{0}-已废弃", "HCSIErrInfoEnum_1422", "sit-hcsi-business")),
    DCL_RECORD_EXIST_OTHER_DCL_RULE(1001423L, new SITI18NParam("{0}：参保单位在该期间已使用其他申报名单规则生成申报名单，不允许更换参保单位的申报名单规则后重复生成，请将已有申报名单记录废弃后再试。", "HCSIErrInfoEnum_1423", "sit-hcsi-business")),
    /**
     * Two slots: {0} is the total number of insured companies and {1} the number that failed.
     */
    DCL_RECORD_COMPANY_SUM_ERROR(1001424L, new SITI18NParam("共{0}个参保单位，{1}个参保单位生成失败", "HCSIErrInfoEnum_1424", "sit-hcsi-business")),
    /**
     * {0} names the object the user may not export.
     */
    DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM(1001426L, new SITI18NParam("当前用户无{0}的导出权限，请联系管理员。", "HCSIErrInfoEnum_1426", "sit-hcsi-business")),
    DCL_RECORD_DISCARD_CHECKED_ERROR_3(1001427L, new SITI18NParam("申报名单记录已为废弃状态。", "HCSIErrInfoEnum_1427", "sit-hcsi-business")),
    DCL_RECORD_ERROR_CLEAR(1001428L, new SITI18NParam("暂无异常名单。", "HCSIErrInfoEnum_1428", "sit-hcsi-business")),
    /**
     * Uses positional %-specifiers, so it is meant for getInfo, where String.format fills %1$s and
     * %2$s. For example, arguments "A" and "B" give "A" and "B" joined by a full-width colon.
     * Through getErrInfo(params) the % specifiers have no {n} slots to fill.
     */
    DCL_RECORD_HAS_NO_UPDATE_DCL_RECORD_PREM(1001429L, new SITI18NParam("%1$s：%2$s", "HCSIErrInfoEnum_1429", "sit-hcsi-business")),
    /**
     * Three positional slots for getInfo: %1$s and %2$s are joined by "&" before the colon and
     * %3$s follows. Arguments "A", "B" and "C" give A&B, a colon, then C.
     */
    DCL_RECORD_HAS_NO_ADD_DCL_RECORD_PREM(1001430L, new SITI18NParam("%1$s&%2$s：%3$s", "HCSIErrInfoEnum_1430", "sit-hcsi-business")),

    /**
     * 档案导入
     */
    FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE(1001600L, new SITI18NParam("根据计薪人员找不到档案。", "HCSIErrInfoEnum_1600", "sit-hcsi-business")),
    /**
     * Has no placeholder. The one-employee-many-files case is distinct from
     * FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE, where no file is found at all.
     */
    FILE_IMPORT_EXISTED_FILE_MORE_THAN_ONE_FOR_ONE_EMPLOYEE(1001601L, new SITI18NParam("根据计薪人员，找到多个档案，请填写实际参保单位后重试。", "HCSIErrInfoEnum_1601", "sit-hcsi-business")),
    FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE_AND_ONE_COMPANY(1001602L, new SITI18NParam("根据计薪人员和参保单位，找不到档案。", "HCSIErrInfoEnum_1602", "sit-hcsi-business")),
    FILE_CHANGE_INSURE_STATUS(1001603L,new SITI18NParam("只有暂存、已审核的数据才能变更参保状态。", "HCSIErrInfoEnum_1603", "sit-hcsi-business")),
    FILE_EMPGROUP_ERROR(1001604L,new SITI18NParam("社保档案分组数据不存在或者不在用户权限范围内。", "HCSIErrInfoEnum_1604", "sit-hcsi-business")),
    FILE_INSUR_AREA_ERROR_OF_STD(1001605L,new SITI18NParam("参保单位与参保标准的参保地不一致，请修改。", "HCSIErrInfoEnum_1605", "sit-hcsi-business")),
    FILE_FIRST_BSED_ERROR_OF_STD(1001606L,new SITI18NParam("社保档案的“生效日期”需等于或者晚于参保标准的“最早生效日期”。", "HCSIErrInfoEnum_1606", "sit-hcsi-business")),
    FILE_STD_NOT_IN_COMPANY(1001607L,new SITI18NParam("参保单位未关联填写的参保标准，请修改。", "HCSIErrInfoEnum_1607", "sit-hcsi-business")),
    FILE_HAD_BEEN_DELETED(1001608L,new SITI18NParam("档案已被删除。", "HCSIErrInfoEnum_1608", "sit-hcsi-business")),

    /**
     * 从1001800开始  社保批量修改档案
     */
    SI_BASE_SAVE_ERROR(1001800L,new SITI18NParam("“%s”第%s行：%s", "HCSIErrInfoEnum_1800", "sit-hcsi-business")),
    /**
     * Three %s slots for getInfo, filled in order. For example, getInfo("Base", 3, "msg") yields
     * the quoted "Base", then a row marker holding 3, a colon and "msg". %s accepts the Integer
     * because String.format calls its toString.
     */
    SI_BASE_FILE_NOT_EXIST(1001801L,new SITI18NParam("保存失败，社保档案不存在。", "HCSIErrInfoEnum_1801", "sit-hcsi-business")),
    /**
     * Has no placeholder. The states named in the text are only words here, with no status values
     * attached.
     */
    SI_BASE_FILE_NOT_EXIST_NOT_SAVE_OR_NOT_AUDITED(1001802L,new SITI18NParam("社保档案的数据状态为“已提交”或“已废弃”，无法操作“保存”。", "HCSIErrInfoEnum_1802", "sit-hcsi-business")),
    SI_BASE_WELFARE_TYEPE_NOT_EXIST_OR_NOT_AUDITED(1001803L,new SITI18NParam("险种不存在或不是已审核状态。", "HCSIErrInfoEnum_1803", "sit-hcsi-business")),

    /**
     * 基数计算与生效
     */
    BASE_CAL_DET_SAVE_HAV_WRITE(1002000L,new SITI18NParam("写入状态为“写入成功”，不可修改。", "HCSIErrInfoEnum_2000", "sit-hcsi-business")),
    /**
     * Base-calculation messages with no placeholders. Each states one state rule as text, and the
     * check belongs to the caller.
     */
    BASE_CAL_DET_WRITE_TIP_FAIL_CAL(1002001L,new SITI18NParam("计算状态为“计算失败”，不可写入档案。", "HCSIErrInfoEnum_2001", "sit-hcsi-business")),
    BASE_CAL_DET_WRITE_TIP_SUCCESS_WRITE(1002002L,new SITI18NParam("写入状态为“写入成功”，不可写入档案。", "HCSIErrInfoEnum_2002", "sit-hcsi-business")),
    BASE_CAL_DET_WRITE_TIP_WELFARETYPE_NO_AUDIT(1002003L,new SITI18NParam("险种不存在或不是已审核状态。", "HCSIErrInfoEnum_2003", "sit-hcsi-business")),
    BASE_CAL_DET_WRITE_TIP_FILE_NO_AUDIT(1002004L,new SITI18NParam("档案不存在或不是暂存已审核状态。", "HCSIErrInfoEnum_2004", "sit-hcsi-business")),
    BASE_CAL_DET_SAVE_RECORD_NOT_EXIST(1002005L,new SITI18NParam("基数计算记录不可为空。", "HCSIErrInfoEnum_2005", "sit-hcsi-business")),
    BASE_CAL_DET_WRITE_SUCCESS_NO_CAL(1002006L,new SITI18NParam("写入状态为“写入成功”，不可重新计算。", "HCSIErrInfoEnum_2006", "sit-hcsi-business")),
    BASE_CAL_DET_WRITE_FILE_NOT_EXIST(1002007L,new SITI18NParam("社保人员档案不存在，可能已被删除。", "HCSIErrInfoEnum_2007", "sit-hcsi-business")),
    /**
     * The comma before the semicolon is a legal trailing separator in Java, so a constant can be
     * added after this one by inserting a line before the semicolon.
     */
    BASE_CAL_DET_BASE_CAL_SERVICE_FAIL(1002008L,new SITI18NParam("基数计算接口调用失败", "HCSIErrInfoEnum_2008", "sit-hcsi-business")),;
    /**
     * errCode-错误码
     * error info 错误信息
     */
    private final Long errCode;
    /**
     * Set once per constant during enum initialization and never reassigned. Every getter reads
     * only this field or errCode, so the enum holds no per-call state.
     */
    private final SITI18NParam errInfo;

    /**
     * Runs once per constant when the class initializes. Enum constructors are implicitly private,
     * so no new codes can be created at run time.
     */
    HCSIErrInfoEnum(Long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    /**
     * Returns the text with no arguments, leaving any {0} or % slots in place unchanged.
     */
    @Override
    public String getErrInfo() {
        // Delegates to SITI18NParam.loadKDString, which resolves the text from the stored key,
        // module and default text.
        return errInfo.loadKDString();
    }

    /**
     * Unlike the String getters, returns a LocaleString so the caller can keep the text in several
     * languages instead of one resolved string.
     */
    @Override
    public LocaleString getErrInfoLocaleString() {
        // Rebuilds the value from the same three parts the constructor stored: default text,
        // resource ID and system type. Every call therefore goes through ResManager again rather
        // than reusing a stored result.
        return ResManager.getLocaleString(errInfo.getDescription(),errInfo.getResourceID(),errInfo.getSystemType());
    }

    /**
     * Counterpart of getInfo for {0}-style templates, handing the arguments to loadKDString.
     */
    @Override
    public String getErrInfo(Object... params) {
        // Passes the varargs array straight through. An empty call behaves like getErrInfo() only
        // if loadKDString treats no arguments that way.
        return errInfo.loadKDString(params);
    }

    /**
     * Loads the text first, then fills %-style specifiers with String.format.
     */
    @Override
    public String getInfo(Object... params) {
        // Locale.ROOT makes number formatting in the % specifiers independent of the server's
        // default locale. Too few arguments for the specifiers makes String.format throw, while
        // extra arguments are ignored.
        return String.format(Locale.ROOT,errInfo.loadKDString(), params);
    }

    /**
     * Returns the code as a decimal string. Both static lookups compare against this value, not
     * the Long.
     */
    @Override
    public String getErrCode() {
        // For SOC_INSURANCE_FILE this gives "1000000". errCode is never null here, because every
        // constant passes a literal.
        return String.valueOf(errCode);
    }

    /**
     * 获取错误码和错误信息的映射Map
     * @return 错误码和错误信息的映射Map
     */
    public static Map<String,HCSIErrInfoEnum> getSocInsuranceErrInfoMap() {
        // Builds a new map on each call by walking values() in declaration order. When two
        // constants share a code, the merge function keeps the one declared first, as with
        // 1000421. An unknown code key simply returns null from the map.
        return Arrays.stream(HCSIErrInfoEnum.values()).collect(Collectors.toMap(HCSIErrInfoEnum::getErrCode, hcsiErrInfoEnum -> hcsiErrInfoEnum, (oldVal, newVal) -> oldVal));
    }

    /**
     * Returns null when no constant's code matches, so callers must check the result before
     * calling its getters.
     */
    public static HCSIErrInfoEnum getErrInfoEnumBy(String errorCode) {
        // Scans every constant on each call. With a repeated code such as 1000421, findAny does
        // not promise which matching constant is returned, whereas the map above always keeps the
        // first.
        return Arrays.stream(HCSIErrInfoEnum.values())
                .filter(hcsiErrInfoEnum -> HRStringUtils.equals(errorCode, hcsiErrInfoEnum.getErrCode()))
                .findAny()
                .orElse(null);
    }

    /**
     * Returns SITI18NParam's string form instead of the constant name, which affects logging and
     * string concatenation.
     */
    @Override
    public String toString() {
        // Use name() rather than toString() when the constant's identifier is needed, for example
        // to persist or compare it.
        return errInfo.toString();
    }
}
