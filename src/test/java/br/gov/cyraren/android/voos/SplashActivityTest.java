/*
 * Drives SplashActivity through Robolectric and checks which screen it starts next. On a first
 * launch it loads airports, airlines and the guide into the database and into files, registers the
 * phone and opens the tutorial. On later launches it goes either to the airport choice or to the
 * flights of the chosen airport. With the server down it shows an error dialog, and pressing OK
 * finishes the activity.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends TesteBase {

	@Test
	public void primeiraExecucaoCarregaDadosRegistraOTelefoneEAbreOTutorial() throws Exception {
		SplashActivity splash = abrir(SplashActivity.class);

		Intent proxima = proximaAtividade(splash);
		assertEquals(TutorialActivity.class.getName(), proxima.getComponent().getClassName());
		assertTrue(NegocioFacade.isDadosCarregados());
		// Five airports come from the server.
		assertEquals(5, NegocioFacade.pesquisarTodosAeroportos(null).size());
		assertFalse(NegocioFacade.recuperarSecaoGuiaPorNome(null).isEmpty());
		assertFalse(VoosOnlineUtils.isNullOrEmptyOrBlank(NegocioFacade.recuperarIdRegistroUsuario()));
		// The GCM registration id is kept in the app's GCM preferences.
		assertTrue(NegocioFacade.getGCMPreferences(app).getString("registration_id", "").startsWith("gcm-"));
		// Each airport gets one file in the aero directory, five in all.
		assertEquals(5, app.getDir("aero", Context.MODE_PRIVATE).list().length);
		assertTrue(app.getDir("cia", Context.MODE_PRIVATE).list().length > 0);
		assertTrue(app.getDir("guia", Context.MODE_PRIVATE).list().length > 0);
	}

	@Test
	public void proximaTelaApos_oTutorialVistoEAoAeroportoEscolhido() throws Exception {
		// The tutorial has been seen but no airport chosen, so the splash sends the user to pick
		// one.
		carregarDados(null);
		assertEquals(AeroportoActivity.class.getName(),
				proximaAtividade(abrir(SplashActivity.class)).getComponent().getClassName());

		// Once an airport is current, the splash goes straight to the flights.
		Localizacao.setAeroportoAtual(NegocioFacade.recuperarAeroportoPorSigla("BSB"));
		assertEquals(VoosActivity.class.getName(),
				proximaAtividade(abrir(SplashActivity.class)).getComponent().getClassName());
	}

	@Test
	public void servidorForaDoArMostraOErroEOkFechaOAplicativo() throws Exception {
		pararServidor();
		final SplashActivity splash = abrir(SplashActivity.class);

		// The dialog appears only after the splash's background work fails, so the main looper is
		// run until it shows.
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(VoosOnlineUtils.getTexto("TEXTO_ERRO_CONEXAO"),
				shadowOf(dialogo).getMessage().toString());
		// Pressing OK must finish the splash.
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar(() -> splash.isFinishing());
	}
}
