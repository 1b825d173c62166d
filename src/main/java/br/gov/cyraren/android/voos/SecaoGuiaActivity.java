/*
 * Lists the passenger guide sections, filters them by name as the user types in the action-bar
 * search view, and opens ListaConteudoGuiaActivity for the tapped section. onCreate fills the
 * adapter through recuperarSecoes with no search term. Each text change queries again and swaps
 * the adapter's items, so the search listener relies on the adapter built in onCreate. Unlike the
 * contents screen, it needs no extras and sends no analytics.
 */
package br.gov.cyraren.android.voos;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import br.gov.cyraren.android.voos.adapter.SecaoGuiaAdapter;
import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.ArrayList;
import java.util.List;

public class SecaoGuiaActivity extends ActionBarActivity {

	private SecaoGuiaAdapter adapter;
	private SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guia_secao);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(VoosOnlineUtils
				.makeTypefacedText(VoosOnlineUtils.getTexto("TITULO_GUIA_PASSAGEIRO"),
						VoosOnlineTypeface.UBUNTU, getAssets()));

		// Initial load uses a null search term; the search listener repeats this call with the
		// typed text.
		List<SecaoGuia> secoes = recuperarSecoes(null);
		adapter = new SecaoGuiaAdapter(this, R.layout.item_guia_secao, secoes);

		ListView listaSecoes = (ListView) findViewById(R.id.lista_secoes);
		listaSecoes.setAdapter(adapter);

		listaSecoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter holds SecaoGuia items, so the item at the tapped position is cast
				// back to a section.
				SecaoGuia item = (SecaoGuia) parent.getItemAtPosition(position);
				selecionarSecaoGuia(item);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.detalhes_guia, menu);

		// Associate searchable configuration with the SearchView
		final SearchManager searchManager = ((SearchManager) getSystemService(Context.SEARCH_SERVICE));
		final SearchableInfo searchInfo = searchManager
				.getSearchableInfo(getComponentName());

		final MenuItem searchItem = menu
				.findItem(R.id.action_pesquisar);
		// Kept in a field so the submit listener can reach it to drop focus.
		searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setQueryHint(getResources().getString(R.string.pesquisar));
		// agora sim pode setar a info de pesquisa.
		searchView.setSearchableInfo(searchInfo);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Submitting runs no query; filtering already happened on each text change.
				searchView.clearFocus();
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke runs a new query and replaces the adapter's items with the
				// result.
				List<SecaoGuia> secoes = recuperarSecoes(newText);
				adapter.updateItems(secoes);

				// Returning false leaves the SearchView free to run its default handling.
				return false;
			}
		});

		VoosOnlineUtils.setTypefaceRecursivamente(searchView,
				VoosOnlineTypeface.UBUNTU.getTypeface(getAssets()));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = false;

		switch (item.getItemId()) {
		// The home/up button simply closes this screen.
		case android.R.id.home:
			finish();
			retorno = true;
			break;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}

		return retorno;
	}

	/**
	 * A PersistenciaException becomes an empty list instead of propagating, so a failed lookup
	 * leaves the list empty.
	 */
	private List<SecaoGuia> recuperarSecoes(String pesquisa) {
		List<SecaoGuia> secoes = null;

		try {
			secoes = NegocioFacade.recuperarSecaoGuiaPorNome(pesquisa);
		} catch (PersistenceManager.PersistenciaException e) {
			secoes = new ArrayList<SecaoGuia>();
		}

		return secoes;
	}

	private void selecionarSecaoGuia(SecaoGuia item) {
		// Abre a lista de conteúdos da seção selecionada.
		Intent intent = new Intent(this, ListaConteudoGuiaActivity.class);

		intent.setAction(Intent.ACTION_VIEW);
		// The section goes as a Parcelable under ListaConteudoGuiaActivity.SECAO_GUIA, the key
		// that screen reads; without it that screen finishes at once.
		intent.putExtra(ListaConteudoGuiaActivity.SECAO_GUIA,
				(Parcelable) item);

		startActivity(intent);
	}
}
