// Stand-in for the platform: database routes. Every route leads to the one stand-in database.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute("basedata");
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute main = new DBRoute("main");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
