/*
 * Stand-in for the shared library's VerifBillDealResultEnum: how an HR change bill was dealt with.
 */
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealResultEnum {
    DONE("1");

    private final String value;

    VerifBillDealResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
