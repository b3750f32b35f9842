/*
 * Stand-in for the platform's BooleanProp: a yes/no field.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BooleanProp(String name, String alias, String displayName, boolean mustInput) {
        super(name, alias, displayName, mustInput);
    }
}
