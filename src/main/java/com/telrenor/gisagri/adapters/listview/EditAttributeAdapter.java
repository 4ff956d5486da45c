/*
 * Feeds a RecyclerView with one editable row per editable field of a map feature, and picks the
 * row widget by field kind: a type spinner, a date button with date and time dialogs, plain text,
 * integer text, decimal text, a coded-value spinner, or a range number picker. Rows are
 * AttributeItem objects that getItem creates lazily from the graphic's attribute values and caches
 * in items. Listeners on the text, date, decimal, coded-spinner and number-picker widgets write
 * the user's changes back into those cached items. Callers must call setGraphic and then
 * notifyDataSetChanged before the list reads any row, because the registered observer allocates
 * the cache there. Range domains are read through their JSON form for date picker limits, number
 * picker bounds and the decimal range check.
 */
package com.telrenor.gisagri.adapters.listview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esri.core.geodatabase.GeodatabaseFeature;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.RangeDomain;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.AttributeItem;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FeatureLayerUtils;
import com.telrenor.gisagri.utils.KeyValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class EditAttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps each row position to an index into fields, and its length is the row count.
     */
    int[] editableFieldIndexes;
    Context context;
    Field[] fields;
    FeatureType[] types;
    String[] typeNames;
    /**
     * Looks up the FeatureType for a type's value written as text, and is used to pick the spinner
     * entry on the type-id row.
     */
    HashMap<String, FeatureType> typeMap;
    /**
     * Rows for this field get the type spinner, view type 0, which is checked before every other
     * kind.
     */
    String typeIdFieldName;
    LayoutInflater lInflator;
    /**
     * Shared by the date rows both to write and to parse the button text, so the click handler and
     * a rebind can read back only text in this format.
     */
    public DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Formats only the date part, for the bounds shown in the out-of-range date toast.
     */
    public DateFormat shortFormatter = DateFormat.getDateInstance();
    public GeodatabaseFeature geodatabaseFeature;
    /**
     * Supplies each row's first value and must be set before any row is read.
     */
    public Graphic graphic;
    /**
     * Holds one cached item per row, allocated by the observer below and filled slot by slot in
     * getItem.
     */
    AttributeItem [] items; //must start as  null





    /**
     * Computes the editable-field indexes, the spinner's type names and the value-to-type map
     * once, from the arrays given here.
     */
    public EditAttributeAdapter(Context context, Field[] fields, FeatureType[] types,
                                String typeIdFieldName) {
        this.context = context;
        lInflator = LayoutInflater.from(context);
        this.fields = fields;
        this.types = types;
        this.typeIdFieldName = typeIdFieldName;
        this.editableFieldIndexes = FeatureLayerUtils.createArrayOfFieldIndexes(this.fields);
        this.typeNames = FeatureLayerUtils.createTypeNameArray(this.types);
        this.typeMap = FeatureLayerUtils.createTypeMapByValue(this.types);

        // onChanged fires only for a full notifyDataSetChanged, not for per-item notices. It swaps
        // in a fresh all-null array, so every cached item and the edits it collected are dropped,
        // and the next getItem reloads values from graphic. Because items starts null, this notice
        // is what first makes getItem usable.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                items = new AttributeItem[EditAttributeAdapter.this.editableFieldIndexes.length];
            }
        });

    }

    /**
     * The checks run in a fixed order and the first match wins: type-id field 0, date 1, decimal
     * 4, coded-value domain 5, range domain 6, string 2, number 3, otherwise -1. Decimal is tested
     * before the domains, so a decimal field with a range domain becomes a decimal text row with
     * the focus-loss range check, not a number picker. A string field with a coded domain becomes
     * a spinner. Calling getItem here also creates the row's cached item.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        AttributeItem attItem = (AttributeItem) item;
        return attItem.getField().getName().equals(typeIdFieldName)  ? 0:
                FeatureLayerUtils.FieldType.determineFieldType(attItem.getField()) == FeatureLayerUtils.FieldType.DATE ? 1 :
                ( FeatureLayerUtils.FieldType.determineFieldType(attItem.getField()) == FeatureLayerUtils.FieldType.DECIMAL ? 4 :
                ( (attItem.getField().getDomain() != null) && (attItem.getField().getDomain() instanceof CodedValueDomain)? 5:
                ((attItem.getField().getDomain() != null) && (attItem.getField().getDomain() instanceof RangeDomain)?6 :
                (FeatureLayerUtils.FieldType.determineFieldType(attItem.getField()) == FeatureLayerUtils.FieldType.STRING ? 2 :
                (FeatureLayerUtils.FieldType.determineFieldType(attItem.getField()) == FeatureLayerUtils.FieldType.NUMBER ? 3 : -1)))));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view=null;

        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_spinner, parent, false);
                holder = new EditIDHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_date, parent, false);
                holder = new EditDateHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_text, parent, false);
                holder = new EditTextHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_number, parent, false);
                holder = new EditNumberHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_decimal, parent, false);
                holder = new EditDecimalHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_spinner, parent, false);
                holder = new SpinnerHolder(view);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ly_edt_item_numberpicker, parent, false);
                holder = new NumberPickerHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        try {
            final AttributeItem item = (AttributeItem) getItem(holder.getAdapterPosition());

            if (holder instanceof EditIDHolder ) {
                // typeMap is keyed by the type value as text. A value with no matching type, null
                // included, selects no name, so the spinner shows its first type.
                FeatureType type = typeMap.get(String.valueOf(item.getValue()));
                String typeStringValue = type == null ? null : type.getName();

                ((EditIDHolder) holder).fieldAlias.setText(item.getField().getAlias());
                ((EditIDHolder) holder).spinner.setPrompt(item.getField().getAlias());
                // The spinner lists every name in typeNames in order, and no selection listener is
                // attached on this row.
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                        context,
                        android.R.layout.simple_spinner_item,
                        typeNames);

                spinnerAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                ((EditIDHolder)holder).spinner.setAdapter(spinnerAdapter);
                ((EditIDHolder)holder).spinner.setSelection(
                        spinnerAdapter.getPosition(typeStringValue));
                //collect the values from the views
                item.setView(((EditIDHolder)holder).spinner);

            }else if (holder instanceof EditDateHolder) {
                // Stays null when the item has no value, and the button then shows the current
                // time.
                Long date = null;

                if (item.getValue() != null) {
                    Calendar cal = Calendar.getInstance();

                    // Text that is not a plain number is read with formatter, falling back to the
                    // fixed pattern "dd/MM/yyyy HH:mm". A plain number is taken as epoch
                    // milliseconds. The button text written back below is formatter output, not
                    // milliseconds.
                    if (!item.getValue().toString().matches("-?\\d+")) {
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        try {
                            cal.setTime(formatter.parse(item.getValue().toString()));
                        } catch (ParseException pe) {
                            cal.setTime(df.parse(item.getValue().toString()));
                        }
                    } else {
                        cal.setTimeInMillis(Long.parseLong(item.getValue().toString()));
                    }

                    date = cal.getTimeInMillis();
                }
                ((EditDateHolder) holder).fieldAlias.setText(item.getField().getAlias());

                ((EditDateHolder) holder).dateButton.removeTextChangedListener(((EditDateHolder) holder).watcher);
                if (date == null) {
                    Date dt = new Date();
                    ((EditDateHolder) holder).dateButton.setText(formatter.format(dt.getTime()));
                } else {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(date);
                    ((EditDateHolder) holder).dateButton.setText(
                            formatter.format(c.getTime()));
                }

                // A click opens a date dialog seeded from the button text, limited by the field's
                // domain when it has one.
                addListenersToDateButton(((EditDateHolder) holder).dateButton, item.getField()
                        .getDomain());
                ((EditDateHolder) holder).dateButton.addTextChangedListener(((EditDateHolder) holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //collect the values from the views
                        items[holder.getAdapterPosition()].setValue(s.toString());

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                item.setView(((EditDateHolder) holder).dateButton);
            }


            // This is a separate if and not an else-if: it runs after the chain above and matches
            // only NumberPicker rows.
            if (holder instanceof NumberPickerHolder) {

                ((NumberPickerHolder) holder).fieldAlias.setText(item.getField().getAlias());

                // The bounds come from the domain's JSON "range" object and are cut to int, so a
                // minValue of 0.5 gives 0 and a maxValue of 9.9 gives 9.
                JSONObject obj = new JSONObject(Domain.toJson((item.getField().getDomain())));
                Double minValue =  Double.parseDouble(obj.getJSONObject("range").get("minValue").toString());
                Double maxValue =  Double.parseDouble(obj.getJSONObject("range").get("maxValue").toString());

                ((NumberPickerHolder) holder).numberPicker.setMinValue(minValue.intValue());
                ((NumberPickerHolder) holder).numberPicker.setMaxValue(maxValue.intValue());
                // The stored value may be any whole number (a small-integer field gives a Short).
                if(item.getValue()!= null) {
                    ((NumberPickerHolder) holder).numberPicker.setValue(((Number) item.getValue()).intValue());
                }
                ((NumberPickerHolder) holder).numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                        // Stores the picker's value in the item as an Integer, replacing the
                        // Number read from the graphic.
                        item.setValue(((NumberPickerHolder) holder).numberPicker.getValue());
                    }
                });
            }

            if (holder instanceof SpinnerHolder) {


                ((SpinnerHolder) holder).fieldAlias.setText(item.getField().getAlias());
                ((SpinnerHolder) holder).spinner.setPrompt(item.getField().getAlias());
                ((CodedValueDomain)
                        item.getField().getDomain()).getCodedValues().values();
                // Builds the choices from the domain's code-to-name map. A position in keyValues
                // is the same as the spinner position, and the selection listener relies on this.
                final ArrayList<KeyValue> keyValues = KeyValue.asList(
                        ((CodedValueDomain)
                                item.getField().getDomain()).getCodedValues());

                ArrayAdapter<KeyValue> spinnerAdapterCoded = new ArrayAdapter<KeyValue>(
                        context,
                        android.R.layout.simple_spinner_item,
                        keyValues);

                spinnerAdapterCoded.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                ((SpinnerHolder) holder).spinner.setAdapter(spinnerAdapterCoded);


                // Matches each key against the value's string form, so a stored numeric code
                // compares equal to a key holding the same digits.
                if(item.getValue()!= null) {
                    KeyValue keyValue = null;
                    for (KeyValue k : keyValues) {
                        if (k.getKey().equals(item.getValue().toString())) {
                            keyValue = k;
                            break;
                        }
                    }

                    ((SpinnerHolder) holder).spinner.setSelection(spinnerAdapterCoded.getPosition(keyValue));

                }
                ((SpinnerHolder) holder).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        //collect the values from the views
                        items[holder.getAdapterPosition()].setValue(keyValues.get(position).getKey());

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //collect the values from the views
                        items[holder.getAdapterPosition()].setValue(1);

                    }
                });

                // collect the values from the views
                item.setView(((SpinnerHolder) holder).spinner);

            }else{


                // Only the text, integer and decimal branches set this, and it is handed to the
                // item at the end of this block.
                View valueView=null;
                if (holder instanceof EditTextHolder) {
                    ((EditTextHolder) holder).fieldAlias.setText(item.getField().getAlias());
                    // A positive field length caps the typed characters: a length of 50 stops
                    // input at 50. A length of zero or less adds no filter.
                    if(item.getField().getLength()>0) {
                        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(item.getField().getLength());
                        ((EditTextHolder) holder).fieldValue.setFilters(new InputFilter[]{filter});
                    }
                    ((EditTextHolder) holder).fieldValue.removeTextChangedListener(((EditTextHolder) holder).watcher);
                    if(item.getValue()!= null) {
                        ((EditTextHolder) holder).fieldValue.setText(item.getValue().toString(), TextView.BufferType.EDITABLE);
                    }else{
                        ((EditTextHolder) holder).fieldValue.setText("", TextView.BufferType.EDITABLE);

                    }
                    ((EditTextHolder) holder).fieldValue.addTextChangedListener(((EditTextHolder) holder).watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            //collect the values from the views
                            items[holder.getAdapterPosition()].setValue(s.toString());

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    valueView =((EditTextHolder) holder).fieldValue;

                } else if (holder instanceof EditNumberHolder) {
                    ((EditNumberHolder) holder).fieldAlias.setText(item.getField().getAlias());
                    if(item.getField().getLength()>0) {
                        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(item.getField().getLength());
                        ((EditNumberHolder) holder).fieldValue.setFilters(new InputFilter[]{filter});
                    }
                    ((EditNumberHolder) holder).fieldValue.removeTextChangedListener(((EditNumberHolder) holder).watcher);
                    if(item.getValue()!= null) {
                        ((EditNumberHolder) holder).fieldValue.setText(item.getValue().toString(), TextView.BufferType.EDITABLE);
                    }else{
                        ((EditNumberHolder) holder).fieldValue.setText("", TextView.BufferType.EDITABLE);

                    }
                    ((EditNumberHolder) holder).fieldValue.addTextChangedListener(((EditNumberHolder) holder).watcher = new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            //collect the values from the views
                            items[holder.getAdapterPosition()].setValue(s.toString());

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    valueView= ((EditNumberHolder) holder).fieldValue;

                } else if (holder instanceof EditDecimalHolder) {
                    ((EditDecimalHolder) holder).fieldAlias.setText(item.getField().getAlias());
                    if(item.getField().getLength()>0) {
                        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(item.getField().getLength());
                        ((EditDecimalHolder) holder).fieldValue.setFilters(new InputFilter[]{filter});
                    }
                    ((EditDecimalHolder) holder).fieldValue.removeTextChangedListener(((EditDecimalHolder) holder).watcher);
                    if(item.getValue()!= null) {
                        ((EditDecimalHolder) holder).fieldValue.setText(item.getValue().toString(), TextView.BufferType.EDITABLE);
                    }else{
                        ((EditDecimalHolder) holder).fieldValue.setText("", TextView.BufferType.EDITABLE);

                    }
                    // Only decimal fields that have a domain get the range check, when the field loses focus.
                    final boolean isDomain= (item.getField().getDomain() != null) ? true:false;

                    ((EditDecimalHolder) holder).fieldValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus && isDomain && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                ((EditText) v).setText(((EditText) v).getText());
                            }
                        }
                    });
                    ((EditDecimalHolder) holder).fieldValue.addTextChangedListener(((EditDecimalHolder) holder).watcher = new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            //collect the values from the views
                            items[holder.getAdapterPosition()].setValue(s);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // The bounds are read from the domain's JSON "range" once the field
                            // is left. For a range of 0 to 100, leaving the field with 150 shows
                            // the range toast and empties the field. Clearing fires this watcher
                            // again with empty text. Parsing that empty text throws, and the
                            // exception is caught below, so it does not loop.
                            if(isDomain && !((EditDecimalHolder) holder).fieldValue.hasFocus()) {
                                try {
                                    JSONObject obj = new JSONObject(Domain.toJson((item.getField().getDomain())));
                                    Double minValue = Double.parseDouble(obj.getJSONObject("range").get("minValue").toString());
                                    Double maxValue = Double.parseDouble(obj.getJSONObject("range").get("maxValue").toString());
                                    // Empty or non-numeric text throws NumberFormatException here.
                                    // The catch below absorbs it, so such text stays in place and
                                    // no toast is shown.
                                    Double value = Double.parseDouble(s.toString());
                                    if (value < minValue || value > maxValue) {

                                        // The bounds are shown through string concatenation of the
                                        // Double values, so a range of 0 to 100 appears as 0.0 and
                                        // 100.0.
                                        String mensagem = String.format(context.getString(R.string.toast_value_range), "" + minValue, "" + maxValue);
                                        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
                                        // Clearing the Editable fires onTextChanged, which stores
                                        // the empty text in the item.
                                        s.clear();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });

                    valueView= ((EditDecimalHolder) holder).fieldValue;
                }

                //collect the values from the views
                item.setView(valueView);
            }

        }catch (Exception e){

            // Any exception in the binding steps above, such as unparseable date text, ends the
            // bind here with only a log line. This leaves the row partly bound.
            Log.i("Erro","Exception:::: "+e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Returns one row per editable field index, whether or not items has been allocated yet.
        return editableFieldIndexes.length;
    }

    /**
     * Builds the item from fields at the mapped index, plus the graphic's attribute of that
     * field's name. Edits written into the cached object survive scrolling until the next full
     * data change. It needs graphic set and items allocated; without them it throws
     * NullPointerException.
     */
    public Object getItem(int position) {
        int fieldIndex = editableFieldIndexes[position];
        // Create the item from the graphic's attribute on first access, then reuse it
        AttributeItem row;

        if (items[position] ==null) {
            row = new AttributeItem();
            row.setField(fields[fieldIndex]);
            Object value = graphic.getAttributeValue(fields[fieldIndex].getName());
            row.setValue(value);
            items[position]=row;
        }else{
            row= items[position];
        }
        return row;
    }

    /**
     * Uses the row position itself as the id, so ids follow positions, not fields.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the graphic. Call notifyDataSetChanged afterward so the cache is allocated and
     * rows are read from this graphic.
     */
    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
    }


    /**
     * Wires a click handler that opens a date dialog and, for an in-range pick, a time dialog. The
     * chosen date and time end up on the button as formatter text, which the row's watcher then
     * stores. The domain may be null, and the picker then keeps its default limits.
     */
    private void addListenersToDateButton(
            final Button dateButton, @Nullable final Domain domain) {
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, final int year, int monthOfYear,
                                  final int dayOfMonth) {
                // The pick and the minimum are both taken at the start of their day, so any day
                // from the minimum's to the maximum's counts as inside the bounds.
                Calendar picked = Calendar.getInstance();
                picked.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                picked.set(Calendar.MILLISECOND, 0);

                // A minimum at 15:30 on some day becomes 00:00 of that day, so picking that day
                // makes picked equal to min, which before() does not reject.
                Calendar min = Calendar.getInstance();
                // With no domain, this is the picker's own default minimum.
                min.setTimeInMillis(view.getMinDate());
                min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                min.set(Calendar.MILLISECOND, 0);
                Calendar max = Calendar.getInstance();
                // The maximum keeps its exact time and is not cut to the start of the day, so a
                // pick on the maximum's own day, taken at 00:00, is never after it.
                max.setTimeInMillis(view.getMaxDate());

                // Both bounds are inclusive. A pick outside the bounds shows the allowed range
                // and sets the button to the maximum date.
                if (!picked.before(min) && !picked.after(max)) {
                    TimePickerDialog.OnTimeSetListener timeListener = new
                            ListOnTimeSetListener(dateButton, year, monthOfYear, dayOfMonth);
                    // The time dialog opens at 00:00 in 24-hour mode. ListOnTimeSetListener keeps
                    // the picked day so it can be combined with the chosen time.
                    TimePickerDialog timeDialog = new TimePickerDialog(context,
                            timeListener, 0, 0, true);

                    timeDialog.show();
                } else {

                    String mensagem = String.format(context.getString(R.string.toast_date_range), shortFormatter.format(min.getTime()), shortFormatter.format(max.getTime()));
                    Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
                    // Changing the button text fires the row's watcher, which records the maximum
                    // date as the field's value.
                    dateButton.setText(formatter.format(max.getTime()));
                }
            }
        };
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                formatter.setCalendar(c);

                try {
                    Button button = (Button) v;
                    // If the button text does not parse, c keeps the current time and the dialog
                    // opens on today, after the error is passed to ExceptionManager.
                    c.setTime(formatter.parse(button.getText().toString()));
                } catch (ParseException e) {
                    ExceptionManager.manageException(this.getClass().getName(),
                            "addListenersToDateButton", e);
                }

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(
                        context, listener, year, month, day);
                if (domain != null) {
                    try {

                        JSONObject obj = new JSONObject(Domain.toJson((domain)));
                        // The range values are read as long values and passed to setMinDate and
                        // setMaxDate, which take epoch milliseconds. If reading them fails, the
                        // dialog still shows, without these limits.
                        Long minValue = obj.getJSONObject("range").getLong("minValue");
                        Long maxValue = obj.getJSONObject("range").getLong("maxValue");
                        dialog.getDatePicker().setMinDate(minValue);
                        dialog.getDatePicker().setMaxDate(maxValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dialog.show();
            }

        });
    }

    /**
     * Fills an alias label and a value EditText found in container by id, and writes value only
     * when the field is empty, so text already typed there is kept. A null value leaves the field
     * empty. Returns the EditText.
     */
    View createAttributeRow(View container, Field field, Object value) {
        TextView fieldAlias;
        EditText fieldValue;

        fieldAlias = (TextView) container.findViewById(R.id.field_alias_txt);
        fieldValue = (EditText) container.findViewById(
                R.id.field_value_txt);
        fieldAlias.setText(field.getAlias());

        if (field.getLength() > 0) {
            InputFilter.LengthFilter filter =
                    new InputFilter.LengthFilter(field.getLength());
            fieldValue.setFilters(new InputFilter[]{filter});
        }
        if (fieldValue.getText() == null || fieldValue.getText().toString().isEmpty()) {
            if (value != null) {
                fieldValue.setText(value.toString(), TextView.BufferType.EDITABLE);
            } else {
                fieldValue.setText("", TextView.BufferType.EDITABLE);
            }
        }
        return fieldValue;
    }


    /**
     * Holds the day picked in the date dialog until a time is chosen.
     */
    class ListOnTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        Button button;
        int year;
        int month;
        int day;

        public ListOnTimeSetListener(Button button, int year, int month, int day) {
            this.button = button;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();
            // set() leaves seconds and milliseconds at the current time's values. The SHORT
            // formatter shows neither, so the button shows the date, hour and minute.
            c.set(year, month, day, hourOfDay, minute);
            button.setText(formatter.format(c.getTime()));
        }
    }


    /**
     * Finds its label and picker by id once, when the holder is created.
     */
    class NumberPickerHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        NumberPicker numberPicker;

        public NumberPickerHolder(View itemView) {
            super(itemView);
            fieldAlias=(TextView)itemView.findViewById(R.id.field_alias_txt);
            numberPicker = (NumberPicker)itemView.findViewById(R.id.field_value_number);
        }
    }

    /**
     * Used for coded-value domains, and filled with KeyValue entries.
     */
    class SpinnerHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        Spinner spinner;

        public SpinnerHolder(View itemView) {
            super(itemView);
            fieldAlias=(TextView)itemView.findViewById(R.id.field_alias_txt);
            spinner = (Spinner)itemView.findViewById(R.id.field_value_spinner);
        }
    }

    /**
     * Keeps the watcher it has attached so that the next bind can remove it before setting text.
     * The number and text holders below do the same.
     */
    class EditDecimalHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        EditText fieldValue;
        TextWatcher watcher;

        public EditDecimalHolder(View itemView) {
            super(itemView);
            fieldAlias=(TextView)itemView.findViewById(R.id.field_alias_txt);
            fieldValue=(EditText) itemView.findViewById(R.id.field_value_txt);
        }
    }

    class EditNumberHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        EditText fieldValue;
        TextWatcher watcher;

        public EditNumberHolder(View itemView) {
            super(itemView);
            fieldAlias=(TextView)itemView.findViewById(R.id.field_alias_txt);
            fieldValue=(EditText) itemView.findViewById(R.id.field_value_txt);
        }
    }

    class EditTextHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        EditText fieldValue;
        TextWatcher watcher;

        public EditTextHolder(View itemView) {
            super(itemView);
            fieldAlias=(TextView)itemView.findViewById(R.id.field_alias_txt);
            fieldValue=(EditText) itemView.findViewById(R.id.field_value_txt);
        }
    }

    /**
     * The date is shown on a Button, which as a TextView accepts the TextWatcher used to collect
     * the value.
     */
    class EditDateHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        Button dateButton;
        TextWatcher watcher;

        public EditDateHolder(View itemView) {
            super(itemView);
            fieldAlias = (TextView)itemView.findViewById(R.id.field_alias_txt);
            dateButton = (Button) itemView.findViewById(R.id.field_date_btn);
        }
    }

    /**
     * Uses the same widget ids as SpinnerHolder. The separate class lets onBindViewHolder fill it
     * with type names instead of coded values.
     */
    class EditIDHolder extends RecyclerView.ViewHolder{
        TextView fieldAlias;
        Spinner spinner;

        public EditIDHolder(View itemView) {
            super(itemView);
            fieldAlias=(TextView)itemView.findViewById(R.id.field_alias_txt);
            spinner=(Spinner) itemView.findViewById(R.id.field_value_spinner);
        }
    }
}
