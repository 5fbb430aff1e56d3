/*
 * Route fields the mesh router holds for one session: remote ids to neighbour routes, the ids each
 * neighbour route serves, expiry times, a CacheMap and the route in use. MeetSession.reset empties
 * all of it; the circuits themselves live in the router's invites and links.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

public final class RouteTable {
    public final HashMap<String, String> routes = new HashMap<>();
    public final HashMap<String, List<String>> neighbors = new HashMap<>();
    public final HashMap<String, Long> expiries = new HashMap<>();
    public final CacheMap cache = new CacheMap();
    public String current;
}
