/*
 * Presents a two-page inspection form whose pages are two scroll panels in one layout. The right
 * and left arrow images swap which panel is visible, update the page title and its "n de 2"
 * counter, and hide the arrow that would move past either end. The toolbar, when present, offers
 * Up navigation that closes the screen.
 */
package com.telrenor.gisagri;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class InspecaoActivity extends AppCompatActivity {
    public static final String PARAM_PTO = "PARAM_PTO";

    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_inspecao);

        Toolbar toolbar = (Toolbar) findViewById(R.id.inspect_toolbar);
        // Without a toolbar in the layout, the screen gets no action bar title and no Up arrow.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Formul\u00e1rio de inspe\u00e7\u00e3o");
        }

        final ScrollView scrollPan1 = (ScrollView) findViewById(R.id.inspect_form1_pnl);
        final ScrollView scrollPan2 = (ScrollView) findViewById(R.id.inspect_form2_pnl);

        final ImageView imgRight = (ImageView) findViewById(R.id.inspect_right_img);
        final ImageView imgLeft = (ImageView) findViewById(R.id.inspect_left_img);

        final TextView txtForm = (TextView) findViewById(R.id.inspect_form_txt);
        final TextView txtFormNum = (TextView) findViewById(R.id.inspect_form_num_txt);

        // The right arrow moves to page 2. INVISIBLE rather than GONE keeps the hidden arrow's
        // space, so the header does not shift between pages.
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPan1.setVisibility(View.GONE);
                scrollPan2.setVisibility(View.VISIBLE);

                txtForm.setText("Popula\u00e7\u00e3o de cigarrinhas");
                txtFormNum.setText("2 de 2");

                imgRight.setVisibility(View.INVISIBLE);
                imgLeft.setVisibility(View.VISIBLE);
            }
        });

        // The left arrow restores the page-1 panel, title and counter; the state before the first
        // click comes entirely from the layout XML.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPan1.setVisibility(View.VISIBLE);
                scrollPan2.setVisibility(View.GONE);

                txtForm.setText("Sphenophorus L. (Mortalidade)");
                txtFormNum.setText("1 de 2");

                imgRight.setVisibility(View.VISIBLE);
                imgLeft.setVisibility(View.INVISIBLE);
            }
        });

        setUpRecyclerView();

    }

    private void setUpRecyclerView() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity and returns to the caller.
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
