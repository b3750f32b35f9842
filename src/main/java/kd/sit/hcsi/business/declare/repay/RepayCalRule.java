/*
 * Serializable pair of a target insurance-type attribute ID and the expression whose value is
 * written to it. RepayCalRuleParser.getDefaultRules builds these rules, and
 * RepayCalRuleParser.evaluate computes the expression.
 */
package kd.sit.hcsi.business.declare.repay;

import java.io.Serializable;

/**
 * 补缴计算规则
 * <p>
 * 表达式中支持以下函数：
 * - history(险种属性Id)：获取实际缴纳期间之前所有期间该属性的总和
 * - latest(险种属性Id)：获取实际缴纳期间的该属性值
 * - repaid(险种属性Id)：获取该属性已有的补缴金额
 * <p>
 * 示例：latest(个人缴纳金额) - history(个人缴纳金额) - repaid(个人补缴金额)
 * 表示：实际缴纳期间的金额 - 以前期间(不含实际缴纳期间)的总和 - 以前期间已有的补缴金额
 */
public class RepayCalRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 目标险种属性ID（结果写入的属性）
     */
    private Long targetAttrId;

    /**
     * 计算表达式，支持 latest(属性ID)、history(属性ID) 和 repaid(属性ID) 函数和四则运算
     */
    private String expression;

    /**
     * The no-arg constructor leaves both fields null until setters fill them. A null expression
     * would make evaluate throw NullPointerException when resolveExpression reads its length.
     */
    public RepayCalRule() {
    }

    public RepayCalRule(Long targetAttrId, String expression) {
        this.targetAttrId = targetAttrId;
        this.expression = expression;
    }

    public Long getTargetAttrId() {
        return targetAttrId;
    }

    public void setTargetAttrId(Long targetAttrId) {
        this.targetAttrId = targetAttrId;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
