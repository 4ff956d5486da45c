/*
 * Edits the CuboFilter array passed in the "FILTER" extra, showing one tab and one pager page per
 * filter, and returns the edited array to the caller. onCreate rebuilds the typed array, adds a
 * tab titled with each filter's column description, and keeps the TabLayout and ViewPager on the
 * same index through two listeners. The inner adapter keeps one CuboPagerFilterFragment per
 * filter, indexed like filters. The apply button collects each fragment's current filter and
 * returns them with RESULT_OK. The adapter reads the filters field when it is built, so filters
 * must be filled before that.
 */
package com.telrenor.gisagri;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrenor.gisagri.fragments.utils.CuboPagerFilterFragment;
import com.telrenor.gisagri.models.CuboFilter;

public class CuboFilterActivity extends AppCompatActivity {

    private TabLayout mTabHost;
    private ViewPager viewPager;
    /**
     * The same key names both the incoming extra and, as the literal "FILTER" at 368, the result
     * bundle the caller reads back.
     */
    public static String PARAM_FILTER = "FILTER";

    private CuboFilter[] filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_cubo_filter);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.cubo_filtros));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Read as Object[] and cast element by element into a CuboFilter[].
        Object[] filtroObj = (Object[])intent.getSerializableExtra(PARAM_FILTER);

        if(filtroObj != null){
            filters = new CuboFilter[filtroObj.length];
            for(int i=0; i<filtroObj.length; i++){
                filters[i] = (CuboFilter)filtroObj[i];
            }
        }

        mTabHost = (TabLayout) findViewById(R.id.filter_tab);

        int tabPos = 0;

        // Tabs are added in filter order, and each tag is its index as a string, so tab i, page i
        // and filters[i] all refer to the same filter.
        for(CuboFilter filtro : filters){
            mTabHost.addTab(mTabHost.newTab().setTag("" + tabPos).setText(filtro.getColuna().getDcrCol()));
            tabPos++;
        }

        final CuboFilterActivity.CuboFilterPagerAdapter adapter = new CuboFilterActivity.CuboFilterPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.filter_content);

        viewPager.setAdapter(adapter);

        // Clears any earlier listeners so that only the sync listener below is attached.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swiped page selects the tab at the same index; tab selection (345) moves the
                // pager, so either control keeps the other in step.
                mTabHost.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTabHost.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int i = mTabHost.getSelectedTabPosition();
                viewPager.setCurrentItem(i);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.cubo_filter_apply);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the activity's filters with the fragments' current state; a slot whose
                // fragment is null comes back as null.
                CuboFilterActivity.this.filters = ((CuboFilterPagerAdapter)viewPager.getAdapter()).getFiltersToApply();

                //Intent que simboliza o que vai ser retornado para a activity anterior
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("FILTER", filters);
                data.putExtras(bundle);

                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button finishes without setting a result, so edits are discarded.
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }


    public class CuboFilterPagerAdapter extends FragmentPagerAdapter {

        /**
         * This initializer reads the enclosing activity's filters, so the array length is fixed
         * when the adapter is constructed.
         */
        private CuboPagerFilterFragment[] fragments = new CuboPagerFilterFragment[filters.length];

        public  CuboFilterPagerAdapter(FragmentManager fm) {
            super(fm);
            // Builds every fragment up front; the instance created on 402 is replaced at once by
            // newInstance on 403.
            for(int i=0; i<filters.length; i++){
                CuboPagerFilterFragment newFrag = new CuboPagerFilterFragment();
                newFrag = CuboPagerFilterFragment.newInstance();
                newFrag.setFilter(filters[i]);
                fragments[i] = newFrag;
            }
        }

        @Override
        public Fragment getItem(int num) {
            CuboPagerFilterFragment fragment = fragments[num];
            // Recreates a fragment for a slot that is still empty, in the same way as the
            // constructor.
            if(fragment == null) {
                fragment = new CuboPagerFilterFragment();
                fragment = CuboPagerFilterFragment.newInstance();
                fragment.setFilter(filters[num]);
                fragments[num] = fragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Stores the instance the FragmentManager actually returns, which can be a restored
            // fragment rather than one built in the constructor, so getFiltersToApply reads the
            // fragment on screen.
            CuboPagerFilterFragment fragment = (CuboPagerFilterFragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return filters.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return filters[position].getColuna().getDcrCol();
        }

        public CuboFilter[] getFiltersToApply(){
            // Sized to filters so that result index i matches tab i.
            CuboFilter[] filtersToApply = new CuboFilter[CuboFilterActivity.this.filters.length];
            for (int i = 0; i< fragments.length; i++){
                if (fragments[i] != null){
                    filtersToApply[i] = fragments[i].getCurrentFiltro();
                }
            }

            return filtersToApply;
        }
    }
}
