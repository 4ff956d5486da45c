/*
 * Dialog that lists collect options as cards and reports the user's choice or cancellation to
 * optional listeners. A caller builds it with createInstance, which stores the option list, and
 * may set both listeners before it is shown; onCreateView then builds the adapter from that list.
 * Picking a card, pressing the cancel button or pressing back each invokes the matching listener,
 * if one is set, and then dismisses the dialog.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.cardview.CardCollectAdapter;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.List;

public class CollectDialogFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private Button cancelButton;
    private List<CollectMenuOption> optionList;
    private CardCollectAdapter cardCollectAdapter;
    private CardCollectAdapter.CardCollectOnItemClickListener cardCollectOnItemClickListener;
    private View.OnClickListener onCancelListener;

    public void setCardCollectOnItemClickListener(CardCollectAdapter.CardCollectOnItemClickListener cardCollectOnItemClickListener) {
        this.cardCollectOnItemClickListener = cardCollectOnItemClickListener;
    }

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * The list is kept in a field rather than in the fragment arguments, so init must have run
     * before onCreateView builds the adapter.
     */
    public static CollectDialogFragment createInstance(List<CollectMenuOption> optionList) {
        CollectDialogFragment fragment;
        fragment = new CollectDialogFragment();
        fragment.init(optionList);
        return fragment;
    }

    public void init(List<CollectMenuOption> optionList) {
        this.optionList = optionList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_collect, container, false);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_collect);
        cancelButton = (Button) recyclerView.getRootView().findViewById(R.id.button_collect);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCancelListener != null)
                    onCancelListener.onClick(view);
                dismiss();
            }
        });

        // Wraps the caller's item listener so the dialog is dismissed after every selection, even
        // when no listener was set.
        CardCollectAdapter.CardCollectOnItemClickListener onItemClick = new CardCollectAdapter.CardCollectOnItemClickListener() {
            @Override
            public void onItemClick(WorkflowProcessDefinition workflowProcessDefinition) {
                if (cardCollectOnItemClickListener != null)
                    cardCollectOnItemClickListener.onItemClick(workflowProcessDefinition);
                dismiss();
            }
        };

        cardCollectAdapter = new CardCollectAdapter(optionList, onItemClick);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getDialog().getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(cardCollectAdapter);

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press goes through the same cancel listener as the cancel button, but with a null
        // view, so the listener must not rely on its argument.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (onCancelListener != null)
                    onCancelListener.onClick(null);
                dismiss();
            }
        };
    }
}
