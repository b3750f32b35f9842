/*
 * Stand-in for the platform's IDataModel: the data a form edits.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    void setValue(String name, Object value);
}
