/*
 * Tests the My flights screen and the push message that leads to it. The helper acompanhar follows
 * a flight through the REST facade before a screen opens, so that the list has a row to load. The
 * list tests wait for the adapter, then check the row texts, the empty-list message, the airline's
 * logo or name, the opening of the details fragment, and a missing airline table. One test leaves
 * the screen while a load is still pending, both on first opening and during a later reload. The
 * push test sends the receive broadcast, runs the service it starts, and checks the notification
 * it posts and the wake lock around it.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceOps;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;
import br.gov.cyraren.android.voos.visao.VoosDetalhesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

/**
 * My flights, and the push message whose notification opens it.
 */
public class MeusVoosTest extends TesteBase {

	/**
	 * Marks the flight with this number as followed for the current user's registration id, using
	 * the first flight the search returns; a search that finds nothing makes get(0) throw.
	 */
	private void acompanhar(String numero) throws Exception {
		RespostaVoos.Voo voo = VoosOnlineRestFacade.pesquisarVoos(numero, null, true, false, null).getVoosEncontrados().get(0);
		// The date is cut before its last slash, so "25/12/2014" is sent as "25/12".
		VoosOnlineRestFacade.marcarVooFavorito(NegocioFacade.recuperarIdRegistroUsuario(), numero, voo.getIdAeroportoDeOrigem(),
				voo.getIdAeroportoDeDestino(), voo.getCompanhiaAerea(), voo.getData().substring(0, voo.getData().lastIndexOf('/')));
	}

	@Test
	public void meusVoosListaOsAcompanhadosEAbreOsDetalhes() throws Exception {
		carregarDados("BSB");
		acompanhar("5248");
		final MeusVoosActivity activity = abrir(MeusVoosActivity.class);
		final ListView lista = (ListView) activity.findViewById(R.id.lista_voos);

		// Loading finishes after the screen opens, so the test waits for an adapter holding
		// exactly the one followed flight.
		esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
		View linha = lista.getAdapter().getView(0, null, lista);
		assertEquals("5248", ((TextView) linha.findViewById(R.id.numero_voo)).getText().toString());
		assertEquals("REC", ((TextView) linha.findViewById(R.id.origem_voo)).getText().toString());
		// With a row present the empty-list layout stays invisible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutListaVazia).getVisibility());
		assertEquals(View.VISIBLE, linha.findViewById(R.id.logo_cia).getVisibility());

		// the row reused once the airline's logo file is gone shows the airline's name
		new File(activity.getDir("cia", 0), "SAB").delete();
		// Passing the old row as the convert view takes the reuse path; with the SAB file deleted
		// from the app's "cia" directory, the airline's name must show and the logo be GONE.
		View reusada = lista.getAdapter().getView(0, linha, lista);
		assertEquals(View.VISIBLE, reusada.findViewById(R.id.nome_cia).getVisibility());
		assertEquals(View.GONE, reusada.findViewById(R.id.logo_cia).getVisibility());

		// Clicking the row must put a VoosDetalhesFragment in the container.
		linha.performClick();
		esperar(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VoosDetalhesFragment);
	}

	/**
	 * Dropping the CompanhiaAerea table makes reading the airline fail, yet the list must still
	 * show flight 5248.
	 */
	@Test
	public void falhaAoLerACompanhiaNaoDerrubaMeusVoos() throws Exception {
		carregarDados("BSB");
		acompanhar("5248");
		PersistenceOps.dropTable(PersistenceFacade.MAIN_DATABASE_NAME, "CompanhiaAerea");
		final MeusVoosActivity activity = abrir(MeusVoosActivity.class);
		final ListView lista = (ListView) activity.findViewById(R.id.lista_voos);

		esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
		assertEquals("5248", ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.numero_voo)).getText().toString());
	}

	@Test
	public void sairDeMeusVoosAntesDoCarregamento() throws Exception {
		carregarDados("BSB");
		acompanhar("5248");
		// The transaction is opened before the screen is built, so that leaving happens while the
		// list's data is still pending.
		PersistenceFacade.startTransaction();
		sairAntesDoCarregamento(Robolectric.buildActivity(MeusVoosActivity.class).setup());

		// a list reload under way when the user leaves
		ActivityController<MeusVoosActivity> tela = Robolectric.buildActivity(MeusVoosActivity.class).setup();
		final ListView lista = (ListView) tela.get().findViewById(R.id.lista_voos);
		esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
		// A second transaction is opened before clicking botao_desembarque, so that the reload
		// this click starts is still under way when the screen is left.
		PersistenceFacade.startTransaction();
		tela.get().findViewById(R.id.botao_desembarque).performClick();
		sairAntesDoCarregamento(tela);
	}

	/**
	 * With no flight followed, the empty-list layout becomes visible, the list stays at zero rows
	 * and the flight options are hidden.
	 */
	@Test
	public void semVoosAcompanhadosMostraAMensagem() throws Exception {
		carregarDados("BSB");
		final MeusVoosActivity activity = abrir(MeusVoosActivity.class);
		final ListView lista = (ListView) activity.findViewById(R.id.lista_voos);

		esperar(() -> lista.getAdapter() != null && activity.findViewById(R.id.layoutListaVazia).getVisibility() == View.VISIBLE);
		assertEquals(0, lista.getAdapter().getCount());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.opcoes_voo).getVisibility());
	}

	/**
	 * The broadcast carries the GCM receive action, the app's category and message_type gcm, and
	 * the situacao and complemento extras become the notification's text and sub-text.
	 */
	@Test
	public void mensagemPushPostaANotificacaoQueAbreMeusVoos() throws Exception {
		Intent mensagem = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("br.gov.cyraren")
				.putExtra("message_type", "gcm").putExtra("situacao", "Voo 6320: embarque").putExtra("complemento", "Portão 12");
		app.sendBroadcast(mensagem);
		esperar(() -> shadowOf(app).peekNextStartedService() != null);

		Intent servico = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), servico.getComponent().getClassName());
		// The wake lock must be held once the service has been started and until its work ends.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Robolectric does not run the started service on its own, so the test creates it and
		// delivers one start command with flags 0 and start id 1.
		Robolectric.buildService(GcmIntentService.class, servico).create().startCommand(0, 1);

		final NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		esperar(() -> shadowOf(notificacoes).getAllNotifications().size() == 1);
		Notification notificacao = shadowOf(notificacoes).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Voo 6320: embarque", notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Portão 12", notificacao.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		// The notification's content intent must open My flights.
		assertEquals(MeusVoosActivity.class.getName(),
				shadowOf(notificacao.contentIntent).getSavedIntent().getComponent().getClassName());
		// The wake lock must be released once the notification is posted.
		esperar(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
