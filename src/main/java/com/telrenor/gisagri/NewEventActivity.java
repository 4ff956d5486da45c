/*
 * Collects the attributes of a geometry drawn on a map and stores it as an event with its
 * coordinates and image attachments. Intent extras supply the points, geometry type, measured
 * value, map, spatial reference code, an intersecting project code and a unit code, and onCreate
 * uses them to preselect values in spinners filled from Database tables. Attachments come from the
 * camera or a gallery chooser through onActivityResult, are kept as absolute paths in anexos, and
 * are drawn as thumbnails by addImage. saveEvento inserts the Evento, then one Geometria row per
 * point projected to WGS84 and one Anexo row per path. fileUri links attachImageFromCamera to
 * onActivityResult and is kept across recreation.
 */
package com.telrenor.gisagri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.tools.DrawAndMeasureTool;
import com.telrenor.gisagri.models.Anexo;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.models.Projeto;
import com.telrenor.gisagri.models.Regiao;
import com.telrenor.gisagri.models.TipoEvento;
import com.telrenor.gisagri.models.UnidadeMedida;
import com.telrenor.gisagri.utils.DatePickerFragment;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ImageUtils;
import com.telrenor.gisagri.utils.TimePickerFragment;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The form has region, project, event type and unit spinners, name, description, measured-value
 * and date fields, and two buttons: one to attach an image and one to save.
 */
public class NewEventActivity extends AppCompatActivity {


    /**
     * Request code for the camera intent; onActivityResult uses it to tell a photo capture apart
     * from a gallery pick (SELECT_PICTURE, 1).
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Output Uri given to the camera as EXTRA_OUTPUT; onActivityResult reads it back to find the
     * photo, so it has to survive recreation through onSaveInstanceState.
     */
    private Uri fileUri;
    private static final int SELECT_PICTURE = 1;
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private static final String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * Subfolder of FileManager's current work folder where camera photos are created and gallery
     * picks are copied.
     */
    private static final String FOLDER_ANEXO_NAME = "Anexos";

    /**
     * Lists that back the spinner adapters; projetos is replaced each time the region selection
     * changes.
     */
    private List<Projeto> projetos;
    private List<Regiao> regioes;
    private List<UnidadeMedida> unidades;
    private List<TipoEvento> tpsEvento;

    /**
     * Inside this class an unqualified RESULT_OK means this field (1), not Activity.RESULT_OK
     * (-1). That is why onActivityResult writes Activity.RESULT_OK for results from the camera and
     * gallery. Callers get 1 after a save and 0 after leaving through Up.
     */
    public static int RESULT_OK = 1;
    public static int RESULT_NO_SAVE = 0;
    /**
     * Extra keys that onCreate reads. A missing geometry type leaves TPGEO null, so TPGEO.equals
     * throws, the catch in onCreate logs it, and the rest of the form setup does not run.
     */
    public static String PARAM_EVENTO_PTOS = "ptos";
    public static String PARAM_EVENTO_TP_GEOMETRIA = "tpGeometria";
    public static String PARAM_EVENTO_VLR_MENSURADO = "vlrMensurado";
    public static String PARAM_EVENTO_MAP = "map";
    public static String PARAM_EVENTO_SR = "sr";
    public static String PARAM_EVENTO_PRJ = "projIntersect";
    public static String PARAM_EVENTO_UND = "unidMed";

    /**
     * Points in the spatial reference identified by sr; saveEvento projects each one to WGS84
     * before storing it.
     */
    private ArrayList<Point> pontos;
    /**
     * Unit code from the caller, or 0 when the extra is absent. Only values above 0 are used to
     * look up a matching unit row.
     */
    private Integer unidMedida;
    private GISagriMap map;
    private int sr;
    /**
     * Absolute paths of attached images in the order they were added. The last entry is what
     * addImage draws, and every entry becomes an Anexo row on save.
     */
    private List<String> anexos = new LinkedList<>();

    /**
     * saveEvento parses the date field with this pattern, so text written by getDateFormated must
     * match it, e.g. "DD/MM/YYYY - HH:mm" with two-digit parts; text that does not match throws
     * ParseException, and saveEvento's catch handles it.
     */
    private SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy - HH:mm", new Locale("pt", "BR"));

    private DatePickerDialog dlgDate = null;
    /**
     * Path of the thumbnail that was long-pressed, held while the delete confirmation dialog is
     * open and cleared by either button.
     */
    private String pathImgSelect = null;
    /**
     * Geometry type code. "LIN" and "POL" choose the linear or area unit defaults and filter the
     * event types; any other value leaves the unit selection at index 0.
     */
    private String TPGEO = null;
    /**
     * Fallback unit names, compared case-insensitively with getDcrUnidadeMedida when the caller's
     * unit code matches no row.
     */
    protected String DEFAULT_DCR_UNID_MEDIDA_AREA = "Hectares";
    protected String DEFAULT_ABREV_UNID_MEDIDA_AREA = "HA";
    protected String DEFAULT_DCR_UNID_MEDIDA_LIN = "Metros";
    protected String DEFAULT_ABREV_UNID_MEDIDA_LIN = "m";

    /**
     * Code of the project the drawing intersects. getIntExtra turns an absent extra into 0, and
     * every check treats values that are not positive as "no project".
     */
    private Integer cdProjetoIntersect = null;

    /**
     * Reads the extras, fills and preselects the spinners, and wires the date field and both
     * buttons. All of it runs inside one try, so an exception stops the remaining setup and is
     * only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may cause this activity to be destroyed while the photo is taken.
        // Restoring fileUri here lets onActivityResult find the captured file afterwards.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_new_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            Intent intent = getIntent();
            pontos = (ArrayList<Point>) intent
                    .getSerializableExtra(NewEventActivity.PARAM_EVENTO_PTOS);
            TPGEO = intent
                    .getStringExtra(NewEventActivity.PARAM_EVENTO_TP_GEOMETRIA);
            double vlrMensurado = intent.getDoubleExtra(NewEventActivity.PARAM_EVENTO_VLR_MENSURADO, 0);
            map = (GISagriMap) intent
                    .getSerializableExtra(NewEventActivity.PARAM_EVENTO_MAP);
            sr = intent.getIntExtra(NewEventActivity.PARAM_EVENTO_SR, 0);
            // 0 is the default when the caller passes no project, which the later checks read as
            // "none".
            cdProjetoIntersect = intent.getIntExtra(NewEventActivity.PARAM_EVENTO_PRJ, 0);
            unidMedida = intent.getIntExtra(NewEventActivity.PARAM_EVENTO_UND, 0);

            final EditText edtxtData = (EditText) findViewById(R.id.nevt_edt_dt_med);
            edtxtData.setText(getDateFormated());
            // With no key listener the keyboard cannot edit the date, so it changes only through
            // the picker dialogs opened by the click below.
            edtxtData.setKeyListener(null);
            edtxtData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The time picker is shown first and the date picker second, so the date
                    // dialog sits on top and the user picks the date and then the time. Both are
                    // bound to the same field through setDateTime.
                    DialogFragment timeFragment = new TimePickerFragment().setDateTime(edtxtData);
                    timeFragment.show(getSupportFragmentManager(), "timePicker");
                    DialogFragment dateFragment = new DatePickerFragment().setDateTime(edtxtData);
                    dateFragment.show(getSupportFragmentManager(), "datePicker");
                }
            });

            final Activity activity = this;

            final Spinner spUnidadeMedida = (Spinner) findViewById(R.id.nevt_sp_und_mdd);

            final Spinner spProjeto = (Spinner) findViewById(R.id.evt_spn_prj);
            final Spinner spRegiao = (Spinner) findViewById(R.id.evt_spn_reg);
            final Spinner spTpEvento = (Spinner) findViewById(R.id.evt_spn_tpevt);
            TextView txtValorMensurado = (TextView) findViewById(R.id.nevt_et_vlr_msd);
            // Formatted in the default locale, so 12.5 shows as "12.500" or "12,500". saveEvento
            // parses it back with NumberFormat.getNumberInstance() in the same locale.
            txtValorMensurado.setText(String.format("%.3f", vlrMensurado));

            unidades = Database.TABLE_CFG_UNIDADE_MEDIDA.getAllUnidadeMedida();
            ArrayAdapter<UnidadeMedida> spAdpUnMedida = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, unidades);
            spAdpUnMedida.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spUnidadeMedida.setAdapter(spAdpUnMedida);

            UnidadeMedida u;
            int posEncontrado = -1;
            int idx;
            // First pass for lines: a row whose description equals the abbreviation of unidMedida
            // is remembered, but the scan goes on, while a match on the plural or singular
            // Portuguese name stops it. Example: abbreviation at index 2 and plural at index 4
            // gives 4; an abbreviation match alone keeps the last such index.
            if (TPGEO.equals("LIN")) {
                // Buscar indice DA UNIDADE EQUIVALENTE
                for (idx = 0; idx < unidades.size(); idx++) {
                    u = unidades.get(idx);
                    if ((unidMedida != null) && (unidMedida > 0)) {
                        if (u.getDcrUnidadeMedida().equalsIgnoreCase(DrawAndMeasureTool.getAbr(unidMedida))) {
                            posEncontrado = idx;
                        }
                        if ((u.getDcrUnidadeMedida().equalsIgnoreCase(DrawAndMeasureTool.getUnPtBr(unidMedida))) ||
                                (u.getDcrUnidadeMedida().equalsIgnoreCase(DrawAndMeasureTool.getUnSingPtBr(unidMedida)))) {
                            posEncontrado = idx; break;
                        }
                    }
                }
                // No row matched the caller's unit: an exact "Metros" wins and stops the scan, and
                // an "m" match is kept unless "Metros" appears later. If neither is found the
                // index stays 0.
                if (posEncontrado < 0) {
                    posEncontrado = 0;
                    for (idx = 0; idx < unidades.size(); idx++) {
                        u = unidades.get(idx);
                        if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_DCR_UNID_MEDIDA_LIN)) {
                            posEncontrado = idx; break;
                        } else {
                            if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_ABREV_UNID_MEDIDA_LIN)) {
                                posEncontrado = idx;
                            }
                        }
                    }
                }
            } else if (TPGEO.equals("POL")) {
                // Buscar indice DA UNIDADE EQUIVALENTE
                for (idx = 0; idx < unidades.size(); idx++) {
                    u = unidades.get(idx);
                    if ((unidMedida != null) && (unidMedida > 0)) {
                        if (u.getDcrUnidadeMedida().equalsIgnoreCase(DrawAndMeasureTool.getAbr(unidMedida))) {
                            posEncontrado = idx;
                        }
                        if ((u.getDcrUnidadeMedida().equalsIgnoreCase(DrawAndMeasureTool.getUnPtBr(unidMedida))) ||
                                (u.getDcrUnidadeMedida().equalsIgnoreCase(DrawAndMeasureTool.getUnSingPtBr(unidMedida)))) {
                            posEncontrado = idx;
                            break;
                        }
                    }
                }
                // Same fallback for polygons, using "Hectares" first and "HA" otherwise, with
                // index 0 when neither exists.
                if (posEncontrado < 0) {
                    posEncontrado = 0;
                    for (idx = 0; idx < unidades.size(); idx++) {
                        u = unidades.get(idx);
                        if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_DCR_UNID_MEDIDA_AREA)) {
                            posEncontrado = idx; break;
                        } else {
                            if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_ABREV_UNID_MEDIDA_AREA)) {
                                posEncontrado = idx;
                            }
                        }
                    }
                }
            }
            // Other geometry types skip both branches and arrive here with -1, so the first unit
            // is selected.
            if (posEncontrado < 0) {
                posEncontrado = 0;
            }
            spUnidadeMedida.setSelection(posEncontrado);

            regioes = Database.TABLE_CFG_REGIAO.getAllRegiao();
            ArrayAdapter<Regiao> spAdpRegiao = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, regioes);
            spAdpRegiao.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spRegiao.setAdapter(spAdpRegiao);
            // Preselects the region that owns the intersecting project. If that region is not in
            // the list, index 0 stays selected.
            if ((cdProjetoIntersect != null) && (cdProjetoIntersect > 0)) {
                Integer cdRegiao = Database.TABLE_CFG_PROJETO.getRegiaoByProjeto(cdProjetoIntersect);
                if (cdRegiao != null) {
                    Regiao reg = Database.TABLE_CFG_REGIAO.getRegiaoByCode(cdRegiao);
                    int posRegiao = 0;
                    for (idx = 0; idx < regioes.size(); idx++) {
                        Regiao r = regioes.get(idx);
                        if (r.getCdRegiao() == reg.getCdRegiao()) {
                            posRegiao = idx;
                            break;
                        }
                    }
                    spRegiao.setSelection(posRegiao);
                }
            }

            // Each region selection rebuilds the project spinner from that region's projects and
            // reselects the intersecting project when it is in the new list; otherwise the first
            // project is selected.
            spRegiao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Regiao reg = (Regiao) parentView.getItemAtPosition(position);
                    projetos = Database.TABLE_CFG_PROJETO.getAllProjetoByRegiao(reg.getCdRegiao());
                    ArrayAdapter<Projeto> spAdpProjeto = new ArrayAdapter<>(activity,
                            android.R.layout.simple_spinner_item, projetos);
                    spAdpProjeto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spProjeto = (Spinner) findViewById(R.id.evt_spn_prj);

                    spProjeto.setAdapter(spAdpProjeto);
                    if ((cdProjetoIntersect != null) && (cdProjetoIntersect > 0)) {
                        int posProjeto = 0;
                        for (int i = 0; i < projetos.size(); i++) {
                            Projeto p = projetos.get(i);
                            if (p.getCdProjeto() == cdProjetoIntersect) {
                                posProjeto = i;
                                break;
                            }
                        }
                        spProjeto.setSelection(posProjeto);
                    }

                    spAdpProjeto.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            // Fills the project spinner right away for the same region that was preselected above,
            // so it has items before any selection event. With no regions, every project is
            // listed.
            if ((regioes != null) && (regioes.size() > 0)) {
                long cdRegiao = regioes.get(0).getCdRegiao();
                if ((cdProjetoIntersect != null) && (cdProjetoIntersect > 0)) {
                    Integer cdRegiaoFind = Database.TABLE_CFG_PROJETO.getRegiaoByProjeto(cdProjetoIntersect);
                    if (cdRegiaoFind != null) {
                        cdRegiao = cdRegiaoFind;
                    }
                }
                projetos = Database.TABLE_CFG_PROJETO.getAllProjetoByRegiao(cdRegiao);
            } else {
                projetos = Database.TABLE_CFG_PROJETO.getAllProjeto();
            }
            ArrayAdapter<Projeto> spAdpProjeto = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, projetos);
            spAdpProjeto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spProjeto.setAdapter(spAdpProjeto);
            // Points the project spinner at the intersecting project if it belongs to the loaded
            // list, or at index 0 otherwise.
            if ((cdProjetoIntersect != null) && (cdProjetoIntersect > 0)) {
                int posProjeto = 0;
                for (int j = 0; j < projetos.size(); j++) {
                    Projeto p = projetos.get(j);
                    if (p.getCdProjeto() == cdProjetoIntersect) {
                        posProjeto = j;
                        break;
                    }
                }
                spProjeto.setSelection(posProjeto);
            }

            // Only event types registered for this geometry type are offered, so lines and
            // polygons get different lists.
            tpsEvento = Database.TABLE_CFG_TIPO_EVENTO.getTipoEventoByGeometria(TPGEO);
            ArrayAdapter<TipoEvento> spAdpTpEvts = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, tpsEvento);
            spAdpTpEvts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTpEvento.setAdapter(spAdpTpEvts);

            // Opens a dialog with camera and gallery choices. Each choice dismisses the dialog
            // before starting its intent, so the dialog is gone when the result comes back.
            View.OnClickListener clickAnexo = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    final AlertDialog dlg = alertDialog.create();
                    View vw = getLayoutInflater().inflate(R.layout.dialog_attachment_choice, null);
                    final LinearLayout lyCamera = (LinearLayout) vw.findViewById(R.id.attach_camera_select);
                    final LinearLayout lyGallery = (LinearLayout) vw.findViewById(R.id.attach_gallery_select);

                    lyCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                            attachImageFromCamera();
                        }
                    });

                    lyGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                            attachImageFromGallery();
                        }
                    });

                    dlg.setView(vw);
                    dlg.setCancelable(true);
                    dlg.show();
                }
            };

            // One variable holds both buttons in turn: the attach button first, then the save
            // button.
            FloatingActionButton saveEventoFab = (FloatingActionButton) findViewById(R.id.new_event_anexo);
            saveEventoFab.setOnClickListener(clickAnexo);

            saveEventoFab = (FloatingActionButton) findViewById(R.id.new_event_save);
            saveEventoFab
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveEvento();
                        }
                    });
        } catch (Exception e) {
            // Any setup failure is only logged; the activity stays open with whatever was already
            // set up.
            ExceptionManager.manageException(
                    "MapFragmentNewEvent", "onActivityCreated", e);
        }
    }


    /**
     * Saves fileUri under the same "fileUri" key that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Creates an empty JPEG document in the Anexos folder, named with a timestamp, and starts the
     * camera with it as the output. If creating it fails, the inner catch logs the error and
     * imageFile stays null, so the camera is not launched and no message is shown.
     */
    private void attachImageFromCamera() {

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            DocumentFile currentWorkFolder = FileManager.getCurrentWorkFolder();
            DocumentFile anexoDocFile;
            DocumentFile imageFile = null;


            //create a file to save the image
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("pt", "BR")).format(new Date());


            try
            {
                // Reuses an existing Anexos folder and creates it only when findFile returns null.
                anexoDocFile = currentWorkFolder.findFile(FOLDER_ANEXO_NAME);
                if (anexoDocFile == null) {
                    anexoDocFile = currentWorkFolder.createDirectory(FOLDER_ANEXO_NAME);
                }


                imageFile = anexoDocFile.createFile(JPEG_MIME_TYPE, timeStamp);

            }
            catch (Exception ex)
            {
                ExceptionManager.manageException("NewEventActivity", "camImg.setOnClickListener", ex);
            }

            if (imageFile != null) {


                if (Build.VERSION.SDK_INT >= 24) {

                    fileUri = FileProvider.getUriForFile(this,

                                          getApplicationContext().getPackageName() + ".provider",

                                          new File(imageFile.getUri().getPath()));
                } else {

                    // Older versions hand the document Uri to the camera directly.
                    fileUri = imageFile.getUri();
                }

                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
                // The camera writes to fileUri, and onActivityResult receives
                // CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE when it returns.
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

            }


        }
        catch (Exception e)
        {
            // Errors outside file creation, such as a null work folder or no camera app, are
            // logged and reported with an error dialog.
            ExceptionManager.manageException("NewEventActivity", "attachImageFromCamera", e);
            DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.evt_nevt_dlg_erro_add_img));
        }
    }

    private void attachImageFromGallery() {
        DocumentFile currentWorkFolder = FileManager.getCurrentWorkFolder();
        DocumentFile anexoDocFile = currentWorkFolder.findFile(FOLDER_ANEXO_NAME);
        if (anexoDocFile == null) {
            currentWorkFolder.createDirectory(FOLDER_ANEXO_NAME);
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);

        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture_msg)), SELECT_PICTURE);



    }


    /**
     * The Up arrow returns RESULT_NO_SAVE (0) and closes the form without saving; other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(NewEventActivity.RESULT_NO_SAVE);
                this.finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Builds an Evento from the form. Each invalid field sets valido to false and shows an error,
     * and the checks keep running so every error is shown at once. Nothing is inserted unless all
     * checks pass, and coordinates and attachments are inserted only after insertEvento returns a
     * code of 0 or more. Exceptions such as an unparsable quantity or date, or a null map, show an
     * alert, get logged and leave the activity open.
     */
    private void saveEvento() {
        try {
            FileManager.writeEventLog("btnSalvar.onClick");
            boolean valido = true;
            Evento evento = new Evento();
            evento.setCdMapa(map.getId());
            evento.setCdUsuario(GISagriApplication.getLoggedUser().getCdUsuario());
            evento.setTipoGeometria(TPGEO);

            EditText edTxt = (EditText) findViewById(R.id.evt_edt_nm);
            String nm;
            // A null Editable is treated as an empty name, which fails the required-field check.
            if (edTxt.getText() == null) {
                nm = "";
            } else {
                nm = edTxt.getText().toString();
            }
            if ((nm == null) || (nm.equals(""))) {
                valido = false;
                edTxt.setError(getString(R.string.evt_nevt_txt_req_field));
            } else {
                evento.setNomeDesenho(nm);
            }

            Spinner spUnidadeMedida = (Spinner) findViewById(R.id.nevt_sp_und_mdd);
            Spinner spProjeto = (Spinner) findViewById(R.id.evt_spn_prj);
            Spinner spRegiao = (Spinner) findViewById(R.id.evt_spn_reg);
            Spinner spTpEvento = (Spinner) findViewById(R.id.evt_spn_tpevt);

            // Expects a selected unit; with an empty unit table um is null and the next line
            // throws into the catch below.
            UnidadeMedida um = (UnidadeMedida) spUnidadeMedida.getSelectedItem();
            evento.setCdUnidadeMedida(um.getCdUnidadeMedida());

            Projeto prj = (Projeto) spProjeto.getSelectedItem();
            // With no project selected, the event is marked invalid, a message is shown and the
            // remaining checks still run, so nothing is saved.
            if (prj != null) {
                evento.setCdProjeto(prj.getCdProjeto());
                // The region code comes from the region spinner, not from the project row.
                Regiao reg = (Regiao) spRegiao.getSelectedItem();
                evento.setCdRegiao(reg.getCdRegiao());
            } else {
                valido = false;
                DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.evt_nevt_txt_req_field));
            }

            // Expects a selected event type; an empty filtered list ends in the catch the same
            // way.
            TipoEvento tpEvt = (TipoEvento) spTpEvento.getSelectedItem();
            evento.setCdTipoEvento(tpEvt.getCdTipoEvento());

            EditText edDsc = (EditText) findViewById(R.id.evt_edt_dsc);
            String desc;
            if (edDsc.getText() == null) {
                desc = "";
            } else {
                desc = edDsc.getText().toString();
            }
            if ((desc == null) || (desc.equals(""))) {
                valido = false;
                edDsc.setError(getString(R.string.evt_nevt_txt_req_field));
            } else {
                evento.setDcrEvento(desc);
            }

            EditText edQtd = (EditText) findViewById(R.id.nevt_et_vlr_msd);
            String qtd;
            if (edQtd.getText() == null) {
                qtd = "";
            } else {
                qtd = edQtd.getText().toString();
            }
            if ((qtd == null) || (qtd.equals(""))) {
                valido = false;
                edQtd.setError(getString(R.string.evt_nevt_txt_req_field));
            } else {
                // Parses in the default locale and reads only the leading number. In pt-BR
                // "1.234,5" becomes 1234.5; text with no leading number throws ParseException.
                java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance();
                java.lang.Number number = format.parse(qtd);
                double d = number.doubleValue();
                evento.setQuantidade(d);
            }

            EditText edtxtData = (EditText) findViewById(R.id.nevt_edt_dt_med);
            // Runs even when earlier checks failed, so a date that does not match
            // SIMPLE_DATE_FORMAT ends in the catch before any insert.
            evento.setDataMedicao(SIMPLE_DATE_FORMAT.parse(edtxtData
                    .getText().toString()));

            // A new random GUID is made on each save attempt, so a failed attempt followed by a
            // retry does not reuse it.
            evento.setGuid(UUID.randomUUID().toString());

            if (valido) {
                FileManager.writeEventLog("Evento Validado");
                long cdEvento = Database.TABLE_CFG_EVENTO
                        .insertEvento(evento);
                evento.setCdEvento(cdEvento);
                // A negative code means the insert failed; the activity then stays open with no
                // message and nothing else is written.
                if (cdEvento > -1) {
                    int numCoordenada = 0;
                    // numCoordenada numbers the rows 0, 1, 2 in the order of pontos, which keeps
                    // the drawing order. Each point is projected from sr to WKID 4326 and stored
                    // with that wkid.
                    for (Point p : pontos) {

                        Point geoPoint = (Point) GeometryEngine.project(
                                p, SpatialReference.create(sr),
                                SpatialReference
                                        .create(SpatialReference.WKID_WGS84));

                        Geometria geo = new Geometria();
                        geo.setCdEvento(cdEvento);
                        geo.setNumCoordenada(numCoordenada);
                        geo.setVlrX(geoPoint.getX());
                        geo.setVlrY(geoPoint.getY());
                        geo.setWkid(SpatialReference.WKID_WGS84);
                        Database.TABLE_GIS_GEOMETRIA.insertGeometria(geo);
                        numCoordenada++;
                    }

                    // Each attachment path is stored as given, linked to the new event code.
                    if ((anexos != null) && (anexos.size() > 0)) {
                        FileManager.writeEventLog("Anexos: " + anexos.size());
                        for (String anx : anexos) {
                            Anexo anexo = new Anexo();
                            anexo.setCaminhoArquivo(anx);
                            anexo.setCdEvento(cdEvento);
                            Database.TABLE_ANEXO_EVENTO
                                    .insertAnexo(anexo);
                        }
                    }

                    // Returns this class's RESULT_OK (1) to the caller only after the event, its
                    // coordinates and its attachments have been written.
                    setResult(NewEventActivity.RESULT_OK);
                    finish();
                }
            }
        } catch (Exception e) {
            DialogUtils
                    .showAlertDialog(
                            getApplicationContext(),
                            "Alerta",
                            getString(R.string.evt_erro_save));
            ExceptionManager.manageException("NewEventActivity", "btnSalvar-onClick", e);
        }
    }


    /**
     * Handles results from both attachment sources. A photo or picked image that resolves to a
     * File has its absolute path added to anexos, and addImage then draws it. Failures are logged
     * and reported; cancelled results add nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // if the result is capturing Image
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    if (Build.VERSION.SDK_INT >= 24) {

                        // Rewrites the provider path into a storage path:
                        // "/external_files/A/b.jpg" becomes "/storage/emulated/0/A/b.jpg". The
                        // result is parsed as a Uri made only of a path, which fromSingleUri then
                        // wraps.
                        String path = fileUri.getPath().replace("/external_files/", "/storage/emulated/0/");

                        fileUri = Uri.parse(path);

                    }

                    DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), fileUri);

                    // A null File means the document could not be mapped to a path; the attachment
                    // is then skipped without a message.
                    File file = FileManager.getFileFromDocumentFile(documentFile);
                    if (file != null) {
                        anexos.add(file.getAbsolutePath());
                        addImage();
                    }

                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "onActivityResult", ex);
                    DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.img_gallery_error));
                }
            }

        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            try {
                Uri selectedImageUri = data.getData();
                DocumentFile dst;
                DocumentFile currentWorkFolder = FileManager.getCurrentWorkFolder();
                DocumentFile anexoDocFile = currentWorkFolder.findFile(FOLDER_ANEXO_NAME);
                if (anexoDocFile != null) {
                    dst = FileManager.copy(selectedImageUri, anexoDocFile);

                    File file = FileManager.getFileFromDocumentFile(dst);

                    if (file != null) {
                        anexos.add(file.getAbsolutePath());
                        addImage();
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.manageException(getClass().getName(),
                        "onActivityResult", ex);
                DialogUtils.showErrorDialog(this,
                        getString(R.string.dlg_error),
                        getString(R.string.img_gallery_error));
            }
        }

    }

    /**
     * Appends a thumbnail for the last path in anexos only, so it must be called once after each
     * add. With an empty list it just hides the attachments section.
     */
    public void addImage() {

        LinearLayout lyAnexos = (LinearLayout) findViewById(R.id.evt_anexos);
        LinearLayout lyImages = (LinearLayout) findViewById(R.id.evt_lyt_imgs);
        if ((anexos == null) || (anexos.size() == 0)) {

            lyAnexos.setVisibility(View.GONE);
        } else {

            lyAnexos.setVisibility(View.VISIBLE);
            try {
                // Taking the last entry relies on the caller having just appended the new path.
                String anx = anexos.get(anexos.size() - 1);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(5, 5, 5, 5);
                ImageView imgAnx = new ImageView(getApplicationContext());

                imgAnx.setLayoutParams(lp);
                // The tag carries the path so the long-press handler can read it back from the
                // view it receives.
                imgAnx.setTag(anx);
                setPic(imgAnx, anx);

                imgAnx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        if (Build.VERSION.SDK_INT >= 24) {

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri uri = FileProvider.getUriForFile(
                                    getApplicationContext(),
                                    getApplicationContext().getPackageName() + ".provider",
                                                            new File(anx));
                            intent.setDataAndType(uri, "image/*");
                        } else {

                            intent.setDataAndType(
                                    Uri.parse("file://" + anx),
                                    "image/*");
                        }

                        startActivity(intent);
                    }
                });

                final Activity activity = NewEventActivity.this;
                imgAnx.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Confirming removes the first equal path from anexos, deletes the file,
                        // clears the selection and removes the view; cancelling only clears the
                        // selection.
                        pathImgSelect = (String) v.getTag();
                        DialogInterface.OnClickListener pClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                anexos.remove(pathImgSelect);
                                FileManager.removeFile(pathImgSelect);
                                pathImgSelect = null;
                                removeImage(v);
                            }
                        };
                        DialogInterface.OnClickListener nClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pathImgSelect = null;
                            }
                        };
                        String delTitle = getString(R.string.evt_nevt_dlg_tit_excluir);
                        String delMsg = getString(R.string.evt_nevt_dlg_msg_exc_img);
                        String delConfirm = getString(R.string.evt_nevt_txt_btn_excluir);
                        String delCancel = getString(R.string.evt_nevt_txt_btn_cancelar);
                        DialogUtils.showConfirmDialog(activity, delTitle, delMsg, delConfirm, pClick, delCancel, nClick);
                        return true;
                    }
                });
                lyImages.addView(imgAnx);
            } catch (Exception ex) {

                DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.evt_nevt_dlg_erro_add_img));
                ExceptionManager.manageException(getClass().getName(), "addImage", ex);
            }
        }

    }

    /**
     * Removes one thumbnail and hides the section once anexos is empty, so the path has to be
     * removed from the list before this is called, as the delete handlers do.
     */
    public void removeImage(View v) {

        try {
            LinearLayout lyImages = (LinearLayout) findViewById(R.id.evt_lyt_imgs);
            LinearLayout lyAnexos = (LinearLayout) findViewById(R.id.evt_anexos);
            lyImages.removeView(v);
            if ((anexos == null) || (anexos.size() == 0)) {
                lyAnexos.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.evt_nevt_dlg_erro_exc_img));
            ExceptionManager.manageException(getClass().getName(), "removeImage", ex);
        }

    }

    public void drawImages() {

        LinearLayout lyAnexos = (LinearLayout) findViewById(R.id.evt_anexos);
        LinearLayout lyImages = (LinearLayout) findViewById(R.id.evt_lyt_imgs);
        lyImages.removeAllViews();
        if ((anexos == null) || (anexos.size() == 0)) {
            lyAnexos.setVisibility(View.GONE);
        } else {
            lyAnexos.setVisibility(View.VISIBLE);
            for (String anx : anexos) {
                try {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(5, 5, 5, 5);
                    ImageView imgAnx = new ImageView(getApplicationContext());


                    imgAnx.setLayoutParams(lp);
                    imgAnx.setTag(anx);
                    setPic(imgAnx, anx);
                    imgAnx.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(
                                    Uri.parse("file://" + anx),
                                    "image/*");
                            startActivity(intent);
                        }
                    });

                    imgAnx.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            pathImgSelect = (String) v.getTag();
                            DialogInterface.OnClickListener pClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    anexos.remove(pathImgSelect);
                                    FileManager.removeFile(pathImgSelect);
                                    pathImgSelect = null;
                                    removeImage(v);
                                }
                            };
                            DialogInterface.OnClickListener nClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pathImgSelect = null;
                                }
                            };
                            String delTitle = getString(R.string.evt_nevt_dlg_tit_excluir);
                            String delMsg = getString(R.string.evt_nevt_dlg_msg_exc_img);
                            String delConfirm = getString(R.string.evt_nevt_txt_btn_excluir);
                            String delCancel = getString(R.string.evt_nevt_txt_btn_cancelar);
                            DialogUtils.showConfirmDialog(getApplicationContext(), delTitle, delMsg, delConfirm, pClick, delCancel, nClick);
                            return true;
                        }
                    });
                    lyImages.addView(imgAnx);
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "drawImages", ex);
                }

            }
        }
    }

    /**
     * Replaces a null anexos with an empty list before asking ImageUtils to load the file at 128
     * by 128; IOException goes to the caller's catch.
     */
    private void setPic(ImageView img, String imgPath) throws IOException {
        if (anexos == null) {
            anexos = new LinkedList<>();
        }

        ImageUtils.setImageViewFromPath(img, imgPath, 128, 128);
    }

    /**
     * Builds the current local time in the "dd/MM/yyyy - HH:mm" form that SIMPLE_DATE_FORMAT
     * parses. Calendar.MONTH is zero-based, so 2 becomes "03"; day 5 becomes "05" and minute 7
     * becomes "07".
     */
    private String getDateFormated() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return new StringBuilder().append(day < 10 ? "0" : "")
                .append(day).append("/")
                .append(month < 10 ? "0" : "")
                .append(month).append("/")
                .append(year).append(" - ")
                .append(hour < 10 ? "0" : "")
                .append(hour).append(":")
                .append(minute < 10 ? "0" : "").append(minute).toString();
    }

    /**
     * Writes the chosen date as day/month/year with the month shifted from zero-based and no zero
     * padding or time part, e.g. day 5 and monthOfYear 0 give "5/1/" plus the year, then hides the
     * dialog held in dlgDate.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            view.updateDate(year, monthOfYear, dayOfMonth);
            EditText edtxtData = (EditText) findViewById(R.id.nevt_edt_dt_med);
            edtxtData.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            dlgDate.hide();
        }
    }

}
