/*
 * Stand-in for the platform's QCP: the comparison operators of a QFilter.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    public static final String not_equals = "!=";

    public static final String in = "in";

    private QCP() {
    }
}
