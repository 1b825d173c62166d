/*
 * Opens VoosActivity on data loaded from the test server, with BSB as the current airport in most
 * tests. It checks the flight list, its show/hide row for finished flights, pull-to-refresh,
 * searches, the detail fragment, following a flight and sharing its card. Rows are read by asking
 * the list's adapter to build them, and each wait runs the main looper until the activity's
 * background work has posted its result. Some tests stop the server or hold the database in a
 * transaction, so the screen meets a failure or is left before its load ends.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceOps;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.visao.VoosDetalhesFragment;
import br.gov.cyraren.android.voos.visao.VoosListaFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoosActivityTest extends TesteBase {

	private VoosActivity activity;

	private ListView lista() {
		return (ListView) activity.findViewById(R.id.lista_voos);
	}


	/** The rows the list shows, built by its adapter. */
	private List<View> linhas() {
		// Each row is built anew with no view to reuse, so its text can be read even when the list
		// has not laid it out; calling this again after a click reflects the adapter's new state.
		List<View> linhas = new ArrayList<View>();
		for (int i = 0; i < lista().getAdapter().getCount(); i++)
			linhas.add(lista().getAdapter().getView(i, null, lista()));
		return linhas;
	}

	private void abrirVoos(String sigla) throws Exception {
		carregarDados(sigla);
		activity = abrir(VoosActivity.class);
		// The list is usable only once the load has set its adapter and made it visible.
		esperar(() -> lista().getAdapter() != null && lista().getVisibility() == View.VISIBLE);
	}

	@Test
	public void partidasEmOrdemComFinalizadosAtrasDaLinhaMostrarOcultar() throws Exception {
		carregarDados("BSB");
		// Flight 3105 is looked up with no airport given and followed on the server before the
		// screen opens.
		RespostaVoos.Voo seguido = VoosOnlineRestFacade.pesquisarVoos("3105", null, true, false, null).getVoosEncontrados().get(0);
		// The date's first five characters give the day and month, in the same form as "01/01"
		// that RestTest sends.
		VoosOnlineRestFacade.marcarVooFavorito(NegocioFacade.recuperarIdRegistroUsuario(), "3105", seguido.getIdAeroportoDeOrigem(),
				seguido.getIdAeroportoDeDestino(), seguido.getCompanhiaAerea(), seguido.getData().substring(0, 5));
		activity = abrir(VoosActivity.class);
		esperar(() -> lista().getAdapter() != null && lista().getVisibility() == View.VISIBLE);

		List<View> linhas = linhas();
		// the followed flight carries its mark on the first load
		assertEquals(R.drawable.card_bottom_favorito, shadowOf(linhas.get(0).findViewById(R.id.voo_favorito).getBackground()).getCreatedFromResId());
		// A row for a flight that is not followed keeps the plain card background.
		assertEquals(R.drawable.card_bottom_right_background, shadowOf(linhas.get(1).findViewById(R.id.voo_favorito).getBackground()).getCreatedFromResId());
		// 3 flights still to come or flying, then the show/hide row; the 2 finished ones hidden
		assertEquals(4, linhas.size());
		assertEquals("3105", texto(linhas.get(0), R.id.numero_voo));
		assertEquals("6320", texto(linhas.get(1), R.id.numero_voo));
		assertEquals("6430", texto(linhas.get(2), R.id.numero_voo));
		assertEquals("BSB", texto(linhas.get(1), R.id.origem_voo));
		assertEquals("REC", texto(linhas.get(1), R.id.destino_voo));
		assertEquals("Recife", texto(linhas.get(1), R.id.cidade_voo));
		assertEquals("Embarque", texto(linhas.get(1), R.id.status_voo));
		// The time is shown as hours and minutes, such as 14:05.
		assertTrue(texto(linhas.get(1), R.id.horario_voo).matches("\\d\\d:\\d\\d"));
		// The fourth row is the toggle, which first offers to show the finished flights.
		assertEquals(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_MOSTRAR_FINALIZADOS"), texto(linhas.get(3), R.id.textoPlaceholder));
		assertEquals(VoosOnlineUtils.getTexto("TEXTO_ATUALIZADO_COM_SUCESSO"), texto(activity, R.id.atualizadoEm));

		// Showing the finished flights adds them after the toggle: 3 + 1 + 2 gives 6 rows, the
		// fifth of which is a finished flight.
		linhas.get(3).findViewById(R.id.placeholder).performClick();
		linhas = linhas();
		assertEquals(6, linhas.size());
		assertEquals("Finalizado", texto(linhas.get(4), R.id.status_voo));
		// Finished flights are drawn with a shade over their card.
		assertEquals(View.VISIBLE, linhas.get(4).findViewById(R.id.sombreamento).getVisibility());
		assertEquals(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_OCULTAR_FINALIZADOS"), texto(linhas.get(3), R.id.textoPlaceholder));

		// A second click hides them again, back to 4 rows.
		linhas.get(3).findViewById(R.id.placeholder).performClick();
		assertEquals(4, lista().getAdapter().getCount());

		// a card that showed a logo, reused for an airline whose logo file is missing, shows the name
		new File(activity.getDir("cia", 0), "IPE").delete();
		// Row 0's view, which showed a logo, is handed back as the view to reuse for row 1.
		View reusada = lista().getAdapter().getView(1, lista().getAdapter().getView(0, null, lista()), lista());
		assertEquals(View.VISIBLE, reusada.findViewById(R.id.nome_cia).getVisibility());
		assertEquals("Ipê Aviação", texto(reusada, R.id.nome_cia));
		// With no logo file, the logo view is hidden and the airline's name takes its place.
		assertEquals(View.GONE, reusada.findViewById(R.id.logo_cia).getVisibility());
	}

	@Test
	public void puxarAListaAtualizaOsVoos() throws Exception {
		abrirVoos("BSB");
		// The old adapter is kept to prove that the refresh installs a new one.
		final Object adapterAnterior = lista().getAdapter();
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
		puxar(swipe);
		esperar(() -> !swipe.isRefreshing());
		assertTrue(lista().getAdapter() != adapterAnterior);
		assertEquals(4, lista().getAdapter().getCount());

		// finished flights shown, then a pull: hiding them again hides the ones of the new load
		linhas().get(3).findViewById(R.id.placeholder).performClick();
		// The refresh keeps finished flights shown, so the new load has 6 rows.
		puxar(swipe);
		esperar(() -> !swipe.isRefreshing());
		assertEquals(6, lista().getAdapter().getCount());
		// Hiding and then showing again must act on the flights of the new load: 4 rows, then 6.
		linhas().get(3).findViewById(R.id.placeholder).performClick();
		assertEquals(4, lista().getAdapter().getCount());
		linhas().get(3).findViewById(R.id.placeholder).performClick();
		assertEquals(6, lista().getAdapter().getCount());
	}

	/** Pulls the list down: the refresh starts. */
	private static void puxar(SwipeRefreshLayout swipe) {
		// A press at y 10, a move to y 300 and a release make a 290-pixel pull, enough to start
		// the refresh asserted below.
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(swipe.isRefreshing());
	}

	@Test
	public void semAeroportoAtualAbreAEscolhaUmaSoVez() throws Exception {
		carregarDados(null);
		activity = abrir(VoosActivity.class);
		// The second call finds nothing, so the airport choice was started once only.
		assertEquals(AeroportoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sairDaListaAntesDoCarregamento() throws Exception {
		carregarDados("BSB");
		// The controller is kept to drive pause, stop, restart and destroy by hand.
		ActivityController<VoosActivity> tela = Robolectric.buildActivity(VoosActivity.class).setup();
		activity = tela.get();
		esperar(() -> lista().getAdapter() != null && lista().getVisibility() == View.VISIBLE);
		// a number searches every airport, so coming back to the screen reloads the current one
		pesquisa(activity).setQuery("5248", false);
		esperar(() -> lista().getAdapter().getCount() == 1 && "5248".equals(texto(linhas().get(0), R.id.numero_voo)));
		// The screen is left after a search, so coming back reloads the current airport.
		tela.pause().stop();
		// Holding a transaction makes that reload's background work wait on the database.
		PersistenceFacade.startTransaction();
		tela.restart().resume();
		// The test passes if nothing throws when the screen closes before the load ends and the
		// load then finishes.
		sairAntesDoCarregamento(tela);
	}

	@Test
	public void falhaAoLerACompanhiaNaoDerrubaALista() throws Exception {
		carregarDados("BSB");
		// Without the airline table, reading a flight's airline fails, yet the list must still
		// show.
		PersistenceOps.dropTable(PersistenceFacade.MAIN_DATABASE_NAME, "CompanhiaAerea");
		activity = abrir(VoosActivity.class);
		esperar(() -> lista().getAdapter() != null && lista().getVisibility() == View.VISIBLE);
		assertEquals("3105", texto(linhas().get(0), R.id.numero_voo));
	}

	@Test
	public void chegadasMostramOHorarioDePousoEACidadeDeOrigem() throws Exception {
		abrirVoos("BSB");

		// Switches to arrivals, whose first flight, 4123, comes from Salvador.
		activity.findViewById(R.id.botao_desembarque).performClick();
		esperar(() -> "4123".equals(texto(linhas().get(0), R.id.numero_voo)));
		View linha = linhas().get(0);
		assertEquals("Salvador", texto(linha, R.id.cidade_voo));
		assertEquals("SSA", texto(linha, R.id.origem_voo));
		assertEquals("3112", texto(linhas().get(1), R.id.numero_voo));
	}

	@Test
	public void aeroportoQueOServidorNaoConheceMostraAListaVazia() throws Exception {
		carregarDados("BSB");
		Aeroporto aeroporto = NegocioFacade.recuperarAeroportoPorSigla("BSB");
		// The server rejects the id XXXX, as in RestTest, so the flight search comes back without
		// results.
		aeroporto.setIdAeroporto("XXXX");
		PersistenceFacade.getAeroportoDao().update(aeroporto);
		activity = abrir(VoosActivity.class);

		final View vazia = activity.findViewById(R.id.layoutListaVazia);
		esperar(() -> vazia.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, lista().getVisibility());
		// The message puts the airport's city in place of {0}.
		assertEquals(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_SEM_RESULTADOS").replace("{0}", "Brasília"),
				((TextView) activity.findViewById(R.id.textoSemVoos)).getText().toString());
		// The empty list's button leads back to the airport choice.
		vazia.findViewById(R.id.botaoTrocaAeroporto).performClick();
		assertEquals(AeroportoActivity.class.getName(), proximaAtividade(activity).getComponent().getClassName());
	}

	@Test
	public void pesquisaPorNumeroBuscaEmTodosOsAeroportosEPorTextoNoAtual() throws Exception {
		abrirVoos("BSB");

		// A number searches every airport: 5248 departs from Recife, not from the current BSB.
		pesquisa(activity).setQuery("5248", false);
		esperar(() -> lista().getAdapter().getCount() == 1 && "5248".equals(texto(linhas().get(0), R.id.numero_voo)));
		assertEquals("REC", texto(linhas().get(0), R.id.origem_voo));

		// Text filters the current airport's flights; "recife" finds only 6320, bound for Recife.
		pesquisa(activity).setQuery("recife", false);
		esperar(() -> lista().getAdapter().getCount() == 1 && "6320".equals(texto(linhas().get(0), R.id.numero_voo)));
	}

	private VoosDetalhesFragment abrirDetalhes(int linha) throws Exception {
		// The click goes to a row built by the adapter, so the row view itself must carry the
		// listener.
		lista().getAdapter().getView(linha, null, lista()).performClick();
		// The details fragment replaces the list in the container slot.
		esperar(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VoosDetalhesFragment);
		return (VoosDetalhesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private String noDetalhe(VoosDetalhesFragment detalhes, int id) {
		return ((TextView) detalhes.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void detalhesDoVooEVoltarParaALista() throws Exception {
		abrirVoos("BSB");

		// Row 1 is flight 6320, from BSB to Recife.
		VoosDetalhesFragment detalhes = abrirDetalhes(1);
		assertEquals("Voo 6320", noDetalhe(detalhes, R.id.numero_voo));
		assertEquals("BSB", noDetalhe(detalhes, R.id.origem_voo));
		assertEquals("REC", noDetalhe(detalhes, R.id.destino_voo));
		assertEquals("Recife", noDetalhe(detalhes, R.id.cidade_destino_voo));
		assertEquals("2", noDetalhe(detalhes, R.id.numero_terminal));
		assertEquals("12", noDetalhe(detalhes, R.id.numero_portao));
		assertEquals("2h30", noDetalhe(detalhes, R.id.duracao_voo));
		assertEquals("27ºC", noDetalhe(detalhes, R.id.temperatura_origem));
		assertTrue(noDetalhe(detalhes, R.id.tempo_embarque).matches("\\d+ min"));
		// The gate changed, but the terminal did not.
		assertEquals(View.VISIBLE, detalhes.getView().findViewById(R.id.portao_alterado).getVisibility());
		assertEquals(View.GONE, detalhes.getView().findViewById(R.id.terminal_alterado).getVisibility());
		assertEquals(R.drawable.clima_tempestade, shadowOf(((android.widget.ImageView) detalhes.getView()
				.findViewById(R.id.logo_clima_destino)).getDrawable()).getCreatedFromResId());

		// Back returns to the list, which loads again and shows its 4 rows.
		activity.onBackPressed();
		esperar(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VoosListaFragment);
		esperar(() -> lista().getAdapter() != null && lista().getAdapter().getCount() == 4);
	}

	@Test
	public void puxarOsDetalhesSemServidorParaOIndicador() throws Exception {
		abrirVoos("BSB");
		VoosDetalhesFragment detalhes = abrirDetalhes(1);
		// With the server stopped after the details loaded, the refresh fails, and its indicator
		// must still stop.
		pararServidor();
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) detalhes.getView().findViewById(R.id.swipe_container);
		puxar(swipe);
		esperar(() -> !swipe.isRefreshing());
	}

	@Test
	public void sairDosDetalhesComAtualizacaoPendente() throws Exception {
		abrirVoos("BSB");
		VoosDetalhesFragment detalhes = abrirDetalhes(1);
		puxar((SwipeRefreshLayout) detalhes.getView().findViewById(R.id.swipe_container));
		// the refreshed details wait on the main thread while the user goes back
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 400 × 5 ms, 2 seconds, while the main looper stays idle, that is, until the
		// refresh posts its result to it.
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(5);
		// Back is pressed while that post is still waiting, before the details handle it.
		activity.onBackPressed();
		esperar(() -> lista().getAdapter() != null && lista().getAdapter().getCount() == 4);
	}

	@Test
	public void acompanharEDeixarDeAcompanharOVoo() throws Exception {
		abrirVoos("BSB");
		final VoosDetalhesFragment detalhes = abrirDetalhes(1);
		assertEquals(VoosOnlineUtils.getTexto("DETALHES_VOO_ACOMPANHAR"), noDetalhe(detalhes, R.id.texto_botao_favorito));

		detalhes.getView().findViewById(R.id.layout_botao_favorito).performClick();
		// The button's text changes only after the server accepted the follow, and the server's
		// favorites list confirms it.
		esperar(() -> VoosOnlineUtils.getTexto("DETALHES_VOO_REMOVER_FAVORITO").equals(noDetalhe(detalhes, R.id.texto_botao_favorito)));
		RespostaVoos favoritos = VoosOnlineRestFacade.pesquisarFavoritos(NegocioFacade.recuperarIdRegistroUsuario(), true);
		assertEquals("6320", favoritos.getVoosEncontrados().get(0).getNumeroDoVoo());

		// A second click stops following, and the server's list is empty again.
		detalhes.getView().findViewById(R.id.layout_botao_favorito).performClick();
		esperar(() -> VoosOnlineUtils.getTexto("DETALHES_VOO_ACOMPANHAR").equals(noDetalhe(detalhes, R.id.texto_botao_favorito)));
		assertTrue(VoosOnlineRestFacade.pesquisarFavoritos(NegocioFacade.recuperarIdRegistroUsuario(), true)
				.getVoosEncontrados().isEmpty());
	}

	@Test
	public void compartilharGeraOCartaoPngEAbreOSeletor() throws Exception {
		abrirVoos("BSB");
		abrirDetalhes(1);

		// Sharing first writes the card as a PNG under the public pictures directory.
		shadowOf(activity).clickMenuItem(R.id.action_compartilhar);
		File cartao = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VoosOnline/VooCard.png");
		assertTrue(cartao.exists());
		BitmapFactory.Options opcoes = new BitmapFactory.Options();
		// Only the bounds are decoded, which is enough to check the 640 × 800 size without loading
		// the pixels.
		opcoes.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cartao.getPath(), opcoes);
		assertEquals(640, opcoes.outWidth);
		assertEquals(800, opcoes.outHeight);

		// A chooser then opens, wrapping a send intent of type image/png with the file attached as
		// its stream.
		Intent seletor = proximaAtividade(activity);
		assertEquals(Intent.ACTION_CHOOSER, seletor.getAction());
		Intent envio = seletor.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", envio.getType());
		assertFalse(envio.getParcelableExtra(Intent.EXTRA_STREAM) == null);
	}
}
