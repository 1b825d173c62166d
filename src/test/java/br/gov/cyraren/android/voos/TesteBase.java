package br.gov.cyraren.android.voos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import br.gov.cyraren.R;

import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.servidor.ServidorVoos;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Each test gets a new application and database; the server stand-in runs once per sandbox and the
 * app reaches it through the cyraren.voos.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {

	/**
	 * Port 0 lets the system pick a free port. Being static, the server starts once per class
	 * loading.
	 */
	static ServidorVoos servidor = ServidorVoos.iniciar(0);

	static {
		// Set before any app code in this sandbox reads it.
		System.setProperty("cyraren.voos.url", servidor.getUrlBase());
	}

	VoosOnlineAnalyticsApp app;

	@Before
	public void novoAmbiente() {
		// Cleared so inicializarSistema sets up persistence again for the new application.
		PersistenceFacade.initialized.set(false);
		app = (VoosOnlineAnalyticsApp) RuntimeEnvironment.getApplication();
		VoosOnlineUtils.inicializarSistema(app);
	}

	/** Stops the server until the end of the test; the next test finds it again on the same port. */
	void pararServidor() {
		// Remembered so religarServidor starts it again after the test.
		servidorParado = servidor;
		servidor.parar();
	}

	private ServidorVoos servidorParado;

	@After
	public void religarServidor() {
		if (servidorParado != null)
			servidor = ServidorVoos.iniciar(Integer.parseInt(servidorParado.getUrlBase().split("[:/]+")[2]));
	}

	interface Condicao {
		boolean valida() throws Exception;
	}

	/** Runs the main looper while the app's background threads work, until the condition holds. */
	static void esperar(Condicao condicao) throws Exception {
		// Up to 400 rounds of 20 ms, about 8 s, before the test fails.
		for (int i = 0; i < 400; i++) {
			// Runs what background threads posted to the main thread; the sleep lets those threads
			// go on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.valida())
				return;
			Thread.sleep(20);
		}
		fail("a condição não foi atingida");
	}

	/** What the splash does on a first launch, then the tutorial seen and an airport chosen. */
	void carregarDados(String siglaAeroporto) throws Exception {
		NegocioFacade.consultarAtualizacoes(app, 24, 160, 40);
		NegocioFacade.registrarTelefone(app, GoogleCloudMessaging.getInstance(app));
		NegocioFacade.marcarTutorialVisto();
		if (siglaAeroporto != null)
			Localizacao.setAeroportoAtual(NegocioFacade.recuperarAeroportoPorSigla(siglaAeroporto));
	}

	static <T extends Activity> T abrir(Class<T> classe) throws Exception {
		return abrir(classe, new Intent(RuntimeEnvironment.getApplication(), classe));
	}

	static <T extends Activity> T abrir(Class<T> classe, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(classe, intent).setup().get();
		// Runs what the start of the screen posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	static String texto(Activity activity, int id) {
		return texto(activity.getWindow().getDecorView(), id);
	}

	/** The search box that the screen's menu puts in its toolbar. */
	static SearchView pesquisa(Activity activity) throws Exception {
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// Menu items can appear after the activity is set up, so the lookup waits for them.
		esperar(() -> toolbar.getMenu().findItem(R.id.action_pesquisar) != null);
		return (SearchView) toolbar.getMenu().findItem(R.id.action_pesquisar).getActionView();
	}

	/** The toolbar's navigation button (drawer or up). */
	static View botaoDeNavegacao(Activity activity) {
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The first ImageButton child of the toolbar is taken as the navigation button.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				return toolbar.getChildAt(i);
		throw new AssertionError("sem botão de navegação");
	}

	/**
	 * Closes the screen while its background work waits on the database, which the test holds
	 * (PersistenceFacade.startTransaction), then lets that work and what it posts run.
	 */
	static void sairAntesDoCarregamento(ActivityController<?> tela) throws Exception {
		// The screen is destroyed first. Only then is the database released, so the work ends
		// against a destroyed screen.
		tela.pause().stop().destroy();
		PersistenceFacade.commitTransaction();
		PersistenceFacade.finishTransaction();
		// No condition to wait on: 50 rounds of 20 ms sleep plus 100 ms of looper time let the
		// posted tasks run.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The next activity the given one starts, waiting for the app's background work. */
	static Intent proximaAtividade(final Activity activity) throws Exception {
		final Intent[] proxima = new Intent[1];
		// getNextStartedActivity consumes the intent, so it is read once and kept in the array.
		esperar(() -> (proxima[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return proxima[0];
	}
}
