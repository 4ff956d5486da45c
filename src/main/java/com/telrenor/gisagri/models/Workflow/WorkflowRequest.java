/*
 * A mutable, serializable state holder for one workflow edit session: its list of
 * WorkflowRequestGeometry items, status flags, and separate state for the cut/split, draw, copy
 * and merge tools, all reached through getters and setters. The only logic is in size, clone,
 * hasSpatialUpdate, getWasModified and the counters that step through the split and draw caches.
 * clone gives the copy its own geometry list but shares every other referenced object with the
 * original.
 */
package com.telrenor.gisagri.models.Workflow;

import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.Feature;
import com.telrenor.gisagri.fragments.DynamicFormFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowRequest implements Cloneable, Serializable {
	
	/**
	 * May be null: size() treats null as 0, while clone() and hasSpatialUpdate() need a non-null
	 * list.
	 */
	private ArrayList<WorkflowRequestGeometry> workflowRequestGeometries;
	/**
	 * Starts at -1 until setCdWorkflowItemEdicao assigns a value.
	 */
	private long cdWorkflowItemEdicao = -1;
	private String ativo;

	// WORKFLOW RECORTE OFFLINE
	// Guarda se o item foi selecionado em um layer
	private int selectedIndex;
	private int lastIndex;
	// Guarda o indice do ponto selecionado na layer de edição
	private int selectedGeoPointIndex = 0;
	// hash map com os atributos da layer
	private Map<String, Object> attributes = new HashMap<>();
	// Guarda os pontos selecionados no modo recortar
	private ArrayList<GeoPoint> savedPoints;
	// Guarda os pontos selecionados no modo recortar atraves do metodo split
	private ArrayList<Point> splitPoints;
	// Guarda os pontos em cache das tentativas de recorte
	private ArrayList<ArrayList<Point>> cachedSplitPoints;
	// Guarda a posicao atual no cache do metodo split
	private int currentSplitPosition = -1;
	// Guarda os pontos no modo de desenho(rascunho)
	private ArrayList<Point> drawPoints;
	// Guarda os pontos em cache das tentativas de rascunho
	private ArrayList<ArrayList<Point>> cachedDrawPoints;
	// Guarda o ponto selecionado na layer de rascunho, quando aplicável
	private Point selectedDrawPoint;
	// Guarda a posicao atual no cache da tela de desenho
	private int currentDrawPosition = -1;
	private Geometry savedGeometry;
	private Geometry drawGeometry;
	// WORKFLOW COPIAR
	// Lista de features que a geometria atual intersecta
	private ArrayList<Feature> intersectedFeatures;
	// Guarda as layers e visibilidade atual para resetar ao final
	private int visibleIntersectedLayers;
	// Mapa de indice da layer e geometrias selecionadas
	private HashMap<Integer, List<Geometry>> copyGeometries;
	// Mapa com o nome das layers disponíveis para Copiar/Mesclar
	private HashMap<Integer, String> layersToCopy;
	// Guarda o indice da layerToCopy
	private int selectedLayerToCopyGeometries;
	// Guarda a lista de geometrias para unir na mesclagem
	private ArrayList<Geometry> mergeGeometries;
	// Guarda qual layer/feature de origem para ser usado o PK na mergeGeomtries[mergeGeometriesOrigin]
	// ({ layerName, featureId })
	private ArrayList<String> mergeGeometriesOrigin;
	
	// Guarda o atributo do feature que esta selecionado
	private DynamicFormFragment attributeFragment;
	// Guarda o formulário dinâmico original referente ao feature selecionado *Copiar/Recortar/Desenhar*
	private DynamicFormFragment attributeFragmentOld;
	
	/**
	 * Starts null, unlike attributes, which starts as an empty HashMap.
	 */
	private Map<String, Object> attributesToCopy;

	/**
	 * isNewRequest starts true and the other flags start false. isNewRequest and savedAttributes
	 * feed getWasModified.
	 */
	private boolean copiedFromForm = false;
	private boolean hasSelectedFeature = false;
	private boolean isNewRequest = true;
	private boolean savedAttributes = false;
	private boolean hasPendingChanges = false;
	
	/**
	 * Returns 0 for a null list instead of throwing.
	 */
	public int size() {
		return this.workflowRequestGeometries == null ? 0 : this.workflowRequestGeometries.size();
	}
	
	/**
	 * The geometry list is copied first with ArrayList.clone, which makes a new list holding the
	 * same element objects. super.clone then copies all other fields by reference, and the copied
	 * list replaces the shared one on the clone. Maps, point lists, geometries and fragments stay
	 * shared, and changing a list element through either object affects both. Returns null if
	 * CloneNotSupportedException is caught.
	 */
	@Override
	public Object clone(){
		
		WorkflowRequest clonedObject = null;
		
		try {
			ArrayList<WorkflowRequestGeometry> clonedArray = (ArrayList<WorkflowRequestGeometry>)this.workflowRequestGeometries.clone();
			clonedObject = (WorkflowRequest) super.clone();
			clonedObject.setWorkflowRequestGeometries(clonedArray);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			Log.e("ERRO WIP: ", e.getMessage());
		}
		
		return clonedObject;
	}
	
	public long getCdWorkflowItemEdicao() {
		return cdWorkflowItemEdicao;
	}
	
	public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
		this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
	}
	
	public boolean hasPendingChanges() {
		return hasPendingChanges;
	}

	public void setPendingChanges(boolean hasPendingChanges) {
		this.hasPendingChanges = hasPendingChanges;
	}

	/**
	 * True as soon as any element reports a spatial update; false for an empty list.
	 */
	public boolean hasSpatialUpdate(){
		boolean hasSpatialUpdate = false;
		for(WorkflowRequestGeometry wrg : this.workflowRequestGeometries){
			if(wrg.hasSpatialUpdate()){
				hasSpatialUpdate = true;
				break;
			}
		}
		return hasSpatialUpdate;
	}

	/**
	 * Evaluated left to right with short-circuiting, so hasSpatialUpdate (and the list) is touched
	 * only while the request is still new. For example, a new request with no spatial update and
	 * unsaved attributes gives false, and setIsNewRequest(false) alone makes it true.
	 */
	public boolean getWasModified(){
		return !isNewRequest() || hasSpatialUpdate() || savedAttributes;
	}

	public boolean isNewRequest(){
		return isNewRequest;
	}

	public void setIsNewRequest(boolean isNewRequest){
		this.isNewRequest = isNewRequest;
	}

	public boolean savedAttributes(){
		return savedAttributes;
	}

	public void setSavedAttributes(boolean savedAttributes){
		this.savedAttributes = savedAttributes;
	}

	public boolean hasSelectedFeature(){
		return hasSelectedFeature;
	}

	public void setHasSelectedFeature(boolean hasSelectedFeature) {
		this.hasSelectedFeature = hasSelectedFeature;
	}

	public boolean isCopiedFromForm() {
		return copiedFromForm;
	}

	public void setCopiedFromForm(boolean copiedFromForm) {
		this.copiedFromForm = copiedFromForm;
	}

	/**
	 * Returns the live list, not a copy, so callers' changes affect this request.
	 */
	public ArrayList<WorkflowRequestGeometry> getWorkflowRequestGeometries() {
		return workflowRequestGeometries;
	}

	public void setWorkflowRequestGeometries(ArrayList<WorkflowRequestGeometry> workflowRequestGeometries) {
		this.workflowRequestGeometries = workflowRequestGeometries;
	}

	public String getAtivo() {
		return ativo;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedGeoPointIndex() {
		return selectedGeoPointIndex;
	}

	public void setSelectedGeoPointIndex(int selectedGeoPointIndex) {
		this.selectedGeoPointIndex = selectedGeoPointIndex;
	}
	
	public Point getSelectedDrawPoint() {
		return selectedDrawPoint;
	}
	
	public void setSelectedDrawPoint(Point selectedDrawPoint) {
		this.selectedDrawPoint = selectedDrawPoint;
	}
	
	public Geometry getSavedGeometry() {
		return savedGeometry;
	}
	
	public void setSavedGeometry(Geometry savedGeometry) {
		this.savedGeometry = savedGeometry;
	}
	
	public Geometry getDrawGeometry() {
		return drawGeometry;
	}
	
	public void setDrawGeometry(Geometry drawGeometry) {
		this.drawGeometry = drawGeometry;
	}
	
	public ArrayList<GeoPoint> getSavedPoints() {
		return savedPoints;
	}
	
	public void setSavedPoints(ArrayList<GeoPoint> savedPoints) {
		this.savedPoints = savedPoints;
	}
	
	public ArrayList<Point> getSplitPoints() {
		return splitPoints;
	}
	
	public void setSplitPoints(ArrayList<Point> splitPoints) {
		this.splitPoints = splitPoints;
	}
	
	public ArrayList<ArrayList<Point>> getCachedSplitPoints() {
		return cachedSplitPoints;
	}
	
	public void setCachedSplitPoints(ArrayList<ArrayList<Point>> cachedSplitPoints) {
		this.cachedSplitPoints = cachedSplitPoints;
	}
	
	public ArrayList<Point> getDrawPoints() {
		return drawPoints;
	}
	
	public void setDrawPoints(ArrayList<Point> drawPoints) {
		this.drawPoints = drawPoints;
	}
	
	public ArrayList<ArrayList<Point>> getCachedDrawPoints() {
		return cachedDrawPoints;
	}
	
	public void setCachedDrawPoints(ArrayList<ArrayList<Point>> cachedDrawPoints) {
		this.cachedDrawPoints = cachedDrawPoints;
	}
	
	public HashMap<Integer, List<Geometry>> getCopyGeometries() {
		return copyGeometries;
	}
	
	public void setCopyGeometries(HashMap<Integer, List<Geometry>> copyGeometries) {
		this.copyGeometries = copyGeometries;
	}
	
	public HashMap<Integer, String> getLayersToCopy() {
		return layersToCopy;
	}
	
	public void setLayersToCopy(HashMap<Integer, String> layersToCopy) {
		this.layersToCopy = layersToCopy;
	}
	
	public int getSelectedLayerToCopyGeometries() {
		return selectedLayerToCopyGeometries;
	}
	
	public void setSelectedLayerToCopyGeometries(int selectedLayerToCopyGeometries) {
		this.selectedLayerToCopyGeometries = selectedLayerToCopyGeometries;
	}
	
	public int getVisibleIntersectedLayers() {
		return visibleIntersectedLayers;
	}
	
	public void setVisibleIntersectedLayers(int visibleIntersectedLayers) {
		this.visibleIntersectedLayers = visibleIntersectedLayers;
	}
	
	public ArrayList<Geometry> getMergeGeometries() {
		return mergeGeometries;
	}
	
	public void setMergeGeometries(ArrayList<Geometry> mergeGeometries) {
		this.mergeGeometries = mergeGeometries;
	}
	
	public ArrayList<String> getMergeGeometriesOrigin() {
		return mergeGeometriesOrigin;
	}
	
	public void setMergeGeometriesOrigin(ArrayList<String> mergeGeometriesOrigin) {
		this.mergeGeometriesOrigin = mergeGeometriesOrigin;
	}
	
	public ArrayList<Feature> getIntersectedFeatures() {
		return intersectedFeatures;
	}
	
	public void setIntersectedFeatures(ArrayList<Feature> intersectedFeatures) {
		this.intersectedFeatures = intersectedFeatures;
	}
	public Map<String, Object> getAttributesToCopy() {
		return attributesToCopy;
	}
	public void setAttributesToCopy(Map<String, Object> attributesToCopy) {
		this.attributesToCopy = attributesToCopy;
	}
	/**
	 * Returns the live map; setAttributes can replace it, including with null.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
	
	public int getCurrentSplitPosition() {
		return currentSplitPosition;
	}
	
	public void setCurrentSplitPosition(int currentSplitPosition) {
		this.currentSplitPosition = currentSplitPosition;
	}
	
	/**
	 * No bounds check: from the initial -1, one increment gives 0, and callers must keep the value
	 * in range of cachedSplitPoints.
	 */
	public void incCurrentSplitPosition() {
		++this.currentSplitPosition;
	}
	
	/**
	 * Can go below -1, since nothing here stops it.
	 */
	public void decCurrentSplitPosition() {
		--this.currentSplitPosition;
	}
	
	public int getCurrentDrawPosition() {
		return currentDrawPosition;
	}
	
	public void setCurrentDrawPosition(int currentDrawPosition) {
		this.currentDrawPosition = currentDrawPosition;
	}
	
	/**
	 * Same stepping as the split counter: it starts at -1 and has no check against the size of
	 * cachedDrawPoints.
	 */
	public void incCurrentDrawPosition() {
		++this.currentDrawPosition;
	}
	
	public void decCurrentDrawPosition() {
		--this.currentDrawPosition;
	}
	
	/**
	 * Stored and returned by reference; clone() shares the same fragment.
	 */
	public DynamicFormFragment getAttributeFragmentOld() {
		return attributeFragmentOld;
	}
	
	public void setAttributeFragmentOld(final DynamicFormFragment attributeFragmentOld) {
		this.attributeFragmentOld = attributeFragmentOld;
	}
	
	public DynamicFormFragment getAttributeFragment() {
		return attributeFragment;
	}
	
	public void setAttributeFragment(final DynamicFormFragment attributeFragment) {
		this.attributeFragment = attributeFragment;
	}
	
}
