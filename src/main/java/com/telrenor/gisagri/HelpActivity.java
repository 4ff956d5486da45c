/*
 * Shows a help screen whose four tappable rows open the wiki or the product site in a browser,
 * prepare a bug-report e-mail, or show a fixed message. Every row that needs the network first
 * calls RestConnectionManager.isOnline and shows an offline snackbar instead when it returns
 * false. The bug-report path reads the "logs" folder inside FileManager's current work folder and
 * hands the first file to an e-mail chooser. Both the back image and the action bar's up arrow
 * finish the activity.
 */
package com.telrenor.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

public class HelpActivity extends AppCompatActivity {
    private LinearLayout btnWiki;
    private LinearLayout btnRelErros;
    private LinearLayout btnGISagriTV;
    private LinearLayout btnGISagriSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before setContentView so that vector drawables referenced by the layout can
        // inflate through AppCompat when the layout is built.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_help);

        // The action bar can be null under a theme without one, so the title and up arrow are set
        // only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.help_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btnWiki = (LinearLayout) findViewById(R.id.help_wiki);
        btnRelErros = (LinearLayout) findViewById(R.id.help_rel_erros);
        btnGISagriTV = (LinearLayout) findViewById(R.id.help_tv);
        btnGISagriSite = (LinearLayout) findViewById(R.id.help_site);

        ImageView imgBack = (ImageView) findViewById(R.id.help_back_button);
        // Tints the back image's drawable with the white color resource.
        ColorUtils.colorizeDrawable(imgBack.getDrawable(), ResourcesUtil.getColorFromResources(this, R.color.white));

        // The anonymous listeners below use this final reference for isOnline and finish.
        final Activity activity = this;
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Opens the wiki URL with an ACTION_VIEW intent only when online; every snackbar in these
        // listeners is anchored to btnWiki, whichever row was tapped.
        btnWiki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RestConnectionManager.isOnline(activity)) {
                    String url = "http://wiki.helpcenter.example/";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else
                    Snackbar.make(btnWiki, getString(R.string.nav_menu_gisagri_offline), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }
        });

        btnRelErros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When online, builds the bug-report e-mail; otherwise shows the same offline
                // snackbar as the wiki row.
                if (RestConnectionManager.isOnline(activity))
                    showBugReportOptions();
                else
                    Snackbar.make(btnWiki, getString(R.string.nav_menu_gisagri_offline), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }
        });

        btnGISagriTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row has no online check and launches nothing; it only shows the em_breve
                // string.
                Snackbar.make(btnWiki, getString(R.string.em_breve), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        btnGISagriSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RestConnectionManager.isOnline(activity)) {
                    String url = "http://www.product-site.example";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else
                    Snackbar.make(btnWiki, getString(R.string.nav_menu_gisagri_offline), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // android.R.id.home is the up arrow enabled in onCreate; returning true marks the tap as
        // handled, and other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // Sends the first log file of the work folder as an e-mail attachment
    private void showBugReportOptions() {
        // The dialog is built non-cancelable, so only the hide and dismiss calls below can close
        // it.
        ProgressDialog reportPrepare = createProgressDialog(this, getString(R.string.help_rel_error_msg),
                getString(R.string.help_rel_error_title));
        reportPrepare.show();

        try {
            // findFile returns null when there is no "logs" entry, which leaves qtd at 0 and leads
            // to the no-report alert instead of the e-mail.
            DocumentFile logDirectory = FileManager.getCurrentWorkFolder().findFile("logs");
            int qtd = 0;
            if (logDirectory != null)
                qtd = logDirectory.listFiles().length;

            if (qtd > 0) {
                // Every log gets its URI collected, but only uriFiles[0] is attached below; with
                // three log files, the array holds three URIs and the e-mail carries just one of
                // them.
                DocumentFile[] files = logDirectory.listFiles();

                Uri[] uriFiles = new Uri[files.length];

                for (int i = 0; i < files.length; i++) {
                    uriFiles[i] = files[i].getUri();
                }

                // ACTION_SEND with a single EXTRA_STREAM carries one attachment, addressed to the
                // fixed bug-report recipient, with a localized subject and body.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"bugreports@support.example"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.txt_bug_mail_title));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.txt_bug_mail_msg));
                intent.putExtra(Intent.EXTRA_STREAM, uriFiles[0]);

                // A chooser lets the user pick the mail app; hide only hides the dialog until
                // finally dismisses it.
                startActivity(Intent.createChooser(intent, getString(R.string.txt_send_mail)));
                reportPrepare.hide();
            } else {
                DialogUtils.showAlertDialog(this, getString(R.string.help_rel_error_title),
                        getString(R.string.help_nenhum_rel_erro_msg));
                reportPrepare.hide();
            }
        } catch (Exception ex) {
            // Any failure, including reading the folders or starting the chooser, is passed to
            // ExceptionManager with this class and method name, and the user sees no message.
            ExceptionManager.manageException(getLocalClassName(), "showBugReportOptions", ex);
        } finally {
            // Runs on success, on the no-logs path and after an exception, so the progress dialog
            // never stays open.
            reportPrepare.dismiss();
        }
    }

    /**
     * Builds, without showing, an indeterminate spinner dialog that the user cannot cancel; the
     * caller must show it and later dismiss it.
     */
    protected static ProgressDialog createProgressDialog(Context context, String msg, String title) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
