/*
 * Lets the user pick the current airport from a searchable list, then returns to the flight
 * screen. onCreate loads the list through recuperarAeroportos and binds it to an AeroportoAdapter.
 * Each change in the SearchView's text reloads the list through the same method and swaps it into
 * the adapter. A tap on a row goes to selecionarAeroporto, which stores the airport via
 * Localizacao. It then, on the UI thread, relabels the action bar, restarts VoosActivity in a
 * cleared task and sends an analytics event.
 */
package br.gov.cyraren.android.voos;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.adapter.AeroportoAdapter;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.ArrayList;
import java.util.List;

public class AeroportoActivity extends ActionBarActivity {

	/**
	 * Kept as a field because the query listener clears its focus from inside its own callback.
	 */
	private SearchView searchView;
	/**
	 * Set in onCreate, which the framework runs before the options menu is created, and refilled
	 * later by the search listener.
	 */
	private AeroportoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aeroportos);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(VoosOnlineUtils.getTexto("TITULO_TROCAR_AEROPORTO"), VoosOnlineTypeface.UBUNTU, getAssets()));
		// The first load passes a null search term; later loads pass the typed query.
		List<Aeroporto> aeroportos = recuperarAeroportos(null);
		adapter = new AeroportoAdapter(this, R.layout.item_aeroporto, aeroportos);
		ListView listaAeroportos = (ListView)findViewById(R.id.lista_aeroportos);
		listaAeroportos.setAdapter(adapter);
		
		listaAeroportos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the item through the adapter view, so it matches whatever list the adapter
				// currently holds, including a filtered one.
				Aeroporto item = (Aeroporto) parent.getItemAtPosition(position);
				selecionarAeroporto(item);
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.detalhes_aeroporto, menu);
    	
    	// Get the SearchView and set the searchable configuration
    	final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    	final SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
	    
    	final MenuItem searchItem = menu.findItem(R.id.action_pesquisar);
    		
		// The SearchView is the action view of the action_pesquisar menu item; setSearchableInfo
		// ties it to this activity's searchable configuration.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getResources().getString(R.string.pesquisar));
		searchView.setSearchableInfo(searchInfo);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
            	// Returning true marks the submit as handled, so the SearchView does not fire a
            	// search intent itself; clearing focus hides the keyboard and keeps the filtered
            	// list.
            	searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
            	// Filters on every keystroke rather than on submit. Returning false leaves the
            	// SearchView's default handling in place.
            	List<Aeroporto> aeroportos = recuperarAeroportos(query);
            	adapter.updateItems(aeroportos);
            	return false;
            }
        });
		VoosOnlineUtils.setTypefaceRecursivamente(searchView, VoosOnlineTypeface.UBUNTU.getTypeface(getAssets()));
        
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow just closes this screen without changing the airport.
				finish();
				retorno = true;
				break;
	        default:
	        	retorno = super.onOptionsItemSelected(item);
		}
		return retorno;
	}
	
	/**
	 * A PersistenciaException becomes an empty list, so a storage failure shows no airports
	 * instead of crashing. Other exceptions still propagate, and the adapter never receives null
	 * from this path.
	 */
	private List<Aeroporto> recuperarAeroportos(String pesquisa){
    	List<Aeroporto> aeroportos;
		try {
			aeroportos = NegocioFacade.pesquisarTodosAeroportos(pesquisa);
		} catch (PersistenceManager.PersistenciaException e) {
			aeroportos = new ArrayList<Aeroporto>();
		}
    	return aeroportos;
	}
	
	private void selecionarAeroporto(final Aeroporto aeroporto){
		// Created here, on the UI thread that delivers the item click. Runnables posted to it
		// therefore run on that thread, whatever thread executar uses for acao.
		final Handler handler = new Handler();
		Runnable acao = new Runnable(){
			@Override
			public void run() {
				//defino o novo aeroporto
				Localizacao.setAeroportoAtual(aeroporto);
				//devo voltar para a main activity
				handler.post(new Runnable(){
					@Override
					public void run() {
						ActionBar actionBar = getSupportActionBar();
						// The title changes just before VoosActivity replaces this screen.
						actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(aeroporto.getNomeReduzido(), VoosOnlineTypeface.UBUNTU, getAssets()));
						Intent intent = new Intent(AeroportoActivity.this, VoosActivity.class);
		    			intent.setAction(Intent.ACTION_VIEW);
		    			// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb; older versions
		    			// approximate it with clear-top and reset flags.
		    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    			}else{
		    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    			}
		    			startActivity(intent);		    			
		    			// Navigation has already started, so any failure here is only logged. That
		    			// includes a failed cast when the application is some other class.
		    			try{
		    				VoosOnlineAnalyticsApp app = (VoosOnlineAnalyticsApp)AeroportoActivity.this.getApplication();
		    				app.enviarEvento("Opcoes", "Trocar-Aeroporto", aeroporto.getSigla());			    			
		    			}catch(Exception e){
		    				VoosOnlineUtils.log(e);
		    			}
					}});
			}};
			
		VoosOnlineUtils.executar(acao);
	}

}
