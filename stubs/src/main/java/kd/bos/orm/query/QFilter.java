/*
 * Stand-in for the platform's QFilter, evaluated for real against DynamicObjects. A filter is one
 * condition followed by the filters joined to it with and/or, folded from left to right. Paths
 * are read through references; through an entry or a multi-select field a condition holds when
 * any row satisfies it. A property written as a number ("1" = 1) is that constant.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String equals = "=";

    public static final String in = "in";

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            joined.add(new Object[] {Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            joined.add(new Object[] {Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when every filter of the array holds for the object (null entries are skipped). */
    public static boolean matchesAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject object) {
        boolean result = test(object);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).matches(object);
            result = (Boolean) join[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean test(DynamicObject object) {
        List<Object> actuals = property.matches("-?\\d+") ? Collections.singletonList(new BigDecimal(property))
                : valuesOf(object, property);
        if (actuals.isEmpty()) {
            actuals = Collections.singletonList(null);
        }
        for (Object actual : actuals) {
            if (compare(normalize(actual))) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return actual != null && same(actual, normalize(value));
            case "!=":
            case "<>":
                return actual != null && !same(actual, normalize(value));
            case "in":
                return actual != null && inValues(actual);
            case "not in":
                return actual != null && !inValues(actual);
            case ">":
                return order(actual) > 0;
            case ">=":
                return order(actual) >= 0 && actual != null;
            case "<":
                return order(actual) < 0;
            case "<=":
                return order(actual) <= 0 && actual != null;
            case "like":
                return actual != null && like(actual.toString());
            case "not like":
                return actual != null && !like(actual.toString());
            case "is null":
                return actual == null || actual.toString().trim().isEmpty();
            case "is not null":
                return actual != null && !actual.toString().trim().isEmpty();
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object candidate : listOf(value)) {
            if (same(actual, normalize(candidate))) {
                return true;
            }
        }
        return false;
    }

    /** -1, 0 or 1 comparing the actual value with the filter's; 2 (no order) when either is null. */
    private int order(Object actual) {
        Object expected = normalize(value);
        if (actual == null || expected == null) {
            return 2;
        }
        if (actual instanceof BigDecimal && expected instanceof BigDecimal) {
            return Integer.signum(((BigDecimal) actual).compareTo((BigDecimal) expected));
        }
        if (actual instanceof Date && expected instanceof Date) {
            return Integer.signum(((Date) actual).compareTo((Date) expected));
        }
        return Integer.signum(actual.toString().compareTo(expected.toString()));
    }

    /**
     * Only "%" is a wildcard here, so "_" matches just itself, unlike SQL LIKE, where "_" stands
     * for any one character.
     */
    private boolean like(String actual) {
        StringBuilder regex = new StringBuilder();
        for (String part : String.valueOf(value).split("%", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        return Pattern.compile(regex.substring(0, regex.length() - 2), Pattern.DOTALL).matcher(actual).matches();
    }

    private static List<Object> listOf(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> values = new ArrayList<>();
            for (long item : (long[]) value) {
                values.add(item);
            }
            return values;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (expected == null) {
            return false;
        }
        if (actual instanceof BigDecimal && expected instanceof String) {
            return expected.equals(((BigDecimal) actual).toPlainString());
        }
        if (actual instanceof String && expected instanceof BigDecimal) {
            return actual.equals(((BigDecimal) expected).toPlainString());
        }
        if (actual instanceof BigDecimal && expected instanceof BigDecimal) {
            return ((BigDecimal) actual).compareTo((BigDecimal) expected) == 0;
        }
        return actual.toString().equals(expected.toString()) || actual.equals(expected);
    }

    /** Brings a stored or given value to a comparable form: ids for objects, "1"/"0" for booleans. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Object id = object.getValues().containsKey("fbasedataid") || object.getValues().containsKey("fbasedataid_id")
                    ? object.get("fbasedataid_id") : object.getPkValue();
            return normalize(id);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date || value instanceof String || value == null) {
            return value;
        }
        return value.toString();
    }

    /** The values at a path; through entry rows and multi-select rows, one value per row. */
    public static List<Object> valuesOf(DynamicObject object, String path) {
        List<Object> values = new ArrayList<>();
        Object direct = object.getValues().get(path);
        int dot = path.indexOf('.');
        if (direct != null || dot < 0) {
            addValue(values, direct != null ? direct : object.get(path));
            return values;
        }
        Object head = object.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                values.addAll(valuesOf(row, rest));
            }
        } else if (head instanceof DynamicObject) {
            values.addAll(valuesOf((DynamicObject) head, rest));
        } else {
            addValue(values, object.get(path));
        }
        return values;
    }

    private static void addValue(List<Object> values, Object value) {
        if (value instanceof DynamicObjectCollection) {
            values.addAll((DynamicObjectCollection) value);
        } else {
            values.add(value);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] join : joined) {
            text.append((Boolean) join[0] ? " and " : " or ").append(join[1]);
        }
        return text.toString();
    }
}
