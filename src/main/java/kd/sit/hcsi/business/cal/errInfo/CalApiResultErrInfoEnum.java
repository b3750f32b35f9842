/*
 * Lists the result codes and localizable messages returned by the social insurance detail
 * interfaces, pairing each numeric code with an SITI18NParam that holds the message text, resource
 * ID and system type. Callers pick a constant, read its code as a string and render its message in
 * one of three ways: as plain text, as a multi-language LocaleString, or with arguments filled in.
 * The messages use two placeholder styles, so the rendering method has to match the constant.
 */
package kd.sit.hcsi.business.cal.errInfo;

import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * 社保明细引入接口、查询接口、导出接口、推送接口、生成编码、更新人员并计算 返回结果状态码
 */
public enum CalApiResultErrInfoEnum {
    /**
     * Codes start at 1000000 but are not contiguous: 1000004 and 1000015 have no constant. Map
     * codes through getErrCode rather than through ordinal positions.
     */
    PERIOD_ID_INVALID(1000000L,new SITI18NParam("期间不存在，或不是已审核可用，或国家/地区不是中国。",
            "CalApiResultErrInfoEnum_0", "sit-hcsi-business")),
    COMPANY_ID_ERROR(1000001L, new SITI18NParam("参保单位不存在，或不是已审核可用。",
            "CalApiResultErrInfoEnum_1", "sit-hcsi-business")),
    /**
     * This is the only message with positional %1$s placeholders, which getInfo fills through
     * String.format. For example, the arguments "P", "C" and "W" fill the period, the insured
     * company and the welfare type, in that order.
     */
    EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED(1000002L, new SITI18NParam("已存在相同社保期间“%1$s”、参保单位“%2$s”和险种“%3$s”的社保计算任务，请使用“更新人员并计算”功能。",
            "CalApiResultErrInfoEnum_2", "sit-hcsi-business")),
    /**
     * Uses brace-style {0} placeholders like most entries here. String.format leaves such braces
     * untouched, so getInfo would return this text with {0} and {1} still in it.
     */
    NOT_EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED(1000003L, new SITI18NParam("社保期间“{0}”和参保单位“{1}”不存在社保任务。",
            "CalApiResultErrInfoEnum_3", "sit-hcsi-business")),



    NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED(1000005L, new SITI18NParam("参保单位{0}在期间{1}内不存在社保档案，发起计算失败，请检查数据后重新发起。",
            "CalApiResultErrInfoEnum_5", "sit-hcsi-business")),

    NOT_EXISTS_FILE_FOR_TASK(1000006L, new SITI18NParam("{0}：参保单位{1}在期间{2}内无法更新人员并计算。可能原因是：1、不存在新增或更新的社保档案；2、社保明细数据都已审核；3、无档案数据权限。",
            "CalApiResultErrInfoEnum_6", "sit-hcsi-business")),


    NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED(1000007L, new SITI18NParam("实际参保单位{0}在期间{1}内未关联参保标准，发起计算失败，请检查数据后重新发起。",
            "CalApiResultErrInfoEnum_7", "sit-hcsi-business")),

    NOT_EXISTS_STANDARD_FOR_TASK(1000008L, new SITI18NParam("{0}：实际参保单位{1}在期间{2}内未关联参保标准，更新人员并计算失败，请检查数据后重新发起。",
            "CalApiResultErrInfoEnum_8", "sit-hcsi-business")),


    EXISTS_MUTEX_LOCK(1000009L, new SITI18NParam("网络互斥异常",
            "CalApiResultErrInfoEnum_9", "sit-hcsi-business")),
    PARAMS_ERROR_OF_UPDATE_PERSON(1000010L, new SITI18NParam("社保期间为空，参保单位为空，或计算类型不为’计算‘/’更新‘",
            "CalApiResultErrInfoEnum_10", "sit-hcsi-business")),
    PARAMS_ERROR_OF_QUERY_PERSON(1000011L, new SITI18NParam("社保期间为空，或者社保档案为空，或者查询字段为空",
            "CalApiResultErrInfoEnum_11", "sit-hcsi-business")),

    SYSTEM_ERROR(1000012L, new SITI18NParam("系统异常",
            "CalApiResultErrInfoEnum_12", "sit-hcsi-business")),

    CAL_TASK_CLOSED(1000013L, new SITI18NParam("{0}：社保任务计算状态为已关闭，无法更新人员并计算，请撤销关闭后重新操作。",
            "CalApiResultErrInfoEnum_13", "sit-hcsi-business")),
    NOT_EXISTS_CAL_PERSON_DATA(1000014L, new SITI18NParam("没有查询到社保明细数据。",
            "CalApiResultErrInfoEnum_14", "sit-hcsi-business")),
    /**
     * The limit of 1000 here, and of 10000 in PUSH_ID_OF_CAL_PERSON_MORE_THAN_10000, exists only
     * in the message text. The enum itself checks no counts.
     */
    PERIOD_ID_OR_SINSUR_FILE_ID_MORE_THAN_1000(1000016L, new SITI18NParam("档案id或者期间id的数量超过1000条。",
            "CalApiResultErrInfoEnum_16", "sit-hcsi-business")),
    CAL_PERSON_PUSH_PARAMS_ERROR(1000017L, new SITI18NParam("根据社保明细id查询数据为空，或者推送类型枚举值错误，或者当前操作所在实体为空。",
            "CalApiResultErrInfoEnum_17", "sit-hcsi-business")),
    CODE_RULE_GEN_ERROR(1000018L, new SITI18NParam("编码规则生成错误。",
            "CalApiResultErrInfoEnum_18", "sit-hcsi-business")),
    PUSH_ID_OF_CAL_PERSON_MORE_THAN_10000(1000019L, new SITI18NParam("社保明细id的数量超过10000条。",
            "CalApiResultErrInfoEnum_19", "sit-hcsi-business")),

    WITHHOLDDATE_DATA_ERR(1000020L, new SITI18NParam("格式错误，请传入正确的算薪代扣年月。",
            "CalApiResultErrInfoEnum_20", "sit-hcsi-business")),
    WITHHOLDTYPE_DATA_ERR(1000021L, new SITI18NParam("格式错误，请传入正确的代扣类型。",
            "CalApiResultErrInfoEnum_21", "sit-hcsi-business")),
    WELFARE_TYPE_INVALID(1000022L, new SITI18NParam("险种不存在，或不是已审核可用。",
            "CalApiResultErrInfoEnum_22", "sit-hcsi-business")),

    CAL_PERSON_CLOSED(1000023L, new SITI18NParam("社保任务计算状态为已关闭，无法计算，请撤销关闭后重新操作。",
            "CalApiResultErrInfoEnum_23", "sit-hcsi-business")),

    CAL_PERSON_HAS_NO_RIGHT(1000024L, new SITI18NParam("选中的数据计算状态都不是‘已计算’或者‘计算失败‘，或者当前用户没有选中数据的计算权限。",
            "CalApiResultErrInfoEnum_24", "sit-hcsi-business")),

    CAL_PERSON_HAS_EXCLUDE(1000025L, new SITI18NParam("选中{0}条数据，其中{1}数据，计算状态不是‘已计算’或者‘计算失败’，或者当前用户没有选中数据的计算权限，已排除。",
            "CalApiResultErrInfoEnum_25", "sit-hcsi-business")),

    CAL_PERSON_STANDARD_ERROR(1000026L, new SITI18NParam("实际参保单位{0}在本期间内未关联参保标准，计算失败，请检查数据后重新计算。",
            "CalApiResultErrInfoEnum_26", "sit-hcsi-business")),

    CAL_PERSON_FILE_STOPPED(1000027L, new SITI18NParam("所选档案均已经停止参保或者已废弃，无法更新计算结果。",
            "CalApiResultErrInfoEnum_27", "sit-hcsi-business")),

    CAL_PERSON_FILE_PARTED_STOPPED(1000028L, new SITI18NParam("选中{0}条数据，其中{1}数据，档案已经停止参保或者已废弃，已排除，请稍后更新或删除人员。",
            "CalApiResultErrInfoEnum_28", "sit-hcsi-business")),

    HAS_NO_RIGHT_TO_CREATE_TASK(1000029L, new SITI18NParam("没有社保计算权限",
            "CalApiResultErrInfoEnum_29", "sit-hcsi-business")),

    SIN_SUR_FILE_NOT_EXIST(1000030L, new SITI18NParam("未匹配到档案，可能的原因是：在指定的社保期间、参保单位、社保档案范围内，不存在已审核且正常缴纳的社保档案。",
            "CalApiResultErrInfoEnum_30", "sit-hcsi-business")),


    PAY_ROLL_GROUP_INVALID(1000031L, new SITI18NParam("非法入参：代扣薪资核算组不存在，或不是已审核可用。",
            "CalApiResultErrInfoEnum_31", "sit-hcsi-business")),

    CAL_TASK_SAVE_ERROR(1000032L, new SITI18NParam("社保计算任务保存失败。",
            "CalApiResultErrInfoEnum_32", "sit-hcsi-business")),
    /**
     * The {0} slot takes the trace ID, so render this constant through a method that accepts
     * arguments.
     */
    CAL_TASK_SAVE_EXCEPTION(1000033L, new SITI18NParam("社保计算任务保存异常，traceId={0}。",
            "CalApiResultErrInfoEnum_33", "sit-hcsi-business")),

    PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY(1000034L, new SITI18NParam("社保任务为空，或者任务不存在。",
            "CalApiResultErrInfoEnum_34", "sit-hcsi-business")),

    FILE_IS_VALID_FOR_TASK_ID(1000035L, new SITI18NParam("{0}：未匹配到档案，可能的原因是：在指定的社保期间、参保单位、社保档案范围内，不存在已审核且正常缴纳的社保档案。",
            "CalApiResultErrInfoEnum_35", "sit-hcsi-business"));

    /**
     * Stored as a Long but exposed only as its decimal string through getErrCode; for example,
     * SYSTEM_ERROR yields "1000012".
     */
    private final Long errCode;
    private final SITI18NParam errInfo;


    CalApiResultErrInfoEnum(Long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }


    public String getErrInfo() {
        // Loads the localized message without arguments, which suits entries with no placeholders,
        // such as SYSTEM_ERROR.
        return this.errInfo.loadKDString();
    }

    public LocaleString getErrInfoLocaleString() {
        // Builds a LocaleString from the raw description, resource ID and system type instead of a
        // single loaded string, so the result can hold the message in more than one language.
        return ResManager.getLocaleString(this.errInfo.getDescription(), this.errInfo.getResourceID(), this.errInfo.getSystemType());
    }

    public String getErrInfo(Object... param) {
        // Passes the arguments to loadKDString for the brace-style messages, for example
        // CAL_PERSON_HAS_EXCLUDE with the selected count and the excluded count.
        return this.errInfo.loadKDString(param);
    }

    public String getInfo(Object... param) {
        // Loads the message first, then formats it with Locale.ROOT so numbers are not localized.
        // String.format ignores surplus arguments, but too few arguments for a %n$s slot throw
        // MissingFormatArgumentException.
        return String.format(Locale.ROOT, this.errInfo.loadKDString(), param);
    }

    public String getErrCode() {
        return String.valueOf(this.errCode);
    }

}
