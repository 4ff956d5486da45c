/*
 * Stand-in for the app back end's calls of GISagri Link's application data.
 */
package standin;

final class LinkRoutes {

    private LinkRoutes() {
    }

    static void register(StandInServer server) {
    }
}
