/*
 * Exercises the passenger guide, the settings screen and About under Robolectric, using the
 * screens and data set up through the TesteBase helpers. One test walks from the section list to a
 * section's contents and then to one content's detail, filtering each list through its search view
 * before clicking its single remaining row. Another checks that both guide screens below the
 * section list finish when started without extras. The settings tests read the language and
 * network rows, pick a language in the dialog and then check the stored choice, the retexted rows,
 * and the airport and guide data reloaded in that language.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The passenger guide, the settings and About.
 */
public class GuiaEConfiguracaoTest extends TesteBase {


	/**
	 * setQuery is called with submit false, so the lists must filter as the query text changes,
	 * without a submit.
	 */
	@Test
	public void guiaSecoesConteudosEDetalheFiltradosAoDigitar() throws Exception {
		carregarDados("BSB");
		SecaoGuiaActivity secoes = abrir(SecaoGuiaActivity.class);
		ListView listaSecoes = (ListView) secoes.findViewById(R.id.lista_secoes);
		// The full count must be above one, so that a count of exactly one after filtering shows
		// that the filter removed rows.
		int todas = listaSecoes.getAdapter().getCount();
		assertTrue(todas > 1);
		SecaoGuia primeira = (SecaoGuia) listaSecoes.getAdapter().getItem(0);
		// getView with a null convert view builds a fresh row, which must show the section's name.
		assertEquals(primeira.getNome(), texto(listaSecoes.getAdapter().getView(0, null, listaSecoes), R.id.texto_secao));

		pesquisa(secoes).setQuery(primeira.getNome(), false);
		assertEquals(1, listaSecoes.getAdapter().getCount());

		// After filtering only one row is left, so position 0 is the first section.
		shadowOf(listaSecoes).performItemClick(0);
		Intent paraConteudos = shadowOf(secoes).getNextStartedActivity();
		ListaConteudoGuiaActivity conteudos = abrir(ListaConteudoGuiaActivity.class, paraConteudos);
		ListView listaConteudos = (ListView) conteudos.findViewById(R.id.lista_conteudos);
		assertTrue(listaConteudos.getAdapter().getCount() > 1);
		// The second content's title becomes the query, and the filtered list must then hold
		// exactly that one content.
		String titulo = texto(listaConteudos.getAdapter().getView(1, null, listaConteudos), R.id.texto_titulo);
		pesquisa(conteudos).setQuery(titulo, false);
		assertEquals(1, listaConteudos.getAdapter().getCount());

		shadowOf(listaConteudos).performItemClick(0);
		DetalhesConteudoGuiaActivity detalhe = abrir(DetalhesConteudoGuiaActivity.class, shadowOf(conteudos).getNextStartedActivity());
		// The detail screen shows the title upper-cased; Locale.US keeps the expected value from
		// depending on the default locale.
		assertEquals(titulo.toUpperCase(java.util.Locale.US), texto(detalhe, R.id.texto_titulo));
		assertTrue(texto(detalhe, R.id.texto_conteudo).length() > 0);
		assertEquals(primeira.getNome(), detalhe.getActionBar().getTitle().toString());
	}

	/**
	 * Each screen is opened with no extras at all and must already be finishing after setup.
	 */
	@Test
	public void telasDoGuiaSemOsExtrasSeFecham() throws Exception {
		assertTrue(abrir(ListaConteudoGuiaActivity.class).isFinishing());
		assertTrue(abrir(DetalhesConteudoGuiaActivity.class).isFinishing());
	}


	/**
	 * Row 0 holds the language and row 1 the network state, both first shown in English.
	 */
	@Test
	public void idiomaEscolhidoRetextaERecarregaAeroportosEGuia() throws Exception {
		carregarDados("BSB");
		ConfiguracaoActivity activity = abrir(ConfiguracaoActivity.class);
		ListView lista = (ListView) activity.findViewById(R.id.lista_configuracoes);
		View linhaIdioma = lista.getAdapter().getView(0, null, lista);
		assertEquals("Language", texto(linhaIdioma, R.id.texto_descricao));
		assertEquals("English", texto(linhaIdioma, R.id.texto_valor));
		View linhaRede = lista.getAdapter().getView(1, null, lista);
		assertEquals("Connected", texto(linhaRede, R.id.texto_valor));

		linhaIdioma.findViewById(R.id.texto_valor).performClick();
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is the third language in the dialog, and Spanish is what the assertions below
		// expect.
		shadowOf(dialogo).clickOnItem(2);

		// The current language is held in lower case, while the preference under IDIOMA in
		// CyrarenPreferences stores it in upper case.
		assertEquals("es", VoosOnlineUtils.getIdiomaAtual());
		assertEquals("ES", app.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE).getString("IDIOMA", null));
		// Rows built again by the same adapter show the new language, with no new activity.
		assertEquals("Idioma", texto(lista.getAdapter().getView(0, null, lista), R.id.texto_descricao));
		assertEquals("Español", texto(lista.getAdapter().getView(0, null, lista), R.id.texto_valor));
		assertEquals(VoosOnlineUtils.getTexto("TITULO_CONFIGURACOES"), activity.getActionBar().getTitle().toString());
		// Both reloads are awaited rather than asserted at once; the Spanish airport share phrase
		// must start with an inverted exclamation mark.
		esperar(() -> NegocioFacade.recuperarAeroportoPorSigla("BSB").getTituloFraseCompartilhamento().startsWith("¡"));
		// The first stored guide section must match the first section the REST facade returns.
		esperar(() -> NegocioFacade.recuperarSecaoGuiaPorNome(null).get(0).getNome()
				.equals(br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade.recuperarGuiaDoPassageiro().getSecoes().get(0).getNome()));

		shadowOf(activity).clickMenuItem(R.id.action_sobre);
		SobreActivity sobre = abrir(SobreActivity.class, shadowOf(activity).getNextStartedActivity());
		assertEquals(VoosOnlineUtils.getTexto("TEXTO_SOBRE_VOOS_ONLINE"), texto(sobre, R.id.texto_sobre));
		assertEquals(VoosOnlineUtils.getTexto("TITULO_SOBRE_VOOS_ONLINE"), sobre.getActionBar().getTitle().toString());
	}

	/**
	 * No active network before the screen opens, so row 1 must read Disconnected in red.
	 */
	@Test
	public void semRedeALinhaDaRedeDizDesconectado() throws Exception {
		ConnectivityManager conectividade = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(conectividade).setActiveNetworkInfo(null);
		ConfiguracaoActivity activity = abrir(ConfiguracaoActivity.class);
		ListView lista = (ListView) activity.findViewById(R.id.lista_configuracoes);

		TextView valor = (TextView) lista.getAdapter().getView(1, null, lista).findViewById(R.id.texto_valor);
		assertEquals("Disconnected", valor.getText().toString());
		assertEquals(Color.RED, valor.getCurrentTextColor());
	}
}
