/*
 * Stand-in for the platform's DataEntityPropertyCollection: the properties of a type, in order,
 * looked up by name (null for a null or unknown name).
 */
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;
import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> implements Serializable {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty property : this) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
