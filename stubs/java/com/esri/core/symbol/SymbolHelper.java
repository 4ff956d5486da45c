/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.SymbolHelper: draws
 * a symbol as a small legend image. The geometry is given in the image's own pixel coordinates
 * (y downwards). The drawing is a simple sketch with android.graphics: fill and outline colours,
 * line colour and width, a marker's shape or picture, or a text.
 */
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;

/**
 * Builds the image on a bitmap of at least 1 x 1 pixels and picks a branch by the symbol's type.
 * Fill symbols fill a closed path, made from a MultiPath or else from the geometry's envelope or
 * the whole image, then stroke it with the outline. Line symbols stroke an open MultiPath, or else
 * a line across the middle of the image. Markers are centred on a non-empty Point or else on the
 * image's middle. Text is centred on the middle. Any other symbol type leaves just the background.
 * strokePath, toPath and rectPath are shared by these branches.
 */
public final class SymbolHelper {

    private SymbolHelper() {
    }

    /**
     * An image of width x height pixels filled with backgroundColor, with the symbol drawn on the
     * geometry (or, when the geometry is null, in the middle of the image). A null symbol gives
     * just the background.
     */
    public static Bitmap getLegendImage(Symbol symbol, Geometry geometry, int width, int height,
                                        int backgroundColor) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        if (symbol == null) {
            return bitmap;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (symbol instanceof FillSymbol) {
            FillSymbol fill = (FillSymbol) symbol;
            Path path = geometry instanceof MultiPath
                    ? toPath((MultiPath) geometry, true)
                    : rectPath(geometry, width, height);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill.getColor());
            canvas.drawPath(path, paint);
            if (fill.getOutline() != null) {
                strokePath(canvas, path, fill.getOutline());
            }
        } else if (symbol instanceof LineSymbol) {
            Path path;
            if (geometry instanceof MultiPath) {
                path = toPath((MultiPath) geometry, false);
            } else {
                path = new Path();
                path.moveTo(1, height / 2f);
                path.lineTo(width - 1, height / 2f);
            }
            strokePath(canvas, path, (LineSymbol) symbol);
        } else if (symbol instanceof MarkerSymbol) {
            float cx = width / 2f;
            float cy = height / 2f;
            if (geometry instanceof Point && !geometry.isEmpty()) {
                cx = (float) ((Point) geometry).getX();
                cy = (float) ((Point) geometry).getY();
            }
            drawMarker(canvas, paint, (MarkerSymbol) symbol, cx, cy);
        } else if (symbol instanceof TextSymbol) {
            TextSymbol text = (TextSymbol) symbol;
            paint.setColor(text.getColor());
            paint.setTextSize(text.getSize());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text.getText() == null ? "" : text.getText(), width / 2f, height / 2f, paint);
        }
        return bitmap;
    }

    private static void drawMarker(Canvas canvas, Paint paint, MarkerSymbol marker, float cx, float cy) {
        float half = Math.max(1f, marker.getSize() / 2f);
        if (marker instanceof PictureMarkerSymbol) {
            Drawable drawable = ((PictureMarkerSymbol) marker).getDrawable();
            if (drawable != null) {
                drawable.setBounds(Math.round(cx - half), Math.round(cy - half),
                        Math.round(cx + half), Math.round(cy + half));
                drawable.draw(canvas);
            }
            return;
        }
        if (!(marker instanceof SimpleMarkerSymbol)) {
            return;
        }
        SimpleMarkerSymbol simple = (SimpleMarkerSymbol) marker;
        Path shape = new Path();
        SimpleMarkerSymbol.STYLE style = simple.getStyle() == null
                ? SimpleMarkerSymbol.STYLE.CIRCLE : simple.getStyle();
        boolean strokeOnly = false;
        switch (style) {
            case SQUARE:
                shape.addRect(cx - half, cy - half, cx + half, cy + half, Path.Direction.CW);
                break;
            case DIAMOND:
                shape.moveTo(cx, cy - half);
                shape.lineTo(cx + half, cy);
                shape.lineTo(cx, cy + half);
                shape.lineTo(cx - half, cy);
                shape.close();
                break;
            case TRIANGLE:
                shape.moveTo(cx, cy - half);
                shape.lineTo(cx + half, cy + half);
                shape.lineTo(cx - half, cy + half);
                shape.close();
                break;
            case CROSS:
                shape.moveTo(cx - half, cy);
                shape.lineTo(cx + half, cy);
                shape.moveTo(cx, cy - half);
                shape.lineTo(cx, cy + half);
                strokeOnly = true;
                break;
            case X:
                shape.moveTo(cx - half, cy - half);
                shape.lineTo(cx + half, cy + half);
                shape.moveTo(cx - half, cy + half);
                shape.lineTo(cx + half, cy - half);
                strokeOnly = true;
                break;
            case CIRCLE:
            default:
                shape.addCircle(cx, cy, half, Path.Direction.CW);
                break;
        }
        if (strokeOnly) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, half / 3f));
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(simple.getColor());
        canvas.drawPath(shape, paint);
        if (simple.getOutline() != null && !strokeOnly) {
            strokePath(canvas, shape, simple.getOutline());
        }
    }

    private static void strokePath(Canvas canvas, Path path, LineSymbol line) {
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(line.getColor());
        stroke.setStrokeWidth(Math.max(0f, line.getWidth()));
        canvas.drawPath(path, stroke);
    }

    private static Path toPath(MultiPath multiPath, boolean close) {
        Path path = new Path();
        for (int p = 0; p < multiPath.getPathCount(); p++) {
            int start = multiPath.getPathStart(p);
            int end = multiPath.getPathEnd(p);
            for (int i = start; i < end; i++) {
                Point pt = multiPath.getPoint(i);
                if (i == start) {
                    path.moveTo((float) pt.getX(), (float) pt.getY());
                } else {
                    path.lineTo((float) pt.getX(), (float) pt.getY());
                }
            }
            if (close) {
                path.close();
            }
        }
        return path;
    }

    private static Path rectPath(Geometry geometry, int width, int height) {
        Path path = new Path();
        if (geometry != null && !geometry.isEmpty()) {
            Envelope env = new Envelope();
            geometry.queryEnvelope(env);
            path.addRect((float) env.getXMin(), (float) env.getYMin(), (float) env.getXMax(),
                    (float) env.getYMax(), Path.Direction.CW);
        } else {
            path.addRect(0, 0, width, height, Path.Direction.CW);
        }
        return path;
    }
}
