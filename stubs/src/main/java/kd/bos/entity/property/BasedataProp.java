/*
 * Stand-in for the platform's BasedataProp: a field referencing a record of another entity.
 */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String displayName, boolean mustInput, String baseEntityId) {
        super(name, alias, displayName, mustInput);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
