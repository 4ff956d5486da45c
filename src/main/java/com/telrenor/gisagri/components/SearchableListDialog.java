/*
 * Builds an AlertDialog-based DialogFragment that shows a search field above a RecyclerView,
 * configured through chained setters before it is shown. onCreateDialog inflates the layout, wires
 * the SearchView and the list in setData, then applies the stored title and the optional positive
 * button. As the user types, onQueryTextChange sends the text to the adapter's filter and, when
 * one is set, to an OnSearchTextChanged listener. The title and button values are only read in
 * onCreateDialog, so setting them later does not change a dialog that has already been built.
 */
package com.telrenor.gisagri.components;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.SearchableDialogAdapter;

import java.io.Serializable;

public class SearchableListDialog extends DialogFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    // region Atributos
    private RecyclerView listView;
    private SearchView searchView;

    private String positiveButtonText;

    private SearchableDialogAdapter adapter;
    private DialogInterface.OnClickListener positiveButtonAction;
    /**
     * Optional callback run on every query change; when it is null, only the adapter filter reacts
     * to typing.
     */
    private OnSearchTextChanged onSearchTextChanged;

    private String dialogTitle;

    //endregion

    public static SearchableListDialog newInstance() {
        return new SearchableListDialog();
    }

    /**
     * Receives the raw query text, including an empty string when the field is cleared.
     */
    public static interface OnSearchTextChanged {
        public void onSearchTextChanged(String strText);
    }

    public SearchableListDialog setTitle(String title) {
        this.dialogTitle = title;
        return this;
    }

    /**
     * The adapter should be set before the dialog is shown; without one, typing in the search
     * field filters nothing.
     */
    public SearchableListDialog setAdapter(SearchableDialogAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /**
     * The text is used only together with a non-null listener; button text without a listener adds
     * no button.
     */
    public SearchableListDialog setPositiveButton(String text, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        this.positiveButtonText = text;
        this.positiveButtonAction = onPositiveButtonClickListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_searchable_list, null);
        setData(rootView);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setView(rootView);
        alertDialog.setTitle(this.dialogTitle);

        if (this.positiveButtonAction != null) {
            alertDialog.setPositiveButton(this.positiveButtonText, this.positiveButtonAction);
        }

        AlertDialog dialog = alertDialog.create();
        return dialog;
    }

    /**
     * Define as configurações iniciais do dialog
     *
     * @param rootView
     */
    private void setData(View rootView) {

        // The search service provides the activity's searchable configuration, which is applied to
        // the SearchView below.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        this.searchView = (SearchView) rootView.findViewById(R.id.txt_search);
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Keeps the field expanded and ready for typing instead of collapsed to an icon.
        this.searchView.setIconifiedByDefault(false);

        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnCloseListener(this);

        this.listView = (RecyclerView) rootView.findViewById(R.id.lst_search);
        this.listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Attaches whatever adapter was set beforehand; with a null adapter the list shows
        // nothing.
        this.listView.setAdapter(this.adapter);

    }

    // region Listeners
    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its default close behavior.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus from the field, because filtering already happens on every
        // keystroke; returning true marks the submit as handled.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        if (adapter != null) {
            // A cleared query is passed to the filter as null rather than as an empty string.
            if (TextUtils.isEmpty(newText))
                adapter.getFilter().filter(null);
            else
                adapter.getFilter().filter(newText);
        }

        if (onSearchTextChanged != null) {
            onSearchTextChanged.onSearchTextChanged(newText);
        }
        return true;
    }

    //endregion

    //region Classes Inner
    public static interface CustomSearchableListItem<T> extends Serializable {
        /**
         * Called with the clicked item and its position in the list; implementations must also be
         * Serializable.
         */
        void onSearchableItemClicked(T item, int position);
    }

    //endregion
}
