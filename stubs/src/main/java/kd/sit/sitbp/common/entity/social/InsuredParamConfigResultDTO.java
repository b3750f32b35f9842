/*
 * Stand-in for the shared library's InsuredParamConfigResultDTO: how one insurance item of an
 * insurance type is obtained or calculated.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class InsuredParamConfigResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Long insuredItemId;

    private Long insuranceProId;

    private Long dataTypeId;

    private String dataSource;

    private String calRule;

    private boolean useRoundType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public Long getInsuranceProId() {
        return insuranceProId;
    }

    public void setInsuranceProId(Long insuranceProId) {
        this.insuranceProId = insuranceProId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getCalRule() {
        return calRule;
    }

    public void setCalRule(String calRule) {
        this.calRule = calRule;
    }

    public boolean getUseRoundType() {
        return useRoundType;
    }

    public void setUseRoundType(boolean useRoundType) {
        this.useRoundType = useRoundType;
    }
}
