/*
 * Computes repayment amounts from rule expressions in two stages. resolveExpression first replaces
 * every latest(id), history(id) and repaid(id) call with the value from the matching map. A
 * recursive-descent parser then evaluates the remaining +, -, *, / and parentheses using
 * BigDecimal. Each parse level receives the same one-element int array, so parseAddSub,
 * parseMulDiv and parseAtom all advance one shared cursor. Missing values, division by zero and
 * empty operands become zero with a warning rather than an exception.
 */
package kd.sit.hcsi.business.declare.repay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

/**
 * 补缴计算规则解析器
 * <p>
 * 支持以下函数：
 * - latest(险种属性Id)：获取实际缴纳期间的该属性值
 * - history(险种属性Id)：获取实际缴纳期间之前所有期间该属性的总和
 * - repaid(险种属性Id)：获取该属性已有的补缴金额（引用其他属性的已有补缴金额）
 * <p>
 * 支持四则运算：+、-、*、/ 和括号()
 * <p>
 * 注：默认规则（{@link #getDefaultRules()}）：
 * <ul>
 * <li>个人补缴金额 = latest(个人缴纳金额) - history(个人缴纳金额) - repaid(个人补缴金额)
 *     <br/>含义：最新期间的个人缴纳金额 - 以前期间(不含实际缴纳期间)的总和 - 以前期间已有的个人补缴金额</li>
 * <li>单位补缴金额 = latest(单位缴纳金额) - history(单位缴纳金额) - repaid(单位补缴金额)
 *     <br/>含义：最新期间的单位缴纳金额 - 以前期间(不含实际缴纳期间)的总和 - 以前期间已有的单位补缴金额</li>
 * </ul>
 */
public class RepayCalRuleParser {

    private static final Log log = LogFactory.getLog(RepayCalRuleParser.class);

    /** 匹配 latest(xxx)、history(xxx) 或 repaid(xxx) 函数调用 */
    private static final Pattern FUNC_PATTERN = Pattern.compile("(latest|history|repaid)\\((\\d+)\\)");

    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");

    private static final Pattern TOKEN_PATTERN = Pattern.compile("(latest|history|repaid)\\(\\d+\\)|\\d+(\\.\\d+)?|[+\\-*/()]");

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private RepayCalRuleParser() {
    }

    /**
     * 默认补缴计算规则：
     * <ul>
     * <li>个人补缴金额 = latest(个人缴纳金额) - history(个人缴纳金额) - repaid(个人补缴金额)</li>
     * <li>单位补缴金额 = latest(单位缴纳金额) - history(单位缴纳金额) - repaid(单位补缴金额)</li>
     * </ul>
     *
     * @return 补缴计算规则列表
     */
    public static List<RepayCalRule> getDefaultRules() {
        // Each call builds a new list, so callers may modify it without affecting each other.
        List<RepayCalRule> rules = new ArrayList<RepayCalRule>(10);

        // 个人补缴金额 = 实际缴纳期间个人缴纳金额 - 实际缴纳期间之前所有期间个人缴纳金额总和 - 实际缴纳期间之前期间已有个人补缴金额
        rules.add(new RepayCalRule(InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE.getId(),
                "latest(" + InsurTypeAttrEnum.PAY_AMOUNT_OF_EMPLOYEE.getId() + ") - history("
                        + InsurTypeAttrEnum.PAY_AMOUNT_OF_EMPLOYEE.getId() + ") - repaid("
                        + InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE.getId() + ")"));
        // 单位补缴金额 = 实际缴纳期间单位缴纳金额 - 实际缴纳期间之前所有期间单位缴纳金额总和 - 实际缴纳期间之前期间已有单位补缴金额
        rules.add(new RepayCalRule(InsurTypeAttrEnum.COMP_AMOUNT_OF_COMPANY.getId(),
                "latest(" + InsurTypeAttrEnum.PAY_AMOUNT_OF_COMPANY.getId() + ") - history("
                        + InsurTypeAttrEnum.PAY_AMOUNT_OF_COMPANY.getId() + ") - repaid("
                        + InsurTypeAttrEnum.COMP_AMOUNT_OF_COMPANY.getId() + ")"));

        // Each default rule subtracts its own target's repaid amount, so already-repaid sums are
        // not counted twice.
        return rules;
    }

    /**
     * 计算补缴值
     *
     * @param expression    表达式，如 "latest(个人缴纳金额) - history(个人缴纳金额) - repaid(个人补缴金额)"
     * @param latestValues  最新期间属性值映射（属性ID -> 值），即实际缴纳期间的值
     * @param historyValues 以前期间属性值汇总映射（属性ID -> 总和），即实际缴纳期间之前期间的总和
     * @param repaidValues  已有补缴金额映射（属性ID -> 补缴金额），即该属性对应的已有补缴金额
     * @return 计算结果
     */
    public static BigDecimal evaluate(String expression, Map<Long, BigDecimal> latestValues,
                                       Map<Long, BigDecimal> historyValues, Map<Long, BigDecimal> repaidValues) {
        // 替换 latest、history 和 repaid 函数为实际值
        String resolved = resolveExpression(expression, latestValues, historyValues, repaidValues);
        // 计算四则运算
        return calculateArithmetic(resolved);
    }

    /**
     * 替换 latest/history/repaid 函数调用为数字
     */
    private static String resolveExpression(String expression,
                                             Map<Long, BigDecimal> latestValues, Map<Long, BigDecimal> historyValues,
                                             Map<Long, BigDecimal> repaidValues) {
        // Matcher.appendReplacement takes a StringBuffer here, so that type is needed instead of
        // StringBuilder.
        StringBuffer sb = new StringBuffer(expression.length());
        Matcher matcher = FUNC_PATTERN.matcher(expression);
        while (matcher.find()) {
            String funcName = matcher.group(1);
            // The pattern allows digits only, but an ID too long for a long makes parseLong throw
            // NumberFormatException.
            Long attrId = Long.parseLong(matcher.group(2));
            BigDecimal value = resolveFunction(funcName, attrId, latestValues, historyValues, repaidValues);
            // toPlainString avoids exponent forms like 1E+3, which parseAtom cannot read. A
            // negative value inserts a leading '-': "latest(1) - history(2)" with 1000 and -50
            // becomes "1000 - -50", and unary minus yields 1050.
            matcher.appendReplacement(sb, value.toPlainString());
        }
        // appendTail keeps the text after the last call, such as a trailing ")" or " * 2".
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 解析单个函数
     */
    private static BigDecimal resolveFunction(String funcName, Long attrId,
                                               Map<Long, BigDecimal> latestValues, Map<Long, BigDecimal> historyValues,
                                               Map<Long, BigDecimal> repaidValues) {
        Map<Long, BigDecimal> targetMap;
        // FUNC_PATTERN only captures these three names, so the default branch is never reached
        // from resolveExpression.
        switch (funcName) {
            case "latest":
                targetMap = latestValues;
                break;
            case "history":
                targetMap = historyValues;
                break;
            case "repaid":
                targetMap = repaidValues;
                break;
            default:
                log.warn("未知的补缴计算函数: {}", funcName);
                return java.math.BigDecimal.ZERO;
        }
        // A null map and a missing ID both give zero. For example, with no history entry, latest
        // 1000 minus repaid 100 evaluates to 900.
        BigDecimal value = (targetMap != null) ? targetMap.get(attrId) : null;
        return (value != null) ? value : java.math.BigDecimal.ZERO;
    }

    /**
     * 简易四则运算计算器（支持 +, -, *, / 和括号）
     */
    private static BigDecimal calculateArithmetic(String expr) {
        // 去除空白字符
        String trimmed = expr.replaceAll("\\s+", "");
        // The one-element array lets nested calls share and advance a single cursor.
        int[] pos = new int[] {0};
        java.math.BigDecimal result = parseAddSub(trimmed, pos);
        // Leftover characters, such as "5)3" or an unmatched word like "foo(3)", are ignored after
        // a warning. In that case the result covers only the parsed prefix, for example 5.
        if (pos[0] != trimmed.length()) {
            log.warn("表达式解析未完成, expr={}, pos={}", expr, pos[0]);
        }
        return result;
    }

    /**
     * 解析加减法
     */
    private static java.math.BigDecimal parseAddSub(String expr, int[] pos) {
        // parseMulDiv consumes whole products first, giving "2+3*4" = 2 + 12 = 14. The loop is
        // left-associative, so "10-3-2" = 5.
        java.math.BigDecimal result = parseMulDiv(expr, pos);
        while (pos[0] < expr.length()) {
            char op = expr.charAt(pos[0]);
            if (op == '+') {
                pos[0]++;
                java.math.BigDecimal right = parseMulDiv(expr, pos);
                result = result.add(right);
            } else if (op == '-') {
                pos[0]++;
                java.math.BigDecimal right = parseMulDiv(expr, pos);
                result = result.subtract(right);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * 解析乘除法
     */
    private static java.math.BigDecimal parseMulDiv(String expr, int[] pos) {
        java.math.BigDecimal result = parseAtom(expr, pos);
        while (pos[0] < expr.length()) {
            char op = expr.charAt(pos[0]);
            if (op == '*') {
                pos[0]++;
                java.math.BigDecimal right = parseAtom(expr, pos);
                result = result.multiply(right);
            } else if (op == '/') {
                pos[0]++;
                java.math.BigDecimal right = parseAtom(expr, pos);
                if (right.compareTo(java.math.BigDecimal.ZERO) != 0) {
                    // Quotients are rounded to six decimals HALF_UP, so 1/3 gives 0.333333;
                    // addition and multiplication keep exact scale.
                    result = result.divide(right, 6, java.math.RoundingMode.HALF_UP);
                } else {
                    log.warn("补缴计算表达式除零, expr={}", expr);
                    // Division by zero resets the whole running product, not just this term:
                    // "5*4/0" gives 0, and any later factors multiply that zero.
                    result = java.math.BigDecimal.ZERO;
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * 解析原子（负号、数字或括号表达式）
     */
    private static java.math.BigDecimal parseAtom(String expr, int[] pos) {
        // Unary minus recurses, so "--5" gives 5 and "-(2+3)" gives -5.
        if (pos[0] < expr.length() && expr.charAt(pos[0]) == '-') {
            pos[0]++;
            return parseAtom(expr, pos).negate();
        }
        if (pos[0] < expr.length() && expr.charAt(pos[0]) == '(') {
            pos[0]++; // 跳过 '('
            java.math.BigDecimal result = parseAddSub(expr, pos);
            // A missing ')' is tolerated silently, so "(2+3" still gives 5.
            if (pos[0] < expr.length() && expr.charAt(pos[0]) == ')') {
                pos[0]++; // 跳过 ')'
            }
            return result;
        }
        // 解析数字
        int start = pos[0];
        // Dots are accepted without counting them, so "1.2.3" reaches the BigDecimal constructor,
        // which throws NumberFormatException.
        while (pos[0] < expr.length() && (Character.isDigit(expr.charAt(pos[0])) || expr.charAt(pos[0]) == '.')) {
            pos[0]++;
        }
        // An empty operand, as in "5+" or "*3", counts as zero: "5+" gives 5 after a warning.
        if (start == pos[0]) {
            log.warn("补缴计算表达式解析异常, expr={}, pos={}", expr, pos[0]);
            return java.math.BigDecimal.ZERO;
        }
        return new java.math.BigDecimal(expr.substring(start, pos[0]));
    }
}
