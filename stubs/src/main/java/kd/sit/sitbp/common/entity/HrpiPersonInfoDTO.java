/*
 * Stand-in for the shared library's HrpiPersonInfoDTO: the person behind an insurance file version,
 * as the standard service needs it.
 */
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class HrpiPersonInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sinsurFileVId;

    private long sinsurFileBoId;

    private long employeeId;

    private long assignmentId;

    private int orgrelseq;

    private long empPosorgrelId;

    private long adminorgId;

    public long getSinsurFileVId() {
        return sinsurFileVId;
    }

    public void setSinsurFileVId(long sinsurFileVId) {
        this.sinsurFileVId = sinsurFileVId;
    }

    public long getSinsurFileBoId() {
        return sinsurFileBoId;
    }

    public void setSinsurFileBoId(long sinsurFileBoId) {
        this.sinsurFileBoId = sinsurFileBoId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAssignmentId(long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public void setOrgrelseq(int orgrelseq) {
        this.orgrelseq = orgrelseq;
    }

    public void setEmpPosorgrelId(long empPosorgrelId) {
        this.empPosorgrelId = empPosorgrelId;
    }

    public void setAdminorgId(long adminorgId) {
        this.adminorgId = adminorgId;
    }
}
