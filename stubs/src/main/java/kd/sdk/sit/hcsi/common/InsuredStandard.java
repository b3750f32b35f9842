/*
 * Stand-in for the shared SDK's InsuredStandard: an insurance item (type "1") or a sum item
 * (type "2") as a column of calculation results; a plain bean, so it round-trips through JSON.
 */
package kd.sdk.sit.hcsi.common;

import java.io.Serializable;

public class InsuredStandard implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuredItemId;

    private String insuredItemName;

    private Long dataTypeId;

    private String type;

    private Integer scale;

    public InsuredStandard() {
    }

    public InsuredStandard(Long insuredItemId, String insuredItemName, Long dataTypeId, String type) {
        this.insuredItemId = insuredItemId;
        this.insuredItemName = insuredItemName;
        this.dataTypeId = dataTypeId;
        this.type = type;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public String getInsuredItemName() {
        return insuredItemName;
    }

    public void setInsuredItemName(String insuredItemName) {
        this.insuredItemName = insuredItemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
