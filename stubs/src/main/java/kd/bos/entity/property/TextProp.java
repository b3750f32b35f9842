/*
 * Stand-in for the platform's TextProp: a text field and its maximum length.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final int maxLenth;

    public TextProp(String name, String alias, String displayName, boolean mustInput, int maxLenth) {
        super(name, alias, displayName, mustInput);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
