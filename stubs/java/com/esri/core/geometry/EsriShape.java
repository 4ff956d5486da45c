/*
 * Part of the stand-in for the ArcGIS Runtime 10.2 for Android package com.esri.core.geometry
 * (no such class in the 10.2 API). Writes and reads the Esri shape buffer for
 * GeometryEngine.geometryToEsriShape / geometryFromEsriShape: the shapefile record content,
 * little-endian. Null shape: type 0. Point (1): x, y. MultiPoint (8): box (xmin, ymin, xmax,
 * ymax), count, points. PolyLine (3) and Polygon (5): box, part count, point count, part start
 * indices, points; polygon rings are written closed (first vertex repeated). The Z and M
 * variants (11/13/15/18, 21/23/25/28) are read, their Z and M values ignored.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sizes each ByteBuffer exactly from the record layout before filling it: for polylines and
 * polygons that is 44 bytes plus 4 per part and 16 per point. Reading walks the same layout. An
 * envelope is written as a five-vertex closed polygon.
 */
final class EsriShape {

    private static final int NULL_SHAPE = 0;
    private static final int POINT = 1;
    private static final int POLYLINE = 3;
    private static final int POLYGON = 5;
    private static final int MULTIPOINT = 8;

    private EsriShape() {
    }

    static byte[] write(Geometry g) {
        if (g == null || g.isEmpty()) {
            return buffer(4).putInt(NULL_SHAPE).array();
        }
        if (g instanceof Point) {
            Point p = (Point) g;
            return buffer(20).putInt(POINT).putDouble(p.getX()).putDouble(p.getY()).array();
        }
        if (g instanceof MultiPoint) {
            MultiPoint m = (MultiPoint) g;
            int n = m.getPointCount();
            ByteBuffer b = buffer(40 + 16 * n).putInt(MULTIPOINT);
            putBox(b, g);
            b.putInt(n);
            for (int i = 0; i < n; i++) {
                Point p = m.getPoint(i);
                b.putDouble(p.getX()).putDouble(p.getY());
            }
            return b.array();
        }
        List<List<double[]>> parts = new ArrayList<>();
        int type;
        if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            List<double[]> ring = new ArrayList<>();
            ring.add(new double[]{e.getXMin(), e.getYMin()});
            ring.add(new double[]{e.getXMin(), e.getYMax()});
            ring.add(new double[]{e.getXMax(), e.getYMax()});
            ring.add(new double[]{e.getXMax(), e.getYMin()});
            ring.add(new double[]{e.getXMin(), e.getYMin()});
            parts.add(ring);
            type = POLYGON;
        } else if (g instanceof MultiPath) {
            MultiPath m = (MultiPath) g;
            for (int i = 0; i < m.getPathCount(); i++) {
                List<double[]> v = m.pathVertices(i, true);
                if (g instanceof Polygon && v.size() > 1) {
                    double[] first = v.get(0);
                    double[] last = v.get(v.size() - 1);
                    if (first[0] != last[0] || first[1] != last[1]) {
                        v = new ArrayList<>(v);
                        v.add(first);
                    }
                }
                parts.add(v);
            }
            type = g instanceof Polygon ? POLYGON : POLYLINE;
        } else {
            throw new IllegalArgumentException("Unsupported geometry " + g.getClass().getName());
        }
        int count = 0;
        for (List<double[]> p : parts) {
            count += p.size();
        }
        ByteBuffer b = buffer(44 + 4 * parts.size() + 16 * count).putInt(type);
        putBox(b, g);
        b.putInt(parts.size()).putInt(count);
        int start = 0;
        for (List<double[]> p : parts) {
            b.putInt(start);
            start += p.size();
        }
        for (List<double[]> p : parts) {
            for (double[] c : p) {
                b.putDouble(c[0]).putDouble(c[1]);
            }
        }
        return b.array();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putBox(ByteBuffer b, Geometry g) {
        Envelope e = new Envelope();
        g.queryEnvelope(e);
        b.putDouble(e.getXMin()).putDouble(e.getYMin()).putDouble(e.getXMax()).putDouble(e.getYMax());
    }

    static Geometry read(byte[] data) {
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Not an Esri shape buffer");
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt() & 0xFF;
        switch (type) {
            case NULL_SHAPE:
                return new Point();
            case POINT:
            case 11:
            case 21:
                return new Point(b.getDouble(), b.getDouble());
            case MULTIPOINT:
            case 18:
            case 28: {
                // Skips the 32-byte bounding box, so the extent of the geometry that is read comes
                // only from its points.
                b.position(b.position() + 32);
                int n = b.getInt();
                MultiPoint m = new MultiPoint();
                for (int i = 0; i < n; i++) {
                    m.add(b.getDouble(), b.getDouble());
                }
                return m;
            }
            case POLYLINE:
            case 13:
            case 23:
            case POLYGON:
            case 15:
            case 25: {
                boolean polygon = type == POLYGON || type == 15 || type == 25;
                b.position(b.position() + 32);
                int numParts = b.getInt();
                int numPoints = b.getInt();
                int[] starts = new int[numParts];
                for (int i = 0; i < numParts; i++) {
                    starts[i] = b.getInt();
                }
                double[][] pts = new double[numPoints][];
                for (int i = 0; i < numPoints; i++) {
                    pts[i] = new double[]{b.getDouble(), b.getDouble()};
                }
                MultiPath out = polygon ? new Polygon() : new Polyline();
                for (int i = 0; i < numParts; i++) {
                    int end = i + 1 < numParts ? starts[i + 1] : numPoints;
                    List<double[]> v = new ArrayList<>();
                    for (int j = starts[i]; j < end; j++) {
                        v.add(pts[j]);
                    }
                    if (polygon && v.size() > 1) {
                        double[] first = v.get(0);
                        double[] last = v.get(v.size() - 1);
                        if (first[0] == last[0] && first[1] == last[1]) {
                            v.remove(v.size() - 1);
                        }
                    }
                    out.appendPath(v, false);
                }
                return out;
            }
            default:
                throw new IllegalArgumentException("Unsupported Esri shape type " + type);
        }
    }
}
