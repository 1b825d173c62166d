/*
 * Shows the guide contents of the one section passed in the launching intent, filters them as the
 * user types in the action-bar search view, and opens a detail screen for the tapped item.
 * onCreate reads the section and fills the adapter through recuperarConteudos with no search term.
 * Each text change calls recuperarConteudos again with the typed text and swaps the adapter's
 * items, so the search listener relies on the adapter and section set by onCreate. Submitting a
 * search and opening an item each send an analytics event.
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
import br.gov.cyraren.android.voos.adapter.ConteudoGuiaAdapter;
import br.gov.cyraren.android.voos.modelo.ConteudoGuia;
import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.ArrayList;
import java.util.List;

public class ListaConteudoGuiaActivity extends ActionBarActivity {

	/**
	 * Extras key under which the caller puts the section as a Parcelable; SecaoGuiaActivity uses
	 * it when opening this screen.
	 */
	public static final String SECAO_GUIA = "br.gov.cyraren.android.voos.CHAVE_SECAO_GUIA";
	
	private ConteudoGuiaAdapter adapter;
	private SearchView searchView;
	/**
	 * Set once in onCreate and read by the title, every content query and the intents for the
	 * detail screen.
	 */
	private SecaoGuia secao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guia_conteudo_lista);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());
		
		// Obter a seção associada.
		Bundle extras = getIntent().getExtras();

		// A missing extras bundle or a missing section both end the activity before any view is
		// wired, because everything below reads secao.
		if (extras == null) {
			finish();
		} else {
			secao = extras.getParcelable(SECAO_GUIA);

			if (secao == null) {
				finish();
			} else {
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(
						secao.getNome(),
						VoosOnlineTypeface.UBUNTU, getAssets()));

				// Initial load uses a null search term; the search listener makes the same call
				// with the typed text.
				List<ConteudoGuia> conteudos = recuperarConteudos(null);

				adapter = new ConteudoGuiaAdapter(this,
						R.layout.item_guia_conteudo, conteudos);

				ListView listaConteudos = (ListView) findViewById(R.id.lista_conteudos);
				listaConteudos.setAdapter(adapter);

				listaConteudos
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								ConteudoGuia item = (ConteudoGuia) parent
										.getItemAtPosition(position);
								
								selecionarConteudoGuia(item);
							}
						});
			}
		}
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
		// The search view is the action view of the action_pesquisar item, kept in a field so the
		// submit listener can drop its focus.
		searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setQueryHint(getResources().getString(R.string.pesquisar));
		// agora sim pode setar a info de pesquisa.
		searchView.setSearchableInfo(searchInfo);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Submitting runs no new query, since the list was already filtered on each text
				// change; it only drops focus and records the search.
				searchView.clearFocus();

				try {
					VoosOnlineAnalyticsApp app = (VoosOnlineAnalyticsApp) getApplication();
					// Each space becomes an underscore, so a query of "bagagem de mão" is sent as
					// "bagagem_de_mão".
					app.enviarEvento("Guia-do-Passageiro", "Busca",
							newText.replaceAll("\\ ", "_"));
				} catch (Exception ex) {
					VoosOnlineUtils.log(ex);
				}

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				List<ConteudoGuia> conteudos = recuperarConteudos(newText);
				adapter.updateItems(conteudos);

				// Returning false leaves the SearchView free to run its default handling for the
				// change.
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
		// The home/up button closes this screen instead of building a new parent activity.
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
	 * A PersistenciaException is turned into an empty list, so a failed lookup shows an empty
	 * screen instead of propagating.
	 */
	private List<ConteudoGuia> recuperarConteudos(String pesquisa) {
		List<ConteudoGuia> conteudos = null;

		try {
			conteudos = NegocioFacade.recuperarConteudoGuiaPorSecaoENome(secao,
					pesquisa);
		} catch (PersistenceManager.PersistenciaException e) {
			conteudos = new ArrayList<ConteudoGuia>();
		}

		return conteudos;
	}

	private void selecionarConteudoGuia(ConteudoGuia conteudo) {
		// Abre os detalhes do conteúdo selecionado.
		Intent intent = new Intent(this, DetalhesConteudoGuiaActivity.class);

		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(DetalhesConteudoGuiaActivity.TITULO_SECAO_GUIA,
				secao.getNome());
		// The cast picks the Parcelable overload of putExtra; the section name goes along as the
		// detail screen's title.
		intent.putExtra(DetalhesConteudoGuiaActivity.CONTEUDO_GUIA,
				(Parcelable) conteudo);

		startActivity(intent);

		try {
			VoosOnlineAnalyticsApp app = (VoosOnlineAnalyticsApp) getApplication();
			// Action is the section name and label is the title with spaces turned to underscores,
			// then "?" and "." removed: "Posso levar líquidos?" becomes "Posso_levar_líquidos".
			app.enviarEvento("Guia-do-Passageiro", secao.getNome().replaceAll(
					"\\ ", "_"), conteudo.getTitulo().replaceAll("\\ ", "_")
					.replaceAll("[\\?\\.]", ""));
		} catch (Exception ex) {
			VoosOnlineUtils.log(ex);
		}
	}
}
