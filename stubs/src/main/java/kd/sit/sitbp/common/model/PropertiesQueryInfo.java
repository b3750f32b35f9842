/*
 * Stand-in for the shared library's PropertiesQueryInfo: which entity and fields a query reads.
 */
package kd.sit.sitbp.common.model;

public class PropertiesQueryInfo {

    private final String entityNumber;

    private final String[] properties;

    private PropertiesQueryInfo(String entityNumber, String[] properties) {
        this.entityNumber = entityNumber;
        this.properties = properties;
    }

    public static PropertiesQueryInfo special(String entityNumber, String[] properties) {
        return new PropertiesQueryInfo(entityNumber, properties);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String[] getProperties() {
        return properties;
    }
}
