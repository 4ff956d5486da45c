package com.telrenor.gisagri.fragments.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.GISagriShare.GISagriLinkPointParam;
import com.telrenor.gisagri.utils.Constants;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Tool fragment hosted by MapActivity. The work point is taken when the fragment attaches, and the
 * share options panel, which offers to share it as a link, is shown once the view is built.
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

        // With a work point the panel offers to share it; without one it keeps the hint.
        if (currentPoint != null) {
            currentView.findViewById(R.id.map_share_hint).setVisibility(View.GONE);
            View sharePoint = currentView.findViewById(R.id.map_share_point);
            sharePoint.setVisibility(View.VISIBLE);
            sharePoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePoint();
                }
            });
        }

        return currentView;
    }

    /**
     * Shares the work point through the system's share sheet as the link that GISagriShareActivity
     * opens: q is the URL-encoded Base64 of the GISagriLinkPointParam JSON, in Web Mercator.
     */
    private void sharePoint() {
        try {
            Point point = (Point) GeometryEngine.project(currentPoint, mapView.getSpatialReference(),
                    SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
            String json = new Gson().toJson(new GISagriLinkPointParam(point.getX(), point.getY()));
            String q = URLEncoder.encode(Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, Constants.GISAGRI_SHARE_URL + "?q=" + q);
            startActivity(Intent.createChooser(send, getString(R.string.title_share_tool)));
        } catch (UnsupportedEncodingException e) {
            ExceptionManager.manageException(getClass().getName(), "sharePoint", e);
        }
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
