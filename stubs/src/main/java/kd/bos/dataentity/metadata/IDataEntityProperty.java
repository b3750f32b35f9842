/*
 * Stand-in for the platform's IDataEntityProperty: one property of an entity type, with its name
 * and its column alias.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
