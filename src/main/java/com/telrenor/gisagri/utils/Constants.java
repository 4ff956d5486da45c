/*
 * Holds the app's shared constants: preference, JSON and token field keys, HTTP verbs, tool and
 * map-mode identifiers, environment and license codes, basemap ids, link URLs and packed colors.
 * Nested static classes only group related keys and carry no state or methods. CheckTools reads
 * GISAGRI_TOOLS_IDS and GISAGRI_MAIN_TOOL as environment preference keys. String and int fields
 * set from literals are compile-time constants that Java inlines into callers, so a changed value
 * reaches other classes only when they are recompiled. The Color fields are computed at class
 * initialization instead.
 */
package com.telrenor.gisagri.utils;

import android.graphics.Color;

/**
 * Classe que contem todas as constants utilizadas no app
 */
public class Constants {
    /**
     * Path
     */
    public static final String TPK_EXTENSION = ".tpk";

    /**
     * Has no trailing slash, unlike GISAGRI_WIKI and GISAGRI_SHARE_URL, so code appending a path
     * must supply the separator itself.
     */
    public static final String AGOL_PORTAL_URL = "http://www.arcgis.com";

    /**
     * Key names are case-sensitive and mixed in style ("Token", "nome", "cdUsuario"), and USERNAME
     * maps to "login", so a lookup must use these exact strings.
     */
    public static class SECURITY {
        public static final String EXPIRATION_TIME = "exp";
        public static final String ISSUED_AT = "iat";
        public static final String TOKEN = "Token";
        public static final String NOME = "nome";
        public static final String CD_USUARIO = "cdUsuario";
        public static final String GRUPO_UNIDADE_GESTAO = "GrupoUnidadeGestao";
        public static final String USERNAME = "login";
        public static final String PASSWORD = "password";
        public static final String REFRESH_TOKEN = "RefreshToken";
        public static final String RESULT = "Result";
        public static final String RESULT_CODE = "ResultCode";
        public static final String RESULT_MESSAGE = "Message";
        public static final String SYNC_TIME = "SyncTime";
    }

    /**
     * TOKEN_REQUIRED_CODE is an int, 499, within the HTTP 4xx client-error range, kept apart from
     * the two auth modes, which are uppercase String values.
     */
    public static class ARCGIS_SERVER {
        public static final String AUTH_MODE_TOKEN = "TOKEN";
        public static final String AUTH_MODE_BASIC = "BASIC";
        public static final int TOKEN_REQUIRED_CODE = 499;
    }

    /**
     * Method names are uppercase, as HTTP method tokens are case-sensitive.
     */
    public static class HTTP_METHODS {
        public static final String POST = "POST";
        public static final String GET = "GET";
        public static final String PUT = "PUT";
        public static final String DELETE = "DELETE";
    }

    /**
     * Each value is identical to its field name, so a received string can be matched to a constant
     * by plain equality.
     */
    public static class GISAGRI_TOOLS {
        public static final String DRAW_AND_MEASURE_TOOL = "DRAW_AND_MEASURE_TOOL";
        public static final String LEGEND_TOOL = "LEGEND_TOOL";
        public static final String WORKFLOW_TOOL = "WORKFLOW_TOOL";
        public static final String EDIT_TOOL = "EDIT_TOOL";
        public static final String CUBE_TOOL = "CUBE_TOOL";
        public static final String ROUTE_TOOL = "ROUTE_TOOL";
        public static final String IDENTIFY_TOOL = "IDENTIFY_TOOL";
        public static final String BASEMAP_TOOL = "BASEMAP_TOOL";
    }

    /**
     * These ids are environment preference keys; CheckTools.checkTool treats a tool as present
     * only when the stored value is exactly "S", so null, "s" or "N" all mean absent.
     */
    public static class GISAGRI_TOOLS_IDS {
        public static final String ID_GISAGRI_TRAVEL_MODES_TOOL = "GISAGRI_TRAVEL_MODES_TOOL";
        public static final String ID_GISAGRI_WORKFLOW_TOOL = "GISAGRI_WORKFLOW_TOOL";
    }

    /**
     * string para identificar a estação de trabalho principal do App
     */
    public static final String GISAGRI_MAIN_TOOL = "GISAGRI_MAIN_TOOL";

    public static final String CUBO_FILTER_COLUMN_FLAG = "F";

    public static class GISAGRI_LINK {
        public static final String ACTION_VIEW = "VIEW";
        public static final String ACTION_SYNC = "SYNC";
        public static final String ACTION_ESRI_AUTH = "ESRI_AUTH";
        public static final String ACTION_SELECT = "SELECT";
        public static final String RETURN_KEY = "RETURN";
    }

    /**
     * MAP_OK is a prefix of MAP_OK_LICENSE_BASIC, and MAP_NOT_FOUND is a prefix of both longer
     * MAP_NOT_FOUND values, so a startsWith test would merge distinct results where equals keeps
     * them apart.
     */
    public static class GISAGRI_LINK_MESSAGES {
        public static final String MAP_OK = "MAP_OK";
        public static final String MAP_OK_LICENSE_BASIC = "MAP_OK_LICENSE_BASIC";
        public static final String OK = "OK";
        public static final String ERROR = "ERROR";
        public static final String MAP_NOT_FOUND = "MAP_NOT_FOUND";
        public static final String MAP_NOT_FOUND_NO_NETWORK_CONNECTION = "MAP_NOT_FOUND_NO_NETWORK_CONNECTION";
        public static final String MAP_NOT_FOUND_IGNORED = "MAP_NOT_FOUND_IGNORED";
        public static final String USER_CANCEL_ERROR = "USER_CANCEL_ERROR";
        public static final String USER_ERROR = "USER_ERROR";
    }

    /**
     * The primary and additional layer entries share the strings "where_clause" and "visible", so
     * the key alone cannot tell which layer a value belongs to.
     */
    public static class JSON_GISAGRI_LINK {
        public static final String action = "action";
        public static final String tools = "tools";
        public static final String environment = "environment";
        public static final String user_id = "user_id";
        public static final String display = "display";
        public static final String display_title = "title";
        public static final String display_info = "info";
        public static final String primary_layer = "primary_layer";
        public static final String primary_layer_where_clause = "where_clause";
        public static final String primary_layer_visible = "visible";
        public static final String primary_layer_symbology = "symbology";
        public static final String additional_layer = "additional_layer";
        public static final String additional_layer_where_clause = "where_clause";
        public static final String additional_layer_visible = "visible";
        public static final String additional_layer_spatial_filter = "spatial_filter";
        public static final String application_id = "application_id";
        public static final String application_key = "application_key";
        public static final String client_key = "client_key";
    }

    /**
     * TRIAL_PASS here is "TRIAL_PASS", while the environment setting for the trial password is
     * "TRIAL_PASSWORD", so copying a registration into settings needs an explicit key mapping;
     * TRIAL_USER is the same text in both.
     */
    public static class JSON_APP_REGISTRATION {
        public static final String EMPRESA = "EMPRESA";
        public static final String URL = "URL";
        public static final String AGOL = "AGOL";
        public static final String TRIAL_PASS = "TRIAL_PASS";
        public static final String TRIAL_USER = "TRIAL_USER";
        public static final String AMBIENTE = "AMBIENTE";
        public static final String TPURL = "TPURL";
        public static final String ICON = "ICON";

    }

    public static final String GISAGRI_ENVIRONMENT_SETTING_GIS_REST_API = "URL_GIS_REST";
    public static final String GISAGRI_ENVIRONMENT_SETTING_TRIAL_USER = "TRIAL_USER";
    public static final String GISAGRI_ENVIRONMENT_SETTING_TRIAL_PASSWORD = "TRIAL_PASSWORD";
    public static final String GISAGRI_ENVIRONMENT_SETTING_PORTAL_URL = "PORTAL_URL";
    public static final String GISAGRI_ENVIRONMENT_SETTING_INFLOR_HUB = "URL_INFLOR_HUB";
    public static final String GISAGRI_ENVIRONMENT_SETTING_INFLOR_HUB_REG_STATUS = "INFLOR_HUB_REG_STATUS";
    public static final String GISAGRI_ENVIRONMENT_SETTING_INFLOR_HUB_REG_STATUS_REGISTER = "REGISTER";
    public static final String GISAGRI_ENVIRONMENT_SETTING_INFLOR_HUB_REG_STATUS_NOT_AUTHORIZED = "AUTHORIZED";
    public static final String GISAGRI_ENVIRONMENT_SETTING_INFLOR_HUB_GROUP_DEVICE_ID = "INFLOR_HUB_GROUP_DEVICE_ID";
    public static final String GISAGRI_ENVIRONMENT_SETTING_INFLOR_HUB_CD_EMPRESA = "INFLOR_HUB_CD_EMPRESA";
    /**
     * License type "BASIC" has the same text as ARCGIS_SERVER.AUTH_MODE_BASIC, so the two are told
     * apart only by which constant the caller compares against.
     */
    public static final String GISAGRI_LICENSE_TYPE_BASIC = "BASIC";
    public static final String GISAGRI_LICENSE_TYPE_STANDARD = "STANDARD";
    public static final String GISAGRI_LICENSE_TYPE_TRIAL = "TRIAL";
    /**
     * Modos de abertura do mapa
     */

    public static final String OPEN_MAP_MODE_WORKFLOW = "MAP_MODE_WORKFLOW";
    /**
     * All map-open modes share the "MAP_MODE_" prefix, so only the full string distinguishes them.
     */
    public static final String OPEN_MAP_MODE_NORMAL = "MAP_MODE_NORMAL";
    public static final String OPEN_MAP_MODE_EXTERNAL = "MAP_MODE_EXTERNAL";
    public static final String OPEN_MAP_MODE_IN_EDIT = "MAP_MODE_IN_EDIT";
    public static final String OPEN_MAP_MODE_GOOGLE_MAPS = "MAP_MODE_GOOGLE_MAPS";
    public static final String OPEN_MAP_MODE_SHARE = "MAP_MODE_SHARE";

    public static final String GISAGRI_ENVIRONMENT_DEV = "DEV";
    public static final String GISAGRI_ENVIRONMENT_QAS = "QAS";
    public static final String GISAGRI_ENVIRONMENT_PRD = "PRD";

    public static final String BASEMAP_STREETS_AGOL_ID = "8bf7167d20924cbf8e25e7b11c7c502c";
    public static final String BASEMAP_SATELLITE_AGOL_ID = "716b600dbbac433faa4bec9220c76b3a";
    public static final String BASEMAP_TOPO_AGOL_ID = "d5e02a0c1f2b4ec399823fdd3c2fdebd";
    public static final String BASEMAP_GRAY_AGOL_ID = "149a9bb14d604bd18f4597b21c19fac7";
    public static final String BASEMAP_OSM_AGOL_ID = "b834a68d7a484c5fb473d4ba90d35e71";
    public static final String BASEMAP_OCEANS_AGOL_ID = "2adf08a4a1a84834a773805a6e86f69e";

    /**
     * Link externos
     */
    public static final String GISAGRI_WIKI = "http://wiki.vendor.example/";
    public static final String GISAGRI_SITE = "http://www.product.example";
    public static final String GISAGRI_SHARE_URL = "http://share.product.example/";

    public static final String GISAGRI_TV = "";

    public static class CUSTOM_INPUT_TYPES {
        /**
         * 12290 equals InputType.TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED |
         * TYPE_NUMBER_FLAG_DECIMAL, that is 2 + 4096 + 8192: a number field allowing a sign and a
         * decimal point.
         */
        public static final int DECIMAL_SIGNED = 12290;
    }

    /**
     * Form property keys are case-sensitive lowercase text except "textArea", and FIELD_READ_ONLY
     * is "readonly" with no separator, so keys read from form definitions must match exactly.
     */
    public static class GISAGRI_WORKFLOW_FORM_PROPERTIES {
        // Field Properties
        public static final String FIELD_VISIBLE = "visible";
        public static final String FIELD_REQUIRED = "required";
        public static final String FIELD_READ_ONLY = "readonly";
        public static final String MIN_LENGTH = "minlength";
        public static final String MAX_LENGTH = "maxlength";
        public static final String MIN_VALUE = "min";
        public static final String MAX_VALUE = "max";
        public static final String FIELD_PRECISION = "precision";

        public static final String mask = "mask";
        public static final String FIELD_TEXT_AREA = "textArea";

        public static final String PREFIX = "prefix";
        public static final String SUFFIX = "suffix";

        // Geometria
        public static final String USE_GEOMETRY_VALUE = "use_geometry_value";

        // Flags
        public static final String FLAG_MULTIGEOMETRY = "flag_multigeometry";
        public static final String FLAG_AFFECTED_AREA = "flag_affected_area";


    }

    public static final int QTD_INI_INSIGHTS_TAB = 3;

    public static final String INSIGHT_TYPE_EVENTO = "EVENTO";
    public static final String INSIGHT_TYPE_CUBO = "CUBO";

    // Siglas de países
    static final String SIGLA_PAIS_BRASIL = "BR";
    /**
     * Country codes follow the two-letter ISO 3166-1 style; like the unit constant below, they
     * lack public, so only classes in this package can read them.
     */
    static final String SIGLA_PAIS_PORTUGAL = "PT";
    static final String SIGLA_PAIS_URUGUAI = "UY";
    static final String SIGLA_PAIS_CHINA = "CN";
    static final String SIGLA_PAIS_ESTADOS_UNIDOS = "US";

    /**
     * Unidade de Medida do sistema
     */
    static final String ABREV_UNIDADE_MEDIDA_PADRAO_LOCAL = "UM_LOCAL";
    /**
     * Color.rgb packs an opaque ARGB int, so 255, 255, 206 becomes 0xFFFFFFCE; the call runs at
     * class initialization, so this is not a compile-time constant.
     */
    public final static int COLOR_MAP_DEFAULT = Color.rgb(255, 255, 206);

    /**
     * Alpha 50 of 255 makes this roughly 20% opaque; the RGB matches
     * COLOR_SPATIAL_BUFFER_VALIDATE_IN, which is fully opaque.
     */
    public final static int COLOR_SPATIAL_BUFFER_VALIDATE_IN_TRANSP = Color.argb(50, 46, 204, 113);
    public final static int COLOR_SPATIAL_BUFFER_VALIDATE_IN = Color.rgb(46, 204, 113);

    /**
     * Same pairing as the inside colors: alpha 50 (about 20%) over the RGB of the opaque
     * COLOR_SPATIAL_BUFFER_VALIDATE_OUT.
     */
    public final static int COLOR_SPATIAL_BUFFER_VALIDATE_OUT_TRANSP = Color.argb(50, 231, 76, 60);
    public final static int COLOR_SPATIAL_BUFFER_VALIDATE_OUT = Color.rgb(231, 76, 60);
}
