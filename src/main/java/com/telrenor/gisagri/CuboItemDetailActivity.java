/*
 * Shows a read-only list that pairs one cube item's column descriptions with its values. onCreate
 * reads the title, a serialized ColunaCubo array and a String array from the intent extras, and
 * sets the title. It then pairs column i with value i in convertValuesToAttributeList and hands
 * the list to CuboItemDetailAdapter in a vertical RecyclerView.
 */
package com.telrenor.gisagri;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.telrenor.gisagri.adapters.listview.CuboItemDetailAdapter;
import com.telrenor.gisagri.models.ColunaCubo;
import com.telrenor.gisagri.models.IdentifyAttributeValue;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.LinkedList;
import java.util.List;

public class CuboItemDetailActivity extends AppCompatActivity {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_COLUMNS = "PARAM_COLUMNS";
    public static final String PARAM_VALUES = "PARAM_VALUES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_cubo_item_detail);

        //Pegar atributos enviados pela activity pai
        Bundle attributes = getIntent().getExtras();
        String title = attributes.getString(PARAM_TITLE);
        Object[] paramColunas = (Object[]) attributes.getSerializable(PARAM_COLUMNS);
        // The columns arrive as Object[] and are cast one by one into a typed array sized to
        // match.
        ColunaCubo[] colunas = new ColunaCubo[paramColunas.length];

        for(int i=0; i<paramColunas.length; i++){
            colunas[i] = (ColunaCubo)paramColunas[i];
        }

        String[] values = (String[])attributes.getSerializable(PARAM_VALUES);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        //Popular lista
        RecyclerView cuboItemDetailList = (RecyclerView)findViewById(R.id.cubo_item_detail_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        cuboItemDetailList.setLayoutManager(layoutManager);

        List<IdentifyAttributeValue> attributeValues = convertValuesToAttributeList(colunas, values);

        CuboItemDetailAdapter adapter = new CuboItemDetailAdapter(attributeValues);
        cuboItemDetailList.setAdapter(adapter);
        // Tells the RecyclerView that item changes will not change its size.
        cuboItemDetailList.setHasFixedSize(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button just closes the screen.
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    private List<IdentifyAttributeValue> convertValuesToAttributeList(ColunaCubo[] colunas, String[] values){
        List<IdentifyAttributeValue> list = new LinkedList<>();

        try {
            // The loop runs over values, so each value needs a column at the same index. With 3
            // columns and 4 values, the fourth pass throws, the exception is caught, and the list
            // keeps the first 3 pairs. A null values array yields an empty list.
            for (int i = 0; i < values.length; i++) {
                IdentifyAttributeValue attributeValue = new IdentifyAttributeValue(colunas[i].getDcrCol(), values[i]);
                list.add(attributeValue);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // The failure is logged and the pairs built so far are still returned, so the screen
            // opens with a partial list.
            ExceptionManager.manageException(this.getClass().getName(), "convertValuesToAttributeList", ex);
        }

        return list;
    }
}
