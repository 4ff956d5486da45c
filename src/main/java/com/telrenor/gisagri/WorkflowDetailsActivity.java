/*
 * Shows the items of one workflow edition as form pages that the user can swipe through or step
 * through with arrow buttons. The edition is loaded from the database by the CD_WORKFLOW_EDICAO
 * id, taken from the intent or from saved state. It must be set before the pager adapter is built,
 * because the adapter reads its item list for both the page count and the pages. Page changes flow
 * through onPageSelected into showPosition, which records actualPosition and refreshes the
 * position label and the arrows; the arrow clicks move from that stored position.
 */
package com.telrenor.gisagri;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;

public class WorkflowDetailsActivity extends AppCompatActivity{

    private Toolbar toolbar;
    private WorkflowEdicao workflowEdicao;
    private ImageButton navLeft, navRight;
    private WorkflowDetailPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView displayPosition;

    /**
     * Index of the shown page. The arrow handlers and adjustArrows both read it, so it must track
     * the pager.
     */
    private int actualPosition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_worflow_details);

        navLeft = (ImageButton) findViewById(R.id.image_button_nav_left_workflow_details);
        navRight = (ImageButton) findViewById(R.id.image_button_nav_right_workflow_details);
        displayPosition = (TextView) findViewById(R.id.text_title_workflow_details);

        long cdWorkflowEdicao;
        if(savedInstanceState == null){
            // On first launch the id must be in the intent extras; after recreation it comes from
            // the saved bundle.
            cdWorkflowEdicao = getIntent().getExtras().getLong("CD_WORKFLOW_EDICAO");
        }else{
            cdWorkflowEdicao = (Long) savedInstanceState.getSerializable("CD_WORKFLOW_EDICAO");
        }

        // The toolbar and adapter below read this edition, so it must be loaded before them, and
        // the toolbar title call needs it to be non-null.
        setWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(cdWorkflowEdicao));

        toolbar = findViewById(R.id.toolbar_workflow_detail);
        toolbar.setTitle(workflowEdicao.getDcrWorkflowEdicao());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new WorkflowDetailPagerAdapter(getSupportFragmentManager());
        this.viewPager = (ViewPager) findViewById(R.id.viewpager_workflow_details);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });

        this.navLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPageSelected sets actualPosition and refreshes the label and arrows, so each
                // click moves the stored position by one.
                viewPager.setCurrentItem(actualPosition-1);
            }
        });

        this.navRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(actualPosition+1);
            }
        });

        // With items, the label and arrows are set for page 0 here; with none, only the arrows are
        // adjusted, which hides both of them.
        if(pagerAdapter.getCount()>0){
            showPosition(0);
        }else{
            adjustArrows();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is re-read from the launching intent rather than from the loaded edition.
        outState.putSerializable("CD_WORKFLOW_EDICAO", Long.valueOf(getIntent().getExtras().getLong("CD_WORKFLOW_EDICAO")));
    }

    private void showPosition(int position){
        // the shown page becomes the current one; update the position label and arrows
        actualPosition = position;

        // The label is one-based: position 1 of 3 pages reads "2", then the de string, then "3".
        displayPosition.setText((position+1)+" "+getResources().getString(R.string.de)+" "+pagerAdapter.getCount());

        adjustArrows();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                response = true;
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    public void setWorkflowEdicao(WorkflowEdicao workflowEdicao) {
        this.workflowEdicao = workflowEdicao;
    }

    private void adjustArrows(){
        // The left arrow is hidden and made unclickable on the first page.
        if(actualPosition==0){
            navLeft.setVisibility(View.INVISIBLE);
            navLeft.setClickable(false);
        }else{
            navLeft.setVisibility(View.VISIBLE);
            navLeft.setClickable(true);
        }
        // The right arrow hides on the last page; with zero pages the bound is -1, so it also
        // hides.
        if(actualPosition>=(pagerAdapter.getCount()-1)){
            navRight.setVisibility(View.INVISIBLE);
            navRight.setClickable(false);
        }else{
            navRight.setVisibility(View.VISIBLE);
            navRight.setClickable(true);
        }
    }

    /**
     * Builds one DynamicFormFragment per workflow item. The state adapter may destroy and recreate
     * fragments as pages scroll, so getItem rebuilds each fragment from the edition alone.
     */
    private class WorkflowDetailPagerAdapter extends FragmentStatePagerAdapter {
        public WorkflowDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            DynamicFormFragment fragment = new DynamicFormFragment();
            // Every page gets the same mode flag and process key, plus the item id at its own
            // index.
            fragment.setModoExibicao(true);
            fragment.setProcessDefinitionKey(workflowEdicao.getProcessId());
            fragment.setCdWorkflowItemEdicao(workflowEdicao.getWorkflowItemEdicaoList().get(position).getCdWorkflowItemEdicao());

            return fragment;
        }

        @Override
        public int getCount() {
            int count = 0;
            // A missing edition or item list counts as zero pages, which keeps the pager empty and
            // both arrows hidden.
            if(workflowEdicao!=null && workflowEdicao.getWorkflowItemEdicaoList()!=null){
                count = workflowEdicao.getWorkflowItemEdicaoList().size();
            }
            return count;
        }
    }
}
