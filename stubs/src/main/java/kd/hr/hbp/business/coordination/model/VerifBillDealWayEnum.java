/*
 * Stand-in for the shared library's VerifBillDealWayEnum: whether an HR change bill is dealt with
 * by hand.
 */
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealWayEnum {
    MANUAL_DEAL("2");

    private final String value;

    VerifBillDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
