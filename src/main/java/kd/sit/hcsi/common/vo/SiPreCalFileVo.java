/*
 * Immutable, serializable description of one file version waiting for calculation: its version id
 * and its boid, plus two insured company ids, the actual one and the theoretical one, which may
 * differ.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

/**
 * 待计算的社保档案版本
 */
public class SiPreCalFileVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 档案版本id
     */
    private final Long siFileVId;

    /**
     * 档案boid
     */
    private final Long siFileBoId;

    /**
     * 实际参保单位id
     */
    private final Long welfarepayerId;

    /**
     * 理论参保单位id
     */
    private final Long welfarePayerTheoryId;

    /**
     * The argument order is version id, boid, actual company, theoretical company. For example,
     * the tests build new SiPreCalFileVo(102, 100, 31, 32) for boid 100.
     */
    public SiPreCalFileVo(Long siFileVId, Long siFileBoId, Long welfarepayerId, Long welfarePayerTheoryId) {
        this.siFileVId = siFileVId;
        this.siFileBoId = siFileBoId;
        this.welfarepayerId = welfarepayerId;
        this.welfarePayerTheoryId = welfarePayerTheoryId;
    }

    public Long getSiFileVId() {
        return siFileVId;
    }

    public Long getSiFileBoId() {
        return siFileBoId;
    }

    public Long getWelfarepayerId() {
        return welfarepayerId;
    }

    public Long getWelfarePayerTheoryId() {
        return welfarePayerTheoryId;
    }
}
