/*
 * Backs an expandable list of check-box groups: each header string keys a list of WorkflowEdicao
 * items, and checkList maps each item's code to its checked state. Views are never recycled. Each
 * position is inflated once and cached with its position, and each inflation also builds a hidden
 * twin at the same index in a parallel saved list. Clicks go through changeAllCheckboxes to keep
 * header and item boxes in step. saveState and cancelState copy box states between live views and
 * twins, and getSelected reads the live item boxes. setContext must run before any view is
 * requested.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WorkflowExpandableListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "WorkflowExpandableListAdapter";
    /**
     * Sources passed to changeAllCheckboxes: a header click, the last item of a group being shown,
     * and an item click.
     */
    private final int ON_CLICK_PARENT = 0, ON_SHOW = 1, ON_CLICK_CHILD = 2;
    /**
     * Indexed by group position; holds the first header check box built for each group, which
     * changeAllCheckboxes reads and sets.
     */
    private CheckBox[] listCheckboxHeader;
    /**
     * Indexed by group position; holds the arrow icon of each header, replaced on every header
     * bind.
     */
    private ImageView[] listImageSelector;
    /**
     * True for a group once its last item view has been bound; from then on a header click also
     * sets the group's cached item boxes.
     */
    private boolean []isCreated;
    private List<String> listHeader;
    private HashMap<String, List<WorkflowEdicao>> listChild;
    /**
     * Live views and their hidden twins are added in pairs, so index i in one list matches index i
     * in the other; saveState and cancelState depend on this.
     */
    private List<ChildView> views, viewsSaved;
    private List<HeaderView> headerViews, headerViewsSaved;
    /**
     * Item code to checked state; an item with no entry keeps its box as inflated and does not
     * uncheck its header.
     */
    private HashMap<Long, Boolean> checkList;
    private HashMap<Long, Boolean> checkListOld;
    private Context context;
    /**
     * Shared arrow drawables, loaded by setContext and tinted on API 21 and up.
     */
    private Drawable expand, collapse;

    public WorkflowExpandableListAdapter(List<String> listHeader,
                                         HashMap<String, List<WorkflowEdicao>> listChild,
                                         HashMap<Long, Boolean> checkList){

        this.listHeader = listHeader;
        this.listChild = listChild;
        this.checkList = checkList;
        // A separate map holding the starting states, so later puts into checkList leave it
        // unchanged.
        this.checkListOld = new HashMap<Long, Boolean>();
        for (Long key : this.checkList.keySet()) {
            checkListOld.put(key, this.checkList.get(key));
        }

        // The arrays are sized once from the header count, so the header list must not grow after
        // construction.
        this.listCheckboxHeader = new CheckBox[listHeader.size()];
        this.listImageSelector = new ImageView[listHeader.size()];
        this.headerViews = new LinkedList<HeaderView>();
        this.headerViewsSaved = new LinkedList<HeaderView>();
        this.views = new LinkedList<ChildView>();
        this.viewsSaved = new LinkedList<ChildView>();
        this.isCreated = new boolean[listHeader.size()];
    }

    public HashMap<Long, Boolean> getCheckList() {
        return checkList;
    }

    public HashMap<Long, Boolean> getCheckListOld() {
        return checkListOld;
    }

    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each header must have an entry in listChild; a missing one makes this call fail on null.
        return this.listChild.get(this.listHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.listChild.get(this.listHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions and are declared unstable, so the list cannot track items across
     * reordering.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);;

        // The passed convertView is ignored and the cached view for this group is used, so only
        // the first bind of a group inflates.
        convertView = getGroupView(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = ( LayoutInflater ) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.workflow_list_group, null);
            this.headerViews.add(new HeaderView(groupPosition, convertView));

            // Hidden twin, never shown, that only holds a saved copy of the header box state.
            View convertViewSaved = inflater.inflate(R.layout.workflow_list_group, null);
            this.headerViewsSaved.add(new HeaderView(groupPosition, convertViewSaved));
        }

        final ExpandableListView view = (ExpandableListView) parent;
        TextView txtListHeader = (TextView) convertView.findViewById(R.id.text_workflow_list_header);
        txtListHeader.setTypeface(null, Typeface.BOLD);

        txtListHeader.setText(headerTitle);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_workflow_group);

        // The header box starts checked and is cleared if any item of the group has false in
        // checkList; items without an entry do not clear it. Example: codes 7 to true and 8 to
        // false give an unchecked header.
        checkBox.setChecked(true);
        List<WorkflowEdicao>  workflowEdicaoList = this.listChild.get(this.listHeader.get(groupPosition));
        for(WorkflowEdicao workflowEdicao : workflowEdicaoList){
            if(this.checkList.containsKey(workflowEdicao.getCdWorkflowEdicao())){
                if (this.checkList.get(workflowEdicao.getCdWorkflowEdicao()) == false){
                    checkBox.setChecked(false);
                    break;
                }
            }
        }

        // Kept only once; since the group's cached view is reused, later binds return the same box
        // anyway.
        if(listCheckboxHeader[groupPosition] == null) {
            listCheckboxHeader[groupPosition] = checkBox;
        }

        int selectorColor;
        selectorColor = ContextCompat.getColor(this.context, R.color.asbestos);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header state goes into checkList for every item at once; item views already
                // built (see isCreated) are set too, and later ones read checkList.
                view.expandGroup(groupPosition);
                changeAllCheckboxes(groupPosition, ON_CLICK_PARENT);
            }
        });

        listImageSelector[groupPosition] = (ImageView) convertView.findViewById(R.id.image_workflow_group_selector);

        // Below API 21 the tint is a multiply color filter on the icon view. From 21 the shared
        // drawables are mutated and tinted themselves, which affects every header using them.
        if(Build.VERSION.SDK_INT<21) {
            listImageSelector[groupPosition].setColorFilter(selectorColor,
                    PorterDuff.Mode.MULTIPLY);
        }else{
            DrawableCompat.setTint(expand.mutate(), selectorColor);
            DrawableCompat.setTint(collapse.mutate(), selectorColor);
        }

        if (isExpanded) {
            listImageSelector[groupPosition].setImageDrawable(collapse);
        } else {
            listImageSelector[groupPosition].setImageDrawable(expand);
        }

        // Log tags are cut to 23 characters, the length limit older Android versions enforce.
        Log.d(TAG.substring(0,23), headerTitle + ": " + listCheckboxHeader[groupPosition].isChecked());

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        WorkflowEdicao workflowEdicao = (WorkflowEdicao) getChild(groupPosition, childPosition);
        final String childText = workflowEdicao.getDcrWorkflowEdicao();
        long cdEvento = ((WorkflowEdicao) getChild(groupPosition, childPosition)).getCdWorkflowEdicao();

        // Cache lookup by group and child position; the passed convertView is ignored.
        convertView = getChildView(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.workflow_list_item, null);

            this.views.add(new ChildView(groupPosition, childPosition, cdEvento, convertView));

            // Twin item view that only holds saved box state for saveState and cancelState.
            View convertViewSaved = inflater.inflate(R.layout.workflow_list_item, null);

            this.viewsSaved.add(new ChildView(groupPosition, childPosition, cdEvento, convertViewSaved));
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.text_workflow_list_item);

        txtListChild.setText(childText);

        CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox_workflow_item);

        // The box carries its item code as a tag, which the click listener and changeAllCheckboxes
        // read back as a Long.
        cb.setTag(workflowEdicao.getCdWorkflowEdicao());
        // With no checkList entry the box is left as inflated or as it was last set.
        if (this.checkList.containsKey(workflowEdicao.getCdWorkflowEdicao())) {
            boolean isChecked = this.checkList.get(workflowEdicao.getCdWorkflowEdicao());
            cb.setChecked(isChecked);

        }
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header is updated from the live item boxes before checkList is written;
                // changeAllCheckboxes reads the boxes, which already show the new state.
                changeAllCheckboxes(groupPosition, ON_CLICK_CHILD);
                checkList.put((Long)v.getTag(), ((CheckBox)v).isChecked());
            }
        });

        // Binding the last item of a group marks the group as built.
        if(isLastChild){
            changeAllCheckboxes(groupPosition, ON_SHOW);
            isCreated[groupPosition] = true;
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Keeps header and item boxes in step. For a header click, every item code of the group is set
     * in checkList to the header's state. Once the group is built, each cached item box is also
     * set and written back. For an item click, the header is checked only when every cached item
     * box of the group is checked.
     */
    private void changeAllCheckboxes(int groupPosition, int from){
        switch (from){
            case ON_CLICK_PARENT:
                for (WorkflowEdicao workflowEdicao : listChild.get(listHeader.get(groupPosition))) {
                    checkList.put(workflowEdicao.getCdWorkflowEdicao(), listCheckboxHeader[groupPosition].isChecked());
                }
                if(isCreated[groupPosition]) {
                    for (View view : getChildViews(groupPosition)) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox_workflow_item);
                        cb.setChecked(listCheckboxHeader[groupPosition].isChecked());

                        checkList.put((Long) cb.getTag(), cb.isChecked());
                    }
                }
                break;
            case ON_CLICK_CHILD:
                if(isAllChecked(groupPosition)){
                    listCheckboxHeader[groupPosition].setChecked(true);
                }else{
                    listCheckboxHeader[groupPosition].setChecked(false);
                }
                break;
        }
    }

    /**
     * Reads only cached item views, not checkList, and needs at least one cached view for the
     * group or get(0) fails. Example: boxes true, true, false return false at index 2; a single
     * checked box returns true.
     */
    private boolean isAllChecked(int groupPosition){
        boolean onePosition = false;

        onePosition = ((CheckBox) getChildViews(groupPosition).get(0).findViewById(R.id.checkbox_workflow_item)).isChecked();
        int size = getChildViews(groupPosition).size();
        if (onePosition) {
            if(size != 1) {
                for (int i = 1; i < size; i++) {
                    if (!((CheckBox) getChildViews(groupPosition).get(i).findViewById(R.id.checkbox_workflow_item)).isChecked()) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Linear search that returns the first cached header view for the group, or null so the caller
     * inflates one.
     */
    @Nullable
    private View getGroupView(int groupPosition) {
        for(HeaderView view : headerViews){
            if(view.getGroupPosition() == groupPosition){
                return view.getConvertView();
            }
        }
        return null;
    }

    @Nullable
    private View getChildView(int groupPosition, int childPosition) {
        for(ChildView view : views){
            if(view.getGroupPosition() == groupPosition
                    && view.getChildPosition() == childPosition){
                return view.getConvertView();
            }
        }
        return null;
    }

    /**
     * Collects the cached item views of one group in the order they were created.
     */
    private List<View> getChildViews(int groupPosition) {
        List<View> retorno = new LinkedList<>();
        for(ChildView view : views){
            if(view.getGroupPosition() == groupPosition){
                retorno.add(view.getConvertView());
            }
        }
        return retorno;
    }

    /**
     * Must be called before the list asks for views. Below API 21 the arrows are built with
     * VectorDrawableCompat; from 21 they are loaded through ContextCompat.
     */
    public void setContext(Context context) {
        this.context = context;
        if(android.os.Build.VERSION.SDK_INT<21) {
            expand = VectorDrawableCompat.create(context.getResources(),
                    R.drawable.ic_action_expand, null);
            collapse = VectorDrawableCompat.create(context.getResources(),
                    R.drawable.ic_action_expand_less, null);
        }else{
            expand = ContextCompat.getDrawable(context,
                    R.drawable.ic_action_expand);
            collapse = ContextCompat.getDrawable(context,
                    R.drawable.ic_action_expand_less);

        }
    }

    /**
     * Record tying a cached item view to its group, child position and item code.
     */
    private class ChildView {
        private int groupPosition;
        private int childPosition;
        private long cdWorkflowEdicao;
        private View convertView;

        public ChildView(int groupPosition, int childPosition, long cdWorkflowEdicao, View convertView) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.cdWorkflowEdicao = cdWorkflowEdicao;
            this.convertView = convertView;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        public void setGroupPosition(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        public int getChildPosition() {
            return childPosition;
        }

        public void setChildPosition(int childPosition) {
            this.childPosition = childPosition;
        }

        public long getCdWorkflowEdicao() {
            return cdWorkflowEdicao;
        }

        public void setCdWorkflowEdicao(long cdWorkflowEdicao) {
            this.cdWorkflowEdicao = cdWorkflowEdicao;
        }

        public View getConvertView() {
            return convertView;
        }

        public void setConvertView(View convertView) {
            this.convertView = convertView;
        }
    }

    /**
     * Record tying a cached header view to its group position.
     */
    private class HeaderView {
        private int groupPosition;
        private View convertView;

        public HeaderView(int groupPosition, View convertView) {
            this.groupPosition = groupPosition;
            this.convertView = convertView;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        public void setGroupPosition(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        public View getConvertView() {
            return convertView;
        }

        public void setConvertView(View convertView) {
            this.convertView = convertView;
        }
    }

    /**
     * Walks cached item views in creation order, so items never bound are not returned even if
     * checkList marks them true. The code of each checked box is looked up in the database, and
     * null results are dropped. An empty result comes back as null, not as an empty list.
     */
    public List<WorkflowEdicao> getSelected(){

        List<WorkflowEdicao> retorno = new LinkedList<>();
        for(ChildView view : this.views){

            CheckBox checkBox = (CheckBox) view.convertView.findViewById(R.id.checkbox_workflow_item);

            if(checkBox.isChecked()) {

                WorkflowEdicao wkfEdicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(view.getCdWorkflowEdicao());
                if(wkfEdicao != null) {
                    retorno.add(wkfEdicao);
                }
            }
        }

        if(retorno.size() == 0){
            retorno = null;
        }

        return retorno;
    }

    /**
     * Copies each live box's state onto its twin by index, relying on the paired lists.
     */
    public void saveState(){
        for(int i = 0; i < this.headerViews.size(); i++){
            CheckBox cb = (CheckBox) this.headerViewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group);
            cb.setChecked(((CheckBox) this.headerViews.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group)).isChecked());
        }

        for (int i = 0; i < this.views.size(); i++){
            CheckBox cb = (CheckBox) this.viewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item);
            cb.setChecked(((CheckBox) this.views.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item)).isChecked());
        }
    }

    /**
     * Copies the twins' states back onto the live boxes; only the widgets change, and checkList
     * keeps its values.
     */
    public void cancelState(){
        for(int i = 0; i < this.headerViewsSaved.size(); i++){
            CheckBox cb = (CheckBox) this.headerViews.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group);
            cb.setChecked(((CheckBox) this.headerViewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group)).isChecked());
        }

        for (int i = 0; i < this.viewsSaved.size(); i++){
            CheckBox cb = (CheckBox) this.views.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item);
            cb.setChecked(((CheckBox) this.viewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item)).isChecked());
        }
    }
}
