/*
 * Stand-in for the app back end's calls of InflorHub's workflow calls and the workflow maps.
 */
package standin;

final class WorkflowRoutes {

    private WorkflowRoutes() {
    }

    static void register(StandInServer server) {
    }
}
