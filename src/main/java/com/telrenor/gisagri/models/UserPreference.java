package com.telrenor.gisagri.models;

import com.esri.core.geometry.Unit;
import com.google.gson.annotations.SerializedName;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe com as preferências do usuário
 */
public class UserPreference {
    /**
     * fromJson never sets id, so a parsed preference keeps id 0.
     */
    private int id;
    /**
     * The Gson names match the keys fromJson reads, so both paths fill the same fields; keep the
     * two in step.
     */
    @SerializedName("PreferenceKey")
    private String preferenceKey;
    @SerializedName("PreferenceValue")
    public List<String> preferenceValues = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    public List<String> getPreferenceValues() {
        return preferenceValues;
    }

    /**
     * Gera um objeto da classe a partir de um objeto JSON
     * @param jsonObject JSON
     * @return UserPreference
     * @throws JSONException
     */
    public static UserPreference fromJson(JSONObject jsonObject) throws JSONException {
        UserPreference userPreference = new UserPreference();
        userPreference.setPreferenceKey(jsonObject.getString("PreferenceKey"));
        JSONArray valueArray = jsonObject.getJSONArray("PreferenceValue");
        // Values are added in array order. An empty array leaves the list empty, and a missing key
        // throws JSONException.
        for(int i = 0; i < valueArray.length(); i++){
            userPreference.getPreferenceValues().add(valueArray.getString(i));
        }
        return userPreference;
    }

    /**
     * Retorna a unidade de medida informada nas preferências do usuário
     * @return Unit
     */
    public Unit getUnit(){
        // Only the first value is used; an empty list throws IndexOutOfBoundsException.
        return UnidadeMedidaUtils.getUnidadeMedidaByAbrev(preferenceValues.get(0)).getUnit();
    }

    /**
     * Retorna a abreviação da unidade de medida informada nas preferências do usuário
     * @return String
     */
    public String getUnitAbrev(){
        return preferenceValues.get(0);
    }
}
