/*
 * Stand-in for the platform's DBRoute: the name of a database route. The in-memory store has a
 * single database, so the route only names it.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
