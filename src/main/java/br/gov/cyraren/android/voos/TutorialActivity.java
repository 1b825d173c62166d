package br.gov.cyraren.android.voos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.visao.TutorialBemVindoFragment;

/**
 * Tutorial shown on the first launch: the welcome page; going on marks the tutorial as seen and
 * opens the flights, or the airport picker when no current airport is stored, as the splash does.
 */
public class TutorialActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate so that exceptions thrown while the activity is being
		// built are logged too. Later calls do nothing, so it is safe on every create.
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		// Must run before the button text is set, because it loads the messages of the current
		// language that setTextosRecursivamente reads below.
		VoosOnlineUtils.inicializarSistema(getApplicationContext());

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.conteudo_tutorial, new TutorialBemVindoFragment()).commit();

		Button botaoContinuar = (Button) findViewById(R.id.botao_continuar);
		botaoContinuar.setTypeface(VoosOnlineTypeface.UBUNTU_MEDIUM.getTypeface(getAssets()));
		// The layout text of the button is a message key. Passing a null map starts a new map, and
		// the result is not kept.
		VoosOnlineUtils.setTextosRecursivamente(botaoContinuar, null, VoosOnlineUtils.getMensagens());
		botaoContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continuar();
			}
		});
	}

	/**
	 * Marks the tutorial as seen off the main thread, then opens the next screen in a fresh task.
	 */
	void continuar() {
		// Created on the main thread, so the runnable posted to it starts the next activity on the
		// main thread.
		final Handler handler = new Handler();
		VoosOnlineUtils.executar(new Runnable() {
			@Override
			public void run() {
				try {
					NegocioFacade.marcarTutorialVisto();
				} catch (PersistenceManager.PersistenciaException e) {
					// A failed write is only logged, and the app still moves on to the next
					// screen.
					VoosOnlineUtils.log(e);
				}
				final Aeroporto aeroportoAtual = Localizacao.getAeroportoAtual(false);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(TutorialActivity.this,
								aeroportoAtual == null ? AeroportoActivity.class : VoosActivity.class)
								.setAction(Intent.ACTION_VIEW);
						// Clearing the task drops this tutorial from the back stack, so pressing
						// back does not return to it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				});
			}
		});
	}
}
