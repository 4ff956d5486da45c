/*
 * Helpers for map layers. One checks whether a feature layer's table defines a named field. The
 * others read on/off flags from a layer description written as semicolon-separated parameters,
 * such as "@identify=no;other".
 */
package com.telrenor.gisagri.utils;

import com.esri.android.map.FeatureLayer;
import com.esri.core.map.Field;

public class MapUtils {

    /**
     * True exactly when the layer's feature table returns a Field for this name.
     */
    public static boolean checkFieldExistsInLayer(String field, FeatureLayer layer) {
        Field filterField = layer.getFeatureTable().getField(field);
        if (filterField == null)
            return false;
        else
            return true;
    }

    public static boolean checkParamLoadLayerWorkflow(String layerDescription) {
        boolean result = true;
        String layer_params[] = layerDescription.split(";");
        if (layer_params.length != 0) {
            for (String param : layer_params) {
                if (param.startsWith("@workflow.load=")) {
                    String values[] = param.split("=");
                    if (values.length > 1) {
                        String vlr = values[1].toLowerCase();
                        result = checkValue(vlr);
                    } else {
                        result = false;
                    }
                    break;
                }
            }
        }
        return result;
    }

    public static boolean checkParamLoadLayerMapViewer(String layerDescription) {
        boolean result = true;
        String layer_params[] = layerDescription.split(";");
        if (layer_params.length != 0) {
            for (String param : layer_params) {
                if (param.startsWith("@mapviewer.load=")) {
                    String values[] = param.split("=");
                    if (values.length > 1) {
                        String vlr = values[1].toLowerCase();
                        result = checkValue(vlr);
                    } else {
                        result = false;
                    }
                    break;
                }
            }
        }
        return result;
    }

    public static boolean checkParamLoadLayerIdentify(String layerDescription) {
        boolean result = true;
        String layer_params[] = layerDescription.split(";");
        if (layer_params.length != 0) {
            for (String param : layer_params) {
                if (param.startsWith("@identify=")) {
                    String values[] = param.split("=");
                    if (values.length > 1) {
                        String vlr = values[1].toLowerCase();
                        result = checkValue(vlr);
                    } else {
                        result = false;
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gives false only when the lowercased value exactly equals one of five fixed words, such as
     * "n", "no", "nao" or "false". Any other value, for example "0" or "off", counts as true.
     */
    private static boolean checkValue(String vlr) {
        return !("n".equals(vlr) || "no".equals(vlr) || "n\uFFFDo".equals(vlr) || "nao".equals(vlr) || "false".equals(vlr));
    }
}
