/*
 * Stand-in for the app back end's calls of the cube lists and cube downloads.
 */
package standin;

final class CuboRoutes {

    private CuboRoutes() {
    }

    static void register(StandInServer server) {
    }
}
