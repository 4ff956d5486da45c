package com.telrenor.gisagri.fragments.tools;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;

/**
 * Tool fragment hosted by MapActivity. The work point is taken when the fragment attaches, and the
 * share options panel is shown once the view is built.
 */
public class ShareTool extends FragmentTool {

    private MapView mapView;
    private Point currentPoint;

    public static ShareTool newInstance() {
        ShareTool fragment = new ShareTool();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView casts the host to MapActivity without a check, so this fragment must be
        // hosted by one.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        // Inflate the layout for this fragment
        View currentView = inflater.inflate(R.layout.fragment_share_tool, container, false);

        //Carrega a Toolbar
        Toolbar toolbar = (Toolbar) currentView.findViewById(R.id.share_toolbar);
        // Lets this fragment receive options menu callbacks, including the home/up button enabled
        // below.
        setHasOptionsMenu(true);
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so it is read only after setSupportActionBar and
        // checked first.
        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_share_tool));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final NestedScrollView optionsView = (NestedScrollView) currentView.findViewById(R.id.map_share_options);

        optionsView.setVisibility(View.VISIBLE);

        return currentView;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView. The work point and initTool are only set up when the
        // host is a MapActivity.
        if (context instanceof MapActivity) {
            currentPoint = ((MapActivity) context).getWorkPoint();
            ((MapActivity) context).initTool(this);
        }
    }


}
