/*
 * Shows one row per configuration type with its saved value and the current network state.
 * onCreate reads each TipoConfiguracao key from the CyrarenPreferences store into a Configuracao
 * list for a ConfiguracaoAdapter. onResume rechecks connectivity each time the screen comes to the
 * front and redraws the rows. Besides the up arrow, the menu offers an about screen.
 */
package br.gov.cyraren.android.voos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.adapter.ConfiguracaoAdapter;
import br.gov.cyraren.android.voos.modelo.Configuracao;
import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfiguracaoActivity extends ActionBarActivity {
	
	private ConfiguracaoAdapter adapter;
	/**
	 * Fetched once in onCreate, which always precedes onResume, so onResume can use it without a
	 * null check.
	 */
	private ConnectivityManager connectivityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracoes);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(VoosOnlineUtils.getTexto("TITULO_CONFIGURACOES"), VoosOnlineTypeface.UBUNTU, getAssets()));
        connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		SharedPreferences prefs = this.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);
		List<Configuracao> configuracoes = new ArrayList<Configuracao>();
        // Rows follow the enum's declaration order. The enum's toString serves as both the label
        // and the preference key, and a key that was never saved gives a null value.
        for (TipoConfiguracao c : TipoConfiguracao.values()){
        	Configuracao configuracao = new Configuracao();
        	configuracao.setDescricao(c.toString());
        	configuracao.setValor(prefs.getString(c.toString(), null));
        	configuracoes.add(configuracao);
        }
        adapter = new ConfiguracaoAdapter(this, R.layout.item_configuracao, configuracoes);
        ListView listaConfiguracoes = (ListView)findViewById(R.id.lista_configuracoes);
        listaConfiguracoes.setAdapter(adapter);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A null NetworkInfo means there is no active network, so it counts as disconnected.
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        boolean connected =  ni != null && ni.isConnected(); 
		adapter.setConnected(connected);
		// Forces the rows already on screen to redraw with the new connection flag.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.detalhes_configuracao, menu);
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so both handled cases return true; only the default branch defers to the
		// superclass.
		boolean retorno = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		        break;
			case R.id.action_sobre:
				startActivity(new Intent(this, SobreActivity.class).setAction(Intent.ACTION_VIEW));
				break;
	        default:
	        	retorno = super.onOptionsItemSelected(item);
		}
		return retorno;
	}
	
}
