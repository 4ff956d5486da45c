/*
 * Stand-in for the app back end's calls of the map lists, map download info and basemaps (older path and sync center).
 */
package standin;

final class MapRoutes {

    private MapRoutes() {
    }

    static void register(StandInServer server) {
    }
}
