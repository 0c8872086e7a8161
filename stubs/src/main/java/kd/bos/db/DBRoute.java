// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers: every route is the one
// embedded database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
