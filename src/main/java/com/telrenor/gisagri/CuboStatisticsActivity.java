package com.telrenor.gisagri;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrenor.gisagri.adapters.listview.CuboResultAdapter;
import com.telrenor.gisagri.adapters.listview.CuboStatisticsAdapter;
import com.telrenor.gisagri.models.ColunaCubo;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;

/**
 * Shows one preconfigured statistic (MIN, MAX, SUM or AVG) for one column of the cube rows. The
 * rows and column lists arrive as the intent extras "COLUMNS", "ALL_COLUMNS" and "DATA".
 */
public class CuboStatisticsActivity extends AppCompatActivity {

    private Spinner columnsOptions;
	private RecyclerView gridOptions;
	private TextView textValue, textDescription;
	private CuboResultAdapter.CuboItem[] dados;
	private ColunaCubo[] colunas, allColumns;
    private CuboStatisticsAdapter.CuboStatisticsOption selectedItem;


    /**
     * Método chamado na criação da activity de load das estatísticas pré-configuradas
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Habilitar os icones vetoriais
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Carrega o layout e toolbar da activity
        setContentView(R.layout.activity_cubo_statistics);

        // Verificar se há uma toolbar na activity, caso contrário, NPE irá acontecer.
        Toolbar toolbar = (Toolbar) findViewById(R.id.statistics_toolbar);		// Get the ActionBar here to configure the way it behaves.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);					// Customize the back button
            getSupportActionBar().setTitle(getString(R.string.cubo_statistics_title));	// Definir um título para a activity quando estamos no dashboard
        }

        // Pegar parâmetros da intent.
        Bundle params = getIntent().getExtras();

        //
        // Popular o array das colunas selecionadas
        //
        Object[] temp = (Object[]) params.getSerializable("COLUMNS");
        // The extra is read as Object[], so each element is cast to ColunaCubo one by one. If the
        // extra is absent, the field stays null.
        if(temp != null) {
	        colunas = new ColunaCubo[temp.length];
	    	for(int i=0; i<temp.length; i++)
	    		colunas[i] = (ColunaCubo) temp[i];
        }

        //
        // Popular o array de todas as colunas
        //
        temp = (Object[]) params.getSerializable("ALL_COLUMNS");
        if(temp != null) {
	        allColumns = new ColunaCubo[temp.length];
	    	for(int i=0; i<temp.length; i++)
	    		allColumns[i] = (ColunaCubo) temp[i];
        }

        //
        // Popular o array dos dados do cubo
        //
        temp = (Object[]) params.getSerializable("DATA");
        if(temp != null) {
	        dados = new CuboResultAdapter.CuboItem[temp.length];
	    	for(int i=0; i<temp.length; i++)
	    		dados[i] = (CuboResultAdapter.CuboItem) temp[i];
        }

        //
        // Resgatando referencia para os controles
        //
        gridOptions = (RecyclerView) findViewById(R.id.statistics_grid_options);
        columnsOptions = (Spinner) findViewById(R.id.statistics_spinner_fields);
        textValue = (TextView) findViewById(R.id.statistics_text_value);
        textDescription = (TextView) findViewById(R.id.statistics_text_value_description);

        //
        // Preparando eventos para atualização do resultado
        //
        columnsOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) { }

			// Changing the column re-runs the statistic that is currently selected.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showResult();
			}
		});

		// Preparar as opções pré-configuradas
		//

        // Vamos criar um listener abstratista que será repassado ao adapter para avisar assim que ele tiver um click
        CuboStatisticsAdapter.CuboStatisticsOnItemClickListener onClickAction = new CuboStatisticsAdapter.CuboStatisticsOnItemClickListener(){
            @Override
            public void onItemClick(CuboStatisticsAdapter.CuboStatisticsOption item) {
                // The clicked option is kept so that later column changes reuse it.
                selectedItem = item;
                showResult();
            }
        };

        // Agora propriamente dito vamos criar nosso adapter da recycler view
		// Aqui vamos carregar a recyclerView utilizando um GridLayoutManager de duas colunas
        gridOptions.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));

        // Criar o adapter da Recycler View
        CuboStatisticsAdapter rvAdapter = new CuboStatisticsAdapter(this, onClickAction);
        gridOptions.setAdapter(rvAdapter);
        gridOptions.setHasFixedSize(true);

        // Preparar as colunas para escolha
        if(colunas != null && colunas.length > 0) {
        	// The spinner only gets an adapter when there are selected columns. Without one,
        	// showResult has no column to read.
        	ArrayAdapter<ColunaCubo> optionsAdapter = new ArrayAdapter<ColunaCubo>(this, android.R.layout.simple_spinner_item, colunas);
        	optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	columnsOptions.setAdapter(optionsAdapter);
        }

        // Carregar o resultado inicial
        selectedItem = rvAdapter.getItemAtPosition(0);
        // The first option is preselected so the screen opens with a result already shown.
        showResult();
	}


    /**
     * Método usado para capturar o click do botão voltar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Obtém e mostra o resultado
     */
    private void showResult() {
    	try {

    		// The spinner lists only the chosen columns, but row values are indexed by position in
    		// allColumns. The column name is therefore mapped to that position.
    		ColunaCubo item = (ColunaCubo) columnsOptions.getSelectedItem();
            Integer index = getColumnPosition(item.getNmCol());

    		// Mostrar o valor e a descrição do resultado
			textValue.setText(calculateStatistic(selectedItem.getID(), index));
            textDescription.setText(selectedItem.getOptionText());

    	} catch(Exception e) {
            // Any failure, such as an unparsable value or a missing column, is logged and shown as
            // an alert. The text views keep their previous contents.
            ExceptionManager.manageException("CuboStatisticsActivity", "showResult", e);
    		DialogUtils.showAlertDialog(this, getString(R.string.cubo_statistics_erro_title), getString(R.string.cubo_statistics_erro_message));
    	}
    }

	/**
	 * Calcula o resultado de uma coluna em relaçao ao conjunto de dados
	 */
	private String calculateStatistic(String option, Integer pos) {
		// The result is returned through string concatenation, so 12.5f becomes "12.5" and 0
		// becomes "0.0".
		float result = 0;

		// Garantir o valor do indice
		if(pos == null || pos < 0)
			return result + "";

		// Determinar a estatistica
        switch (option) {

            // - MINIMO
            case "MIN":

                //
                // Inicializar o resultado com o primeiro item
                //
                if(dados != null && dados.length > 0) {
                    // MIN starts from the first row's value, with a null cell counted as 0.
                    String value = dados[0].getValues()[pos];
                    if (value == null)
                        result = 0;
                    else
                        result = Float.parseFloat(value.replace(',', '.'));
                }

                //
                // Iterar por todos os itens
                //
                for (CuboResultAdapter.CuboItem item : dados) {

                    // A null cell counts as 0 and takes part in the comparison. For example, "5",
                    // null, "3" gives a MIN of 0.0.
                    float vlr = 0;

                    if (item.getValues()[pos] != null) {
                        String value = item.getValues()[pos];
                        // A decimal comma becomes a dot, so "1,5" parses as 1.5. A value with
                        // thousands separators such as "1.234,5" becomes "1.234.5", which throws
                        // NumberFormatException.
                        vlr = Float.parseFloat(value.replace(',', '.'));
                    }

                    // - Verificar se o valor é menor
                    if (vlr < result)
                        result = vlr;
                }

                break;

            // - MÁXIMO
            case "MAX":

                // Inicializar o resultado com o primeiro item
                if(dados != null && dados.length > 0) {
                    // When the first row's cell is null, MAX starts from 0.
                    String value = dados[0].getValues()[pos];
                    if (value != null)
                        result = Float.parseFloat(value.replace(',', '.'));
                }

                // Iterar por todos os itens
                for (CuboResultAdapter.CuboItem item : dados) {

                    float vlr = 0;

                    if (item.getValues()[pos] != null) {
                        String value = item.getValues()[pos];
                        vlr = Float.parseFloat(value.replace(',', '.'));
                    }

                    // - Verificar se o valor é maior
                    if (vlr > result)
                        result = vlr;
                }

                break;

            // TOTAL
            case "SUM":

                // Iterar por todos os itens
                for (CuboResultAdapter.CuboItem item : dados) {

                    float vlr = 0;

                    if (item.getValues()[pos] != null) {
                        String value = item.getValues()[pos];
                        vlr = Float.parseFloat(value.replace(',', '.'));
                    }

                    // - Adicionar ao resultado
                    result += vlr;
                }

                break;
            // The sum is divided by the total row count, including null cells counted as 0. For
            // example, "4", null, "8" gives 12 / 3 = 4.0.
            case "AVG":

                // Soma dos itens
                for (CuboResultAdapter.CuboItem item : dados) {

                    float vlr = 0;

                    if (item.getValues()[pos] != null) {
                        String value = item.getValues()[pos];
                        vlr = Float.parseFloat(value.replace(',', '.'));
                    }

                    // - Adicionar ao resultado
                    result += vlr;
                }

                // Calcular a média
                result = result / (float) dados.length;
                break;
        }

		// An option not matched by the switch returns "0.0".
		return result + "";
	}

    /**
     * Método utilizado para encontrar a posição de uma coluna na lista de todas as colunas
     */
    private Integer getColumnPosition(String nmColumn) {
        // Names must match exactly. No match returns null, and calculateStatistic turns that into
        // "0.0".
        for(int i = 0; i < allColumns.length; i++) {
            if(nmColumn.equals(allColumns[i].getNmCol()))
                return i;
        }

        return null;
    }
}
