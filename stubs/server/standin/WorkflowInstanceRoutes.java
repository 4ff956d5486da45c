/*
 * Stand-in for InflorHub's workflow instance calls (starting a workflow, task status).
 */
package standin;

final class WorkflowInstanceRoutes {

    private WorkflowInstanceRoutes() {
    }

    static void register(StandInServer server) {
    }
}
