/*
 * Stand-in for the platform's ComboProp: a field with a fixed list of items.
 */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String alias, String displayName, boolean mustInput, List<ValueMapItem> comboItems) {
        super(name, alias, displayName, mustInput);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
