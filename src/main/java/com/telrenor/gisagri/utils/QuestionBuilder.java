/*
 * Builds the Android views for a list of workflow form questions and keeps each question's answers
 * in step with what the user enters. buildQuestions walks the list in order and chooses a builder
 * from the question type: a spinner for enum, an attachment strip, a switch for boolean, and a
 * text field for every other type. It adds each view to a container, and listeners inside the
 * views write answers back into the same question objects. The fields map, workflow tool, display
 * mode and attachment click listener are read while views are built or later from their listeners,
 * so they are set through the chained setters before buildQuestions. Select questions that name a
 * parent select are recorded in a shared list, so choosing a parent option reloads their options
 * from the database; the date and time dialogs, the geometry-size text field and the latest
 * max-date result are also instance state shared by all questions.
 */
package com.telrenor.gisagri.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.RecyclerviewAttachmentAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.ProjetoUnidadeMedidaDAO;
import com.telrenor.gisagri.dao.UserPreferenceDAO;
import com.telrenor.gisagri.fragments.tools.WorkflowTool;
import com.telrenor.gisagri.models.UserPreference;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowFormDataSelect;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class QuestionBuilder {
    private Context context;
    private List<WorkflowFormData> dynamicForm;
    /**
     * Recreated empty by each buildQuestions call and filled by questionSpinner; filterChildren
     * reads it and does nothing while it is still null before the first build.
     */
    private List<WorkflowSelectFamily> spinnerList;
    private int position;
    /**
     * Values of the feature being edited, keyed by field name: the geometry size, unit
     * abbreviation and id are read from it, and the project select writes the unit abbreviation
     * into it.
     */
    private Map<String, Object> fields;
    /**
     * Attached to every attachment question's camera menu, which carries the question id as its
     * tag.
     */
    private View.OnClickListener imageOnClickListener;
    /**
     * The geometry-size text field from the last build in which fields was set; the project select
     * listener and refresh rewrite its text.
     */
    private EditText editTextAreaValue;
    /**
     * Asked to recalculate the area when a real project option is chosen, so it must be set before
     * that selection happens.
     */
    private WorkflowTool workflowTool;
    private boolean modoExibicao;// se true desabilita os campos

    /**
     * Shared by every date question and replaced on each click, so they hold the dialogs of the
     * latest click; the time listener and isDayBeforeLimit read dlgDate to learn the chosen day,
     * and the date listener reads dlgTime to chain into it.
     */
    DatePickerDialog dlgDate = null;
    TimePickerDialog dlgTime = null;

    /**
     * Holds the result of the most recent "max" property script. Each date field keeps its own
     * copy of that result, which is read when its picker opens. The empty default means no limit.
     */
    private String maxDateLimit = "" ;

    /**
     * The list is kept by reference, so answers written by the view listeners end up in these same
     * question objects.
     */
    public QuestionBuilder(Context context, List<WorkflowFormData> dynamicForm) {
        this.context = context;
        this.dynamicForm = dynamicForm;
    }

    public int getSize() {
        return dynamicForm.size();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int i) {
        this.position = i;
    }

    /**
     * Each setter returns this so the configuration can be chained before buildQuestions.
     */
    public QuestionBuilder setWorkflowTool(WorkflowTool workflowTool) {
        this.workflowTool = workflowTool;
        return this;
    }

    public QuestionBuilder setFields(Map<String, Object> fields) {
        this.fields = fields;
        return this;
    }

    public QuestionBuilder setModoExibicao(boolean modoExibicao) {
        this.modoExibicao = modoExibicao;
        return this;
    }

    /**
     * Linear search that returns the first question with this id, or null when none matches.
     */
    public WorkflowFormData getQuestao(int questaoId) {
        WorkflowFormData question = null;
        for (WorkflowFormData FormData : dynamicForm) {
            if (FormData.getId() == questaoId) {
                question = FormData;
                break;
            }
        }

        return question;
    }

    public List<WorkflowFormData> getDynamicForm() {
        return dynamicForm;
    }

    public QuestionBuilder setImageOnClickListener(View.OnClickListener onClickListener) {
        this.imageOnClickListener = onClickListener;

        return this;
    }

    /**
     * Starts a fresh spinnerList so select families from an earlier build are dropped, then adds
     * one view per question in list order; every builder returns null for a question whose field
     * is null or empty.
     */
    public void buildQuestions(LinearLayout pView) {
        spinnerList = new ArrayList<>();
        for (WorkflowFormData questao : dynamicForm) {
            pView.addView(getQuestao(questao));
        }
    }

    /**
     * TypeQuestion.getType maps the type string; string, long, number, date and any unrecognised
     * type all go to the text-field builder, which branches on the type again inside.
     */
    private ViewGroup getQuestao(WorkflowFormData questao) {
        ViewGroup viewQuestao;
        switch (TypeQuestion.getType(questao.getType())) {
            case SELECT:
                viewQuestao = questionSpinner(questao);
                break;
            case ANEXO:
                viewQuestao = questionAttachment(questao);
                break;
            case BOOLEAN:
                viewQuestao = questionSwitch(questao);
                break;
            case STRING:
            case LONG:
            case NUMBER:
            case DATE:
            default:
                viewQuestao = questionEditText(questao);
                break;
        }

        return viewQuestao;
    }

    /**
     * Inflates the input layout and sets up one EditText: icon and input type by question type, a
     * date and time picker for dates, an initial value from fields or the first stored answer, the
     * display and max properties, an optional mask, and listeners that write every edit back to
     * the question. Returns null when the question has no field name.
     */
    private ViewGroup questionEditText(final WorkflowFormData questao) {
        LinearLayout group = null;
        final TextView txtPrefix ;
        final TextView txtSufix;
        final ImageView image;

        // Either may be null; when a prefix exists it is swapped with the icon by the focus
        // listener, showing only while the field has focus.
        String prefix = questao.getPropertyValue("prefix");
        String sufix = questao.getPropertyValue("suffix");



        if (questao.getField() != null && !questao.getField().isEmpty()) {
            group = (LinearLayout) View.inflate(context, R.layout.question_builder_input, null);
            group.setTag("group_question_" + questao.getId());



            TextInputLayout v = (TextInputLayout) group.findViewById(R.id.txtInputField);

            v.setHint(questao.getLabel());



            if (prefix != null) {
                TextView txtPrefixLabel = (TextView) group.findViewById(R.id.txtPrefix);
                txtPrefixLabel.setText(prefix);
            }

            if (sufix != null) {
                txtSufix = (TextView) group.findViewById(R.id.txtSufix);
                txtSufix.setText(sufix);
                txtSufix.setVisibility(View.VISIBLE);
            }


            // The question id becomes the view id and "field_<id>" the tag, the same scheme used
            // for spinners and switches, so the form can look the field up later.
            final EditText edtxField = v.getEditText();
            edtxField.setTag("field_" + questao.getId());
            edtxField.setId(questao.getId());
            // One-slot array so the click listener, which is created before the max property is
            // evaluated further down, reads the limit at click time; the empty string means no
            // limit.
            final String[] questionMaxDate = new String[]{""};

            edtxField.clearFocus();

            // Runs before the type-specific setup, so for LONG and NUMBER the input type set below
            // replaces a textArea input type, while for STRING the multi-line text type stays.
            applyProperties(questao, edtxField);

            image = (ImageView) group.findViewById(R.id.igvwField);

            if (prefix != null) {
                txtPrefix = (TextView) group.findViewById(R.id.txtPrefix);
                txtPrefix.setText(prefix);
            } else {
                txtPrefix = null;
            }

            if (sufix != null) {
                TextView txtSufix1 = (TextView) group.findViewById(R.id.txtSufix);
                txtSufix1.setVisibility(View.VISIBLE);
            }

            TypeQuestion questionType = TypeQuestion.getType(questao.getType());



            // The icon marks the kind of value: geometry size and percent get a ruler and percent
            // icon in both the text and numeric branches, and the id field gets a key icon only in
            // the text branch.
            if (questionType == TypeQuestion.STRING) {
                edtxField.setSingleLine(false);
                if (questao.getField().equals(WorkflowFormData.FIELD_GEOMETRY_SIZE)) {
                    image.setImageResource(R.drawable.ic_question_ruler);
                } else if (questao.getField().equals(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE)) {
                    image.setImageResource(R.drawable.ic_question_percent);
                } else if (questao.getField().equals(WorkflowFormData.FIELD_ID)) {
                    image.setImageResource(R.drawable.ic_question_key);
                } else {
                    image.setImageResource(R.drawable.ic_question_text);
                }
            } else if (questionType == TypeQuestion.LONG || questionType == TypeQuestion.NUMBER) {
                if (questionType == TypeQuestion.LONG) {
                    // LONG accepts digits only; NUMBER also allows a decimal point and a sign, and
                    // this exact flag set is what the initial-value code below compares against to
                    // decide whether to round.
                    edtxField.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    edtxField.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }

                edtxField.setSingleLine(true);
                if (questao.getField().equals(WorkflowFormData.FIELD_GEOMETRY_SIZE)) {
                    image.setImageResource(R.drawable.ic_question_ruler);
                } else if (questao.getField().equals(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE)) {
                    image.setImageResource(R.drawable.ic_question_percent);
                } else {
                    image.setImageResource(R.drawable.ic_question_numeric);
                }
            } else if (questionType == TypeQuestion.DATE) {
                edtxField.setSingleLine(true);
                // Not focusable, so no keyboard opens and the value comes only from the pickers
                // opened by the click listener; in display mode no listener is attached, leaving
                // the field fixed.
                edtxField.setFocusable(false);

                image.setImageResource(R.drawable.ic_question_calendar_today);

                if(!modoExibicao) {

                    edtxField.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {


                            // Text before the pickers open; cancelling either dialog puts it back,
                            // which also removes a date already written when the time dialog of a
                            // dateTime field is cancelled.
                            final String dateAux =  edtxField.getText().toString();
                            // Read at click time, so the display value copied from the properties
                            // further down is already in place; the values handled are "date",
                            // "time", "dateTime" and the empty string, which the code treats
                            // exactly like "dateTime".
                            final String displayDate = questao.getDisplay();

                            final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                    // Writes the chosen day in the device's short date format, the
                                    // same format used below for stored millisecond answers.
                                    if (view.isShown()) {

                                        view.updateDate(year, monthOfYear, dayOfMonth);

                                        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(year, monthOfYear, dayOfMonth);
                                        edtxField.setText(dateFormat.format(calendar.getTime()));

                                    }

                                    // For dateTime and empty display, confirming the date opens
                                    // the time dialog; dlgTime is created later in the same click,
                                    // so it exists by the time the user confirms a date.
                                    if(questao.getDisplay().equals("dateTime") || questao.getDisplay().equals(""))
                                            dlgTime.show();


                                }
                            };

                            // Both dialogs start at the current date and time, not at the value
                            // already in the field.
                            Calendar calendar = Calendar.getInstance();


                            // The date dialog is created and shown for "date", "dateTime" and
                            // empty display; a limit that parses becomes the picker's maximum
                            // date, and cancelling restores the earlier text.
                            if(displayDate.equals("date") || displayDate.equals("dateTime") || displayDate.equals(""))
                            {


                                 dlgDate = new DatePickerDialog(v.getContext(), mDateSetListener,
                                        calendar.get(Calendar.YEAR), // Initial
                                        // year
                                        // selection
                                        calendar.get(Calendar.MONTH), // Initial
                                        // month
                                        // selection
                                        calendar.get(Calendar.DAY_OF_MONTH));



                                // The limit is parsed as "EEE MMM dd yyyy HH:mm:ss 'GMT'Z"
                                // (English weekday and month, then an offset such as -0300 after
                                // "GMT"). When it is empty or in another form, parse throws, the
                                // exception is caught and no maximum is set on the picker.
                                try {
                                    String ArrivalDate = questionMaxDate[0];
                                    SimpleDateFormat zdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
                                    zdf.setTimeZone(TimeZone.getTimeZone("BRT"));
                                    Date sDate = zdf.parse(ArrivalDate);
                                    dlgDate.getDatePicker().setMaxDate( Long.valueOf(sDate.getTime()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                dlgDate.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        edtxField.setText(dateAux);
                                    }
                                });

                                dlgDate.show();

                            }



                            // Runs in the same click right after the date dialog is shown, for
                            // "time", "dateTime" and empty display; only "time" shows the dialog
                            // here, the others wait for the date listener.
                            if(displayDate.equals("time") || displayDate.equals("dateTime") || displayDate.equals(""))
                            {
                                final Boolean  datatime = displayDate.equals("dateTime");




                                final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        if (view.isShown()) {

                                            // When the limit does not parse, the ParseException
                                            // skips the limit check and the chosen time is
                                            // written as is.
                                            try {

                                                String ArrivalDate = questionMaxDate[0];
                                                SimpleDateFormat zdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
                                                zdf.setTimeZone(TimeZone.getTimeZone("BRT"));
                                                final Date sDate = zdf.parse(ArrivalDate);



                                                // Any time is accepted on a day before the limit's
                                                // day. On the limit's day, with a limit of 14:30,
                                                // 14:30 and 13:59 are accepted and 14:31 or 15:00
                                                // are rejected.
                                                if(hourOfDay == sDate.getHours() && minute <= sDate.getMinutes() ) {
                                                    // Combined formats append " HH:mm" to the date
                                                    // already in the field, while the time-only format
                                                    // replaces the whole text with "HH:mm".
                                                    if(datatime || questao.getDisplay().equals(""))
                                                        edtxField.setText(edtxField.getText() + " " + validateNumDate(hourOfDay) + ":" + validateNumDate(minute));
                                                    else
                                                        edtxField.setText(validateNumDate(hourOfDay) + ":" + validateNumDate(minute));
                                                }
                                                else if(hourOfDay < sDate.getHours() || isDayBeforeLimit(displayDate, sDate)){
                                                    // isDayBeforeLimit compares the day chosen in
                                                    // dlgDate, or today for a time-only field, with the
                                                    // limit's day; any hour below the limit's hour is
                                                    // accepted on any day.
                                                    if(datatime || questao.getDisplay().equals(""))
                                                        edtxField.setText(edtxField.getText() + " " + validateNumDate(hourOfDay) + ":" + validateNumDate(minute));
                                                    else
                                                        edtxField.setText(validateNumDate(hourOfDay) + ":" + validateNumDate(minute));

                                                }else {

                                                    // Rejected time: a warning shows the limit as HH:mm,
                                                    // and its OK button moves the time dialog to the
                                                    // limit's hour and minute and opens it again so the
                                                    // user can choose once more.
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                                    alertDialog.setTitle(context.getString(R.string.msg_aviso));
                                                    alertDialog.setMessage(String.format( context.getString(R.string.workflow_form_check_date),String.format("%tH", sDate.getTime()) + ":" + String.format("%tM", sDate.getTime()))
                                                    );
                                                    alertDialog.setNegativeButton(context.getString(R.string.label_ok),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.cancel();
                                                                    dlgTime.updateTime(sDate.getHours(), sDate.getMinutes());
                                                                    dlgTime.show();
                                                                }
                                                            });


                                                    alertDialog.show();
                                                }



                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                if(datatime || questao.getDisplay().equals(""))
                                                    edtxField.setText(edtxField.getText() + " " + validateNumDate(hourOfDay) + ":" + validateNumDate(minute));
                                                else
                                                    edtxField.setText(validateNumDate(hourOfDay) + ":" + validateNumDate(minute));
                                            }


                                        }
                                    }

                                };
                                // 24-hour dialog starting at the current time; its cancel listener
                                // restores the text captured before the dialogs opened.
                                dlgTime = new TimePickerDialog(v.getContext(), mTimeSetListener,
                                        calendar.get(Calendar.HOUR_OF_DAY), // Initial
                                        // hour
                                        // selection
                                        calendar.get(Calendar.MINUTE), // Initial
                                        // minute
                                        // selection
                                        true);//Yes 24 hour time


                                dlgTime.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        edtxField.setText(dateAux);
                                    }
                                });


                                if(displayDate.equals("time"))
                                    dlgTime.show();
                            }

                        }
                    });

            }

            }

            // Tints whichever icon the type branches chose; for the spinner and attachment
            // builders the same colour is applied separately.
            ColorUtils.colorizeDrawable(image.getDrawable(), ResourcesUtil.getColorFromResources(context, R.color.asbestos));

            // Geometry size is read-only and shows the rounded size from fields plus the unit
            // abbreviation; it is remembered in editTextAreaValue, and its filters are cleared so
            // maxlength or precision filters from applyProperties do not act on the text with its
            // unit suffix. Without fields it stays empty.
            if (questao.getField().toUpperCase().equals(WorkflowFormData.FIELD_GEOMETRY_SIZE.toUpperCase())) {
                edtxField.setFocusable(false);
                if (fields != null) {
                    editTextAreaValue = edtxField;
                    editTextAreaValue.setFilters(new InputFilter[] {});
                    editTextAreaValue.setText(roundValue(fields.get(WorkflowFormData.FIELD_GEOMETRY_SIZE).toString(), questao.getPropertyValue("precision")) + " "
                            + fields.get(WorkflowFormData.FIELD_GEO_ABREV));
                }
            } else if (questao.getField().toUpperCase()
                    .equals(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE.toUpperCase()) && questao.getListaResposta() != null && questao.getListaResposta().size() > 0) {
                // The percent field shows its first stored answer truncated to the precision
                // property by roundValue.
                edtxField.setText(roundValue(questao.getListaResposta().get(0).getResposta(), questao.getPropertyValue("precision")));
            } else if (questao.getField().equals(WorkflowFormData.FIELD_ID)) {
                // The id field is read-only and shows the id from fields when fields is set.
                edtxField.setFocusable(false);
                if (fields != null) {
                    edtxField.setText(fields.get(WorkflowFormData.FIELD_ID).toString());
                }
            } else if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0) {
                String r = questao.getListaResposta().get(0).getResposta();
                // Rounding applies only when the input type is still exactly the NUMBER flag set
                // and a precision is given; other types show the stored answer as is.
                if (edtxField.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED) && questao.getPropertyValue("precision") != null) {
                    r = roundValue(questao.getListaResposta().get(0).getResposta(), questao.getPropertyValue("precision"));
                }
                // A DATE answer made only of digits is read as epoch milliseconds and shown in the
                // short date format the picker writes; any other stored text is shown unchanged.
                if(questionType == TypeQuestion.DATE && r.matches("[0-9]+$") ){
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                    r = dateFormat.format(Long.valueOf(r));
                }
                edtxField.setText(r);
            }

            // Copies a non-empty display property onto the question for the date click listener;
            // when it is missing or empty the question keeps its own display value.
            if(questao.getProperties().get("display") != null && !questao.getProperties().get("display").equals("")){
                final String displayDate = questao.getProperties().get("display");
                questao.setDisplay(displayDate);
            }

            // Only a max that contains "@" is evaluated: "execution.getCurrentDate" is rewritten
            // to "new Date", the text is passed to JavaScriptHelper.getJs, and the result becomes
            // this field's limit as well as the shared maxDateLimit.
            if(questao.getProperties().get("max") != null && questao.getProperties().get("max") != "" && questao.getProperties().get("max").contains("@")){
                JavaScriptHelper helper = new JavaScriptHelper();
                String valorDate;
                valorDate = questao.getProperties().get("max");
                if(valorDate.contains("execution.getCurrentDate"))
                    valorDate = valorDate.replace("execution.getCurrentDate","new Date");

                maxDateLimit =  helper.getJs(valorDate);
                questionMaxDate[0] = maxDateLimit;
            }

            String mask = questao.getProperties().get("mask");

            // A mask with "9" and none of "*", "a" or "?" switches the field to plain digit input;
            // this runs after the initial text is set and overrides any input type chosen above.
            if (mask!= "" && mask != null && mask.contains("9") && !mask.contains("*") && !mask.contains("a") && !mask.contains("?" ))
                edtxField.setInputType(InputType.TYPE_CLASS_NUMBER);


            // Every text change rewrites the answer, so both user edits and the programmatic
            // setText calls made during the build reach the question.
            edtxField.addTextChangedListener(new TextWatcher() {
                // Set just before the watcher writes the masked text, so the nested onTextChanged
                // caused by that setText returns early instead of masking the text again.
                boolean isUpdating;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    // Resets the red colour left by a format error in the focus listener as soon
                    // as the text changes again.
                    edtxField.setTextColor(ContextCompat.getColor(context, R.color.black));


                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String mask = questao.getProperties().get("mask");

                    if (mask != null && !mask.isEmpty()) {

                        // Puts the cursor on the first space of the text, or at the end when there
                        // is none.
                        if (s.length() > 0) {
                            int cursor = s.toString().indexOf(" ");
                            if (cursor != -1) {
                                edtxField.setSelection(cursor);
                            } else {
                                edtxField.setSelection(s.length());
                            }
                        }

                        if (isUpdating) {
                            isUpdating = false;
                            return;
                        }


                        Mask mascara = new Mask(edtxField.getContext(), mask.toString()    );
                        mascara.setText(s);
                        String texto = mascara.getText(false).toString();

                        // Masks only when characters were inserted without replacing any (before
                        // == 0); deletions leave the text as typed so the user can remove
                        // characters.
                        if (before == 0) {
                            isUpdating = true;
                            edtxField.setText(texto);
                        }


                    }




                    // With an existing answer, index 0 is overwritten; geometry size and percent
                    // store the values from fields rather than the displayed text, which carries a
                    // unit or truncation, so these two need fields to be set. Without an answer,
                    // setResposta records the text.
                    if (questao.getListaResposta() != null && questao.getListaResposta().size() != 0) {

                        if (questao.getField().toUpperCase().equals(WorkflowFormData.FIELD_GEOMETRY_SIZE.toUpperCase())) {
                            questao.setValueResposta(fields.get(WorkflowFormData.FIELD_GEOMETRY_SIZE).toString(), 0);
                        } else if (questao.getField().toUpperCase().equals(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE.toUpperCase())) {
                            questao.setValueResposta(fields.get(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE).toString(), 0);
                        } else {
                            questao.setValueResposta(s.toString(), 0);
                        }

                    } else {
                        questao.setResposta(s.toString(), 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            final LinearLayout groupView = group;

            // On losing focus the prefix gives way to the icon, and an empty field whose required
            // marker is visible gets the required background and error; on gaining focus the
            // prefix returns and the background goes back to white.
            edtxField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View arg0, boolean hasFocus) {

                    LinearLayout background = (LinearLayout) groupView.findViewById(R.id.ll_required);
                    if (!hasFocus) {
                        try {
                            if (txtPrefix != null) {
                                txtPrefix.setVisibility(View.GONE);
                                image.setVisibility(View.VISIBLE);
                            }
                            if (groupView.findViewById(R.id.fl_required).getVisibility() == View.VISIBLE && "".equals(edtxField.getText().toString())) {
                                background.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
                                edtxField.setError(context.getString(R.string.workflow_msg_required));
                            }
                        } catch (NumberFormatException e) {
                            // A number-format error marks the field as invalid and turns its text
                            // red until the next edit.
                            edtxField.setError(context.getString(R.string.erro_formato_invalido));
                            edtxField.setTextColor(ContextCompat.getColor(context, R.color.red_error));
                        }
                    } else {

                        if (txtPrefix != null) {
                            txtPrefix.setVisibility(View.VISIBLE);
                            image.setVisibility(View.GONE);
                        }
                        background.setBackgroundColor(Color.WHITE);
                    }
                }
            });

            // In display mode the field cannot take focus, so it cannot be typed into; date fields
            // also got no click listener above.
            if (modoExibicao)
                edtxField.setFocusable(false);


        }

        return group;
    }

    /**
     * Builds a labelled SearchableSpinner whose first entry is an empty placeholder, selects the
     * stored answer, and on selection records the chosen id, reloads dependent selects and, for
     * the project field, updates the unit and area shown. Returns null when the question has no
     * field name.
     */
    private ViewGroup questionSpinner(final WorkflowFormData questao) {
        LinearLayout group = null;
        if (questao.getField() != null && !questao.getField().isEmpty()) {
            final WorkflowResposta resposta = new WorkflowResposta();

            group = (LinearLayout) View.inflate(context, R.layout.question_builder_spinner, null);
            group.setTag("group_question_" + questao.getId());

            ImageView image = (ImageView) group.findViewById(R.id.igvwField);
            image.setImageResource(R.drawable.ic_question_select);
            image.setVisibility(View.INVISIBLE);
            TextView txvwField = (TextView) group.findViewById(R.id.txvwField);
            txvwField.setText(questao.getLabel());

            final SearchableSpinner spinner = (SearchableSpinner) group.findViewById(R.id.ssField);
            spinner.setTag("field_" + questao.getId());
            List<WorkflowFormDataSelect> lista = null;

            // Cloned so the placeholder added below stays out of the question's own select list;
            // the cast requires that list to be an ArrayList, and a null list gives a spinner with
            // only the placeholder.
            if (questao.getSelect() == null)
                lista = null;
            else
                lista = (List<WorkflowFormDataSelect>) ((ArrayList<WorkflowFormDataSelect>) questao.getSelect()).clone();

            if (lista == null)
                lista = new LinkedList<WorkflowFormDataSelect>();

            // Placeholder with an empty id at position 0 stands for "no answer"; the listener and
            // filterChildren depend on that entry being at position 0 with id "".
            WorkflowFormDataSelect dumb = new WorkflowFormDataSelect();
            dumb.setValue(context.getString(R.string.label_empty));
            dumb.setId("");

            lista.add(0, dumb);

            ArrayAdapter<WorkflowFormDataSelect> AdpSelect =
                    new ArrayAdapter<WorkflowFormDataSelect>(context, android.R.layout.simple_spinner_item, lista);
            AdpSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(AdpSelect);
            spinner.setId(questao.getId());

            applyProperties(questao, spinner);

            // In display mode the spinner ignores clicks, focus and touches, so its selection
            // cannot be changed.
            if (modoExibicao) {
                spinner.setClickable(false);
                spinner.setFocusable(false);
                spinner.setTouch(false);
            }

            // setar resposta
            if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0) {
                // Selects the entry whose id equals the first stored answer; with no match the
                // spinner stays on the placeholder.
                for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                    if (((WorkflowFormDataSelect) spinner.getAdapter().getItem(i)).getId().equals(questao.getListaResposta().get(0).getResposta())) {
                        spinner.setOnItemSelectedListener(null);
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
            // fim setar resposta

            final String[] lastAnswer = new String[]{" "};
            final LinearLayout group2 = group;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long arg3) {

                    // lastAnswer starts as a single space; while it still holds that value the
                    // callback counts as the first selection and uses initResposta, while later
                    // changes go through setResposta.
                    boolean start = " ".equals(lastAnswer[0]);

                    // Choosing any real option clears the required highlight.
                    if (position > 0) {
                        LinearLayout background = (LinearLayout) group2.findViewById(R.id.ll_required);
                        background.setBackgroundColor(Color.WHITE);
                    }

                    WorkflowFormDataSelect select;
                    select = (WorkflowFormDataSelect) adapterView.getItemAtPosition(position);

                    // A callback for the same id as last time does nothing, so dependent selects
                    // are not reloaded and the answer is not rewritten.
                    if (!select.getId().equals(lastAnswer[0])) {
                        lastAnswer[0] = select.getId();

                        // Reloads the selects whose parent-select property equals this question's
                        // data source, filtered by the chosen id.
                        if (questao.getIdDataSource() != null && questao.isSelectAndHasChildren()) {
                            filterChildren(select.getId(), questao.getIdDataSource());
                        }

                        if (questao.getListaResposta() != null && questao.getListaResposta().size() != 0) {
                            // For the project field with a non-blank id, the unit abbreviation
                            // comes from the project, then from the logged user's AREA_UNIT
                            // preference, and is "ha" only when that preference lookup throws; a
                            // non-numeric id makes parseInt throw, which the outer catch prints,
                            // leaving unit and area unchanged.
                            if (questao.getField().toUpperCase().equals(WorkflowFormData.FIELD_PROJECT.toUpperCase())) {
                                if (fields != null && !select.getId().trim().equals("")) {
                                    try {
                                        ProjetoUnidadeMedidaDAO projetoUnidadeMedidaDAO = new ProjetoUnidadeMedidaDAO();
                                        int id = Integer.parseInt(select.getId());
                                        String unidMedida = projetoUnidadeMedidaDAO.getUnidadeMedidaAbrevByProject(id);

                                        if (unidMedida == null) {

                                            try {

                                                UserPreferenceDAO userPreferenceDAO = new UserPreferenceDAO();
                                                List<UserPreference> userPreferences = userPreferenceDAO.getLoggedUserPreference();
                                                if (userPreferences.size() > 0) {
                                                    for (UserPreference userPreference : userPreferences) {
                                                        if (userPreference.getPreferenceKey().equals("AREA_UNIT")) {
                                                            unidMedida = userPreference.getUnit().getAbbreviation();
                                                            break;
                                                        }
                                                    }
                                                }

                                            } catch (Exception e) {
                                                unidMedida = "ha";
                                            }

                                        }
                                        fields.put(WorkflowFormData.FIELD_GEO_ABREV, unidMedida);

                                        // calculo da medida

                                        workflowTool.updateArea(false);

                                        // After updateArea(false), the geometry-size field is
                                        // rewritten from fields with the precision of the
                                        // geometry-size question, or unrounded when there is no
                                        // such question.
                                        if (editTextAreaValue != null) {

                                            WorkflowFormData geometryLengthQuestion = null;
                                            for (WorkflowFormData sQuestion : dynamicForm) {
                                                if (sQuestion.getField().toUpperCase().equals(WorkflowFormData.FIELD_GEOMETRY_SIZE.toUpperCase())) {
                                                    geometryLengthQuestion = sQuestion;
                                                    break;
                                                }
                                            }

                                            editTextAreaValue.setText(roundValue(fields.get(WorkflowFormData.FIELD_GEOMETRY_SIZE).toString(),
                                                    geometryLengthQuestion == null ? null : geometryLengthQuestion.getPropertyValue("precision"))
                                                    + " " + fields.get(WorkflowFormData.FIELD_GEO_ABREV));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        } else {
                            resposta.setIdQuestao(questao.getField());
                            resposta.setResposta(select.getId());
                        }

                        // With an empty placeholder selection the stored answer becomes the empty
                        // id.
                        if (start) {
                            questao.initResposta(select.getId(), 0);
                        } else {
                            questao.setResposta(select.getId(), 0);
                        }

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Only selects that have both a parent-select property and a data source join
            // spinnerList; index records the order in which they were registered.
            String parentSelect = questao.getProperties().get(WorkflowFormData.PROPERTY_PARENT_SELECT);

            if (parentSelect != null && questao.getIdDataSource() != null) {
                spinnerList.add(new WorkflowSelectFamily(spinnerList.size(), parentSelect, questao, spinner));
            }
        }
        return group;
    }

    /**
     * Rebuilds each registered select whose parent-select equals dataSource, using the parent's
     * chosen id as filter. An empty filter, as from the parent's placeholder, leaves the child
     * with only its placeholder.
     */
    private void filterChildren(String filtro, String dataSource) {

        if (spinnerList != null) {
            for (WorkflowSelectFamily wsf : spinnerList) {
                if (wsf.getParentSelect().equals(dataSource)) {

                    List<WorkflowFormDataSelect> lista = null;
                    // Options are loaded for the child's data source and question id, restricted
                    // to the parent's chosen id; a null result becomes an empty list.
                    if (!filtro.equals("")) {
                        lista =
                                Database.TABLE_WORKFLOW_DATA_SELECT.get(wsf.getQuestao().getIdDataSource(), wsf.getQuestao().getId(),
                                        filtro);
                    }

                    if (lista == null) {
                        lista = new ArrayList<WorkflowFormDataSelect>();
                    }

                    wsf.getQuestao().setSelect(lista);

                    WorkflowResposta resposta = null;

                    // A previous child answer whose id is not among the new options is blanked to
                    // "", e.g. answer "x" under a parent changed to an option that no longer
                    // offers "x".
                    if (wsf.getQuestao().getListaResposta() != null && wsf.getQuestao().getListaResposta().size() > 0) {
                        boolean hasResposta = false;
                        resposta = wsf.getQuestao().getListaResposta().get(0);

                        for (WorkflowFormDataSelect fds : wsf.getQuestao().getSelect()) {
                            if (fds.getId().equals(wsf.getQuestao().getListaResposta().get(0).getResposta())) {
                                hasResposta = true;
                                break;
                            }
                        }

                        if (!hasResposta) {
                            resposta.setResposta("");
                        }
                    }

                    // The answer list is emptied; the kept answer is added back below only when an
                    // entry with its id is found.
                    wsf.getQuestao().setListaResposta(new ArrayList<WorkflowResposta>());

                    WorkflowFormDataSelect dumb = new WorkflowFormDataSelect();
                    dumb.setValue(context.getString(R.string.label_empty));
                    dumb.setId("");

                    lista.add(0, dumb);

                    ArrayAdapter<WorkflowFormDataSelect> AdpSelect =
                            new ArrayAdapter<WorkflowFormDataSelect>(context, android.R.layout.simple_spinner_item, lista);
                    AdpSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    wsf.spinner.setAdapter(AdpSelect);

                    // A blanked answer matches the placeholder's empty id, so it is re-added and
                    // position 0 is selected; a kept answer selects its own entry.
                    if (resposta != null) {
                        for (int i = 0; i < lista.size(); i++) {
                            if (lista.get(i).getId().equals(resposta.getResposta())) {

                                wsf.getQuestao().addResposta(resposta);
                                wsf.spinner.setSelection(i);

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a labelled switch whose text follows its state and whose answer is the string "true"
     * or "false". A question with no answer gets a default "false" answer during the build, so an
     * untouched switch still records a value. Returns null when the question has no field name.
     */
    private ViewGroup questionSwitch(final WorkflowFormData questao) {
        ViewGroup group = null;
        if (questao.getField() != null && !questao.getField().isEmpty()) {

            // One answer object is shared by the default answer added below and the add path of
            // the listener.
            final WorkflowResposta resposta = new WorkflowResposta();

            group = (LinearLayout) View.inflate(context, R.layout.question_builder_boolean, null);
            group.setTag("group_question_" + questao.getId());

            TextView txvwField = (TextView) group.findViewById(R.id.txvwField);
            txvwField.setText(questao.getLabel());

            final Switch booleanSwitch = (Switch) group.findViewById(R.id.swField);
            booleanSwitch.setTag("field_" + questao.getId());
            booleanSwitch.setId(questao.getId());
            booleanSwitch.setText(R.string.label_nao);

            applyProperties(questao, booleanSwitch);

            if (modoExibicao) {
                booleanSwitch.setClickable(false);
                booleanSwitch.setFocusable(false);
            }

            // Set before the stored answer is restored, so setChecked(true) for a stored "true"
            // passes through this listener and writes "true" back to index 0.
            booleanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    booleanSwitch.setText(isChecked ? R.string.label_sim : R.string.label_nao);

                    String respostaUsuario;

                    if (isChecked) {
                        respostaUsuario = Boolean.TRUE.toString();
                    } else {
                        respostaUsuario = Boolean.FALSE.toString();
                    }

                    if (questao.getListaResposta() != null && questao.getListaResposta().size() != 0) {
                        questao.setValueResposta(respostaUsuario, 0);
                    } else {

                        resposta.setIdQuestao(questao.getField());
                        resposta.setResposta(respostaUsuario);
                        questao.addResposta(resposta);
                    }
                }
            });

            // Only "true", ignoring case, turns the switch on; any other stored value leaves it
            // off.
            if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0) {
                boolean isChecked = Boolean.TRUE.toString().equalsIgnoreCase(questao.getListaResposta().get(0).getResposta());
                booleanSwitch.setText(isChecked ? R.string.label_sim : R.string.label_nao);
                booleanSwitch.setChecked(isChecked);
            } else {
                if (questao.getListaResposta() == null) {
                    questao.setListaResposta(new ArrayList<WorkflowResposta>());
                }

                resposta.setIdQuestao(questao.getField());
                resposta.setResposta("false");
                questao.addResposta(resposta);
            }
        }

        return group;
    }

    /**
     * Builds the attachment row: a camera menu that opens through the shared click listener and a
     * horizontal list of the question's answers. In display mode the whole row is hidden. Returns
     * null when the question has no field name.
     */
    private ViewGroup questionAttachment(final WorkflowFormData questao) {
        ViewGroup group = null;
        if (questao.getField() != null && !questao.getField().isEmpty()) {
            group = (LinearLayout) View.inflate(context, R.layout.question_builder_attachment, null);
            group.setTag("group_question_" + questao.getId());

            ImageView image = (ImageView) group.findViewById(R.id.igvwField);
            image.setImageResource(R.drawable.ic_question_paperclip);
            ColorUtils.colorizeDrawable(image.getDrawable(), ResourcesUtil.getColorFromResources(context, R.color.asbestos));

            if (modoExibicao) {
                group.setVisibility(View.GONE);
            }

            TextView txvwField = (TextView) group.findViewById(R.id.txvwField);
            txvwField.setText(questao.getLabel());

            // Ensures a non-null answer list, because the adapter below is given this same list as
            // its data.
            if (questao.getListaResposta() != null) {
                questao.setListaResposta(questao.getListaResposta());
            } else {
                questao.setListaResposta(new ArrayList<WorkflowResposta>());
            }

            // The camera menu is tagged with the question id, so the shared listener can read from
            // the clicked view which question it belongs to.
            final LinearLayout ll = (LinearLayout) group.findViewById(R.id.ll_menu_camera);
            ll.setTag(questao.getId());
            ll.setOnClickListener(imageOnClickListener);

            final RecyclerviewAttachmentAdapter horizontalAdapter =
                    new RecyclerviewAttachmentAdapter(questao.getListaResposta(), context, ll, questao);

            // With maxFiles "3", three stored answers disable the camera menu and two leave it
            // enabled; without the property the menu stays enabled.
            if (questao.getPropertyCount() > 0 && (questao.getProperties().containsKey("maxFiles"))) {
                ll.setEnabled(questao.getListaResposta().size() < Integer.parseInt(questao.getProperties().get("maxFiles")));
            }

            RecyclerView horizontal_recycler_view = (RecyclerView) group.findViewById(R.id.horizontal_recycler_view);
            horizontal_recycler_view.setTag("recyclerview_" + questao.getId());
            horizontal_recycler_view.setId(questao.getId());
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            horizontal_recycler_view.setLayoutManager(horizontalLayoutManager);
            horizontal_recycler_view.setAdapter(horizontalAdapter);
        }

        return group;
    }

    /**
     * A missing or empty "visible" property counts as "true"; any other text except exactly "true"
     * gives false, e.g. "TRUE" hides the question, and errors are reported with visible left true.
     */
    @SuppressWarnings("unused")
    private boolean isQuestionVisible(WorkflowFormData questao) {
        boolean visible = true;
        HashMap<String, String> properties = questao.getProperties();
        if (properties != null) {
            try {
                String stringValue = properties.get("visible");
                if (TextUtils.isEmpty(stringValue)) {
                    stringValue = Boolean.TRUE.toString();
                }
                visible = Boolean.TRUE.toString().equals(stringValue) ? true : false;
            } catch (Exception e) {
                ExceptionManager.manageException(getClass().getName(), "isQuestionVisible", e);
            }
        }
        return visible;
    }

    /**
     * Applies the readonly, textArea, maxlength and precision properties to a field view; the last
     * three only act on EditText views, and each parse failure is reported through
     * ExceptionManager while the remaining properties are still applied.
     */
    private void applyProperties(WorkflowFormData questao, View view) {
        HashMap<String, String> properties = questao.getProperties();
        if (properties != null) {
            try {
                // "true" disables the view, any other non-empty value enables it, and a missing
                // value leaves its state alone.
                String stringValue = properties.get("readonly");

                if (!TextUtils.isEmpty(stringValue)) {
                    if (Boolean.TRUE.toString().equals(stringValue)) {
                        view.setEnabled(false);
                    } else {
                        view.setEnabled(true);
                    }
                }

                stringValue = properties.get("textArea");
                if (!TextUtils.isEmpty(stringValue)) {
                    if (Boolean.TRUE.toString().equals(stringValue)) {
                        // Sets the multi-line flag together with the text class.
                        if (view instanceof EditText) {
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        }
                    }
                }

                // setFilters replaces the whole filter array, so the precision filter below is
                // appended to the filters already set and a maxlength filter stays.
                stringValue = properties.get("maxlength");
                if (!TextUtils.isEmpty(stringValue) && view instanceof EditText) {
                    try {
                        int maxLength = Integer.parseInt(stringValue);
                        ((EditText) view).setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
                    } catch (Exception e) {
                        ExceptionManager.manageException(getClass().getName(), "applyProperties / maxLength", e);
                    }
                }

                stringValue = properties.get("precision");
                if (!TextUtils.isEmpty(stringValue) && view instanceof EditText) {
                    try {
                        int precision = Integer.parseInt(stringValue);
                        // E.g. maxlength "10" with precision "2" leaves two filters in this order:
                        // the length filter, then the decimal-places filter.
                        InputFilter[] filters = ((EditText) view).getFilters();
                        InputFilter[] combined = Arrays.copyOf(filters, filters.length + 1);
                        combined[filters.length] = new DecimalPlacesInputFilter(precision);
                        ((EditText) view).setFilters(combined);
                    } catch (Exception e) {
                        ExceptionManager.manageException(getClass().getName(), "applyProperties / precision", e);
                    }
                }

            } catch (Exception e) {
                ExceptionManager.manageException(getClass().getName(), "applyProperties", e);
            }
        }
    }

    /**
     * Pads to two digits for the time text: 7 gives "07", 45 stays "45".
     */
    private String validateNumDate(int pValue) {
        return (String.valueOf(pValue)).length() == 1 ? "0" + pValue : String.valueOf(pValue);
    }

    /**
     * Compares calendar days only. The chosen day is the one set in dlgDate, except for a
     * time-only field or before any date dialog exists, when it is today.
     */
    private boolean isDayBeforeLimit(String displayDate, Date limit) {
        Calendar chosen = Calendar.getInstance();
        if (!displayDate.equals("time") && dlgDate != null) {
            DatePicker picker = dlgDate.getDatePicker();
            chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        }
        Calendar max = Calendar.getInstance();
        max.setTime(limit);
        // Days are packed as year*10000 + month*100 + day with the zero-based month; month*100 +
        // day stays below 10000, so order is kept, e.g. month 2 day 5 of year Y gives Y*10000+205,
        // which is less than month 3 day 1 at Y*10000+301.
        int chosenDay = chosen.get(Calendar.YEAR) * 10000 + chosen.get(Calendar.MONTH) * 100 + chosen.get(Calendar.DAY_OF_MONTH);
        int maxDay = max.get(Calendar.YEAR) * 10000 + max.get(Calendar.MONTH) * 100 + max.get(Calendar.DAY_OF_MONTH);
        return chosenDay < maxDay;
    }

    /**
     * Needs fields to be set. The geometry-size field gets the raw size and unit without rounding;
     * then each key of fields is looked up as a view tag in pView, and the view found is cast to
     * EditText and given the value's text.
     */
    public void refresh(LinearLayout pView) {
        if (editTextAreaValue != null) {
            editTextAreaValue.setText(fields.get(WorkflowFormData.FIELD_GEOMETRY_SIZE) + " " + fields.get(WorkflowFormData.FIELD_GEO_ABREV));
        }

        for (String key : fields.keySet()) {
            View view = pView.findViewWithTag(key);
            ((EditText) view).setText(fields.get(key).toString());
        }
    }

    /**
     * Truncates rather than rounds the digits after the last "."; the value changes only when that
     * tail, dot included, is longer than 3 characters. E.g. ("12.34567", "2") gives "12.34", while
     * ("12.34", "1") stays "12.34". A null or empty value or precision returns the value
     * unchanged, and a non-numeric precision is reported with the value unchanged.
     */
    public static String roundValue(String value, String precision) {

        if (value != null && !value.equals("")) {
            if (precision != null && !precision.equals("")) {
                try {
                    Integer precis = Integer.valueOf(precision);

                    int point = value.lastIndexOf(".");
                    if (point != -1) {
                        String ini = value.substring(0, point);
                        String end = value.substring(point);

                        if (end.length() > 3) {
                            // precis + 1 counts the dot, and Math.min keeps the cut inside the
                            // tail when the precision asks for more digits than exist, e.g.
                            // ".1234" with precision 9 stays whole.
                            value = ini + end.substring(0, Math.min(precis + 1, end.length()));
                        } else {
                            value = ini + end;
                        }
                    }
                } catch (NumberFormatException e) {
                    ExceptionManager.manageException("QuestionBuilder", "roundValue", e);
                }
            }
        }

        return value;
    }

    public enum TypeQuestion {
        STRING, LONG, SELECT, DATE, ANEXO, BOOLEAN, NUMBER;

        /**
         * Any unrecognised type string maps to STRING; a null type throws NullPointerException
         * from the switch on a String.
         */
        public static TypeQuestion getType(String type) {
            TypeQuestion questionType;
            switch (type) {
                case "long":
                    questionType = TypeQuestion.LONG;
                    break;
                case "enum":
                    questionType = TypeQuestion.SELECT;
                    break;
                case "date":
                    questionType = TypeQuestion.DATE;
                    break;
                case "attachment":
                    questionType = TypeQuestion.ANEXO;
                    break;
                case "boolean":
                    questionType = TypeQuestion.BOOLEAN;
                    break;
                case "number":
                    questionType = TypeQuestion.NUMBER;
                    break;
                default:
                    questionType = TypeQuestion.STRING;
                    break;
            }

            return questionType;
        }

    }

    /**
     * Links a dependent select question to its spinner and to the data-source id of its parent
     * select; filterChildren swaps that spinner's adapter when the parent's choice changes. As an
     * inner class, each instance holds a reference to the builder that created it.
     */
    public class WorkflowSelectFamily {
        /**
         * Set to spinnerList's size at registration, which is this entry's position in that list.
         */
        private int index;
        private String parentSelect;
        private WorkflowFormData questao;
        private SearchableSpinner spinner;

        public WorkflowSelectFamily(int i, String parentSelect, WorkflowFormData questao, SearchableSpinner spinner) {
            this.index = i;
            this.parentSelect = parentSelect;
            this.questao = questao;
            this.spinner = spinner;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getParentSelect() {
            return parentSelect;
        }

        public WorkflowFormData getQuestao() {
            return questao;
        }

        public void setQuestao(WorkflowFormData questao) {
            this.questao = questao;
        }

        public void setParentSelect(String parentSelect) {
            this.parentSelect = parentSelect;
        }

        public SearchableSpinner getSpinner() {
            return spinner;
        }

        public void setSpinner(SearchableSpinner spinner) {
            this.spinner = spinner;
        }
    }
}
