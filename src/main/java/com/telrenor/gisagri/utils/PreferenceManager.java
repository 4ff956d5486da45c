package com.telrenor.gisagri.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telrenor.gisagri.DTO.AutoUpdateStatus;
import com.telrenor.gisagri.DTO.FireBaseData;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.Usuario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PREFERÊNCIAS DO APLICATIVO, GUARDADAS EM SharedPreferences DO ANDROID.
 *
 * Quatro arquivos:
 * <ul>
 * <li>gerais ({@value #GENERAL_PREFERENCES}): licença, URLs base por ambiente (baseUrlDev/Qas/Prd),
 * ambiente atual ("ambiente"), último usuário, configurações gerais da licença, opções da tela de
 * preferências, caminhos de armazenamento;</li>
 * <li>de ambiente ({@value #ENVIRONMENT_PREFERENCES} + "_" + ambiente, um arquivo por ambiente):
 * configurações do ambiente vindas da licença (URL_INFLOR_HUB, GISAGRI_WORKFLOW_TOOL, ...) e
 * caminhos de arquivos baixados para aquele ambiente;</li>
 * <li>de usuário ({@value #USER_PREFERENCES}): a sessão do usuário que entra no app (login,
 * password, Token, RefreshToken, SyncTime, multicliente, unidades de medida). É um arquivo só e
 * não um por usuário: LoginGisRest grava login/senha e o LoginActivity grava o Token e o
 * multicliente antes de existir usuário logado, e o primeiro pedido autenticado depois do login
 * lê esses mesmos valores. As informações que pertencem a um usuário (empresas off-line, cliente
 * atual, primeiro acesso) são gravadas com o código do usuário na chave.</li>
 * </ul>
 * Todo valor é texto; uma preferência ausente volta "" (ou o padrão da tabela GENERAL_DEFAULTS).
 * O contexto é pego a cada chamada, de GISagriApplication.
 */
public class PreferenceManager {

    private static final String TAG = "PreferenceManager";

    public static final String GENERAL_PREFERENCES = "GISagriPreferences";
    public static final String ENVIRONMENT_PREFERENCES = "GISagriEnvironmentPreferences";
    public static final String USER_PREFERENCES = "GISagriUserPreferences";

    public static final String ENVIRONMENT_DEV = "DEV";
    public static final String ENVIRONMENT_QAS = "QAS";
    public static final String ENVIRONMENT_PRD = "PRD";

    public static final String LICENSE_TRIAL = "TRIAL";

    /**
     * Configuração de ambiente da licença que liga a Central de Sincronização ("S" liga), no mesmo
     * formato das tools (GISAGRI_WORKFLOW_TOOL etc.).
     */
    public static final String GISAGRI_SYNC_CENTER = "GISAGRI_SYNC_CENTER";

    // Chaves internas
    private static final String KEY_LICENSE = "license";
    private static final String KEY_AMBIENTE = "ambiente";
    private static final String KEY_LAST_USER = "lastUser";
    private static final String KEY_LAST_PASS = "lastPass";
    private static final String KEY_APP_FIRST_ACCESS_DONE = "AppFirstAccessDone";
    private static final String KEY_USER_FIRST_ACCESS_DONE = "UserFirstAccessDone_";
    private static final String KEY_OFFLINE_MODE = "OfflineModeOnMobileConnection";
    private static final String KEY_BASEMAP_OFFLINE = "BasemapOffline";
    private static final String KEY_AUTO_UPDATE = "AutoUpdate";
    private static final String KEY_AUTO_UPDATE_LOG_DATE = "AutoUpdateLogDate";
    private static final String KEY_AUTO_UPDATE_LOG_STATUS = "AutoUpdateLogStatus";
    private static final String KEY_AUTO_UPDATE_LOG_STATUS_SERVER = "AutoUpdateLogStatusServer";
    private static final String KEY_DEFAULT_BASEMAP_PATH = "DefaultBasemapPath";
    private static final String KEY_MULTI_CLIENT = "MultiClient";
    private static final String KEY_OFFLINE_COMPANIES = "OfflineCompanies_";
    private static final String KEY_CLIENT_CODE = "ClientCode_";
    private static final String KEY_CLIENT_NAME = "ClientName_";
    private static final String KEY_EDITABLE_GDB = "EditableGeodatabase_";
    private static final String KEY_WORKFLOW_DB = "PathWorkflowDb";
    private static final String KEY_INSIGHTS_DB = "PathInsights";

    /**
     * Valor padrão de preferências gerais que o código lê sem padrão próprio.
     * GPS_BUFFER: o mesmo "10" que a tela de preferências mostra quando nada foi salvo.
     * downloadTimeout: o mesmo 36000 ms que o DownloadManager usa quando não há valor.
     * StorageDirectory: o armazenamento padrão até o usuário escolher um cartão SD.
     */
    private static final Map<String, String> GENERAL_DEFAULTS = new HashMap<>();

    /**
     * CAMINHOS DA API DO SERVIDOR (família sem token), relativos à URL base do ambiente atual
     * (baseUrlDev/Qas/Prd, gravada pelo licenciamento a partir de URL_GIS_REST).
     * Chaves terminadas em "/" recebem o código concatenado direto pelo chamador; as com "%d" são
     * usadas em String.format com o código da unidade de gestão; os downloads terminam em ".zip"
     * porque o nome do arquivo salvo é o último trecho da URL.
     */
    private static final Map<String, String> API_PATHS = new HashMap<>();

    /**
     * URLs da tela principal (solicitação de acesso), também relativas à URL base.
     */
    private static final Map<String, String> MAIN_PATHS = new HashMap<>();

    /**
     * Serviços de mapa on-line (fixos) da tela de escolha de mapas para download.
     */
    private static final Map<String, String> URL_PREFERENCES = new HashMap<>();

    /**
     * Nomes das camadas que as ferramentas do mapa criam; ficam fora das listas de camadas,
     * legenda e identificação.
     */
    private static final Map<String, String> APP_LAYERS = new HashMap<>();

    static {
        GENERAL_DEFAULTS.put("GPS_BUFFER", "10");
        GENERAL_DEFAULTS.put("downloadTimeout", "36000");
        GENERAL_DEFAULTS.put("StorageDirectory", FileManager.CONST_STORAGE_DEFAULT);

        // Login e dados
        API_PATHS.put("UrlLogin", "api/Login");
        API_PATHS.put("UrlLoginAuth", "api/Auth/Login");
        API_PATHS.put("UrlRenewToken", "api/Auth/RenewToken");
        API_PATHS.put("UrlAGSAuthentication", "api/AGSAuthentication");
        API_PATHS.put("UrlUserPreferences", "api/UserPreferences");
        API_PATHS.put("UrlSyncAcao", "api/SyncAcao");
        // Mapas e basemaps
        API_PATHS.put("UrlSyncDownMapa", "api/SyncDownMapa");
        API_PATHS.put("UrlSyncDownBasemap", "api/SyncDownBasemap");
        API_PATHS.put("UrlSyncRuntimeAtivos", "api/SyncRuntimeAtivos");
        API_PATHS.put("UrlSyncRelRuntimeUsuario", "api/SyncRelRuntimeUsuario");
        API_PATHS.put("UrlCheckBasemapsGroup", "api/CheckBasemapsGroup/");
        API_PATHS.put("UrlCheckOutOfDateRuntime", "api/CheckOutOfDateRuntime");
        API_PATHS.put("UrlCheckOutOfDateCubosRuntime", "api/CheckOutOfDateCubosRuntime");
        // Cubos
        API_PATHS.put("UrlSyncListaCubos", "api/SyncListaCubos");
        API_PATHS.put("UrlSyncRelCubosMapa", "api/SyncRelCubosMapa");
        API_PATHS.put("UrlSyncInfoDownCubos", "api/SyncInfoDownCubos");
        API_PATHS.put("UrlDownCuboColumns", "api/DownCuboColumns");
        API_PATHS.put("UrlListDownCubos", "api/ListDownCubos");
        API_PATHS.put("UrlDownCubos", "api/Download/Cubos");
        // Eventos
        API_PATHS.put("UrlSyncUpEvento", "api/SyncUpEvento");
        API_PATHS.put("UrlCheckEventoSyncronized", "api/CheckEventoSyncronized");
        // Editáveis
        API_PATHS.put("SyncServicesEdit", "api/SyncServicesEdit/");
        // Workflow e GISagri Link
        API_PATHS.put("UrlGISagriWorkflowMaps", "api/GISagriWorkflowMaps");
        API_PATHS.put("UrlGISagriLinkAppData", "api/GISagriLinkAppData");
        // Arquivos (zip)
        API_PATHS.put("UrlDownDbBase", "api/Download/basecadastro.zip");
        API_PATHS.put("UrlDownFilterDbBase", "api/Download/%d_basecadastro.zip");
        API_PATHS.put("UrlDownMapaApoio", "api/Download/mapaapoio.zip");
        API_PATHS.put("UrlDownNetwork", "api/Download/network.zip");
        API_PATHS.put("UrlDownDbLocalidade", "api/Download/localidade.zip");
        API_PATHS.put("UrlDownInsights", "api/Download/insights.zip");
        API_PATHS.put("UrlDownFilterInsights", "api/Download/%d_insights.zip");

        MAIN_PATHS.put("UrlSoliClient", "api/SolicitacaoCliente");

        URL_PREFERENCES.put("BasemapMapExtentScreen",
                "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer");
        URL_PREFERENCES.put("BasemapLabelMapExtentScreen",
                "https://services.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer");

        APP_LAYERS.put("AppLayerMensurar", "MENSURAR_GISAGRI");
        APP_LAYERS.put("AppLayerNavegacaoRotas", "NAVEGACAO_ROTAS_GISAGRI");
        APP_LAYERS.put("AppLayerRotasAnim", "ROTAS_ANIM_GISAGRI");
        APP_LAYERS.put("AppLayerRotasBarreiras", "ROTAS_BARREIRAS_GISAGRI");
    }

    /**
     * CAMINHOS DA CENTRAL DE SINCRONIZAÇÃO (família com token). toString() devolve a URL completa:
     * URL base do ambiente atual + caminho. DownloadMapInfo é um padrão de String.format com o id
     * do mapa (%s); DownloadFile termina em "/" e recebe a url relativa devolvida pelo servidor.
     */
    public enum URLs {
        CheckForUpdates("api/SyncCenter/CheckForUpdates"),
        SyncMetadata("api/SyncCenter/SyncMetadata"),
        SyncMetadataEdit("api/SyncCenter/SyncMetadataEdit"),
        ListMapsToDownload("api/SyncCenter/ListMapsToDownload"),
        DownloadMapInfo("api/SyncCenter/DownloadMapInfo/%s"),
        GetDownloadSize("api/SyncCenter/GetDownloadSize"),
        UrlSyncUpEventoAuth("api/SyncCenter/SyncUpEvento"),
        DownloadFile("api/SyncCenter/DownloadFile/"),
        ApplicationData("api/GISagriLink/ApplicationData");

        private final String path;

        URLs(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        @Override
        public String toString() {
            return joinUrl(getCurrentBaseUrl(), path);
        }
    }

    /**
     * Posto em true quando a conexão cai, para perguntar de novo antes de usar dados móveis.
     */
    public static boolean askForMobileConnection = true;

    private static PreferenceManager instance;

    private PreferenceManager() {
    }

    public static synchronized PreferenceManager getInstance() {
        if (instance == null) {
            instance = new PreferenceManager();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------------
    // Arquivos de preferências

    private static SharedPreferences getPreferences(String name) {
        return GISagriApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getGeneral() {
        return getPreferences(GENERAL_PREFERENCES);
    }

    private static SharedPreferences getEnvironment(String environment) {
        return getPreferences(ENVIRONMENT_PREFERENCES + "_" + environment);
    }

    private static SharedPreferences getUser() {
        return getPreferences(USER_PREFERENCES);
    }

    private static String read(SharedPreferences preferences, String key, String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "Preferência " + key + " não é texto", e);
            return defaultValue;
        }
    }

    // null remove a chave.
    private static void write(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    // ---------------------------------------------------------------------------------------------
    // Gerais

    public String getGeneralPreferences(String key) {
        String defaultValue = GENERAL_DEFAULTS.containsKey(key) ? GENERAL_DEFAULTS.get(key) : "";
        String value = read(getGeneral(), key, defaultValue);
        // Sem ambiente gravado (antes da licença), vale o mesmo ambiente de getCurrentEnvironment,
        // para as pastas de trabalho e o banco apontarem para o mesmo lugar.
        if (KEY_AMBIENTE.equals(key) && (value == null || value.isEmpty())) {
            value = getCurrentEnvironment();
        }
        return value;
    }

    public String getGeneralPreferences(String key, String defaultValue) {
        return read(getGeneral(), key, defaultValue);
    }

    public void setGeneralPreferences(String key, String value) {
        write(getGeneral(), key, value);
    }

    // ---------------------------------------------------------------------------------------------
    // Ambiente

    /**
     * Ambiente atual: preferência geral "ambiente" (DEV, QAS ou PRD). Sem ela, o preferido entre
     * os que têm URL base (PRD, depois QAS, depois DEV), e PRD se nenhum tiver.
     */
    public static String getCurrentEnvironment() {
        String environment = read(getGeneral(), KEY_AMBIENTE, "");
        if (environment == null || environment.isEmpty()) {
            if (!getBaseUrl(ENVIRONMENT_PRD).isEmpty()) {
                environment = ENVIRONMENT_PRD;
            } else if (!getBaseUrl(ENVIRONMENT_QAS).isEmpty()) {
                environment = ENVIRONMENT_QAS;
            } else if (!getBaseUrl(ENVIRONMENT_DEV).isEmpty()) {
                environment = ENVIRONMENT_DEV;
            } else {
                environment = ENVIRONMENT_PRD;
            }
        }
        return environment;
    }

    /**
     * Parte do nome do banco local do ambiente atual: "_" + ambiente (ISGPortalDB_PRD.db), um banco
     * por ambiente.
     */
    public static String getCurrentEnvironmentForDB() {
        return "_" + getCurrentEnvironment();
    }

    public String getEnvironmentPreference(String key) {
        return getEnvironmentPreference(getCurrentEnvironment(), key);
    }

    public String getEnvironmentPreference(String environment, String key) {
        return read(getEnvironment(environment), key, "");
    }

    public void setEnvironmentPreference(String key, String value) {
        setEnvironmentPreference(getCurrentEnvironment(), key, value);
    }

    public void setEnvironmentPreference(String environment, String key, String value) {
        write(getEnvironment(environment), key, value);
    }

    // ---------------------------------------------------------------------------------------------
    // Usuário (sessão)

    public String getUserPreferences(String key) {
        return read(getUser(), key, "");
    }

    public void setUserPreferences(String key, String value) {
        write(getUser(), key, value);
    }

    // Código do usuário logado, "" sem usuário.
    private static String getLoggedUserCode() {
        Usuario usuario = GISagriApplication.getLoggedUser();
        return usuario == null ? "" : String.valueOf(usuario.getCdUsuario());
    }

    // ---------------------------------------------------------------------------------------------
    // URLs

    // URL base do ambiente atual: baseUrlDev, baseUrlQas ou baseUrlPrd.
    private static String getCurrentBaseUrl() {
        return getBaseUrl(getCurrentEnvironment());
    }

    private static String getBaseUrl(String environment) {
        if (environment == null || environment.isEmpty()) {
            return "";
        }
        String suffix = environment.substring(0, 1).toUpperCase() + environment.substring(1).toLowerCase();
        return read(getGeneral(), "baseUrl" + suffix, "");
    }

    // Junta URL base e caminho com uma só "/". Sem URL base não há URL.
    private static String joinUrl(String baseUrl, String path) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return "";
        }
        if (baseUrl.endsWith("/")) {
            return path.startsWith("/") ? baseUrl + path.substring(1) : baseUrl + path;
        }
        return path.startsWith("/") ? baseUrl + path : baseUrl + "/" + path;
    }

    /**
     * URL da API para a chave (tabela API_PATHS). Chave desconhecida volta "".
     */
    public String getApiPreferences(String key) {
        String path = API_PATHS.get(key);
        if (path == null) {
            Log.w(TAG, "URL da API desconhecida: " + key);
            return "";
        }
        return joinUrl(getCurrentBaseUrl(), path);
    }

    public String getMainPreferences(String key) {
        String path = MAIN_PATHS.get(key);
        if (path == null) {
            return "";
        }
        return joinUrl(getCurrentBaseUrl(), path);
    }

    public String getUrlPreferences(String key) {
        String url = URL_PREFERENCES.get(key);
        return url == null ? "" : url;
    }

    public String getAppPreferences(String key) {
        String value = APP_LAYERS.get(key);
        return value == null ? "" : value;
    }

    public List<String> getAllApplicationsLayers() {
        return new ArrayList<>(APP_LAYERS.values());
    }

    // ---------------------------------------------------------------------------------------------
    // Licença

    public void setLicense(String license) {
        setGeneralPreferences(KEY_LICENSE, license);
    }

    public static boolean isTrial() {
        return LICENSE_TRIAL.equals(read(getGeneral(), KEY_LICENSE, ""));
    }

    /**
     * Leitura escolhida: a Central de Sincronização (API com token) é uma configuração de ambiente
     * da licença, GISAGRI_SYNC_CENTER = "S" no ambiente atual, como as demais configurações do
     * ambiente (GISAGRI_WORKFLOW_TOOL etc.) que o licenciamento grava nas preferências de ambiente.
     * Sem ela, o app usa a API sem token.
     */
    public static boolean hasSyncCenter() {
        return "S".equals(getInstance().getEnvironmentPreference(GISAGRI_SYNC_CENTER));
    }

    // ---------------------------------------------------------------------------------------------
    // Primeiro acesso

    public boolean isAppFirstAccess() {
        return !Boolean.parseBoolean(read(getGeneral(), KEY_APP_FIRST_ACCESS_DONE, "false"));
    }

    public void registerAppFirstAccess() {
        setGeneralPreferences(KEY_APP_FIRST_ACCESS_DONE, "true");
    }

    /**
     * Primeiro acesso do usuário logado: true até ele concluir a primeira sincronização.
     */
    public boolean isUserFirstAccess() {
        String cdUsuario = getLoggedUserCode();
        return cdUsuario.isEmpty()
                || !Boolean.parseBoolean(read(getUser(), KEY_USER_FIRST_ACCESS_DONE + cdUsuario, "false"));
    }

    public void registerUserFirstAccess() {
        String cdUsuario = getLoggedUserCode();
        if (!cdUsuario.isEmpty()) {
            setUserPreferences(KEY_USER_FIRST_ACCESS_DONE + cdUsuario, "true");
        }
    }

    /**
     * Todos os usuários voltam ao primeiro acesso (os dados locais foram apagados).
     */
    public void deleteUsersFirstAccess() {
        SharedPreferences preferences = getUser();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_USER_FIRST_ACCESS_DONE)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    // ---------------------------------------------------------------------------------------------
    // Último usuário

    /**
     * Login e senha do último usuário (preferências gerais lastUser e lastPass), usados no login
     * automático e off-line.
     */
    public void setLastUser(String login, String password) {
        setGeneralPreferences(KEY_LAST_USER, login);
        setGeneralPreferences(KEY_LAST_PASS, password);
    }

    /**
     * Login do último usuário (UsuarioDAO.getUsuario busca pelo login).
     */
    public String getLastUser() {
        return read(getGeneral(), KEY_LAST_USER, "");
    }

    // ---------------------------------------------------------------------------------------------
    // Multicliente e empresas off-line

    public boolean isMultiClient() {
        return Boolean.parseBoolean(read(getUser(), KEY_MULTI_CLIENT, "false"));
    }

    public void setMultiClient(boolean multiClient) {
        setUserPreferences(KEY_MULTI_CLIENT, String.valueOf(multiClient));
    }

    /**
     * Cliente (grupo de unidades de gestão) atual do usuário logado.
     */
    public void setClientPreferences(int code, CharSequence name) {
        String cdUsuario = getLoggedUserCode();
        setUserPreferences(KEY_CLIENT_CODE + cdUsuario, String.valueOf(code));
        setUserPreferences(KEY_CLIENT_NAME + cdUsuario, name == null ? null : name.toString());
    }

    /**
     * 0 quando nenhum cliente foi escolhido.
     */
    public int getCurrentClientCode() {
        String value = read(getUser(), KEY_CLIENT_CODE + getLoggedUserCode(), "");
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCurrentClientName() {
        return read(getUser(), KEY_CLIENT_NAME + getLoggedUserCode(), "");
    }

    /**
     * Códigos das empresas off-line do usuário logado, como texto.
     */
    public Set<String> getOfflinePreferences() {
        return getOfflineCodes(getLoggedUserCode());
    }

    public void setOfflinePreferences(Set<String> companies) {
        StringBuilder value = new StringBuilder();
        if (companies != null) {
            for (String company : companies) {
                if (company != null && !company.trim().isEmpty()) {
                    if (value.length() > 0) {
                        value.append(",");
                    }
                    value.append(company.trim());
                }
            }
        }
        setUserPreferences(KEY_OFFLINE_COMPANIES + getLoggedUserCode(), value.toString());
    }

    public List<Integer> getOfflineCompanies() {
        return getOfflineCompanies(getLoggedUserCode());
    }

    public List<Integer> getOfflineCompanies(String cdUsuario) {
        List<Integer> companies = new ArrayList<>();
        for (String code : getOfflineCodes(cdUsuario)) {
            try {
                companies.add(Integer.valueOf(code));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Código de empresa inválido: " + code);
            }
        }
        return companies;
    }

    private Set<String> getOfflineCodes(String cdUsuario) {
        Set<String> codes = new LinkedHashSet<>();
        String value = read(getUser(), KEY_OFFLINE_COMPANIES + (cdUsuario == null ? "" : cdUsuario), "");
        if (!value.isEmpty()) {
            codes.addAll(Arrays.asList(value.split(",")));
        }
        return codes;
    }

    // ---------------------------------------------------------------------------------------------
    // Modo off-line

    public static boolean isOfflineMode() {
        return Boolean.parseBoolean(read(getGeneral(), KEY_OFFLINE_MODE, "false"));
    }

    public static void setOfflineModeOnMobileConnection(boolean offline) {
        write(getGeneral(), KEY_OFFLINE_MODE, String.valueOf(offline));
    }

    // ---------------------------------------------------------------------------------------------
    // Basemap

    public boolean isBasemapOffline() {
        return Boolean.parseBoolean(read(getGeneral(), KEY_BASEMAP_OFFLINE, "false"));
    }

    public void setBasemapOfflinePreference(boolean offline) {
        setGeneralPreferences(KEY_BASEMAP_OFFLINE, String.valueOf(offline));
    }

    public String getDefaultBasemapPath() {
        return read(getGeneral(), KEY_DEFAULT_BASEMAP_PATH, "");
    }

    public void setDefaultBasemapPath(String path) {
        setGeneralPreferences(KEY_DEFAULT_BASEMAP_PATH, path);
    }

    public boolean hasDefaultBasemapPath() {
        return !getDefaultBasemapPath().isEmpty();
    }

    // ---------------------------------------------------------------------------------------------
    // Atualização automática

    public boolean isAutoUpdate() {
        return Boolean.parseBoolean(read(getGeneral(), KEY_AUTO_UPDATE, "false"));
    }

    public void setAutoUpdateOption(boolean autoUpdate) {
        setGeneralPreferences(KEY_AUTO_UPDATE, String.valueOf(autoUpdate));
    }

    /**
     * Registra o fim de uma atualização automática: data atual, ERROR se algum arquivo ficou com
     * erro no log de downloads (senão SUCCESS) e o status do servidor vindo da mensagem
     * (vazio sem mensagem).
     */
    public void saveLogAutoUpdate(FireBaseData fireBaseData) {
        AutoUpdateStatus.Status status = AutoUpdateStatus.Status.SUCCESS;
        try {
            List<FileLog> errors = Database.TABLE_FILE_LOG.getAll(FileLog.LogStatus.ERROR);
            if (errors != null && !errors.isEmpty()) {
                status = AutoUpdateStatus.Status.ERROR;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveLogAutoUpdate", e);
        }
        FireBaseData.Status statusServer = fireBaseData == null ? null : fireBaseData.getStatus();

        setGeneralPreferences(KEY_AUTO_UPDATE_LOG_DATE, String.valueOf(System.currentTimeMillis()));
        setGeneralPreferences(KEY_AUTO_UPDATE_LOG_STATUS, status.toString());
        setGeneralPreferences(KEY_AUTO_UPDATE_LOG_STATUS_SERVER, statusServer == null ? "" : statusServer.toString());
    }

    /**
     * Último registro de atualização automática, ou null se ainda não houve nenhum.
     */
    public AutoUpdateStatus checkLogAutoUpdate() {
        String date = read(getGeneral(), KEY_AUTO_UPDATE_LOG_DATE, "");
        if (date.isEmpty()) {
            return null;
        }
        try {
            return new AutoUpdateStatus()
                    .setData(new Date(Long.parseLong(date)))
                    .setStatus(AutoUpdateStatus.Status.fromString(read(getGeneral(), KEY_AUTO_UPDATE_LOG_STATUS, "")))
                    .setStatusServer(FireBaseData.Status.fromString(read(getGeneral(), KEY_AUTO_UPDATE_LOG_STATUS_SERVER, "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Caminhos de arquivos do ambiente atual

    public String getEditableGeodatabasePath(String nmGrpEdit) {
        return getEnvironmentPreference(KEY_EDITABLE_GDB + nmGrpEdit);
    }

    public void saveEditableGeodatabasePath(String nmGrpEdit, String path) {
        setEnvironmentPreference(KEY_EDITABLE_GDB + nmGrpEdit, path);
    }

    /**
     * Banco do workflow: o do cliente atual (0 sem cliente, como a Central grava), se houver;
     * senão o único (workflow.db).
     */
    public static String getWorkflowDbPath() {
        PreferenceManager preferences = getInstance();
        String path = preferences.getEnvironmentPreference(KEY_WORKFLOW_DB + "_" + preferences.getCurrentClientCode());
        if (!path.isEmpty()) {
            return path;
        }
        return preferences.getEnvironmentPreference(KEY_WORKFLOW_DB);
    }

    public static void setWorkflowDbPath(String path) {
        getInstance().setEnvironmentPreference(KEY_WORKFLOW_DB, path);
    }

    public static void setWorkflowDbPath(int idGrupoUnidadeGestao, String path) {
        getInstance().setEnvironmentPreference(KEY_WORKFLOW_DB + "_" + idGrupoUnidadeGestao, path);
    }

    /**
     * Banco de insights baixado pela sincronização sem Central (preferência de ambiente PathInsights).
     */
    public static String getInsightsDbPath() {
        return getInstance().getEnvironmentPreference(KEY_INSIGHTS_DB);
    }
}
