/*
 * Stand-in for the shared library's InsuredParamConfigDTO: the calculation configuration of one
 * insurance type.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class InsuredParamConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Long insuredTypeId;

    private Long currencyId;

    private LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap;

    private Long id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getInsuredTypeId() {
        return insuredTypeId;
    }

    public void setInsuredTypeId(Long insuredTypeId) {
        this.insuredTypeId = insuredTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public LinkedHashMap<Long, InsuredParamConfigResultDTO> getParamConfigResultMap() {
        return paramConfigResultMap;
    }

    public void setParamConfigResultMap(LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap) {
        this.paramConfigResultMap = paramConfigResultMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
