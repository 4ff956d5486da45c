package com.telrenor.gisagri.models;

/**
 * Cerca virtual. cdGeofence é o código local (tabela GEOFENCE); id é o código da cerca na
 * geodatabase de cercas (GEOFENCE_ID). visible não é gravado no banco e começa true, então toda
 * cerca lida aparece até ser escondida no menu.
 */
public class Geofence implements IDatabaseEntity {
    private int cdGeofence;
    private String id;
    private String name;
    private String icon;
    private String layer;
    private String layerDescriptionField;
    private boolean visible = true;

    public int getCdGeofence() {
        return cdGeofence;
    }

    public void setCdGeofence(int cdGeofence) {
        this.cdGeofence = cdGeofence;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getLayerDescriptionField() {
        return layerDescriptionField;
    }

    public void setLayerDescriptionField(String layerDescriptionField) {
        this.layerDescriptionField = layerDescriptionField;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
