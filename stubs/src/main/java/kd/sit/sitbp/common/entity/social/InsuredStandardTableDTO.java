/*
 * Stand-in for the shared library's InsuredStandardTableDTO: one insurance type of a standard with
 * the insurance items its results hold.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Set;

public class InsuredStandardTableDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuredTypeId;

    private String insuredTypeName;

    private Boolean standardDimension;

    private Set<Long> insuredItemIdSet;

    public Long getInsuredTypeId() {
        return insuredTypeId;
    }

    public void setInsuredTypeId(Long insuredTypeId) {
        this.insuredTypeId = insuredTypeId;
    }

    public String getInsuredTypeName() {
        return insuredTypeName;
    }

    public void setInsuredTypeName(String insuredTypeName) {
        this.insuredTypeName = insuredTypeName;
    }

    public Boolean getStandardDimension() {
        return standardDimension;
    }

    public void setStandardDimension(Boolean standardDimension) {
        this.standardDimension = standardDimension;
    }

    public Set<Long> getInsuredItemIdSet() {
        return insuredItemIdSet;
    }

    public void setInsuredItemIdSet(Set<Long> insuredItemIdSet) {
        this.insuredItemIdSet = insuredItemIdSet;
    }
}
