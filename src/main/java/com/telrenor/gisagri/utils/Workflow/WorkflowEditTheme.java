/*
 * Holds the symbols and the layer renderer for one editing theme, identified by an ID and a
 * display name. The constructor sets only those two fields, so every symbol stays null until one
 * of the setters fills it. The grouped setters return this, which lets a theme be built in one
 * chained expression; the plain setters change a single field.
 */
package com.telrenor.gisagri.utils.Workflow;

import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

/**
 * Plain data holder with no validation; any field may be null, and readers must allow for that.
 */
public class WorkflowEditTheme {
    private String ID;
    private String name;
    private SimpleRenderer editLayerRenderer;
    private SimpleMarkerSymbol lastVertexSymbol;
    private SimpleMarkerSymbol vertexSymbol;
    private SimpleMarkerSymbol outerVertexSymbol;
    private SimpleMarkerSymbol middleVertexSymbol;
    private SimpleFillSymbol selectedSymbol;
    private SimpleFillSymbol histSymbol;
    private SimpleFillSymbol extraSymbol;
    private SimpleFillSymbol outerSymbol;
    private SimpleFillSymbol toolSelectedSymbol;
    private SimpleFillSymbol intersectedSymbol;
    private SimpleFillSymbol otherGeometrySymbol;

    public WorkflowEditTheme(String ID, String name){
        this.ID = ID;
        this.name = name;
    }

    /**
     * Writes the same field as setEditLayerRenderer but returns this, for use in a chain.
     */
    public WorkflowEditTheme setLayerRenderer(SimpleRenderer renderer){
        this.editLayerRenderer = renderer;
        return this;
    }

    /**
     * Sets all four marker symbols at once and returns this; passing null for one clears that
     * symbol.
     */
    public WorkflowEditTheme setMarkerSymbols(SimpleMarkerSymbol lastVertexSymbol, SimpleMarkerSymbol vertexSymbol, SimpleMarkerSymbol outerVertexSymbol, SimpleMarkerSymbol middleVertexSymbol){
        this.lastVertexSymbol = lastVertexSymbol;
        this.vertexSymbol = vertexSymbol;
        this.outerVertexSymbol = outerVertexSymbol;
        this.middleVertexSymbol = middleVertexSymbol;
        return this;
    }

    /**
     * Sets six of the seven fill symbols and returns this; toolSelectedSymbol is not among them
     * and has to be set through setSelectedInToolSymbol.
     */
    public WorkflowEditTheme setFillSymbols(SimpleFillSymbol selectedSymbol, SimpleFillSymbol histSymbol, SimpleFillSymbol extraSymbol, SimpleFillSymbol outerSymbol, SimpleFillSymbol intersectedSymbol,
                                            SimpleFillSymbol otherGeometrySymbol){
        this.selectedSymbol = selectedSymbol;
        this.histSymbol = histSymbol;
        this.extraSymbol = extraSymbol;
        this.otherGeometrySymbol = otherGeometrySymbol;
        this.outerSymbol = outerSymbol;
        this.intersectedSymbol = intersectedSymbol;
        return this;
    }

    /**
     * The only chainable way to set toolSelectedSymbol, so a chain that needs it must include this
     * call.
     */
    public WorkflowEditTheme setSelectedInToolSymbol(SimpleFillSymbol toolSelectedSymbol){
        this.toolSelectedSymbol = toolSelectedSymbol;
        return this;
    }

    public String getID() {
        return ID;
    }

    /**
     * ID is mutable, so anything that keys themes by ID must be updated if it changes.
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SimpleRenderer getEditLayerRenderer() {
        return editLayerRenderer;
    }

    public void setEditLayerRenderer(SimpleRenderer editLayerRenderer) {
        this.editLayerRenderer = editLayerRenderer;
    }

    public SimpleMarkerSymbol getLastVertexSymbol() {
        return lastVertexSymbol;
    }

    public void setLastVertexSymbol(SimpleMarkerSymbol lastVertexSymbol) {
        this.lastVertexSymbol = lastVertexSymbol;
    }

    public SimpleMarkerSymbol getVertexSymbol() {
        return vertexSymbol;
    }

    public void setVertexSymbol(SimpleMarkerSymbol vertexSymbol) {
        this.vertexSymbol = vertexSymbol;
    }

    public SimpleMarkerSymbol getOuterVertexSymbol() {
        return outerVertexSymbol;
    }

    public void setOuterVertexSymbol(SimpleMarkerSymbol outerVertexSymbol) {
        this.outerVertexSymbol = outerVertexSymbol;
    }

    public SimpleFillSymbol getSelectedSymbol() {
        return selectedSymbol;
    }

    public void setSelectedSymbol(SimpleFillSymbol selectedSymbol) {
        this.selectedSymbol = selectedSymbol;
    }

    public SimpleFillSymbol getHistSymbol() {
        return histSymbol;
    }

    public void setHistSymbol(SimpleFillSymbol histSymbol) {
        this.histSymbol = histSymbol;
    }

    public SimpleFillSymbol getExtraSymbol() {
        return extraSymbol;
    }

    public void setExtraSymbol(SimpleFillSymbol extraSymbol) {
        this.extraSymbol = extraSymbol;
    }

    public SimpleFillSymbol getOuterSymbol() {
        return outerSymbol;
    }

    public void setOuterSymbol(SimpleFillSymbol outerSymbol) {
        this.outerSymbol = outerSymbol;
    }

    public SimpleFillSymbol getToolSelectedSymbol() {
        return toolSelectedSymbol;
    }

    public void setToolSelectedSymbol(SimpleFillSymbol toolSelectedSymbol) {
        this.toolSelectedSymbol = toolSelectedSymbol;
    }

    public SimpleFillSymbol getIntersectedSymbol() {
        return intersectedSymbol;
    }

    public void setIntersectedSymbol(SimpleFillSymbol intersectedSymbol) {
        this.intersectedSymbol = intersectedSymbol;
    }

    public SimpleFillSymbol getOtherGeometrySymbol() {
        return otherGeometrySymbol;
    }

    public void setOtherGeometrySymbol(SimpleFillSymbol otherGeometrySymbol) {
        this.otherGeometrySymbol = otherGeometrySymbol;
    }

    public SimpleMarkerSymbol getMiddleVertexSymbol() {
        return middleVertexSymbol;
    }

    public void setMiddleVertexSymbol(SimpleMarkerSymbol middleVertexSymbol) {
        this.middleVertexSymbol = middleVertexSymbol;
    }

    @Override
    public String toString() { return this.name; }
}
