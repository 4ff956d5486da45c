/*
 * Shows the privacy policy, read from an HTML string resource. When started with needAcceptance
 * set, it offers accept and decline: accept records the first access, and decline only closes the
 * screen. Otherwise only one button, relabeled OK, is shown, and it just closes the screen.
 */
package com.telrenor.gisagri;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telrenor.gisagri.utils.PreferenceManager;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Habilita o uso de vector drawables a partir de recursos
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_privacy_policy);

        boolean needAcceptance = getIntent().getBooleanExtra("needAcceptance", false);

        TextView tvAccept = (TextView) findViewById(R.id.activity_privacy_policy_accept);
        TextView tvDecline = (TextView) findViewById(R.id.activity_privacy_policy_decline);

        tvDecline.setOnClickListener(declineOnClick());

        // Without an acceptance request the accept button is hidden, and decline becomes a plain
        // OK that closes the screen.
        if (needAcceptance) {
            tvAccept.setOnClickListener(acceptOnClick());
            tvAccept.setVisibility(View.VISIBLE);
        } else {
            tvAccept.setVisibility(View.GONE);
            tvDecline.setText(getResources().getString(R.string.label_ok));
        }

        // From Android N on, the flag-taking fromHtml overload is used; older versions fall back
        // to the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.activity_privacy_policy_tv_policy)).setText(Html.fromHtml(getResources().getString(R.string.privacy_policy), Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            ((TextView) findViewById(R.id.activity_privacy_policy_tv_policy)).setText(Html.fromHtml(getResources().getString(R.string.privacy_policy)));
        }
    }

    private View.OnClickListener declineOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    private View.OnClickListener acceptOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only accepting records the first access, and it does so before closing; decline
                // leaves that record untouched.
                PreferenceManager.getInstance().registerAppFirstAccess();
                finish();
            }
        };
    }
}
