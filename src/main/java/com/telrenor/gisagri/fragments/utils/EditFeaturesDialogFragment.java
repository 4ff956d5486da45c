/*
 * Dialog that shows one tab and one swipeable page for each editable feature, titled from the
 * argument bundle. The feature list and the legend click listener come from
 * setInitialDialogFragmentParameters, which must run before the view is built because onCreateView
 * and the pager adapter read them directly. onCreateView adds tabs in list order and gives the
 * pager matching titles. Two listeners then keep the selected tab and the visible page on the same
 * index. Each page is a FeatureEditPagerFragment that receives its feature and the shared legend
 * listener.
 */
package com.telrenor.gisagri.fragments.utils;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.LegendAdapter;
import com.telrenor.gisagri.fragments.tools.EditTool;

import java.util.List;

public class EditFeaturesDialogFragment extends DialogFragment {

    public static final String PARAM_TITLE = "PARAM_TITLE";

    /**
     * Held only in a field, not in the argument bundle. A null list gives zero tabs and zero
     * pages.
     */
    private List<EditTool.EditFeature> featuresList;
    private LegendAdapter.OnLegendItemClickListener legendItemClick;

    private TabLayout tabHost;
    private ViewPager viewPager;
    private FeaturesPagerAdapter adapter;

    public static EditFeaturesDialogFragment newInstance(String title) {
        EditFeaturesDialogFragment f = new EditFeaturesDialogFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        f.setArguments(args);
        return f;
    }

    /**
     * Call before the dialog is shown. onCreateView builds the tabs and titles once from whatever
     * list is set at that moment.
     */
    public void setInitialDialogFragmentParameters(List<EditTool.EditFeature> featuresList, LegendAdapter.OnLegendItemClickListener legendItemClick) {
        this.featuresList = featuresList;
        this.legendItemClick = legendItemClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {

        View view = inflater.inflate(R.layout.dialog_features, container);

        if(getArguments() != null)
            getDialog().setTitle(getArguments().getString(PARAM_TITLE));

        // Get tabs host
        tabHost = (TabLayout) view.findViewById(R.id.edit_features_tab);

        // Add tabs
        String[] pagesTitle = new String[featuresList == null ? 0 : featuresList.size()];
        // The tabs, pagesTitle and the adapter's getItem all walk featuresList in the same order.
        // For example, the feature at index 2 gets tab 2, title 2 and page 2. Each tab is tagged
        // with its layer name and labelled with its class name.
        if(featuresList != null && featuresList.size() > 0) {
            int pos = 0;
            for(EditTool.EditFeature feature : featuresList) {
                String nmFeature = feature.getEdicao().getNmFClass();
                tabHost.addTab(tabHost.newTab()
                                    .setTag(feature.getFeatureLayer().getName())
                                    .setText(nmFeature)
                );
                pagesTitle[pos++] = nmFeature;
            }
        }

        // Set pages adapter
        adapter = new FeaturesPagerAdapter(getChildFragmentManager());
        // Titles must be in place before setAdapter, because the pager may ask getPageTitle as
        // soon as it has an adapter.
        adapter.setTitles(pagesTitle);
        viewPager = (ViewPager) view.findViewById(R.id.edit_features_view_pager);
        viewPager.setAdapter(adapter);

        // Drops any listener already attached to this pager before adding the one below.
        viewPager.clearOnPageChangeListeners(); // just in case ...
        
        // Set listener for swipe pages
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Selecting the tab fires onTabSelected below, which calls setCurrentItem with
                // this same position.
                tabHost.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Set listener for click tabs
        tabHost.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected-tab position equals the index of the tapped tab, which is also the
                // page index, because tabs were added in list order.
                int i = tabHost.getSelectedTabPosition();
                viewPager.setCurrentItem(i);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Close button click listener
        Button btnClose = (Button) view.findViewById(R.id.edit_features_close_dialog);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { getDialog().dismiss(); }
        });

        return view;
    }

    /**
     * Non-static inner class, so each call reads the dialog's current featuresList and
     * legendItemClick rather than copies.
     */
    public class FeaturesPagerAdapter extends FragmentPagerAdapter {

        String[] titles;

        public FeaturesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the child fragment manager has no fragment yet
         * for that position. The page at index num is then built for featuresList.get(num).
         */
        @Override
        public Fragment getItem(int num) {
            FeatureEditPagerFragment fragment = new FeatureEditPagerFragment();
            fragment.setInitialFeatureEditPager(featuresList.get(num), legendItemClick);
            return fragment;
        }

        @Override
        public int getCount() {
            // Matches the length of the titles array, since both are sized from the same list.
            return featuresList == null ? 0 : featuresList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Assumes setTitles was called with an array at least getCount long, as onCreateView
            // does.
            return titles[position];
        }

        public void setTitles(String[] titles) {
            this.titles = titles;
        }
    }

}
