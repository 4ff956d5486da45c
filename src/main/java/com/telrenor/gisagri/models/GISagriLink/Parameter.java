/*
 * Bundles the values of one request in a single object: an application id and key, a client key, a
 * numeric user id, an environment name, an action name, and optional nested settings for display,
 * tools, the primary layer (ConfigLayer), an additional layer (ConfigExtraLayer) and selection
 * (ConfigSelect). All eleven values come in through one constructor and can be replaced through
 * setters afterwards. The nested objects and the tools list are held by reference, so editing them
 * after construction also changes this Parameter.
 */
package com.telrenor.gisagri.models.GISagriLink;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class Parameter {

    private String application_id;
    private String application_key;
    private String client_key;
    /**
     * Primitive int, unlike the nullable parts, so it always holds a number, 0 if the caller
     * passes 0.
     */
    private int user_id;
    private String environment;
    @Nullable
    private ConfigDisplay display;
    private String action;
    /**
     * The list itself is stored, not a copy; null means no tools list was given, which is distinct
     * from an empty list.
     */
    @Nullable
    private ArrayList<String> tools;
    @Nullable
    private ConfigLayer primary_layer;
    @Nullable
    private ConfigExtraLayer additional_layer;
    @Nullable
    private ConfigSelect select_option;

    public Parameter(String application_id, String application_key, String client_key, int user_id, String environment, @Nullable ConfigDisplay display, String action, @Nullable ArrayList<String> tools, @Nullable ConfigLayer primary_layer, @Nullable ConfigExtraLayer additional_layer, @Nullable ConfigSelect select_option) {
        this.application_id = application_id;
        this.application_key = application_key;
        this.client_key = client_key;
        this.user_id = user_id;
        this.environment = environment;
        this.display = display;
        this.action = action;
        this.tools = tools;
        this.primary_layer = primary_layer;
        this.additional_layer = additional_layer;
        this.select_option = select_option;
    }

    public String getApplication_id() {
        return application_id;
    }

    public void setApplication_id(String application_id) {
        this.application_id = application_id;
    }

    public String getApplication_key() {
        return application_key;
    }

    public void setApplication_key(String application_key) {
        this.application_key = application_key;
    }

    public String getClient_key() {
        return client_key;
    }

    public void setClient_key(String client_key) {
        this.client_key = client_key;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Nullable
    public ConfigDisplay getDisplay() {
        return display;
    }

    public void setDisplay(@Nullable ConfigDisplay display) {
        this.display = display;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Returns the stored list, so adding to the result modifies this Parameter's tools.
     */
    @Nullable
    public ArrayList<String> getTools() {
        return tools;
    }

    public void setTools(@Nullable ArrayList<String> tools) {
        this.tools = tools;
    }

    @Nullable
    public ConfigLayer getPrimary_layer() {
        return primary_layer;
    }

    public void setPrimary_layer(@Nullable ConfigLayer primary_layer) {
        this.primary_layer = primary_layer;
    }

    @Nullable
    public ConfigExtraLayer getAdditional_layer() {
        return additional_layer;
    }

    public void setAdditional_layer(@Nullable ConfigExtraLayer additional_layer) {
        this.additional_layer = additional_layer;
    }

    @Nullable
    public ConfigSelect getSelect_option() {
        return select_option;
    }

    public void setSelect_option(@Nullable ConfigSelect select_option) {
        this.select_option = select_option;
    }
}
