/*
 * Stand-in for the shared library's CalRuleEnum: the calculation rules an insurance item of a
 * standard configuration can have, by their sequence number; any other number is a custom rule.
 */
package kd.sit.sitbp.common.cal.enums;

public enum CalRuleEnum {
    PBASE_PRATE_PFIXED("1"), CBASE_CRATE_CFIXED("2"), PBASE_PRATE("3"), CBASE_CRATE("4"), PFIXED("5"), CFIXED("6"),
    CUSTOM("0");

    private final String seq;

    CalRuleEnum(String seq) {
        this.seq = seq;
    }

    public static CalRuleEnum getEnumBySeq(String seq) {
        for (CalRuleEnum rule : values()) {
            if (rule.seq.equals(seq)) {
                return rule;
            }
        }
        return CUSTOM;
    }
}
