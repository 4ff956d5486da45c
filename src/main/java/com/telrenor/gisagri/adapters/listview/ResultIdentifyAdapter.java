/*
 * Lists attribute/value pairs from identify results, one row per pair with two text views. Items
 * live in the ArrayAdapter's own storage, filled by the callers through its add methods.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.IdentifyAttributeValue;

public class ResultIdentifyAdapter extends ArrayAdapter<IdentifyAttributeValue> {

    private TextView attributeTextView;
    private TextView valueTextView;

    public ResultIdentifyAdapter(Context context) {
        super(context,  R.layout.listview_row_result_identify);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates a row only when no recycled one is passed in; the text views are then looked up
        // again on every call because a recycled row was bound to another item.
        if(null == row) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listview_row_result_identify,parent,false);
        }

        IdentifyAttributeValue attributeValue = getItem(position);

        attributeTextView = row.findViewById(R.id.attributeTextView);
        valueTextView = row.findViewById(R.id.valueTextView);

        attributeTextView.setText(attributeValue.getAttribute());
        valueTextView.setText(attributeValue.getValue());

        return row;
    }
}
