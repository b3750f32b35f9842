/*
 * Stand-in for the shared library's PreCalCfgDTO: the standards and the insurance-type
 * configurations a calculation run uses.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PreCalCfgDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = new HashMap<>();

    private final Map<Long, InsuredStandardDTO> insuredStandardMap = new HashMap<>();

    public Map<Long, InsuredParamConfigDTO> getInsuredParamConfigMap() {
        return insuredParamConfigMap;
    }

    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() {
        return insuredStandardMap;
    }
}
