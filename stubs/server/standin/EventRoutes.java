/*
 * Stand-in for the app back end's calls of field events sent to the server and their checks.
 */
package standin;

final class EventRoutes {

    private EventRoutes() {
    }

    static void register(StandInServer server) {
    }
}
