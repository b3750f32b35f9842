/*
 * Serializable holder of what was chosen the last time a calculation was launched: one period id
 * plus sets of insured company ids and welfare type ids. The setters keep the given sets as they
 * are, so the caller and this object share them.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Set;

/**
 * 发起计算的上次选择
 */
public class LaunchCalculateVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long periodId;

    private Set<Long> welfarePayers;

    private Set<Long> welfareTypes;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getWelfarePayers() {
        return welfarePayers;
    }

    public void setWelfarePayers(Set<Long> welfarePayers) {
        this.welfarePayers = welfarePayers;
    }

    public Set<Long> getWelfareTypes() {
        return welfareTypes;
    }

    public void setWelfareTypes(Set<Long> welfareTypes) {
        this.welfareTypes = welfareTypes;
    }
}
