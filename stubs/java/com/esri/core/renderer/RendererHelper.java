/*
 * Stand-in helper for the ArcGIS Runtime 10.2 for Android renderers (com.esri.core.renderer); the
 * form fromJson(String) is the stand-in's own. It reads a renderer from its ArcGIS REST JSON form,
 * as a layer's drawing info holds it, so that the FeatureLayer stand-in can draw a geodatabase
 * layer with the renderer stored for it. Understood: {"renderer":{...}} or the renderer itself;
 * renderer types "simple" and "uniqueValue" (field1..3, fieldDelimiter, defaultSymbol,
 * uniqueValueInfos with value/label/description/symbol); symbol types esriSMS, esriSLS, esriSFS
 * (colour [r,g,b,a], size, width, style, outline), esriPMS (imageData in base64, or url) and
 * esriTS. Anything else reads as null.
 */
package com.esri.core.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Parsing runs from fromJson, which unwraps a "renderer" key when present, through
 * rendererFromJson, which picks the renderer by its type, to symbolFromJson for each symbol; JSON
 * that does not parse gives null rather than an exception. A unique value's text is split on the
 * field delimiter, keeping empty parts, only when field2 is set. Unknown style names fall back to
 * solid or circle. An esriPMS symbol uses its url when imageData does not decode to a bitmap.
 */
public final class RendererHelper {

    private RendererHelper() {
    }

    /** The renderer of the JSON text (drawing info or renderer), or null when it holds none. */
    public static Renderer fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("renderer")) {
                object = object.optJSONObject("renderer");
            }
            return object == null ? null : rendererFromJson(object);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Renderer rendererFromJson(JSONObject json) {
        String type = json.optString("type", "");
        if ("simple".equals(type)) {
            SimpleRenderer renderer = new SimpleRenderer(symbolFromJson(json.optJSONObject("symbol")));
            renderer.setLabel(text(json, "label"));
            renderer.setDescription(text(json, "description"));
            return renderer;
        }
        if ("uniqueValue".equals(type)) {
            UniqueValueRenderer renderer = new UniqueValueRenderer();
            renderer.setField1(text(json, "field1"));
            renderer.setField2(text(json, "field2"));
            renderer.setField3(text(json, "field3"));
            String delimiter = text(json, "fieldDelimiter");
            if (delimiter != null) {
                renderer.setFieldDelimiter(delimiter);
            }
            renderer.setDefaultSymbol(symbolFromJson(json.optJSONObject("defaultSymbol")));
            renderer.setDefaultLabel(text(json, "defaultLabel"));
            JSONArray infos = json.optJSONArray("uniqueValueInfos");
            if (infos != null) {
                for (int i = 0; i < infos.length(); i++) {
                    JSONObject info = infos.optJSONObject(i);
                    if (info == null) {
                        continue;
                    }
                    UniqueValue value = new UniqueValue();
                    String raw = info.isNull("value") ? null : info.optString("value");
                    Object[] values;
                    if (raw == null || renderer.getField2() == null) {
                        values = new Object[] {raw};
                    } else {
                        values = raw.split(Pattern.quote(renderer.getFieldDelimiter()), -1);
                    }
                    value.setValue(values);
                    value.setLabel(text(info, "label"));
                    value.setDescription(text(info, "description"));
                    value.setSymbol(symbolFromJson(info.optJSONObject("symbol")));
                    renderer.addUniqueValue(value);
                }
            }
            return renderer;
        }
        return null;
    }

    /** The symbol of an ArcGIS REST symbol JSON object, or null. */
    static Symbol symbolFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String type = json.optString("type", "");
        if ("esriSLS".equals(type)) {
            return lineFromJson(json);
        }
        if ("esriSFS".equals(type)) {
            SimpleFillSymbol fill = new SimpleFillSymbol(color(json.optJSONArray("color")),
                    fillStyle(json.optString("style", "esriSFSSolid")));
            JSONObject outline = json.optJSONObject("outline");
            if (outline != null) {
                fill.setOutline(lineFromJson(outline));
            }
            return fill;
        }
        if ("esriSMS".equals(type)) {
            SimpleMarkerSymbol marker = new SimpleMarkerSymbol(color(json.optJSONArray("color")),
                    (int) Math.round(json.optDouble("size", 8)), markerStyle(json.optString("style", "esriSMSCircle")));
            marker.setAngle((float) json.optDouble("angle", 0));
            marker.setOffsetX((float) json.optDouble("xoffset", 0));
            marker.setOffsetY((float) json.optDouble("yoffset", 0));
            JSONObject outline = json.optJSONObject("outline");
            if (outline != null) {
                marker.setOutline(lineFromJson(outline));
            }
            return marker;
        }
        if ("esriPMS".equals(type)) {
            PictureMarkerSymbol picture = null;
            String data = text(json, "imageData");
            if (data != null) {
                try {
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        picture = new PictureMarkerSymbol(bitmap);
                    }
                } catch (IllegalArgumentException ignored) {
                    // not base64: fall back to the URL
                }
            }
            if (picture == null) {
                picture = new PictureMarkerSymbol(text(json, "url"));
            }
            if (json.has("width")) {
                picture.setWidth((float) json.optDouble("width", 0));
            }
            if (json.has("height")) {
                picture.setHeight((float) json.optDouble("height", 0));
            }
            picture.setAngle((float) json.optDouble("angle", 0));
            picture.setOffsetX((float) json.optDouble("xoffset", 0));
            picture.setOffsetY((float) json.optDouble("yoffset", 0));
            return picture;
        }
        if ("esriTS".equals(type)) {
            JSONObject font = json.optJSONObject("font");
            int size = font == null ? 10 : (int) Math.round(font.optDouble("size", 10));
            return new TextSymbol(size, text(json, "text"), color(json.optJSONArray("color")));
        }
        return null;
    }

    private static SimpleLineSymbol lineFromJson(JSONObject json) {
        return new SimpleLineSymbol(color(json.optJSONArray("color")), (float) json.optDouble("width", 1),
                lineStyle(json.optString("style", "esriSLSSolid")));
    }

    /** [r, g, b, a] (0..255 each) as an ARGB colour; transparent when missing. */
    private static int color(JSONArray rgba) {
        if (rgba == null || rgba.length() < 3) {
            return Color.TRANSPARENT;
        }
        int alpha = rgba.length() > 3 ? rgba.optInt(3, 255) : 255;
        return Color.argb(alpha, rgba.optInt(0), rgba.optInt(1), rgba.optInt(2));
    }

    private static SimpleFillSymbol.STYLE fillStyle(String style) {
        switch (style) {
            case "esriSFSNull":
                return SimpleFillSymbol.STYLE.NULL;
            case "esriSFSHorizontal":
                return SimpleFillSymbol.STYLE.HORIZONTAL;
            case "esriSFSVertical":
                return SimpleFillSymbol.STYLE.VERTICAL;
            case "esriSFSForwardDiagonal":
                return SimpleFillSymbol.STYLE.FORWARD_DIAGONAL;
            case "esriSFSBackwardDiagonal":
                return SimpleFillSymbol.STYLE.BACKWARD_DIAGONAL;
            case "esriSFSCross":
                return SimpleFillSymbol.STYLE.CROSS;
            case "esriSFSDiagonalCross":
                return SimpleFillSymbol.STYLE.DIAGONAL_CROSS;
            default:
                return SimpleFillSymbol.STYLE.SOLID;
        }
    }

    private static SimpleLineSymbol.STYLE lineStyle(String style) {
        switch (style) {
            case "esriSLSDash":
                return SimpleLineSymbol.STYLE.DASH;
            case "esriSLSDot":
                return SimpleLineSymbol.STYLE.DOT;
            case "esriSLSDashDot":
                return SimpleLineSymbol.STYLE.DASHDOT;
            case "esriSLSDashDotDot":
                return SimpleLineSymbol.STYLE.DASHDOTDOT;
            case "esriSLSNull":
                return SimpleLineSymbol.STYLE.NULL;
            default:
                return SimpleLineSymbol.STYLE.SOLID;
        }
    }

    private static SimpleMarkerSymbol.STYLE markerStyle(String style) {
        switch (style) {
            case "esriSMSCross":
                return SimpleMarkerSymbol.STYLE.CROSS;
            case "esriSMSDiamond":
                return SimpleMarkerSymbol.STYLE.DIAMOND;
            case "esriSMSSquare":
                return SimpleMarkerSymbol.STYLE.SQUARE;
            case "esriSMSTriangle":
                return SimpleMarkerSymbol.STYLE.TRIANGLE;
            case "esriSMSX":
                return SimpleMarkerSymbol.STYLE.X;
            default:
                return SimpleMarkerSymbol.STYLE.CIRCLE;
        }
    }

    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name, null);
    }
}
