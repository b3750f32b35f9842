/*
 * Tests the repay formula parser: the two default rules and evaluation with precedence,
 * parentheses and negative values. Division by zero and missing operands give zero. Evaluate takes
 * an expression and three id-to-amount maps that its functions look up by attribute id.
 */
package kd.sit.hcsi.business.declare.repay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

class RepayCalRuleParserTest {

    /**
     * Builds a one-entry map keyed by the attribute's id, which is what the expression functions
     * look up.
     */
    private static Map<Long, BigDecimal> values(InsurTypeAttrEnum attr, String amount) {
        Map<Long, BigDecimal> map = new HashMap<>();
        map.put(attr.getId(), new BigDecimal(amount));
        return map;
    }

    @Test
    void defaultRulesSubtractHistoryAndRepaidFromLatest() {
        List<RepayCalRule> rules = RepayCalRuleParser.getDefaultRules();
        assertEquals(2, rules.size());
        RepayCalRule employee = rules.get(0);
        assertEquals(InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE.getId(), employee.getTargetAttrId());
        // The employee rule works out as 1000 latest − 300 history − 50 already repaid = 650.
        BigDecimal result = RepayCalRuleParser.evaluate(employee.getExpression(),
                values(InsurTypeAttrEnum.PAY_AMOUNT_OF_EMPLOYEE, "1000"),
                values(InsurTypeAttrEnum.PAY_AMOUNT_OF_EMPLOYEE, "300"),
                values(InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE, "50"));
        assertEquals(0, new BigDecimal("650").compareTo(result));
        RepayCalRule company = rules.get(1);
        // Null history and repaid maps are read as zero, so the company result is the latest 2000.
        BigDecimal companyResult = RepayCalRuleParser.evaluate(company.getExpression(),
                values(InsurTypeAttrEnum.PAY_AMOUNT_OF_COMPANY, "2000"), null, null);
        assertEquals(0, new BigDecimal("2000").compareTo(companyResult));
    }

    @Test
    void arithmeticPrecedenceParenthesesAndNegativeValues() {
        Map<Long, BigDecimal> none = Collections.emptyMap();
        // Multiplication binds tighter than addition, giving 2 + 12 = 14.
        assertEquals(0, new BigDecimal("14").compareTo(RepayCalRuleParser.evaluate("2 + 3 * 4", none, none, none)));
        assertEquals(0, new BigDecimal("20").compareTo(RepayCalRuleParser.evaluate("(2 + 3) * 4", none, none, none)));
        // Subtraction runs left to right: (10 − 3) − 2 = 5.
        assertEquals(0, new BigDecimal("5").compareTo(RepayCalRuleParser.evaluate("10 - 3 - 2", none, none, none)));
        // Plain equals also compares scale, so division must round to exactly six decimals.
        assertEquals(new BigDecimal("0.333333"), RepayCalRuleParser.evaluate("1 / 3", none, none, none));
        Map<Long, BigDecimal> negative = new HashMap<>();
        negative.put(7L, new BigDecimal("-50"));
        // latest(7) reads −50 from the map, giving 1000 − (−50) = 1050.
        assertEquals(0, new BigDecimal("1050").compareTo(RepayCalRuleParser.evaluate("1000 - latest(7)", negative, none, none)));
    }

    @Test
    void divisionByZeroAndMissingOperandsGiveZero() {
        Map<Long, BigDecimal> none = Collections.emptyMap();
        // A zero divisor makes the whole expression 0, not just the division.
        assertEquals(0, BigDecimal.ZERO.compareTo(RepayCalRuleParser.evaluate("5 * 4 / 0", none, none, none)));
        // Ids missing from every map evaluate to 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(RepayCalRuleParser.evaluate("latest(1) - history(2)", none, none, none)));
        // A trailing operator with no right operand is ignored, leaving 5.
        assertEquals(0, new BigDecimal("5").compareTo(RepayCalRuleParser.evaluate("5 +", none, none, none)));
    }
}
