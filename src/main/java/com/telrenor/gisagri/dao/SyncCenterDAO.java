/*
 * Pulls sync data from the server through GisagriMobile and turns the server's file list into the
 * Bloco and Grupo structures shown by the sync center. syncMetadados stores the metadata and
 * edit-group answers through several DAOs. checkForUpdates hands the parsed File list to a
 * SyncDoneListener. load then splits that list into pending and up-to-date files, merges cube
 * fragments, and builds blocks through createBloco, createBlocoOthers, createMetadataGrupo and
 * createGrupo; loadUserFirstAccess builds a single download block for a first login instead.
 * Grouping changes the shared File objects in place (group back-reference, fragments, some names),
 * so the built groups and the caller's lists hold the same File instances.
 */
package com.telrenor.gisagri.dao;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Workflow.WorkflowProcessoMapaDAO;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileInfo;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.GrupoUnidadeGestao;
import com.telrenor.gisagri.models.SyncCenter.Bloco;
import com.telrenor.gisagri.models.SyncCenter.Grupo;
import com.telrenor.gisagri.sync.BaseSync;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.DateDeserializer;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.Extentions;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SyncCenterDAO {

    /**
     * Callback contract for checkForUpdates: onFailureCallBack carries an error text, and
     * onSuccessCallBack carries the list of files the server reported.
     */
    public interface SyncDoneListener {
        void onFailureCallBack (String message);
        void onSuccessCallBack(ArrayList<File> files);
    }

    /**
     * Requests server metadata and then editable-group data on one GisagriMobile object. Its
     * single fail listener only logs, and the method returns nothing, so callers get no signal of
     * success or failure.
     */
    public void syncMetadados(final Context context) {
        try {
            GisagriMobile gisagriMobile = new GisagriMobile();
            gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                @Override
                public void onFail(String error, int requestCode) {
                    Log.d(getClass().getSimpleName(), error);

                }
            });
            // This handler is set right before syncMetadata(), and a different one is set before
            // syncMetadataEdits(), so the order of set and call decides which handler processes
            // which answer.
            gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                @Override
                public void onSuccess(Object result, int requestCode) {
                    try {
                        UserPreferenceDAO preferenceDAO = new UserPreferenceDAO();
                        ColunasCubosDAO colunasCubosDAO = new ColunasCubosDAO();
                        MapaDAO mapaDAO = new MapaDAO();
                        BasemapDAO basemapDAO = new BasemapDAO();
                        RelMapaUsuarioDAO relMapaUsuarioDAO = new RelMapaUsuarioDAO();
                        RelMapaCubosDAO relMapaCubosDAO = new RelMapaCubosDAO();
                        WorkflowProcessoMapaDAO relProcessoMapaDAO = new WorkflowProcessoMapaDAO();
                        RelRuntimeBasemapDAO relMapaBasemapDAO = new RelRuntimeBasemapDAO();

                        // getJSONArray and getJSONObject throw when a key is missing, so
                        // "user_preferences", "maps", "basemaps", "relationship" and "cubos" are
                        // required. A missing one jumps to the catch below and leaves the writes
                        // already done in place.
                        JSONObject jsonObj = new JSONObject(result.toString());

                        preferenceDAO.insert(jsonObj.getJSONArray("user_preferences"));
                        mapaDAO.checkActiveMaps(jsonObj.getJSONArray("maps"));
                        basemapDAO.checkActiveBasemaps(jsonObj.getJSONArray("basemaps"));

                        // Inside "relationship" each array is optional: has() skips absent keys,
                        // so a response without "map_cubo", for example, leaves that relationship
                        // untouched.
                        if (jsonObj.getJSONObject("relationship").has("map_user")) {
                            relMapaUsuarioDAO.insertUpdateRelRuntimeUsuario(jsonObj.getJSONObject("relationship").getJSONArray("map_user"));
                        }

                        if (jsonObj.getJSONObject("relationship").has("map_cubo")) {
                            relMapaCubosDAO.insertUpdateRelCuboMapa(jsonObj.getJSONObject("relationship").getJSONArray("map_cubo"));
                        }

                        if (jsonObj.getJSONObject("relationship").has("map_basemap")) {
                            relMapaBasemapDAO.insertUpdateRelMapaBasemap(jsonObj.getJSONObject("relationship").getJSONArray("map_basemap"));
                        }

                        if (jsonObj.getJSONObject("relationship").has("map_workflow")) {
                            //salva relacionamento de processo com o mapa
                            relProcessoMapaDAO.insertUpdateRelWorkflowProcessoMapa(jsonObj.getJSONObject("relationship").getJSONArray("map_workflow"));
                        }

                        if (jsonObj.getJSONObject("cubos").has("columns")) {
                            colunasCubosDAO.insertUpdateColunaCubo(jsonObj.getJSONObject("cubos").getJSONArray("columns"));
                        }

                        // Reached only when every write above succeeded; any exception skips this
                        // log step.
                        BaseSync.syncLog();

                    } catch (Exception e) {
                        ExceptionManager.manageException(this.getClass().getSimpleName(), "syncMetadados -> setOnSuccessListener", e);
                        e.printStackTrace();
                    }
                }
            });
            gisagriMobile.syncMetadata();


            // Handler for syncMetadataEdits(): the raw answer text goes to manageEditaveis, and
            // any error is reported under the BaseSync tag.
            gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                @Override
                public void onSuccess(Object result, int requestCode) {
                    try {
                        // Atualiza as edições
                        Database.TABLE_GIS_GRP_EDIT_RUNTIME.manageEditaveis(context, result.toString(), false);
                    } catch (Exception e) {
                        ExceptionManager.manageException("BaseSync", "syncGeodatabaseEdits", e);
                    }
                }
            });
            gisagriMobile.syncMetadataEdits();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for its list of syncable files and reports it to syncDoneListener.
     * onSuccessCallBack receives the same list instance that the success handler fills, and it
     * runs once gisagriMobile.checkForUpdates() returns without throwing. A parse error inside the
     * handler is only printed, so the caller then gets whatever the list holds.
     */
    public void checkForUpdates(final SyncDoneListener syncDoneListener) {
        try{
            final ArrayList<File> files = new ArrayList<>();

            GisagriMobile gisagriMobile = new GisagriMobile();
            gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                @Override
                public void onFail(String error, int requestCode) {
                    syncDoneListener.onFailureCallBack(error);
                }
            });

            // ------> Centro de Sincronização
            gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                @Override
                public void onSuccess(Object result, int requestCode) {
                    try {
                        // Date fields of File are read through DateDeserializer rather than Gson's
                        // default date handling; the answer text must be a JSON array of File
                        // objects.
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                        File[] fileList = gson.fromJson(result.toString(), File[].class);

                        // Preenche a lista com os arquivos retornados pelo servelet
                        files.addAll(Arrays.asList(fileList));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Chamada para o servelet
            gisagriMobile.checkForUpdates();

            // Envia os arquivos de volta para a tela do centro de sincronização
            syncDoneListener.onSuccessCallBack(files);

        } catch (Exception e){
            e.printStackTrace();
            // An exception thrown while setting up or calling the request reaches the caller as a
            // failure carrying its message, which may be null.
            syncDoneListener.onFailureCallBack(e.getMessage());
        }
    }

    /**
     * Builds the sync center blocks in this order: pending updates (or, when nothing is pending,
     * an info block with the last sync time), then "others" with editable layers, then files
     * already up to date. Blocks without groups are left out.
     */
    public ArrayList<Bloco> load(ArrayList<File> filesFromServer){
        ArrayList<Bloco> blocos = new ArrayList<>();

        //Separa os arquivos atualizados dos não atualizados
        ArrayList<File> needToUpdatefiles = new ArrayList<>();
        ArrayList<File> updatedFiles = new ArrayList<>();

        FileDAO fileDAO = new FileDAO();
        // checkNeedsUpdate fills the two empty lists as out parameters, and every later step reads
        // them, so it has to run first.
        fileDAO.checkNeedsUpdate(filesFromServer, updatedFiles, needToUpdatefiles);

        // Busca os fragmentos
        createFileFragments(updatedFiles);
        // Merges same-named cube files into one entry per list before anything is counted. For
        // example, three "Vendas" cube files in needToUpdatefiles become one entry with two
        // fragments, so the pending count below counts them once.
        createFileFragments(needToUpdatefiles);

        // A configuração do bloco de atualização é um pouco mais complexa
        // Possui grupos com filho
        if(!needToUpdatefiles.isEmpty()) {
            // The pending block carries the file count in its name. When containsMetadata finds a
            // metadata type, it also gets the metadata groups built with isUpdated false.
            // createBloco can still return no groups, for instance when only basemaps that
            // canUpdateBasemap rejects are pending, hence the check before adding.
            Bloco blocoUpdates = createBloco(GISagriApplication.getAppContext().getString(R.string.atualizacoes_pendentes), needToUpdatefiles, true, Bloco.BlocoType.NEED_TO_UPDATE, containsMetadata(needToUpdatefiles) ? createMetadataGrupo(needToUpdatefiles, updatedFiles, false) : null);
            if (blocoUpdates.getGrupos().size() > 0)//verifica se existe algum grupo
                blocos.add(blocoUpdates);
        } else {
            // With nothing pending, an INFO block without search shows the time of the most recent
            // file log entry instead.
            Bloco blocoInfo = new Bloco() {
                {
                    FileLogDAO fileLogDAO = new FileLogDAO();
                    FileLog logs = fileLogDAO.getLastUpdated();
                    String ultimaAtualizacao = Extentions.formatTextLastSync(logs.getUpdateDate());
                    setName(ultimaAtualizacao);
                    isShowSearch(false);
                    setType(Bloco.BlocoType.INFO);
                }
            };
            blocos.add(blocoInfo);
        }
        // Always built, but kept only when the logged user has downloaded edit groups.
        Bloco blocoOthers = createBlocoOthers();
        if (!blocoOthers.getGrupos().isEmpty()) {
            blocos.add(blocoOthers);
        }

        if(!updatedFiles.isEmpty()) {
            // The up-to-date block has no count in its name (needConcatFilesCount is false) and
            // uses the metadata groups built with isUpdated true; both lists are passed again
            // because createMetadataGrupo merges them.
            Bloco blocoAtualizados = createBloco(GISagriApplication.getAppContext().getString(R.string.atualizados), updatedFiles, false, Bloco.BlocoType.UPDATED, containsMetadata(updatedFiles) ? createMetadataGrupo(needToUpdatefiles, updatedFiles, true) : null);

            if (blocoAtualizados.getGrupos().size() > 0) {  //verifica se existe algum grupo
                blocos.add(blocoAtualizados);
            }
        }

        return blocos;
    }

    /**
     * Builds the first-access view: a single NEED_TO_UPDATE block holding the server's files
     * sorted into groups, or an INFO error block when no file fits any group.
     */
    public ArrayList<Bloco> loadUserFirstAccess(final ArrayList<File> filesFromServer){
        ArrayList<Bloco> blocos = new ArrayList<>();

        Bloco downloadBloc = new Bloco(){
            {
                setName(GISagriApplication.getAppContext().getString(R.string.gisagri_first_use_download_title));
                setGrupos(new ArrayList<Grupo>());
                setType(Bloco.BlocoType.NEED_TO_UPDATE);

                // Multiclient mode makes one group per GrupoUnidadeGestao returned by
                // getGrupoUnidadeGestaoByPreferences, instead of one group per file type.
                if(CheckTools.isMulticlient()) {

                    GrupoUnidadeGestaoDAO grupoUnidadeGestaoDAO = new GrupoUnidadeGestaoDAO();
                    List<GrupoUnidadeGestao> grupoUnidadeGestaoList = grupoUnidadeGestaoDAO.getGrupoUnidadeGestaoByPreferences();
                    for (final GrupoUnidadeGestao grupoUnidadeGestao : grupoUnidadeGestaoList) {
                        // These client groups add files directly, so unlike createGrupo they
                        // neither set the file's group back-reference nor rename LOCALIDADE_DB
                        // files.
                        Grupo grupo = new Grupo(){
                            {
                                setName(String.format(GISagriApplication.getAppContext().getString(R.string.gisagri_metadata_client),grupoUnidadeGestao.getDcrGrupoUnidadeGestao()));
                                setFiles(new ArrayList<File>());
                                setIcon(getSyncIcon(File.Type.METADADO_DB));
                                for (File file : filesFromServer) {
                                    // A file joins a client group when it is one of these five
                                    // types and its filter equals the group's code; a file with a
                                    // null filter joins no client group.
                                    if ((file.getType() == File.Type.METADADO_DB || file.getType() == File.Type.PANORAMA || file.getType() == File.Type.CERCAS_VIRTUAIS || file.getType() == File.Type.WORKFLOW || file.getType() == File.Type.LOCALIDADE_DB) && file.getFilter() != null && file.getFilter().equals(grupoUnidadeGestao.getCdGrupoUnidadeGestao())) {
                                        getFiles().add(file);
                                    }
                                }
                            }
                        };
                        if (!grupo.getFiles().isEmpty())
                            getGrupos().add(grupo);
                    }

                } else {
                    // Single-client mode groups by type. Here LOCALIDADE_DB files join the
                    // metadata group, and createGrupo renames them.
                    Grupo grupoMetadados = createGrupo(GISagriApplication.getAppContext().getString(R.string.metadados), filesFromServer, false, File.Type.METADADO_DB, File.Type.LOCALIDADE_DB);
                    Grupo grupoInsights = createGrupo(GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights), filesFromServer, false, File.Type.PANORAMA);
                    Grupo grupoGeofence = createGrupo(GISagriApplication.getAppContext().getString(R.string.geofence_name), filesFromServer, false, File.Type.CERCAS_VIRTUAIS);
                    Grupo grupoWorkflow = createGrupo(GISagriApplication.getAppContext().getString(R.string.workflow), filesFromServer, false, File.Type.WORKFLOW);

                    if(!grupoMetadados.getFiles().isEmpty())
                        getGrupos().add(grupoMetadados);
                    if(!grupoInsights.getFiles().isEmpty())
                        getGrupos().add(grupoInsights);
                    if(!grupoGeofence.getFiles().isEmpty())
                        getGrupos().add(grupoGeofence);
                    if(!grupoWorkflow.getFiles().isEmpty())
                        getGrupos().add(grupoWorkflow);
                }
                // Routes are grouped in both modes, after the metadata groups.
                Grupo grupoRotas = createGrupo(GISagriApplication.getAppContext().getString(R.string.rota), filesFromServer, false, File.Type.ROTA);
                if(!grupoRotas.getFiles().isEmpty())
                    getGrupos().add(grupoRotas);
            }
        };

        // No group at all means nothing offered by the server fits this first download, so the
        // error message block takes the place of the download block.
        if(downloadBloc.getGrupos().isEmpty()){
            Bloco blocoErro = new Bloco(){
                {
                    setName(GISagriApplication.getAppContext().getString(R.string.primeiro_acesso_erro));
                    setGrupos(new ArrayList<Grupo>());
                    setType(Bloco.BlocoType.INFO);
                }
            };
            blocos.add(blocoErro);

        } else {
            blocos.add(downloadBloc);
        }

        return blocos;
    }


    /**
     * Builds a block from the given groups plus route, map, basemap and cube groups taken from
     * filesFromServer. The anonymous Bloco's initializer reads the method parameters, so they must
     * stay effectively final.
     */
    public Bloco createBloco(String nomeBloco, ArrayList<File> filesFromServer, boolean needConcatFilesCount, Bloco.BlocoType blocoType, ArrayList<Grupo>  gruposBloco){
        return new Bloco(){
            {
                setName(nomeBloco);
                setGrupos(new ArrayList<Grupo>());
                setType(blocoType);

                // Counts what the user sees: a group with children adds one per file, and a group
                // without children adds 1. For example, a metadata group of 3 files (no children)
                // plus a map group of 2 files gives 1 + 2 = 3, so the name becomes "name (3)".
                int filesCount = 0;

                //Preencho o bloco com os metadados dos clientes
                if(gruposBloco != null && !gruposBloco.isEmpty()) {

                    for (Grupo g : gruposBloco) {
                        if(!g.getFiles().isEmpty()) {
                            if (g.hasChildren()) {
                                filesCount += g.getFiles().size();
                            } else {
                                filesCount +=1;
                            }
                        }

                    }
                    // Every supplied group is added, empty ones included, although only non-empty
                    // ones were counted above.
                    getGrupos().addAll(gruposBloco);
                }

                // Route groups have no children, so they count as 1 however many route files they
                // hold.
                Grupo grupoRotas = createGrupo(GISagriApplication.getAppContext().getString(R.string.rota), filesFromServer, false, File.Type.ROTA);
                Grupo grupoMapas = createGrupo(GISagriApplication.getAppContext().getString(R.string.download_no_maps_title), filesFromServer, true, File.Type.MAPA);
                Grupo grupoBasemaps = createGrupo(GISagriApplication.getAppContext().getString(R.string.mapabase), filesFromServer, true, File.Type.BASEMAP);
                // LOCALIDADE_DB files also land in the cube group; its icon still comes from CUBO,
                // the first type given.
                Grupo grupoCubos = createGrupo(GISagriApplication.getAppContext().getString(R.string.contextmenu_item_cubo), filesFromServer, true, File.Type.CUBO, File.Type.LOCALIDADE_DB);

                if(!grupoRotas.getFiles().isEmpty()) {
                    getGrupos().add(grupoRotas);
                    if (grupoRotas.hasChildren()) {
                        filesCount += grupoRotas.getFiles().size();
                    } else {
                        filesCount +=  1;
                    }
                }
                if(!grupoMapas.getFiles().isEmpty()) {
                    getGrupos().add(grupoMapas);
                    if (grupoMapas.hasChildren()) {
                        filesCount += grupoMapas.getFiles().size();
                    } else {
                        filesCount +=  1;
                    }
                }
                if(!grupoBasemaps.getFiles().isEmpty()) {
                    getGrupos().add(grupoBasemaps);
                    if (grupoBasemaps.hasChildren()) {
                        filesCount += grupoBasemaps.getFiles().size();
                    } else {
                        filesCount +=  1;
                    }
                }

                if(!grupoCubos.getFiles().isEmpty()) {
                    getGrupos().add(grupoCubos);
                    if(grupoCubos.hasChildren()){
                        filesCount += grupoCubos.getFiles().size();
                    } else {
                        filesCount +=  1;
                    }
                }
                // In load only the pending block asks for this suffix.
                if(needConcatFilesCount)
                    this.setName(String.format("%s (%s)", getName(), filesCount));
            }
        };
    }

    /**
     * Builds the OTHERS block from the edit groups already downloaded for the logged user. The
     * block has no group when there are none, which load relies on to drop it.
     */
    public Bloco createBlocoOthers(){
        return new Bloco(){
            {
                setName(GISagriApplication.getAppContext().getString(R.string.outros));
                setGrupos(new ArrayList<Grupo>());
                setType(Bloco.BlocoType.OTHERS);

                // Camadas Editaveis
                final List<GrupoEdicao> grupoEdicaos = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getAllGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());
                if(!grupoEdicaos.isEmpty()){
                    getGrupos().add(new Grupo(){
                        {
                            setName(GISagriApplication.getAppContext().getString(R.string.listedits));
                            setFiles(new ArrayList<File>());
                            setIcon(getSyncIcon(File.Type.EDITAVEIS));
                            hasChildren(true);

                            setAlwaysSync(true);

                            for(GrupoEdicao g : grupoEdicaos){
                                // Each edit group becomes a synthetic File: its id is the edit
                                // group code, its size is fixed at 1, it is marked up to date, and
                                // setGrupo(this) points it at this anonymous Grupo.
                                getFiles().add(new File()
                                        .setId(String.valueOf(g.getCdGrpEdit()))
                                        .setName(g.getNmGrpEdit())
                                        .setType(File.Type.EDITAVEIS)
                                        .setUrl(g.getUrlFService())
                                        .setGrupo(this)
                                        .setInfo(new FileInfo()
                                                .setSize(1L))
                                        .isUptodate(true));
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Collects every file from filesFromServer whose type is in types into a new group. At least
     * one type must be given, since getSyncIcon reads the first one. The chosen File objects are
     * changed in place: each gets this group as its group, and LOCALIDADE_DB files get a fixed
     * display name.
     */
    public Grupo createGrupo(String nomeGrupo, ArrayList<File> filesFromServer, boolean hasChildren, File.Type ... types){
        return new Grupo(){
            {
                setName(nomeGrupo);
                setFiles(new ArrayList<File>());
                hasChildren(hasChildren);
                setIcon(getSyncIcon(types));

                for(File f : filesFromServer){
                    for(File.Type type: types){
                        if(f.getType() == type) {
                            // Basemaps join only when canUpdateBasemap allows them; no other type
                            // is filtered.
                            if(type != File.Type.BASEMAP || canUpdateBasemap(f)) {
                                if (f.getType() == File.Type.LOCALIDADE_DB){
                                    f.setName(GISagriApplication.getAppContext().getString(R.string.metadata_cubo));
                                }
                                getFiles().add(f);
                                // The same File can pass through several createGrupo calls (in
                                // load, both metadata calls and both createBloco calls can see
                                // it), and the last group built wins this back-reference.
                                f.setGrupo(this);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Allows a basemap when a local copy has a file log in state UPDATED, OUTDATED or ERROR. In
     * every other case, including no local copy or no log, existsRelationshipWithMapAndCurrentUser
     * decides.
     */
    private boolean canUpdateBasemap(File basemap) {

        // The local lookup uses the composite key of id, type name and filter text, passing null
        // when the filter is null.
        File basemapStorage = Database.TABLE_FILE.getFileByCompositeKey(basemap.getId(), basemap.getType().toString(), basemap.getFilter() == null ? null : basemap.getFilter().toString());

        boolean existsRelation = false;

        if (basemapStorage != null) {

            FileLog fileLog = Database.TABLE_FILE_LOG.getFileLog(basemapStorage);

            if (fileLog != null && (fileLog.getStatus() == FileLog.LogStatus.UPDATED || fileLog.getStatus() == FileLog.LogStatus.OUTDATED || fileLog.getStatus() == FileLog.LogStatus.ERROR )) {
                existsRelation = true;
            } else {
                // Long.valueOf needs a numeric basemap id; a non-numeric one throws
                // NumberFormatException out of this method, here and in the branch below.
                existsRelation = Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(basemap.getId()));
            }

        } else{
            existsRelation = Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(basemap.getId()));
        }

        return existsRelation;
    }


    /**
     * Returns true at the first file of a metadata type. Because && binds tighter than ||, the
     * test reads: (multiclient and one of five types) or METADADO_DB or LOCALIDADE_DB. So a
     * PANORAMA file counts only in multiclient mode, while METADADO_DB counts in both. An empty
     * list gives false.
     */
    private boolean containsMetadata(ArrayList<File> files){
        boolean result = true;

        for(File f : files){
            if (CheckTools.isMulticlient() && (f.getType() == File.Type.METADADO_DB || f.getType() == File.Type.PANORAMA || f.getType() == File.Type.CERCAS_VIRTUAIS || f.getType() == File.Type.WORKFLOW || f.getType() == File.Type.LOCALIDADE_DB) ||
                    (f.getType() == File.Type.METADADO_DB || f.getType() == File.Type.LOCALIDADE_DB)) {
                return result;
            }
        }
        // Reaching here means no file matched.
        result = false;
        return result;
    }

    /**
     * Builds metadata groups from both lists at once, with isUpdated choosing which files each
     * group keeps. Multiclient mode makes one group per GrupoUnidadeGestao of the logged user;
     * single-client mode makes one group per metadata type.
     */
    private ArrayList<Grupo> createMetadataGrupo(ArrayList<File> needUpdateFiles, ArrayList<File> updatedFiles, boolean isUpdated){

        ArrayList<Grupo> gruposEdit = new ArrayList<>();
        final ArrayList<File> allMetadataFiles = new ArrayList<>();

        //Cria uma cópia dos dois array's
        allMetadataFiles.addAll((ArrayList<File>)needUpdateFiles.clone());
        // ArrayList.clone is shallow, so the merged list holds the same File objects as the input
        // lists, and changes made to them through createGrupo show everywhere.
        allMetadataFiles.addAll((ArrayList<File>)updatedFiles.clone());

        if(CheckTools.isMulticlient()) {

            GrupoUnidadeGestaoDAO grupoUnidadeGestaoDAO = new GrupoUnidadeGestaoDAO();
            List<GrupoUnidadeGestao> grupoUnidadeGestaoList = grupoUnidadeGestaoDAO.getGrupoUnidadeGestaoByLoggedUser();
            for (final GrupoUnidadeGestao grupoUnidadeGestao : grupoUnidadeGestaoList) {
                Grupo grupo = new Grupo() {
                    {
                        setName(String.format(GISagriApplication.getAppContext().getString(R.string.gisagri_metadata_client),grupoUnidadeGestao.getDcrGrupoUnidadeGestao()));
                        setFiles(new ArrayList<File>());
                        setIcon(getSyncIcon(File.Type.METADADO_DB));
                        hasChildren(false);
                        for (File file : allMetadataFiles) {
                            // LOCALIDADE_DB is not among these types, so in multiclient mode such
                            // files stay out of client groups and are picked up by the cube group
                            // in createBloco.
                            if(((file.getType() == File.Type.METADADO_DB || file.getType() == File.Type.PANORAMA || file.getType() == File.Type.CERCAS_VIRTUAIS || file.getType() == File.Type.WORKFLOW) && file.getFilter() != null && file.getFilter().equals(grupoUnidadeGestao.getCdGrupoUnidadeGestao()))) {

                                // For the up-to-date block, a client group keeps only its first
                                // up-to-date WORKFLOW file and stops scanning there, so it holds
                                // at most one file. For example, client files [METADADO_DB up to
                                // date, WORKFLOW up to date] give a group holding just the
                                // workflow.
                                if (isUpdated && file.getType() == File.Type.WORKFLOW && file.isUptodate()) {
                                    setAlwaysSync(true);
                                    getFiles().add(file);
                                    break;
                                } else if(!file.isUptodate() && !isUpdated) {
                                    // For the pending block, every out-of-date file of the client
                                    // is kept, and the group becomes always-sync as soon as one of
                                    // them is a workflow; up-to-date files are skipped.
                                    if (!isAlwaysSync() && file.getType() == File.Type.WORKFLOW) {
                                        setAlwaysSync(true);
                                    }
                                    getFiles().add(file);
                                }
                            }
                        }
                    }
                };

                if(!grupo.getFiles().isEmpty())
                    gruposEdit.add(grupo);
            }

            // Client groups are ordered by Grupo's own compareTo; groups left empty were already
            // dropped.
            Collections.sort(gruposEdit);

        } else {

            // Files are not split by up-to-date state here, so a group can mix both states. For
            // example, the pending metadata group also holds METADADO_DB files that are already up
            // to date.
            Grupo grupoMetadados = createGrupo(GISagriApplication.getAppContext().getString(R.string.metadados), allMetadataFiles , false, File.Type.METADADO_DB);
            Grupo grupoInsights = createGrupo(GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights), allMetadataFiles , false, File.Type.PANORAMA);
            Grupo grupoGeofence = createGrupo(GISagriApplication.getAppContext().getString(R.string.geofence_name), allMetadataFiles , false, File.Type.CERCAS_VIRTUAIS);
            Grupo grupoWorkflow = createGrupo(GISagriApplication.getAppContext().getString(R.string.workflow), allMetadataFiles , false, File.Type.WORKFLOW);

            // The metadata group is always-sync and goes into both blocks; insights, geofence and
            // workflow groups go only into the up-to-date block.
            if(!grupoMetadados.getFiles().isEmpty()){
                grupoMetadados.setAlwaysSync(true);
                gruposEdit.add(grupoMetadados);
            }

            if(!grupoInsights.getFiles().isEmpty() && isUpdated)
                gruposEdit.add(grupoInsights);

            if(!grupoGeofence.getFiles().isEmpty() && isUpdated)
                gruposEdit.add(grupoGeofence);

            if(!grupoWorkflow.getFiles().isEmpty() && isUpdated)
                gruposEdit.add(grupoWorkflow);
        }

        return gruposEdit;
    }

    // Se o número de segmentos for igual ou maior que 1, o arquivo terá segmentos
    private void createFileFragments(ArrayList<File> files) {
        // The first cube file in the list with a given name keeps the later ones that have the
        // same name and a different id as its fragments, and those fragments are removed from the
        // list. For example, [X cube "R" id 1, M map, Y cube "R" id 2] becomes [X, M] with
        // X.fragments = [Y].
        try {
            // The loop re-reads files.size() on each pass, so it keeps working as removeAll
            // shrinks the list, and a removed fragment is never visited as a master.
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);

                if (file.getType() == File.Type.CUBO) {
                    for (final File f : files) {
                        if (f.getType() == File.Type.CUBO) {
                            // The different id stops a file from becoming its own fragment.
                            // getFragments() must already be non-null, because add runs before the
                            // null check below.
                            if (!file.getId().equals(f.getId())) {
                                if (file.getName().equals(f.getName())) {
                                    file.getFragments().add(f);
                                }
                            }
                        }
                    }
                    if (file.getFragments() != null && file.getFragments().size() > 0)
                        files.removeAll(file.getFragments());
                }
            }
        } catch (Exception e) {
            // On error the list is left partly merged and the exception is only reported.
            ExceptionManager.manageException(this.getClass().getName(), "createFileFragments", e);
        }
    }

    /* ------------------------------------------------------------------------
     * ----------------  Ícone de cada Tipo de Sincronização ------------------
     * ------------------------------------------------------------------------ */
    public static int getSyncIcon(File.Type ... type){

        // Only the first type picks the icon; LOCALIDADE_DB and any type without a case give 0. An
        // empty array throws ArrayIndexOutOfBoundsException, and a null first element makes the
        // switch throw NullPointerException.
        int icone = 0;

        switch (type[0])
        {
            case METADADO_DB:
                //metadados
                icone = R.drawable.icon_sync_metadata;
                break;
            case LOCALIDADE_DB:
                //metadados
                icone = 0;
                break;
            case BASEMAP:
                //basemap
                icone = R.drawable.icon_sync_basemap;
                break;
             case CUBO:
                //cubos
                icone = R.drawable.icon_sync_report;
                break;
            case MAPA:
                //runtime
                icone = R.drawable.icon_map_runtime;
                break;
            case ROTA:
                //rotas
                icone = R.drawable.icon_sync_route;
                break;
            case PANORAMA:
                //panoramas
                icone = R.drawable.icon_sync_panorama;
                break;
            case CERCAS_VIRTUAIS:
                icone = R.drawable.icon_sync_geofence;
                break;
            case WORKFLOW:
                //workflow
                icone = R.drawable.icon_map_workflow;
                break;
            case EDITAVEIS:
                icone = R.drawable.icon_map_editavel;
                break;
            default:
                break;
        }

        return icone;
    }

}
