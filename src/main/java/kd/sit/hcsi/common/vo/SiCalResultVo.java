/*
 * Serializable result of checking files before calculation. For each insured company id it maps
 * every file boid to its version id.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 社保计算档案校验结果
 */
public class SiCalResultVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 参保单位id -> (档案boid -> 档案版本id)
     */
    private final Map<Long, Map<Long, Long>> companyIdAndFileBoIdAndFileVIdMap = new HashMap<>(16);

    /**
     * Returns the live map, not a copy, so callers fill it through this getter.
     */
    public Map<Long, Map<Long, Long>> getCompanyIdAndFileBoIdAndFileVIdMap() {
        return companyIdAndFileBoIdAndFileVIdMap;
    }
}
