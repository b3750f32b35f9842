/*
 * Stand-in for the platform's MainEntityType: the type of a whole entity, with its entries, and
 * whether its records keep time versions (history rows sharing a boid).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    private boolean history;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** This entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public boolean isHistory() {
        return history;
    }

    void setHistory(boolean history) {
        this.history = history;
    }
}
