/*
 * Dialog that lists a user's recent workflow occurrences as cards and offers a button to start a
 * new one. A caller builds it with createInstance, which stores the recent and option lists in
 * fields, and registers callbacks through the setters before showing it. onCreateView wires the
 * cancel button, the card click and the new-workflow button so that each runs its callback when
 * one is set and then dismisses the dialog. onCreateDialog drops the title bar and onResume sizes
 * the window to 90% of the screen width.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.cardview.CardRecentAdapter;
import com.telrenor.gisagri.models.RecentMenuOption;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog fragment to show a gallery of recent control occurrences from user.
 */
public class RecentDialogFragment extends DialogFragment
{
    /**
     * Stored and returned unchanged through getCurrentTool and setCurrentTool.
     */
    private Fragment                               currentTool;
    private Button                                 cancelButton;
    private RecyclerView                           recyclerViewNew;
    /**
     * Feeds cardRecentAdapter. It must be set through createInstance or init before onCreateView
     * runs, because it is kept only in a field and not in the arguments Bundle.
     */
    private List<RecentMenuOption>      recentList;
    private List<CollectMenuOption>           optionList;
    private CardRecentAdapter                      cardNewAdapter;
    private RecyclerView                           recyclerView;
    private CardRecentAdapter                      cardRecentAdapter;
    private View.OnClickListener                   onCancelListener;
    private View.OnClickListener                   onNewWorkflowClick;
    private CardRecentAdapter.CardRecentOnItemClickListener cardRecentOnItemClickListener;

    /**
     * This method allows setting onClickEvent to New Workflow button at new occurrence session
     * @param onNewWorkflowClick
     */
    public void setOnNewWorkflowClick(View.OnClickListener onNewWorkflowClick)
    {
        // Can be set before or after the view is built, since the button's listener reads this
        // field at click time.
        this.onNewWorkflowClick = onNewWorkflowClick;
    }

    /**
     * This method allows setting onClickEvent to each occurrence item in gallery
     * @param onClickAction
     */
    public void setCardRecentOnItemClickListener(final CardRecentAdapter.CardRecentOnItemClickListener onClickAction)
    {
        // Read at click time by the wrapper listener built in onCreateView, so it can be set at
        // any point before the click.
        this.cardRecentOnItemClickListener = onClickAction;
    }

    /**
     * Runs before the dialog dismisses itself when the cancel button is pressed; if it is null,
     * the button only dismisses.
     */
    public void setOnCancelListener(View.OnClickListener onClickAction)
    {
        this.onCancelListener = onClickAction;
    }

    /**
     * This method allows creating one instance of RecentDialogFragment and receive
     * a list of workflow and a list of options
     * @param recentList
     * @param optionList
     * @return
     */
    public static RecentDialogFragment createInstance(final List<RecentMenuOption> recentList, final List<CollectMenuOption> optionList)
    {
        RecentDialogFragment dlg = new RecentDialogFragment();
        dlg.init(recentList, optionList);
        return dlg;
    }

    /**
     * This method collect the list of workflow to show in gallery
     * @param recentList
     * @param optionList
     */
    public void init(final List<RecentMenuOption> recentList, final List<CollectMenuOption> optionList)
    {
        this.recentList = recentList;
        this.optionList = optionList;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_fragment_recent, container, false);

        // get views references
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_recent);
        recyclerViewNew = (RecyclerView) rootView.findViewById(R.id.recycler_view_recent_new);
        cancelButton = (Button) rootView.findViewById(R.id.button_recent);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RecentDialogFragment.this.onCancelListener != null) {
                    RecentDialogFragment.this.onCancelListener.onClick(view);
                }
                // dismiss runs after the callback, so the callback still sees the dialog showing.
                RecentDialogFragment.this.dismiss();
            }
        });

        // Get the adapter for recycler view
        CardRecentAdapter.CardRecentOnItemClickListener onClickAction = new CardRecentAdapter.CardRecentOnItemClickListener() {
            @Override
            public void onItemClick(WorkflowEdicao workflowEdicao) {
                if (RecentDialogFragment.this.cardRecentOnItemClickListener != null) {
                    RecentDialogFragment.this.cardRecentOnItemClickListener.onItemClick(workflowEdicao);
                }
                RecentDialogFragment.this.dismiss();
            }
        };

        // Built from recentList with the wrapping listener, so card clicks reach the caller only
        // through onClickAction.
        cardRecentAdapter = new CardRecentAdapter(recentList, onClickAction);

        //Show new recent occurrence button
        recyclerViewNew.setVisibility(View.INVISIBLE);
        LinearLayout newWorfklow = (LinearLayout) rootView.findViewById(R.id.workflow_new_btn);

        newWorfklow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecentDialogFragment.this.onNewWorkflowClick != null) {
                    RecentDialogFragment.this.onNewWorkflowClick.onClick(v);
                }
                RecentDialogFragment.this.dismiss();
            }
        });

        List<RecentMenuOption> newList = new ArrayList<>();
        Drawable icon = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_view_add);

        // Below Lollipop the drawable is wrapped and mutated, so changes to it do not alter the
        // state shared with other users of the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = DrawableCompat.wrap(icon).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                icon.getIntrinsicWidth(),
                icon.getMinimumHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);

        newList.add(new RecentMenuOption(new WorkflowEdicao(0L,null,0L,String.valueOf(getResources().getText(R.string.label_nova_ocorrencia)),"", new Date(),"",null),null));
        cardNewAdapter = new CardRecentAdapter(newList, null);

        // Two separate layout managers are needed because a LayoutManager can be attached to only
        // one RecyclerView at a time.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getDialog().getContext(), LinearLayoutManager.VERTICAL, false);
        RecyclerView.LayoutManager nLayoutManager = new LinearLayoutManager(getDialog().getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerViewNew.setLayoutManager(nLayoutManager);
        recyclerView.setAdapter(cardRecentAdapter);

        return rootView;
    }

    /**
     * Creates the dialog without a title bar.
     * @param savedInstanceState
     * @return
     */
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // requestFeature must run before the window's content is set, which is why it is called
        // right after the dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Adjust the size of dialog to only 90% of screen width
     */
    @Override
    public void onResume()
    {
        // Set the width of the dialog proportional to 90% of the screen width
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Example: a display 1080 pixels wide gives 972, and one 1366 wide gives 1229.4, which is
        // truncated to 1229. The height wraps the content.
        window.setLayout((int) (size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    public Fragment getCurrentTool() {
        return currentTool;
    }

    public void setCurrentTool(Fragment currentTool) {
        this.currentTool = currentTool;
    }
}
