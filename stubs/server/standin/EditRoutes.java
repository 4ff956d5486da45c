/*
 * Stand-in for the app back end's calls of the editable groups and their ArcGIS feature services.
 */
package standin;

final class EditRoutes {

    private EditRoutes() {
    }

    static void register(StandInServer server) {
    }
}
