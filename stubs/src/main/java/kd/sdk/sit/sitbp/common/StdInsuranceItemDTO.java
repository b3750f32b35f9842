/*
 * Stand-in for the shared SDK's StdInsuranceItemDTO: one insurance item of an insurance standard's
 * result for an insurance type: its value, or its rounding type when the item gives one.
 */
package kd.sdk.sit.sitbp.common;

import java.io.Serializable;
import java.math.BigDecimal;

public class StdInsuranceItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long insurTypeId;

    private final Long insurPropId;

    private final Long insuranceItemId;

    private final String insuranceItemName;

    private final BigDecimal itemValue;

    private final String roundType;

    private final int scale;

    public StdInsuranceItemDTO(Long insurTypeId, Long insurPropId, Long insuranceItemId, String insuranceItemName,
                               BigDecimal itemValue, String roundType, int scale) {
        this.insurTypeId = insurTypeId;
        this.insurPropId = insurPropId;
        this.insuranceItemId = insuranceItemId;
        this.insuranceItemName = insuranceItemName;
        this.itemValue = itemValue;
        this.roundType = roundType;
        this.scale = scale;
    }

    public Long getInsurTypeId() {
        return insurTypeId;
    }

    public Long getInsurPropId() {
        return insurPropId;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public String getInsuranceItemName() {
        return insuranceItemName;
    }

    public BigDecimal getItemValue() {
        return itemValue;
    }

    public String getRoundType() {
        return roundType;
    }

    public boolean valueTypeIsRoundType() {
        return roundType != null;
    }

    public String getErrMsg() {
        return null;
    }

    public int getScale() {
        return scale;
    }
}
