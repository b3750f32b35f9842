/*
 * Stand-in for the platform's field property: a named field of an entity with its column alias,
 * display name, whether it must be filled on save and whether its values are masked. The typed
 * properties extend it.
 */
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String alias;

    private final LocaleString displayName;

    private final boolean mustInput;

    private boolean desensitize;

    public FieldProp(String name, String alias, String displayName, boolean mustInput) {
        this.name = name;
        this.alias = alias;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Whether the field's values are masked when shown or exported. */
    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }
}
