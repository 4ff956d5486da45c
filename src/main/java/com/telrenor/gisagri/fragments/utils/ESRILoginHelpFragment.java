/*
 * Shows a help screen for the login activity, with a close icon, an OK button and a "no account"
 * button. The close icon and OK both go through closeHelp, and the third button goes through
 * noAccount. Each one forwards to the host activity captured in onAttach. When the fragment is
 * attached to any other kind of context, that reference stays null and all three buttons do
 * nothing.
 */
package com.telrenor.gisagri.fragments.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telrenor.gisagri.EsriLoginActivity;
import com.telrenor.gisagri.R;

public class ESRILoginHelpFragment extends Fragment {

    /**
     * Set only in onAttach and only when the host is an EsriLoginActivity, which is why both click
     * helpers check it for null first.
     */
    private EsriLoginActivity esriLoginActivity;

    public ESRILoginHelpFragment() {}

    /**
     * The argument bundle is left empty, and nothing in this class reads arguments.
     */
    public static ESRILoginHelpFragment newInstance() {
        ESRILoginHelpFragment fragment = new ESRILoginHelpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_esrilogin_help, container, false);

        // Both the close icon and the OK button lead to the same closeHelp call.
        ImageView  imgClose = (ImageView) view.findViewById(R.id.esri_login_help_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelp();
            }
        });

        Button btnOk = (Button) view.findViewById(R.id.esri_login_help_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelp();
            }
        });

        Button btnNoAccount = (Button) view.findViewById(R.id.esri_login_help_no_account);
        btnNoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noAccount();
            }
        });

        return view;
    }

    /**
     * Closing is left to the host activity; the fragment does not remove itself.
     */
    private void closeHelp() {
        if(esriLoginActivity != null)
            esriLoginActivity.closeESRILoginHelp();
    }

    private void noAccount() {
        if(esriLoginActivity != null)
            esriLoginActivity.noESRIAccount();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves the field null, and it is never cleared again in onDetach.
        if(context instanceof EsriLoginActivity)
            esriLoginActivity = (EsriLoginActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
