/*
 * Tests navigation: the tutorial, the side drawer of the flights screen, and the airport list that
 * sets the current airport. The drawer test waits until the airport's temperature is shown, then
 * checks the airport's texts and weather icon, opens and closes the drawer with the navigation
 * button and clicks each option. The airport test checks the order of the list and its filter
 * before choosing an airport. Another test leaves the flights screen after layout but before the
 * airport's data arrives. The last reads the newest hit from the app's tracker after a drawer
 * option is clicked.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.visao.TutorialBemVindoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * The tutorial, the drawer and the choice of an airport, with the usage events they send.
 */
public class NavegacaoTest extends TesteBase {


	/**
	 * consultarAtualizacoes is run before the tutorial opens, with the arguments shown.
	 */
	@Test
	public void tutorialMarcaComoVistoEAbreAEscolhaDoAeroporto() throws Exception {
		br.gov.cyraren.android.voos.negocio.NegocioFacade.consultarAtualizacoes(app, 24, 160, 40);
		TutorialActivity tutorial = abrir(TutorialActivity.class);

		TutorialBemVindoFragment boasVindas = (TutorialBemVindoFragment) tutorial.getSupportFragmentManager().findFragmentById(R.id.conteudo_tutorial);
		assertEquals("Welcome to Voos Online", texto(boasVindas.getView(), R.id.titulo_secao));
		// A negative repeat count, as with Animation.INFINITE, means the clouds' animation never
		// stops repeating.
		assertTrue(boasVindas.getView().findViewById(R.id.nuvens_esquerda).getAnimation().getRepeatCount() < 0);

		// Continue must open the airport choice and mark the tutorial as seen.
		tutorial.findViewById(R.id.botao_continuar).performClick();
		assertEquals(AeroportoActivity.class.getName(), proximaAtividade(tutorial).getComponent().getClassName());
		assertTrue(br.gov.cyraren.android.voos.negocio.NegocioFacade.isTutorialVisto());
	}

	@Test
	public void gavetaMostraOAeroportoAtualEAbreCadaOpcao() throws Exception {
		carregarDados("REC");
		final VoosActivity activity = abrir(VoosActivity.class);
		final View gaveta = activity.findViewById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

		// The temperature is filled in last, so waiting for it means the drawer's airport data has
		// arrived.
		esperar(() -> texto(gaveta, R.id.temperaturaAeroporto).length() > 0);
		assertEquals("REC", texto(gaveta, R.id.siglaAeroporto));
		assertEquals("Recife", texto(gaveta, R.id.localAeroporto));
		assertEquals("Operating with restrictions", texto(gaveta, R.id.situacaoAeroporto));
		// The temperature shows the degree sign right after the number, as in "26ºC".
		assertEquals("26\u00baC", texto(gaveta, R.id.temperaturaAeroporto));
		ImageView clima = (ImageView) gaveta.findViewById(R.id.iconeClima);
		assertEquals(View.VISIBLE, clima.getVisibility());
		// A stormy airport shows the icon made from clima_tempestade.
		assertEquals(R.drawable.clima_tempestade, shadowOf(clima.getDrawable()).getCreatedFromResId());

		assertFalse(drawerLayout.isDrawerOpen(gaveta));
		// The navigation button toggles the drawer: the first click opens it and the second closes
		// it.
		botaoDeNavegacao(activity).performClick();
		assertTrue(drawerLayout.isDrawerOpen(gaveta));
		assertEquals(View.VISIBLE, gaveta.getVisibility());
		botaoDeNavegacao(activity).performClick();
		assertFalse(drawerLayout.isDrawerOpen(gaveta));

		// Each drawer option starts its own screen, read back in the order of the clicks.
		gaveta.findViewById(R.id.opcaoMeusVoos).performClick();
		assertEquals(MeusVoosActivity.class.getName(), proximaAtividade(activity).getComponent().getClassName());
		gaveta.findViewById(R.id.opcaoGuia).performClick();
		assertEquals(SecaoGuiaActivity.class.getName(), proximaAtividade(activity).getComponent().getClassName());
		gaveta.findViewById(R.id.opcaoConfiguracoes).performClick();
		assertEquals(ConfiguracaoActivity.class.getName(), proximaAtividade(activity).getComponent().getClassName());
		gaveta.findViewById(R.id.botaoTrocaAeroporto).performClick();
		assertEquals(AeroportoActivity.class.getName(), proximaAtividade(activity).getComponent().getClassName());
	}

	@Test
	public void aeroportosEmOrdemDeSiglaFiltradosAEscolhaViraOAtual() throws Exception {
		// With no current airport loaded, the list holds all five airports, sorted by code.
		carregarDados(null);
		final AeroportoActivity activity = abrir(AeroportoActivity.class);
		final ListView lista = (ListView) activity.findViewById(R.id.lista_aeroportos);

		assertEquals(5, lista.getAdapter().getCount());
		String[] siglas = { "BSB", "GIG", "POA", "REC", "SSA" };
		for (int i = 0; i < siglas.length; i++)
			assertTrue(texto(lista.getAdapter().getView(i, null, lista), R.id.localAeroporto).startsWith(siglas[i] + " | "));

		// The lower-case query "salv" still matches the city "Salvador", leaving only SSA.
		pesquisa(activity).setQuery("salv", false);
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("SSA | Salvador", texto(lista.getAdapter().getView(0, null, lista), R.id.localAeroporto));

		// Choosing the airport makes it the current one, sets the title to its city and opens the
		// flights screen.
		shadowOf(lista).performItemClick(0);
		assertEquals(VoosActivity.class.getName(), proximaAtividade(activity).getComponent().getClassName());
		assertEquals("SSA", Localizacao.getAeroportoAtual(false).getSigla());
		assertEquals("Salvador", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void sairAntesDeAGavetaCarregarOAeroporto() throws Exception {
		carregarDados("REC");
		// The transaction is opened before the screen is built, so that the airport's data is
		// still pending when the screen is left.
		PersistenceFacade.startTransaction();
		ActivityController<VoosActivity> tela = Robolectric.buildActivity(VoosActivity.class).setup();
		// laid out, while the airport's data is still on its way
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tela.get().findViewById(R.id.imagemBgAeroporto).getHeight() > 0);
		sairAntesDoCarregamento(tela);
	}

	/**
	 * Clicking the guide option must record a tracker hit whose last entry holds Opcoes,
	 * Selecionar and Guia-do-Passageiro.
	 */
	@Test
	public void eventosDeUsoChegamAoRastreador() throws Exception {
		carregarDados("REC");
		final VoosActivity activity = abrir(VoosActivity.class);

		activity.findViewById(R.id.navigation_drawer).findViewById(R.id.opcaoGuia).performClick();
		Map<String, String> hit = app.tracker.getHits().get(app.tracker.getHits().size() - 1);
		assertEquals("Opcoes", hit.get("&ec"));
		assertEquals("Selecionar", hit.get("&ea"));
		assertEquals("Guia-do-Passageiro", hit.get("&el"));
	}
}
