/*
 * Stand-in for the shared library's InsurTypeAttrEnum: the preset insurance-type attributes, each
 * with the id of its attribute record and the field key under which a pay-base row holds it.
 */
package kd.sit.sitbp.common.enums;

public enum InsurTypeAttrEnum {

    PAY_BASE_OF_EMPLOYEE(1010L, "empbase", "个人缴费基数"),
    PAY_BASE_OF_COMPANY(1020L, "combase", "单位缴费基数"),
    PAY_PROPORTION_OF_EMPLOYEE(1030L, "empproportion", "个人缴费比例"),
    PAY_PROPORTION_OF_COMPANY(1040L, "comproportion", "单位缴费比例"),
    PAY_FIXED_OF_EMPLOYEE(1050L, "empfixed", "个人固定金额"),
    PAY_FIXED_OF_COMPANY(1060L, "comfixed", "单位固定金额"),
    PAY_AMOUNT_OF_EMPLOYEE(1070L, "empamount", "个人缴纳金额"),
    PAY_AMOUNT_OF_COMPANY(1080L, "comamount", "单位缴纳金额"),
    PAY_BASE_TOP_OF_EMPLOYEE(1090L, "empbasetop", "个人缴费基数上限"),
    PAY_BASE_BOTTOM_OF_EMPLOYEE(1100L, "empbasebottom", "个人缴费基数下限"),
    PAY_BASE_TOP_OF_COMPANY(1110L, "combasetop", "单位缴费基数上限"),
    PAY_BASE_BOTTOM_OF_COMPANY(1120L, "combasebottom", "单位缴费基数下限"),
    COMP_AMOUNT_OF_EMPLOYEE(1130L, "empcompamount", "个人补缴金额"),
    COMP_AMOUNT_OF_COMPANY(1140L, "comcompamount", "单位补缴金额");

    private final Long id;

    private final String key;

    private final String name;

    InsurTypeAttrEnum(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
