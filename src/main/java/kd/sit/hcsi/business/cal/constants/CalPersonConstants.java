/*
 * Holds the shared string keys for social insurance calculation detail code: a form show parameter
 * key, field paths for multi-select base data, system parameter codes, operation names for
 * adjustment-detail actions and item prefixes.
 */
package kd.sit.hcsi.business.cal.constants;

public class CalPersonConstants {

    /**
     * Private so the class is never instantiated and is used only through its static constants.
     */
    private CalPersonConstants() {
    }

    public static final String FORM_SHOW_PARAMETER_STANDARD_KEY = "insuredStandardVIds";

    /**
     * 多选基础资料，多选框ID字段
     */
    public static final String MUL_BASE_DATA_ID = "fbasedataid.id";
    /**
     * 多选基础资料，多选框名称字段
     */
    public static final String MUL_BASE_DATA_NAME = "fbasedataid.name";

    /**
     * 自动行合计字段编码
     */
    public static final String AUTO_ROW_SUM = "showsummary";

    /**
     * 社保任务系统参数，单据是否自动启用合计行
     */
    public static final String SYSTEM_PARAM_SINSURTASK_AUTO_ROW_SUM = "SIT_HCSI_SINSURTASK_AUTO_ROW_SUM";

    /**
     * 社保任务系统参数，合计字段，未生成非字段；
     */
    public static final String SYSTEM_PARAM_SINSURTASK_SUM_ROW_SPECI_FIELD = "SIT_HCSI_SINSURTASK_SUM_ROW_SPECI_FIELD";

    /**
     * 调整明细按钮操作名
     */
    public static final String DO_ADJUST_DATA_OP = "donothing_adjustdetail";
    /*查看调整明细*/
    public static final String VIEW_ADJUST_DATA_OP = "donothing_viewadjust";

    /**
     * Differs from VIEW_ADJUST_DATA_OP only by the trailing "data", so the two operation names
     * must not be swapped.
     */
    public static final String VIEW_ADJUSTDATA_OP = "donothing_viewadjustdata";

    public static final String IMPORT_ADJUST_DATA_OP = "import_adjustdata";

    public static final String VIEW_ADJUSTDATA_EXPORT_OP = "donothing_export";

    public static final String EXPORT_ADJUSTDATA_OP = "export_adjustdata";
    /**
     * Has the same value as EXPORT_ADJUSTDATA_OP, so renaming the export operation also changes
     * this list cache key.
     */
    public static final String LIST_CACHE_OP_NUMBER = EXPORT_ADJUSTDATA_OP;


    /*
     *  按单据页面查看审批流
     * */
    public static final String AUDIT_BY_PAGE_VIEW = "pageView";

    /**
     * 各触发合计项的前缀
     */
    public static final String SUM_ITEM_PREFIX = "s";

    public static final String INSURANCE_ITEM_PREFIX = "i";
    /**
     * 社保明细RPC审核
     */
    public static final String AUDIT_BY_RPC = "AUDIT_BY_RPC";

}
