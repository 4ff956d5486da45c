/*
 * Splits a polygon along a polyline into polygon pieces. split turns the polygon's rings into a
 * polyline and unions it with the split line. It then sorts each resulting path into outline, full
 * split line (both ends on the outline) or half split line (inside, one end loose). findPolygons
 * searches depth first for chains of those paths that close into rings, joined end to end under
 * the rules in isAdjacent and canBond. The segments and poligonsToCheck lists carry this state
 * between split and the recursion, and split clears them each time it starts.
 */
package com.telrenor.gisagri.utils;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GeometryUtil {
    public static final String PTO = "PTO";
    public static final String LIN = "LIN";
    public static final String POL = "POL";
    /**
     * Segment type codes stored on each path. findPolygons compares against the literal 1, which
     * is SPLITLINE, so these values must not change.
     */
    private final byte OUTLINE = 0;
    private final byte SPLITLINE = 1;
    private final byte HALF_SPLITLINE = 2;

    private SpatialReference spatialReference;
    /**
     * Classified paths of the current split. Their visited flags mark which ones are already in
     * the chain being built.
     */
    List<PathToCheck> segments = new ArrayList<>();
    /**
     * Every closed chain found by findPolygons, each stored as a copy so later backtracking on the
     * working builder does not change it.
     */
    List<GeometryBuilder> poligonsToCheck = new ArrayList<>();

    public GeometryUtil(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /**
     * Copies each ring of the polygon as one path of a new polyline, keeping point order, so the
     * boundary can be unioned and tested as lines.
     */
    public Polyline polygonToPolyline(MultiPath polygon) {
        Polyline retorno = new Polyline();
        for (int i = 0; i < polygon.getPathCount(); i++) {
            retorno.addPath(polygon, i, true);
        }
        return retorno;
    }

    public List<MultiPath> split(MultiPath polygon, Polyline splitLine) {
        segments.clear();
        poligonsToCheck.clear();
        Polyline outline = polygonToPolyline(polygon);
        // Merges the boundary and the split line into one polyline; each of its paths is
        // classified on its own below.
        Polyline union = (Polyline) GeometryEngine.union(new Polyline[]{outline, splitLine}, spatialReference);

        for (int i = 0; i < union.getPathCount(); i++) {
            Polyline temp = new Polyline();
            temp.addPath(union, i, true);
            if (GeometryEngine.contains(polygon, temp, spatialReference)) {
                // getPathEnd(0) - 1 is the index of the path's last point, so this tests whether
                // both ends of the path touch the boundary.
                if (!GeometryEngine.intersect(outline, temp.getPoint(temp.getPathStart(0)), spatialReference).isEmpty()
                        && !GeometryEngine.intersect(outline, temp.getPoint(temp.getPathEnd(0) - 1), spatialReference).isEmpty()) {
                    segments.add(new PathToCheck(temp, SPLITLINE));
                } else {
                    segments.add(new PathToCheck(temp, HALF_SPLITLINE));
                }

            } else {
                // A path not inside the polygon is kept only if it lies on the boundary. Pieces of
                // the split line outside the polygon are dropped.
                if (GeometryEngine.contains(outline, temp, spatialReference)) {
                    segments.add(new PathToCheck(temp, OUTLINE));
                }
            }
        }


        List<MultiPath> retorno = new LinkedList<>();
        List<MultiPath> todos = new LinkedList<>();
        findPolygons(null);
        // Only closed builders are stored, so getGeometry returns a polygon here and not null.
        for (GeometryBuilder builder : poligonsToCheck) {
            todos.add(builder.getGeometry());
        }
        // Keeps a candidate only when it contains no other candidate, so a ring that encloses
        // smaller rings is discarded. Example: if ring A covers rings B and C, contains(A, B) is
        // true, so A is left out and B and C are kept.
        for (int i = 0; i < todos.size(); i++) {
            boolean adicionar = true;
            for (int j = 0; j < todos.size(); j++) {
                if (i == j)
                    continue;
                if (GeometryEngine.contains(todos.get(i), todos.get(j), spatialReference)) {
                    adicionar = false;
                    break;
                }
            }
            if (adicionar) {
                retorno.add(todos.get(i));
            }
        }

        // Subtracts every kept piece from the original polygon. Any area no closed ring covered is
        // returned as one more piece if it is valid and non-empty.
        MultiPath resultante = polygon;
        for (MultiPath piece : retorno) {
            resultante = (MultiPath) GeometryEngine.difference(resultante, piece, spatialReference);
        }

        if (resultante.isValid() && !resultante.isEmpty()) {
            retorno.add(resultante);
        }
        return retorno;
    }


    /**
     * Uses exact double equality with no tolerance, so joints only match when both paths carry
     * identical coordinates.
     */
    public boolean isSamePoint(Point p1, Point p2) {
        return p1.getX() == p2.getX() && p1.getY() == p2.getY();
    }

    /**
     * Depth-first search over segments. With a null builder, it starts one chain from each
     * unvisited path that is not a full split line. Otherwise it tests each unvisited path against
     * the chain's last path and appends it forward or reversed as isAdjacent says. It records the
     * chain if it closes, or recurses if not. Then it removes that path and clears its visited
     * flag so other branches can use it.
     */
    private void findPolygons(GeometryBuilder builder) {
        GeometryBuilder temp = builder;
        byte result;
        if (temp == null) {
            int i = 0;
            for (PathToCheck path : segments) {
                if ((!path.isVisited()) && (path.getSegmentType()!= 1)) {

                    temp = new GeometryBuilder();
                    temp.addPath(path.convertForInsert(false));

                    findPolygons(temp);
                    // Only the path is removed here and the start path stays visited, so searches
                    // from later start paths never pass through it.
                    temp.removeLastPath();
                }
                i++;
            }
        } else {
            int i = 0;
            for (PathToCheck path : segments) {
                if (!path.isVisited()) {

                    result = isAdjacent(temp.getLastPath(), path);

                    if (result != 0) {
                        if (result == 1) {
                            temp.addPath(path.convertForInsert(false));
                            if (temp.isClosed()) {
                                poligonsToCheck.add(new GeometryBuilder(temp.getPaths()));
                            } else {
                                findPolygons(temp);
                            }
                            temp.removeLastPath();
                            path.unsetVisited();
                        } else {
                            if (result == -1) {
                                temp.addPath(path.convertForInsert(true));
                                if (temp.isClosed()) {
                                    poligonsToCheck.add(new GeometryBuilder(temp.getPaths()));
                                } else {
                                    findPolygons(temp);
                                }
                                temp.removeLastPath();
                                path.unsetVisited();
                            }
                        }
                    }
                }
                i++;
            }
        }
    }

    /**
     * Paths are equal only with the same point count, the same first and last points and the same
     * point at every index. A reversed copy is therefore not equal, and a null argument gives
     * false.
     */
    public boolean isSamePath(Polyline p1, Polyline p2) {
        boolean result = false;
        if (p1 != null && p2 != null && p1.getPointCount() == p2.getPointCount()
                && isSamePoint(p1.getPoint(p1.getPathStart(0)), p2.getPoint(p2.getPathStart(0)))
                && isSamePoint(p1.getPoint(p1.getPathEnd(p1.getPathCount() - 1) - 1),
                p2.getPoint(p2.getPathEnd(p2.getPathCount() - 1) - 1))) {
            for (int i = 0; i < p1.getPointCount(); i++) {
                if (!isSamePoint(p1.getPoint(i), p2.getPoint(i))) {
                    return result;
                }
            }
            return true;
        }
        return result;
    }

    /**
     * Returns 1 when path2 continues forward from path1's end, -1 when path2's end meets path1's
     * end so it must be reversed, and 0 otherwise. path1's ends already follow its direction,
     * while path2's are taken as stored. Identical paths never link, and canBond must accept the
     * pair of types.
     */
    public byte isAdjacent(PathToInsert path1, PathToCheck path2) {
        byte result = 0;
        if (!isSamePath(path1.getPath(), path2.getPath())) {

            Point path1start = path1.getStartPoint();
            Point path1end = path1.getEndPoint();
            Point path2start = path2.getPath().getPoint(path2.getPath().getPathStart(0));
            Point path2end = path2.getPath().getPoint(path2.getPath().getPathEnd(0) - 1);

            if (path1.canBond(path2)) {
                if (isSamePoint(path1end, path2start)) {
                    // Two half split lines are refused when the joint lies on the straight line
                    // from path1's start to path2's far end. Example: (0,0)-(1,0) then (1,0)-(2,0)
                    // gives 0, because (1,0) lies on (0,0)-(2,0).
                    if (path1.getSegmentType() == HALF_SPLITLINE && path2.getSegmentType() == HALF_SPLITLINE) {
                        MultiPath line = new Polyline();
                        line.startPath(path1start);
                        line.lineTo(path2end);
                        if (GeometryEngine.contains(line, path1end, spatialReference)) {
                            return result;
                        }
                    }

                    result = 1;

                } else {
                    // Tried only when the start points differ; a refused half-line pair above
                    // returns 0 before this case.
                    if (isSamePoint(path1end,
                            path2end)) {
                        if (path1.getSegmentType() == HALF_SPLITLINE && path2.getSegmentType() == HALF_SPLITLINE) {
                            MultiPath line = new Polyline();
                            line.startPath(path1start);
                            line.lineTo(path2start);
                            if (GeometryEngine.contains(line, path1end, spatialReference)) {
                                return result;
                            }
                        }
                        result = -1;
                    }
                }
            }
        }
        return result;
    }

    private class PathToCheck {
        public PathToCheck(Polyline path, byte segmentType) {
            this.path = path;
            this.segmentType = segmentType;
            visited = false;
        }

        public Polyline getPath() {
            return path;
        }

        public void setPath(Polyline path) {
            this.path = path;
        }

        /**
         * Marks the path visited as a side effect, so a caller must call unsetVisited when it
         * backtracks.
         */
        public PathToInsert convertForInsert(boolean reverse) {
            setVisited();
            return new PathToInsert(this.path, reverse, this.segmentType);
        }

        public boolean isVisited() {
            return visited;
        }

        public void setVisited() {
            visited = true;
        }

        public void unsetVisited() {
            visited = false;
        }

        public byte

        getSegmentType() {
            return segmentType;
        }

        private Polyline path;
        private boolean visited;
        private byte segmentType;
    }

    /**
     * A path as placed in a chain, with its direction. Only path 0 of the polyline is read, and
     * its ends swap when reversed.
     */
    private class PathToInsert {
        public PathToInsert(Polyline path, boolean reverse, byte segmentType) {
            this.path = path;
            this.reverse = reverse;
            this.segmentType = segmentType;
        }

        public Polyline getPath() {
            return path;
        }

        public void setPath(Polyline path) {
            this.path = path;
        }

        public byte getSegmentType() {
            return segmentType;
        }

        public boolean isReverse() {
            return reverse;
        }

        public Point getStartPoint() {
            return this.reverse ?
                    this.path.getPoint(this.path.getPathEnd(0) - 1)
                    : this.path.getPoint(this.path.getPathStart(0));
        }

        public Point getEndPoint() {
            return this.reverse ?
                    this.path.getPoint(this.path.getPathStart(0))
                    : this.path.getPoint(this.path.getPathEnd(0) - 1);
        }

        /**
         * This path's type decides what may follow it. An outline accepts anything but an outline,
         * a full split line accepts only an outline, and a half split line accepts anything but a
         * full split line. Example: OUTLINE then SPLITLINE gives true, SPLITLINE then SPLITLINE
         * gives false.
         */
        public boolean canBond(PathToCheck pathToCheck) {
            boolean result = false;

            switch (this.segmentType) {
                case OUTLINE:
                    if (pathToCheck.getSegmentType() != OUTLINE) {
                        result = true;
                    }
                    break;


                case SPLITLINE:
                    if (pathToCheck.getSegmentType() == OUTLINE) {
                        result = true;
                    }
                    break;

                case HALF_SPLITLINE:
                    if (pathToCheck.getSegmentType() != SPLITLINE) {
                        result = true;
                    }
                    break;
                default:
                    break;

            }
            return result;
        }

        private Polyline path;
        byte segmentType;
        private boolean reverse;
    }

    private class GeometryBuilder {
        private List<PathToInsert> paths = new LinkedList<>();

        public GeometryBuilder() {
        }

        /**
         * Copies the entries into a new list so later changes to the source list leave this
         * builder alone; the PathToInsert objects themselves are shared.
         */
        public GeometryBuilder(List<PathToInsert> paths) {
            for (PathToInsert temp : paths) {
                this.paths.add(temp);
            }

        }

        public void addPath(PathToInsert path) {
            this.paths.add(path);
        }

        public PathToInsert getLastPath() {
            return this.paths.size() > 0 ? this.paths.get(this.paths.size() - 1) : null;
        }

        public Point getStartPoint() {
            return this.paths.size() > 0 ? this.paths.get(0).getStartPoint() : null;
        }

        public Point getEndPoint() {
            return this.paths.size() > 0 ? this.paths.get(this.paths.size() - 1).getEndPoint() : null;
        }

        /**
         * Closed when the first path's start point equals the last path's end point.
         */
        public boolean isClosed() {
            return this.paths.size() > 0 && isSamePoint(this.getStartPoint(), this.getEndPoint());
        }

        public List<PathToInsert> getPaths() {
            return paths;
        }

        /**
         * Returns null unless the chain is closed. findPolygons always inserts the first path
         * forward, so its loop starts at index 1 and skips the start point already placed by
         * startPath. Each later path adds all its points in its direction of travel.
         */
        public MultiPath getGeometry() {
            MultiPath retorno = null;
            if (isClosed()) {
                retorno = new Polygon();
                retorno.startPath(this.getStartPoint());
                for (int i = 0; i < this.paths.size(); i++) {
                    if (this.paths.get(i).isReverse()) {
                        for (int j = this.paths.get(i).getPath().getPointCount() - 1; j >= (i == 0 ? 1 : 0); j--) {
                            retorno.lineTo(this.paths.get(i).getPath().getPoint(j));
                        }
                    } else {
                        for (int j = i == 0 ? 1 : 0; j < this.paths.get(i).getPath().getPointCount(); j++) {
                            retorno.lineTo(this.paths.get(i).getPath().getPoint(j));
                        }
                    }
                }
                retorno.closeAllPaths();
            }
            return retorno;
        }

        public void removeLastPath() {
            if (this.paths.size() > 0) {
                this.paths.remove(this.paths.size() - 1);
            }
        }
    }

}
