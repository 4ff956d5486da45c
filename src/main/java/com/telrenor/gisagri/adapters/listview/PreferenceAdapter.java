/*
 * Shows a list of preference items, each row with its description and the label of its current
 * stored value, read through PreferenceManager by the item's key. Items that have at least one
 * option open a single-choice dialog when their row is tapped. Picking an option stores that
 * option's key value under the same key and rebinds every row so the new label shows. The list is
 * kept as given and only read, with row positions matching list indexes.
 */
package com.telrenor.gisagri.adapters.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Preferences.PreferenceItem;
import com.telrenor.gisagri.models.Preferences.PreferenceOption;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.List;

public class PreferenceAdapter extends RecyclerView.Adapter {

    /**
     * Items shown in list order; a null list gives zero rows.
     */
    private List<PreferenceItem> preferences;

    private Context context;


    public PreferenceAdapter(Context context, List<PreferenceItem> preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new PreferenceViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PreferenceViewHolder viewHolder = (PreferenceViewHolder) holder;

        final PreferenceItem preferenceItem = preferences.get(position);
        viewHolder.preferenceTitle.setText(preferenceItem.getDescription());

        // The stored value is read again on every bind, so a rebind always shows what is stored
        // now.
        final String value = PreferenceManager.getInstance().getUserPreferences(preferenceItem.getKey());

        // The raw stored value is shown unless an option's key value equals it, in which case that
        // option's name is shown; e.g. stored "2" with options "1"→"Low" and "2"→"High" shows
        // "High", while stored "5" shows "5".
        String valueLabel = value;
        if (preferenceItem.getOptions() != null) {
            for (PreferenceOption prefOption : preferenceItem.getOptions()) {
                if (prefOption.getKeyValue().equals(value)) {
                    valueLabel = prefOption.getName();
                    break;
                }
            }
        }
        viewHolder.preferenceValue.setText(valueLabel);

        // The click listener is set here only for items with a non-empty option list.
        if (preferenceItem.getOptions() != null && preferenceItem.getOptions().size() > 0) {

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays -1 when the value read at bind time matches no option, so the dialog
                    // opens with nothing checked.
                    int selectedItem = -1;
                    for (int i = 0; i < preferenceItem.getOptions().size(); i++) {
                        if (value.equals(preferenceItem.getOptions().get(i).getKeyValue())) {
                            selectedItem = i;
                            break;
                        }
                    }

                    AlertDialog dialogChoice = new AlertDialog.Builder(context)
                            .setTitle(preferenceItem.getDescription())
                            .setSingleChoiceItems(preferenceItem.getOptionsAsText(), selectedItem, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    try {
                                        PreferenceManager.getInstance().setUserPreferences(preferenceItem.getKey(),
                                                preferenceItem.getOptions().get(whichButton).getKeyValue());
                                        // Rebinds all rows so each re-reads its stored value and
                                        // shows the new label.
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        // A failed write goes to ExceptionManager; the finally
                                        // block closes the dialog whether or not the write worked.
                                        ExceptionManager.manageException("PreferenceAdapter", "onBindViewHolder", e);
                                    } finally {
                                        dialog.dismiss();
                                    }
                                }
                            }).setCancelable(true).create();

                    dialogChoice.show();
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return preferences == null ? 0 : preferences.size();
    }


    /**
     * Inflates the preference row layout and keeps its title and current-value text views for
     * binding.
     */
    static class PreferenceViewHolder extends RecyclerView.ViewHolder {
        TextView preferenceTitle;
        TextView preferenceValue;

        PreferenceViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_preference, parent, false));
            preferenceTitle = itemView.findViewById(R.id.txt_preference_title);
            preferenceValue = itemView.findViewById(R.id.txt_preference_actual_value);
        }
    }
}
