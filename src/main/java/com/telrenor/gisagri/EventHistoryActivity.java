/*
 * Shows the history of synced events as a vertical list of cards. onCreate sets up the toolbar and
 * finds the views, then starts a background load. The AsyncTask reads the events off the main
 * thread and then, back on the main thread, binds the adapter and switches which view is visible.
 * The shared eventoSyncList field holds the events; its size decides whether the list or the
 * no-history text is shown. The home arrow closes the screen.
 */
package com.telrenor.gisagri;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrenor.gisagri.adapters.cardview.CardEventHistoryAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.EventoSync;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryActivity extends AppCompatActivity
{

    /**
     * Set to an empty list in onCreate and replaced by the database read; if that read throws, the
     * empty list stays and the no-history text is shown.
     */
    List<EventoSync> eventoSyncList;
    RecyclerView recyclerViewDays;
    ProgressBar loadingBar;
    TextView noHistoryText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_event_sync_hist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.event_history_toolbar);
        ColorUtils.colorizeToolbar(toolbar, ResourcesUtil.getColorFromResources(this, R.color.white));
        // The action bar title and up arrow are set only when the layout provides this toolbar.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.menu_event_history));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerViewDays = (RecyclerView) findViewById(R.id.rv_evento_sync_hist);
        loadingBar = (ProgressBar)findViewById(R.id.pb_event_history);
        noHistoryText = (TextView)findViewById(R.id.tv_event_no_history);
        // Must be set before loadEvents, so that showLoading(false) has a list to measure even
        // when the read fails.
        eventoSyncList = new ArrayList<>();
        loadEvents(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled;

        // android.R.id.home is the up arrow enabled in onCreate, and finishing returns to the
        // previous screen; any other item gets the default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * The database read runs in doInBackground on a worker thread, while onPreExecute and
     * onPostExecute run on the main thread, so views are only touched there.
     */
    private void loadEvents(final Context activityContext){
        new AsyncTask<Context, Void, Boolean>() {

            @Override
            protected void onPreExecute(){
                showLoading(true);
            }

            @Override
            protected Boolean doInBackground(Context... contexts)
            {
                // Any exception from the read is swallowed, which leaves isOk false and the list
                // unchanged.
                Boolean isOk = false;
                try
                {
                    eventoSyncList = Database.TABLE_GIS_EVENTO_SYNC.getEventoSyncList();

                    isOk = true;
                }
                catch (Exception ex) {}
                return isOk;
            }

            @Override
            protected void onPostExecute(Boolean isOk){
                // Visibility is set before showError, so an empty or failed load still shows the
                // no-history text. The list is bound here, on the main thread that owns its views.
                // Orientation 1 is LinearLayoutManager.VERTICAL; false means the list is not
                // drawn in reverse.
                recyclerViewDays.setLayoutManager(new LinearLayoutManager(activityContext, 1, false));
                recyclerViewDays.setAdapter(new CardEventHistoryAdapter(eventoSyncList));
                showLoading(false);
                if(!isOk)
                {
                    showError();
                }
            }

        }.execute(activityContext);
    }

    private  void showError(){
    }

    /**
     * true hides the list and the text behind the progress bar; false picks one of them by size,
     * e.g. 0 events shows the text and 3 events show the list.
     */
    private void showLoading(boolean showLoading)
    {
        if(showLoading)
        {
            loadingBar.setVisibility(View.VISIBLE);
            recyclerViewDays.setVisibility(View.GONE);
            noHistoryText.setVisibility(View.GONE);
        }
        else
        {
            loadingBar.setVisibility(View.GONE);
            if(eventoSyncList.size() > 0) {
                recyclerViewDays.setVisibility(View.VISIBLE);
                noHistoryText.setVisibility(View.GONE);
            }
            else{
                recyclerViewDays.setVisibility(View.GONE);
                noHistoryText.setVisibility(View.VISIBLE);
            }

        }
    }
}
