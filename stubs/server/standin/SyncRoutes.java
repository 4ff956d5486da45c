/*
 * Stand-in for the app back end's calls of the sync-center metadata and update checks and the older base-data sync.
 */
package standin;

final class SyncRoutes {

    private SyncRoutes() {
    }

    static void register(StandInServer server) {
    }
}
