/*
 * Dialog that shows a checkable workflow list backed by an adapter the caller supplies. Cancel
 * restores the adapter's earlier state, unchecks the events item in the activity's navigation menu
 * and reports the old checks. Confirm has MapActivity draw workflows, saves the adapter state and
 * reports the new checks. Both paths dismiss the dialog and pass a map from Long to Boolean to
 * onLeaveListener.
 */
package com.telrenor.gisagri.fragments.tools;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.WorkflowExpandableListAdapter;

import java.util.HashMap;

public class WorkflowFilterDialogFragment extends DialogFragment {
    public interface OnLeaveListener {
        public void onLeave(HashMap<Long, Boolean> s);
    }

    public OnLeaveListener getOnLeaveListener() {
        return onLeaveListener;
    }

    public void setOnLeaveListener(OnLeaveListener onLeaveListener) {
        this.onLeaveListener = onLeaveListener;
    }

    /**
     * Called on both cancel and confirm, so it must be set before either button is pressed.
     */
    OnLeaveListener onLeaveListener;

    WorkflowExpandableListAdapter listAdapter;
    ExpandableListView expandableListView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_fragment_workflow_filter, container, false);
        Button cancel = (Button) rootView.findViewById(R.id.button_workflow_filter_cancelar);
        Button confirm = (Button) rootView.findViewById(R.id.button_workflow_filter_confirmar);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandable_list_workflow);

        // setListAdapter must be called before the view is created, because the adapter is used
        // here.
        listAdapter.setContext(rootView.getContext());
        expandableListView.setAdapter(listAdapter);

        getDialog().getWindow().getDecorView().getWidth();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelState runs first, and getCheckListOld is then read for the listener.
                listAdapter.cancelState();
                dismiss();
                NavigationView navigation = (NavigationView) getActivity().findViewById(R.id.nav_view);
                // The navigation view is looked up in the host activity, and the menu item is
                // unchecked only when that view exists.
                if (navigation != null) {

                    navigation.getMenu().findItem(R.id.nav_events).setChecked(false);
                }

                onLeaveListener.onLeave(listAdapter.getCheckListOld());
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapActivity) getActivity()).drawWorkflows();
                // Workflows are drawn before the adapter saves its state, and getCheckList is read
                // after saveState.
                listAdapter.saveState();
                dismiss();
                onLeaveListener.onLeave(listAdapter.getCheckList());
            }
        });

        return rootView;
    }


    public void setListAdapter(WorkflowExpandableListAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }
}
