/*
 * Builds an editable or read-only form from a list of WorkflowFormData questions, validates the
 * answers, stores them through WorkflowRespostaDAO and lets questions take image attachments.
 * Callers configure the fragment with chained setters before it is shown. The form is built once
 * in onCreateView and rebuilt on each later onResume. Answers are first filled from the fields
 * map, then QuestionBuilder creates one view group per question inside the container. setFlags
 * then evaluates readonly, visible and required (literal values or scripts run by JavaScriptHelper
 * with this fragment) and computes an error code for each question, which applyError turns into
 * highlights and messages. listFormData, fields and cdWorkflowItemEdicao are shared by building,
 * validation, script variable access and saving, so setters that load questions depend on the
 * order in which they are called.
 */
package com.telrenor.gisagri.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.RecyclerviewAttachmentAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.Workflow.WorkflowRespostaDAO;
import com.telrenor.gisagri.fragments.tools.WorkflowTool;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.JavaScriptHelper;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.QuestionBuilder;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.SearchableSpinner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every fluent setter returns this so configuration can be chained before the fragment is
 * attached; nothing is drawn until onCreateView runs.
 */
public class DynamicFormFragment extends Fragment {
    /**
     * Inflated once and then kept; because the instance is retained, onCreateView returns this
     * same view after a configuration change instead of building the form again.
     */
    private View view;
    /**
     * Container that QuestionBuilder fills with one group per question; views are found later by
     * the tags group_question_<id>, field_<id> and recyclerview_<questaoAtual>.
     */
    private LinearLayout viewGroup;
    /**
     * Questions of the form, used by building, validation, script variables and saving; most
     * methods iterate it without a null check, so it must be loaded before the view is created.
     */
    private List<WorkflowFormData> listFormData;

    /**
     * Values keyed by field name, looked up by exact, upper-case or lower-case key; they pre-fill
     * answers and supply geometry-derived values, and may be null.
     */
    private Map<String,Object> fields;

    private WorkflowTool workflowTool;

    private String processDefinitionKey;

    /**
     * Sub-folder of the current work folder that holds camera images and copies of gallery images.
     */
    private static final String FOLDER_ANEXO_NAME = "anexos";
    /**
     * The two request codes only need to differ from each other so onActivityResult can tell
     * camera and gallery results apart.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int SELECT_PICTURE = 1;
    private final static String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * Set only by setDynamicFormHeaderActions; when true, onCreateView shows the header with
     * title, subtitle, close and save actions.
     */
    private boolean formHeaderEnable;
    private String formHeaderTitle;
    /**
     * Either callback may be null; the matching header button then does nothing.
     */
    private ParameterRunnable onClose;
    private ParameterRunnable onSave;
    /**
     * Found only when the header is enabled and stays null otherwise, which refreshSubTitle checks
     * before using it.
     */
    private TextView formSubTitle;

    /**
     * Target file handed to the camera app; kept in a field because the capture result arrives
     * later in onActivityResult.
     */
    private File imageFile;
    /**
     * Tag of the attachment view clicked last; onActivityResult uses it to find the matching
     * RecyclerView and as the question id of the new attachment.
     */
    private String questaoAtual;

    private Uri fileUri;

    /**
     * True until the first onResume, so the resume that follows onCreateView does not rebuild a
     * form that was just built.
     */
    private boolean onCreate = true;

    public DynamicFormFragment setWorkflowTool(WorkflowTool workflowTool){
        this.workflowTool = workflowTool;
        return this;
    }

    /**
     * When true, the first build copies every available value from fields into the answers;
     * onCreateView clears it after that build so later rebuilds copy only geometry-derived values.
     */
    private boolean copyAllOnInit = false;

    public void setCopyAllOnInit(boolean copyAllOnInit) {
        this.copyAllOnInit = copyAllOnInit;
    }

    /**
     * Also resets cdWorkflowItemEdicao to -1, so setCdWorkflowItemEdicao must come after this
     * call, not before it.
     */
    public DynamicFormFragment setModoExibicao(boolean modoExibicao) {
        this.modoExibicao = modoExibicao;
        this.cdWorkflowItemEdicao = -1;
        return this;
    }

    /**
     * Loads the questions right away with the current cdWorkflowItemEdicao, so that id must
     * already be set for the edited item's answers to be loaded.
     */
    public DynamicFormFragment setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
        listFormData = Database.TABLE_FORM_DATA.getFormData(processDefinitionKey,cdWorkflowItemEdicao);
        return this;
    }

    /**
     * Keeps the given list as is; createList reloads it from the database only when it is null or
     * display mode is on.
     */
    public DynamicFormFragment setProcessDefinitionKey(String processDefinitionKey, List<WorkflowFormData> listFormData) {
        this.processDefinitionKey = processDefinitionKey;
        this.listFormData = listFormData;
        return this;
    }

    public void setListFormData(List<WorkflowFormData> listFormData){
        this.listFormData = listFormData;
    }

    /**
     * Replaced on every createList and rebuildAll call; it builds the question views for the
     * current listFormData.
     */
    QuestionBuilder qb;

    private boolean modoExibicao = false;

    /**
     * With nullify true the listener is removed, which the build steps use so that filling views
     * does not start validation. Otherwise each answer change binds the question to this fragment
     * and re-evaluates the form.
     */
    private void setOnRespostaChangeListener(final WorkflowFormData workflowFormData, boolean nullify) {
        if(nullify) {workflowFormData.setRespostaChangeListener(null);} else {
            workflowFormData.setRespostaChangeListener(new WorkflowFormData.RespostaChangeListener() {
                @Override
                public void onRespostaChange() {
                    workflowFormData.setContext(DynamicFormFragment.this);
                    // This two-boolean setFlags goes over every question, not only the changed
                    // one, so visibility and flags that depend on this answer are updated; only
                    // this question's error is then painted.
                    workflowFormData.getContext().setFlags(false,true);
                    workflowFormData.getContext().applyError(workflowFormData);
                }
            });
        }
    }

    /**
     * Applies the same toggle to every question in listFormData.
     */
    private void setOnRespostaChangeListener(boolean nullify){
        for(final WorkflowFormData item : listFormData){
            setOnRespostaChangeListener(item,nullify);
        }
    }

    /**
     * Must be called before the view is first created, because the header is set up only inside
     * onCreateView.
     */
    public DynamicFormFragment setDynamicFormHeaderActions(String title, ParameterRunnable onSave, ParameterRunnable onClose){
        formHeaderTitle = title;
        formHeaderEnable = true;
        this.onSave = onSave;
        this.onClose = onClose;
        return this;
    }

    /**
     * Id of the edited item, -1 when none; it selects which stored answers are loaded and stamps
     * new answers when saving.
     */
    private long cdWorkflowItemEdicao=-1;
    public DynamicFormFragment setCdWorkflowItemEdicao(long cdWorkflowItemEdicao){
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        return this;
    }
    public long getCdWorkflowItemEdicao(){ return cdWorkflowItemEdicao; }

    public DynamicFormFragment setFields(Map<String,Object> fields){
        this.fields = fields;
        return this;
    }
    public Map<String,Object> getFields() { return fields; }

    public List<WorkflowFormData> getListFormData(){ return listFormData; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it view and the form state, across configuration changes;
        // onCreateView relies on that to reuse view.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds only on the first call; later calls return the kept view, so entered answers are
        // not lost.
        if(view==null) {
            // Inflated without attaching, because the fragment manager adds the returned view to
            // container itself.
            view = inflater.inflate(R.layout.view_page_container, container, false);
            viewGroup = (LinearLayout)view.findViewById(R.id.container);
            if(formHeaderEnable){
                enableFormHeader(view);
            }
            createList();
            // Cleared after the first build so the rebuild in a later onResume does not overwrite
            // what the user typed with values from fields.
            if(copyAllOnInit){
                copyAllOnInit = false;
            }
        }
        return view;
    }
    /**
     * Order matters: answers are filled from fields, the listeners are removed so building views
     * cannot trigger validation, the views are built, flags and visibility are computed, and only
     * then are the listeners attached again.
     */
    private void createList(){
        // Display mode always reloads the questions from the database so stored answers are shown
        // rather than answers still in memory.
        if(listFormData==null || modoExibicao) {
            listFormData = Database.TABLE_FORM_DATA.getFormData(processDefinitionKey,cdWorkflowItemEdicao);
        }
        refresh(copyAllOnInit);
        setOnRespostaChangeListener(true);
        qb = new QuestionBuilder(getContext(), listFormData)
                .setImageOnClickListener(clickAnexo)
                .setModoExibicao(modoExibicao)
                .setFields(fields)
                .setWorkflowTool(workflowTool);
        qb.buildQuestions(viewGroup);
        // Errors are computed but not painted, so a fresh form is not highlighted before the user
        // enters anything.
        setFlags(false, true);
        setOnRespostaChangeListener(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSubTitle();
        // Each resume after the first clears the container and builds the form again, which
        // refreshes geometry-derived values from fields.
        if(!onCreate){
            viewGroup.removeAllViews();
            createList();
        }
        onCreate = false;
    }

    /**
     * Shows the multigeometry subtitle only when workflowTool is set, in multigeometry mode, and
     * the request has more than one geometry; otherwise the subtitle is hidden. Does nothing
     * without the header.
     */
    private void refreshSubTitle(){
        if(formSubTitle!=null)
        {
            if(workflowTool != null && workflowTool.isMultigeometry() && workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1){
                formSubTitle.setVisibility(View.VISIBLE);
                formSubTitle.setText(getString(R.string.workflow_tool_multigeometry));
            }else{
                formSubTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the views up through this.view rather than the parameter; from onCreateView both are
     * the same inflated view. A failure here is only printed, leaving the form without working
     * header actions.
     */
    private void enableFormHeader(View view){
        if(view != null){
            try
            {
                LinearLayout dynamic_form_header = (LinearLayout)this.view.findViewById(R.id.ly_dynamic_form_header);
                dynamic_form_header.setVisibility(View.VISIBLE);

                ImageView dynamic_form_close = (ImageView)dynamic_form_header.findViewById(R.id.dynamic_form_close);

                final TextView dynamic_form_save = (TextView)dynamic_form_header.findViewById(R.id.dynamic_form_save);

                final TextView dynamic_form_title = (TextView)dynamic_form_header.findViewById(R.id.dynamic_form_title);

                formSubTitle = (TextView)dynamic_form_header.findViewById(R.id.dynamic_form_subtitle);

                String title = getString(R.string.dynamic_form_title_text);
                // The resource string is a format pattern into which formHeaderTitle is inserted.
                title = String.format(title,formHeaderTitle);
                dynamic_form_title.setText(title);

                refreshSubTitle();

                dynamic_form_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onClose != null){
                            onClose.run();
                        }
                    }
                });

                // Flags are not recomputed on save; the check uses the errors stored by the last
                // setFlags call.
                dynamic_form_save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // With no errors onSave runs directly; otherwise errors are painted
                            // and the user can still save with yes, while no only closes the
                            // dialog.
                            if (onSave != null) {
                                if(!hasFormError()) {
                                    onSave.run();
                                }else{
                                    applyErrors();
                                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.label_workflow), getString(R.string.workflow_form_validation), getString(R.string.label_sim), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            onSave.run();
                                        }
                                    }, getString(R.string.label_nao), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                }
                            }
                        }catch (Exception ex){
                            // Exceptions from the save callback are reported and shown as a toast
                            // instead of crashing the screen.
                            ExceptionManager.manageException(getClass().getName(),"enableFormHeader > onClick",ex);
                            Toast.makeText(getContext(), getString(R.string.dlg_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            catch (Exception ex)
            { ex.printStackTrace(); }
        }
    }

    /**
     * Evaluates every question in list order; does nothing while listFormData is null.
     */
    public void setFlags(boolean applyError,boolean refreshParent){
        if(listFormData!=null) {
            for (WorkflowFormData formData : listFormData) {
                setFlags(formData, applyError,refreshParent);
            }
        }
    }

    /**
     * Computes visibility, read-only, required, mask and the error code of one question. The code
     * is a string of single characters: * missing value, < shorter than minlength, > longer than
     * maxlength, [ below min, ] above max; an empty string means no error was found.
     */
    public void setFlags(WorkflowFormData formData, boolean applyError, boolean refreshParent){
        // True when workflowTool reports an affected area, or in multigeometry mode with no
        // affected-area flag and more than one geometry. Then geometry-driven questions are hidden
        // and skip the evaluation below, so their previous error code stays.
        boolean areaAfetada = workflowTool!=null && (workflowTool.hasAffectedArea() || (workflowTool.isMultigeometry() && !workflowTool.hasFlagAffectedArea() && workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries() != null && workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1));
        // Visible by default; the visible property below may hide the question again.
        formData.setVisible(true);
        if(areaAfetada && (formData.getPropertyValue("use_geometry_value")!=null
                || formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE)
                || formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE))) {
            formData.setVisible(false);
        } else {
            // Each property is either the literal true or false in any case, or a script that
            // JavaScriptHelper evaluates with this fragment; a missing or empty property leaves
            // the current state unchanged.
            String readOnly = formData.getPropertyValue("readonly");
            String visible = formData.getPropertyValue("visible");
            String required = formData.getPropertyValue("required");
            String mask = formData.getPropertyValue("mask");

            if (mask != null) {
                formData.setMask(mask);
            }
            if (readOnly != null && !readOnly.equals("")) {
                if (readOnly.equalsIgnoreCase("true")) {
                    formData.setReadOnly(true);
                } else if (readOnly.equalsIgnoreCase("false")) {
                    formData.setReadOnly(false);
                } else {
                    JavaScriptHelper javaScriptHelper = new JavaScriptHelper();
                    Object res = javaScriptHelper.getResultFromJS(readOnly,this,null);
                    // A script that returns null is reported in a toast and treated as not
                    // read-only.
                    if(res==null) {
                        res = false;
                        Toast.makeText(getContext(),String.format(getString(R.string.workflow_form_invalid_script),readOnly),Toast.LENGTH_LONG).show();
                    }
                    // Only a result whose text is true in any case gives true; a result of 1 or
                    // yes gives false.
                    formData.setReadOnly(Boolean.valueOf(res.toString()));
                }
            }
            if (visible != null && !visible.equals("")) {
                if (visible.equalsIgnoreCase("true")) {
                    formData.setVisible(true);
                } else if (visible.equalsIgnoreCase("false")) {
                    formData.setVisible(false);
                } else {
                    JavaScriptHelper javaScriptHelper = new JavaScriptHelper();
                    Object res = javaScriptHelper.getResultFromJS(visible,this,null);
                    // A failing visible script falls back to true, so an invalid script shows the
                    // question rather than hiding it.
                    if(res==null) {
                        Toast.makeText(getContext(),String.format(getString(R.string.workflow_form_invalid_script),visible),Toast.LENGTH_LONG).show();
                        res = true;
                    }
                    formData.setVisible(Boolean.valueOf(res.toString()));
                }
            }
            if (required != null && !required.equals("")) {
                if (required.equalsIgnoreCase("true"))
                    formData.setRequired(true);
                else if (required.equalsIgnoreCase("false"))
                    formData.setRequired(false);
                else {
                    JavaScriptHelper javaScriptHelper = new JavaScriptHelper();
                    Object res = javaScriptHelper.getResultFromJS(required,this,null);
                    // A failing required script falls back to false, so an invalid script does not
                    // block saving.
                    if(res==null) {
                        Toast.makeText(getContext(),String.format(getString(R.string.workflow_form_invalid_script),required),Toast.LENGTH_LONG).show();
                        res = false;
                    }
                    formData.setRequired(Boolean.valueOf(res.toString()));
                }
            }

            StringBuilder errorType = new StringBuilder();
            String field = formData.getField();
            // Geometry fields read their value from fields, other questions from their first
            // answer; the result is never null.
            String resposta = getResposta(formData);

            // Verifica se possui valor nos fields
            if (
                    (field.equals(WorkflowFormData.FIELD_GEOMETRY_SIZE)
                            || field.equals(WorkflowFormData.FIELD_ID))
                            && (fields == null || (!fields.containsKey(formData.getField().toUpperCase()) && !fields.containsKey(formData.getField().toLowerCase())))
                    )
                errorType.append("*");
            else {

                // An empty answer is an error only when the question is required; length and range
                // checks run only on non-empty answers.
                if (resposta == null || resposta.equals("")) {
                    if (formData.isRequired())
                        errorType.append("*");
                } else {

                    // Date questions skip every check below.
                    if (QuestionBuilder.TypeQuestion.getType(formData.getType()) != QuestionBuilder.TypeQuestion.DATE) {
                        Double min = formData.getPropertyValue("min") != null ? Double.valueOf(formData.getPropertyValue("min")) : null;
                        // A non-numeric "max" property makes valueOf throw here as well.
                        Double max = formData.getPropertyValue("max") != null ? Double.valueOf(formData.getPropertyValue("max")) : null;
                        // minlength and maxlength are compared with the character count of the
                        // answer text.
                        Integer minLength = formData.getPropertyValue("minlength") != null ? Integer.valueOf(formData.getPropertyValue("minlength")) : null;
                        Integer maxLength = formData.getPropertyValue("maxlength") != null ? Integer.valueOf(formData.getPropertyValue("maxlength")) : null;

                        // Length is checked first and range only when length passed. Example with
                        // minlength 3, maxlength 5, min 100 and max 400: answer 42 gives < alone,
                        // and answer 500 gives ].
                        if (QuestionBuilder.TypeQuestion.getType(formData.getType()) == QuestionBuilder.TypeQuestion.LONG) {
                            // Verifica tamanho mínimo
                            if (minLength != null && resposta.length() < minLength) {
                                errorType.append("<");
                            }
                            // Verifica tamanho maximo
                            if (maxLength != null && resposta.length() > maxLength) {
                                errorType.append(">");
                            }

                            if (errorType.length() == 0) {
                                Long valueResposta = Long.valueOf(resposta);
                                // Verifica limite minimo
                                if (min != null && valueResposta < min) {
                                    errorType.append("[");
                                }

                                // Verifica limite maximo
                                if (max != null && valueResposta > max) {
                                    errorType.append("]");
                                }
                            }
                        } else if (QuestionBuilder.TypeQuestion.getType(formData.getType()) == QuestionBuilder.TypeQuestion.STRING) {
                            // Verifica tamanho mínimo
                            if (minLength != null && resposta.length() < minLength) {
                                errorType.append("<");
                            }
                            // Verifica tamanho maximo
                            if (maxLength != null && resposta.length() > maxLength) {
                                errorType.append(">");
                            }
                        } else if (QuestionBuilder.TypeQuestion.getType(formData.getType()) == QuestionBuilder.TypeQuestion.NUMBER) {
                            // All characters except digits and dots are removed before parsing, so
                            // 12,5 kg becomes 125; text that still does not parse is only printed
                            // and adds no range code.
                            try {
                                Double valueResposta = Double.valueOf(resposta.replaceAll("[^\\.0123456789]", ""));
                                // Verifica limite minimo
                                if (min != null && valueResposta < min) {
                                    errorType.append("[");
                                }

                                // Verifica limite maximo
                                if (max != null && valueResposta > max) {
                                    errorType.append("]");
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Set even when empty, which clears any earlier error of this question.
            formData.setError(errorType.toString());
        }
        // refreshParent pushes the new flags to the question's views; applyError only paints the
        // error state.
        if(refreshParent)
        {
            applyVisibility(formData);
        }
        if(applyError) {
            applyError(formData);
        }
    }

    /**
     * Does nothing before the view is built, while viewGroup is still null.
     */
    public void applyVisibility()
    {
        if(viewGroup!=null && listFormData!=null) {
            for (WorkflowFormData formData : listFormData) {
                applyVisibility(formData);
            }
        }
    }
    /**
     * Questions without a built group view are ignored; hiding a question also clears its input
     * view through resetQuestion.
     */
    public void applyVisibility(WorkflowFormData formData)
    {
        View v = viewGroup.findViewWithTag("group_question_" + formData.getId());
        if(v!=null) {
            if (formData.isVisible()) {
                    v.setVisibility(View.VISIBLE);
                    View f = viewGroup.findViewWithTag("field_" + formData.getId());
                    if (f != null) {
                        // A read-only field is disabled and keeps its answer.
                        if (formData.isReadOnly()) {
                            f.setEnabled(false);
                        } else { f.setEnabled(true); }
                    }

                    // fl_required marks required questions; INVISIBLE rather than GONE keeps the
                    // space it takes, so the layout does not shift.
                    FrameLayout fl_required = (FrameLayout) v.findViewById(R.id.fl_required);

                    if(fl_required!=null) {
                        if (formData.isRequired()) {
                            fl_required.setVisibility(View.VISIBLE);
                        } else {
                            fl_required.setVisibility(View.INVISIBLE);
                        }
                    }
            } else {
                    v.setVisibility(View.GONE);
                    resetQuestion(formData);
            }
        }
    }

    /**
     * Clears the input of a hidden question: EditText text is emptied except for the geometry size
     * fields, and a SearchableSpinner returns to its first item. Questions that have a
     * use_geometry_value property keep their value. The listener is off during the reset so this
     * does not start setFlags again from inside setFlags.
     */
    public void resetQuestion(WorkflowFormData formData)
    {
        try{
            setOnRespostaChangeListener(formData,true);
            if(formData.getProperties().containsKey("use_geometry_value")){
                return;
            }
            View question = viewGroup.findViewWithTag("group_question_" + formData.getId());
            View field = question.findViewWithTag("field_" + formData.getId());
            if(field instanceof EditText ){
                if(!formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_GEOMETRY_SIZE)
                        &&!formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE))
                {
                    ((EditText) field).setText("");
                }
            } else if (field instanceof SearchableSpinner) {
                ((SearchableSpinner) field).setSelection(0);
            }
        }catch(NullPointerException p){
            // A missing group or field view only prints the exception; that question is then left
            // as it was.
            p.printStackTrace();
        }finally{
            // Runs on every path, including the early return, so the listener is always attached
            // again.
            setOnRespostaChangeListener(formData,false);
        }

    }

    /**
     * Paints the errors already stored on each question; it does not recompute them.
     */
    public void applyErrors()
    {
        if(viewGroup!=null && listFormData != null)
        {
            for (WorkflowFormData formData : listFormData)
            {
                applyError(formData);
            }
        }
    }

    /**
     * Colours the question by validity and, for non-date EditText fields, sets one message chosen
     * by priority: * first, then the range codes, then the length codes.
     */
    public void applyError(WorkflowFormData formData)
    {
        View question = viewGroup.findViewWithTag("group_question_" + formData.getId());
        if(question!=null) {
            View field = question.findViewWithTag("field_" + formData.getId());

            LinearLayout ll_required = (LinearLayout)question.findViewById(R.id.ll_required);

            // Resets the background to white, so a question that became valid loses its highlight.
            if(formData.isValid()) {
                if(ll_required!=null) {
                    ll_required.setBackgroundColor(Color.WHITE);
                }
            }
            else {
                if(ll_required!=null){
                    ll_required.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
                }

                // Only EditText fields get a text message; spinners and other views are marked by
                // the background colour alone.
                if (field != null && field instanceof EditText && !formData.getType().equalsIgnoreCase(QuestionBuilder.TypeQuestion.DATE.toString())) {
                    Integer minLength = formData.getPropertyValue("minlength") != null ? Integer.valueOf(formData.getPropertyValue("minlength")) : null;
                    Integer maxLength = formData.getPropertyValue("maxlength") != null ? Integer.valueOf(formData.getPropertyValue("maxlength")) : null;
                    String msg = "";
                    // Verifica obrigatorio vazio
                    if (formData.getError().contains("*")) {
                        msg = getString(R.string.workflow_msg_required);
                    } else if (formData.getError().contains("[")) {
                        // With both range codes the message shows min and max; with one of them,
                        // only the bound that was crossed.
                        if (formData.getError().contains("]")) {
                            msg = String.format(getString(R.string.workflow_msg_value_in), formData.getPropertyValue("min"), formData.getPropertyValue("max"));
                        } else {
                            msg = String.format(getString(R.string.workflow_msg_too_small), formData.getPropertyValue("min"));
                        }
                    } else if (formData.getError().contains("]")) {
                        msg = String.format(getString(R.string.workflow_msg_too_big), formData.getPropertyValue("max"));
                    } else if (formData.getError().contains("<")) {
                        // With both length codes, equal limits produce an exact-length message, in
                        // the singular form for 1; different limits give a between message.
                        if (formData.getError().contains(">")) {
                            if (minLength == maxLength) {
                                if (minLength == 1) {
                                    msg = String.format(getString(R.string.workflow_msg_must_be), minLength);
                                } else {
                                    msg = String.format(getString(R.string.workflow_msg_must_be_s), minLength);
                                }
                            } else {
                                msg = String.format(getString(R.string.workflow_msg_between), minLength, maxLength);
                            }
                        } else {
                            msg = String.format(getString(R.string.workflow_msg_too_short), minLength);
                        }
                    } else if (formData.getError().contains(">")) {
                        msg = String.format(getString(R.string.workflow_msg_too_long), maxLength);
                    }
                    // When no branch produced a message, the field's error is left as it was.
                    if (!msg.equals("") && field != null) {
                        ((EditText) field).setError(msg);
                    }
                }
            }
        }
    }

    /**
     * Stops at the first question that WorkflowFormData.isValid rejects; a null or empty list
     * counts as no error.
     */
    public boolean hasFormError(){
        if(listFormData!=null)
        {
            for (WorkflowFormData formData : listFormData)
            {
                if(!formData.isValid())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Geometry size, percentage and spatial-update fields always come from fields; other questions
     * use the text of their first answer and fall back to fields when it is empty. No answers, or
     * any exception, give an empty string, so callers never get null.
     */
    private String getResposta(WorkflowFormData formData)
    {
        try
        {
            String resposta = "";
            if (        formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_GEOMETRY_SIZE)
                    ||  formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE)
                    ||  formData.getField().equalsIgnoreCase(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE)
                    )
            {
                resposta = getRespostaFromFields(formData);
            }
            else if (formData.getListaResposta() != null && formData.getListaResposta().size() > 0)
            {
                resposta = formData.getListaResposta().get(0).getResposta();
                if (resposta.equals("")) { resposta = getRespostaFromFields(formData); }
            }
            return  resposta;
        }catch(Exception e){
            e.printStackTrace(); return "";
        }
    }

    /**
     * Tries the exact key, then upper case, then lower case; for field area a map holding AREA
     * returns that value as text. A null map, an empty map, a missing key or a null value all give
     * an empty string.
     */
    private String getRespostaFromFields(WorkflowFormData formData)
    {
        try
        {
            if(fields!=null && fields.size()>0 && formData != null && formData.getField()!= null){
                if(fields.containsKey(formData.getField())){
                    return fields.get(formData.getField()).toString();
                }else if(fields.containsKey(formData.getField().toUpperCase())){
                    return fields.get(formData.getField().toUpperCase()).toString();
                }else if(fields.containsKey(formData.getField().toLowerCase())){
                    return fields.get(formData.getField().toLowerCase()).toString();
                }
            }
            return "";
        }catch(Exception e){
            e.printStackTrace(); return "";
        }
    }

    /**
     * Removes the stored answers of cdWorkflowItemEdicao first and then inserts or updates every
     * question's answers. Exceptions are reported and rethrown, so the caller sees a failed save.
     */
    public void saveFormData()
    {
        WorkflowRespostaDAO workflowRespostaDAO = Database.TABLE_WORKFLOW_RESPOSTA;
        try {
            workflowRespostaDAO.removeWorkflowResposta(cdWorkflowItemEdicao);

            for(final WorkflowFormData workflowFormData : listFormData){
                // A question without answers gets one empty WorkflowResposta, so each question is
                // stored.
                if (workflowFormData.getListaResposta() == null || workflowFormData.getListaResposta().size() == 0) {
                    WorkflowResposta WorkflowResposta = new WorkflowResposta();
                    WorkflowResposta.setIdQuestao(workflowFormData.getField());
                    WorkflowResposta.setResposta("");
                    workflowFormData.addResposta(WorkflowResposta);
                }
                try {
                    // For geometry size, percentage and id fields, a value in fields replaces the
                    // first answer, rounded by the precision property when set. A null fields map
                    // throws here and is caught by the inner handler, so saving goes on.
                    if (fields.get(workflowFormData.getField()) != null
                            && (
                            workflowFormData.getField().equals(WorkflowFormData.FIELD_GEOMETRY_SIZE)
                                    || workflowFormData.getField().equals(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE)
                                    || workflowFormData.getField().equals(WorkflowFormData.FIELD_ID)
                    )
                            ) {
                        String precision = workflowFormData.getPropertyValue("precision");
                        if (precision != null) {
                            String valueResposta = QuestionBuilder.roundValue(fields.get(workflowFormData.getField()).toString(), precision);
                            workflowFormData.setValueResposta(valueResposta, 0);
                        } else {
                            workflowFormData.setValueResposta(fields.get(workflowFormData.getField()).toString(), 0);
                        }
                        workflowFormData.getListaResposta().get(0).setIdQuestao(workflowFormData.getField());
                    }
                }catch (Exception e){ ExceptionManager.manageException(getClass().getName(),"saveFormData",e); }
                for (WorkflowResposta WorkflowResposta : workflowFormData.getListaResposta()) {
                    // Answers without a positive item id are linked to the item being edited
                    // before they are written.
                    if (WorkflowResposta.getCdWorkflowItemEdicao() <= 0) {
                        WorkflowResposta.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                    }
                    workflowRespostaDAO.insertOrUpdateWorkflowResposta(WorkflowResposta);
                }
            }
        }catch(Exception ex){ ExceptionManager.manageException("DynamicFormFragment","saveFormData",ex); throw ex; }
    }

    /**
     * Hides the soft keyboard before the fragment is removed; failures are only reported.
     */
    public void prepareToDispose(){
    try{
            if(view!=null) {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch(Exception ex){
            ExceptionManager.manageException(getClass().getName(),"prepareToDispose",ex);
        }
    }

    /**
     * Rebuilds the views for the given context after copying every field value into the answers,
     * unlike onResume, which copies only geometry-derived ones. Does nothing before the view
     * exists or with a null context.
     */
    public void rebuildAll(Context context){
        if(view!=null && viewGroup!=null && context!=null){
            refresh(true);
            for(int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View v = viewGroup.getChildAt(i);
                if(v.isEnabled())
                {
                }
            }
            viewGroup.removeAllViews();
            // Same order as createList: listeners off while the views are built, flags and
            // visibility computed, listeners back on.
            setOnRespostaChangeListener(true);
            qb = new QuestionBuilder(context, listFormData)
                    .setImageOnClickListener(clickAnexo)
                    .setModoExibicao(modoExibicao)
                    .setFields(fields)
                    .setWorkflowTool(workflowTool);
            qb.buildQuestions(viewGroup);
            setFlags(false,true);
            setOnRespostaChangeListener(false);
        }
    }

    /**
     * Stores the clicked view's tag as questaoAtual and offers camera or gallery in a dialog; each
     * choice closes the dialog before starting its activity. A view without a tag throws and is
     * reported with an error toast.
     */
    View.OnClickListener clickAnexo = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                questaoAtual = v.getTag().toString();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                final AlertDialog dlg = alertDialog.create();

                View vw = getActivity().getLayoutInflater().inflate(R.layout.dialog_attachment_choice, null);
                LinearLayout lyCamera = (LinearLayout) vw.findViewById(R.id.attach_camera_select);
                LinearLayout lyGallery = (LinearLayout) vw.findViewById(R.id.attach_gallery_select);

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
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }catch (Exception e){
                ExceptionManager.manageException(getClass().getName(),"clickAnexo",e);
                Toast.makeText(getContext(), R.string.dlg_error, Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Creates a JPEG named after the current time, pattern yyyyMMdd_HHmmss, in the anexos folder
     * and asks the camera app to write into it. Below API 23 a file URI is passed, from 23 a
     * FileProvider URI with authority <package>.provider. If no file could be created, nothing is
     * started.
     */
    private void attachImageFromCamera(){
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            DocumentFile workFolder = FileManager.getCurrentWorkFolder();
            DocumentFile compressedFile = null;

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("pt", "BR")).format(new Date());

            try {
                DocumentFile documentFile = workFolder.findFile(FOLDER_ANEXO_NAME);
                if (documentFile == null)
                    documentFile = workFolder.createDirectory(FOLDER_ANEXO_NAME);

                compressedFile = documentFile.createFile(JPEG_MIME_TYPE, timeStamp);
            } catch (Exception l_e) {
                ExceptionManager.manageException("NewEventActivity", "camImg.setOnClickListener", l_e);
            }

            imageFile = FileManager.getFileFromDocumentFile(compressedFile);

            if(imageFile != null){
                if (Build.VERSION.SDK_INT < 23) {
                    fileUri = Uri.fromFile(imageFile);
                }else {
                    fileUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", imageFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }catch(Exception ex){
            ExceptionManager.manageException(getClass().getName(),"attachImageFromCamera",ex);
            Toast.makeText(getContext(), R.string.dlg_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a chooser for any image type; the result comes back in onActivityResult with
     * SELECT_PICTURE.
     */
    private void attachImageFromGallery(){
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture_msg)), SELECT_PICTURE);
        }catch(Exception ex){
            ExceptionManager.manageException(getClass().getName(),"attachImageFromCamera",ex);
            Toast.makeText(getContext(), R.string.dlg_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles both attachment results for the question in questaoAtual. Results other than
     * RESULT_OK add nothing, but the adapter is refreshed in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        RecyclerView rc = (RecyclerView) view.findViewWithTag("recyclerview_" + questaoAtual);
        RecyclerviewAttachmentAdapter rcat = (RecyclerviewAttachmentAdapter) rc.getAdapter();

        WorkflowResposta WorkflowResposta = new WorkflowResposta();
        WorkflowResposta.setIdQuestao(questaoAtual);

        if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK) {
                if (imageFile != null) {
                    try {
                        // Compression comes before the size check, so the adapter's limit applies
                        // to the compressed file; a failed compression is reported and the
                        // original file is still checked.
                        FileManager.compress(imageFile,50);
                    }catch(IOException ioe){
                        ExceptionManager.manageException(getClass().getName(),"onActivityResult",ioe);
                    }
                    if(!rcat.validaAnexo(imageFile)) {
                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_msg_size_att_file), String.valueOf(rcat.getMaxFileSize())), Toast.LENGTH_SHORT).show();
                    } else {
                        WorkflowResposta.setResposta(imageFile.getAbsolutePath());
                        rcat.addAnexo(WorkflowResposta);
                    }
                }
            }
        }
        else if (requestCode == SELECT_PICTURE) {
            if(resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = null;

                try {

                    // The picked image is copied into the anexos folder, so the stored path points
                    // to the local copy.
                    selectedImageUri = data.getData();

                    DocumentFile workFolder = FileManager.getCurrentWorkFolder();
                    DocumentFile documentFile = workFolder.findFile(FOLDER_ANEXO_NAME);

                    // A missing folder is created through java.io.File on the path of the work
                    // folder's Uri and looked up again; if it is still not found, nothing is
                    // attached.
                    if(documentFile == null) {
                        File cacheFolder = new File(workFolder.getUri().getPath() + "/" + FOLDER_ANEXO_NAME);

                        if (!cacheFolder.exists()) {
                            cacheFolder.mkdirs();
                        }

                        documentFile = workFolder.findFile(FOLDER_ANEXO_NAME);
                    }

                    if (documentFile != null) {
                        DocumentFile file = FileManager.copy(selectedImageUri, documentFile);

                        File fsfile = FileManager.getFileFromDocumentFile(file);

                        FileManager.compress(fsfile,50);

                        if (fsfile != null) {
                            if(!rcat.validaAnexo(fsfile)) {
                                Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_msg_size_att_file), String.valueOf(rcat.getMaxFileSize())), Toast.LENGTH_SHORT).show();
                            } else {
                                WorkflowResposta.setResposta(fsfile.getAbsolutePath());
                                rcat.addAnexo(WorkflowResposta);
                            }
                        }
                    }
                }catch (Exception ex){
                    ExceptionManager.manageException(getClass().getName(),"onActivityResult",ex);
                }
            }
        }

        rcat.notifyDataSetChanged();
    }

    /**
     * Writes values from fields into the first answer of each question: for all questions when
     * copyAll is true, otherwise only for geometry-derived ones. listFormData must not be null;
     * without fields nothing is copied.
     */
    public void refresh(boolean copyAll){
        // A question counts as geometry-derived when its field matches the spatial-update or
        // percentage field in any case, or its use-geometry-value property is the text true.
        for (WorkflowFormData questao : listFormData){
            boolean isGeometryValue = questao.getField().toUpperCase().equals(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE.toUpperCase())
                                    || questao.getField().toUpperCase().equals(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE.toUpperCase())
                                    || (questao.getProperties().containsKey(WorkflowFormData.PROPERTY_NAME_USE_GEOMETRY_VALUE) && questao.getProperties().get(WorkflowFormData.PROPERTY_NAME_USE_GEOMETRY_VALUE).equals(Boolean.TRUE.toString()));
            if((copyAll 
                || isGeometryValue) 
                    && fieldsHasValue(questao.getField())){
                String strResposta = getRespostaFromFields(questao);
                // Overwrites the first answer when one exists; otherwise adds a new one with id 0
                // for the edited item, which saveFormData later passes to
                // insertOrUpdateWorkflowResposta.
                if(questao.getListaResposta().size()>0){
                    questao.getListaResposta().get(0).setResposta(strResposta);
                }else{
                    WorkflowResposta workflowResposta = new WorkflowResposta();
                    workflowResposta.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                    workflowResposta.setCdWorkflowResposta(0);
                    workflowResposta.setIdQuestao(questao.getField());
                    workflowResposta.setResposta(strResposta);
                    questao.addResposta(workflowResposta);
                }
            }
        }
    }

    /**
     * Checks the upper-case key and the exact key; the lower-case form is not checked. A key
     * mapped to null, or no fields at all (display mode), counts as having no value.
     */
    private boolean fieldsHasValue(String key)
    {
        return fields != null && ((fields.containsKey(key.toUpperCase()) && fields.get(key.toUpperCase())!=null)
                || (fields.containsKey(key) && fields.get(key)!=null));
    }

    /**
     * Returns the value of the first question whose field matches in any case, through
     * getResposta, so a known name never yields null; null means no such question, which
     * hasVariableLocal relies on.
     */
    public Object getVariable(String variableName)
    {
        for(WorkflowFormData item : listFormData){
            if(item.getField().equalsIgnoreCase(variableName)){
                return getResposta(item);
            }
        }
        return null;
    }
    /**
     * Only a value whose text is true in any case gives true; an unknown name throws instead of
     * returning false.
     */
    public boolean getBooleanVariable(String variableName) throws Exception
    {
        for(WorkflowFormData item : listFormData){
            if(item.getField().equalsIgnoreCase(variableName)){
                return Boolean.valueOf(getResposta(item));
            }
        }
        throw new Exception("VariableNotFoundException");
    }

    /**
     * Sets the first answer of the first question whose field matches in any case; value must be a
     * String or null, or the cast throws. An unknown name is ignored.
     */
    public void setVariable(String variableName, Object value)
    {
        for(WorkflowFormData item : listFormData){
            if(item.getField().equalsIgnoreCase(variableName)){
                item.setValueResposta((String) value,0);
                return;
            }
        }
    }

    public boolean hasVariableLocal(String variableName)
    {
        Object item = getVariable(variableName);
        return item!=null;
    }
}
