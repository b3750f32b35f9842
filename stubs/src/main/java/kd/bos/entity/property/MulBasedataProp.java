/*
 * Stand-in for the platform's MulBasedataProp: a multi-select field; its rows hold the referenced
 * records in "fbasedataid".
 */
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public MulBasedataProp(String name, String alias, String displayName, boolean mustInput, String baseEntityId) {
        super(name, alias, displayName, mustInput);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
