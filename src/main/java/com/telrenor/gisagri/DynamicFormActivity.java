package com.telrenor.gisagri;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.telrenor.gisagri.fragments.DynamicFormFragment;

/**
 * Hosts a single DynamicFormFragment inside R.id.frame.
 */
public class DynamicFormActivity extends AppCompatActivity {

	private DynamicFormFragment dynamicFormFragment;
	public final String FORM_TAG = "FORM_TAG";

	/**
	 * Método chamado na criação da actvity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Habilitar os icones vetoriais
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Carrega o layout e toolbar da activity
        setContentView(R.layout.activity_dynamic_form);
		
		// Configurar a toolbar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);
	
		if (savedInstanceState == null) {
			createFrag();
		} else {
			dynamicFormFragment = (DynamicFormFragment) getSupportFragmentManager().findFragmentByTag(FORM_TAG);
		}
	}

	/**
	 * Método usado para capturar o click do botão voltar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			// Home/up saves the form instead of finishing the activity. Other menu items return
			// false without calling super.
			dynamicFormFragment.saveFormData();	// TODO: Deveria sair apenas, o formulario deveria ter seu evento OnBack
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Reuses the same fragment instance once it exists. The replace is not added to the back
	 * stack, so Back leaves the activity directly.
	 */
	public void createFrag() {
		if (dynamicFormFragment== null) {
			dynamicFormFragment= new DynamicFormFragment();
		}
		getFragmentManager();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.frame, dynamicFormFragment, FORM_TAG);
		ft.commit();
	}

	/**
	 * This removal is not added to the back stack.
	 */
	public void killFrag() {
		if (dynamicFormFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(dynamicFormFragment);
			ft.commit();
		}
	}

}
