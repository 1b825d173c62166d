/*
 * Shows a splash screen with an airplane-thumbed seek bar animated in a loop while a background
 * task locates the current airport, fetches updates and makes sure a GCM registration exists, then
 * sends the user to the tutorial, the airport picker or the flight list. onStart launches the
 * background work, onResume starts the 25 ms animation loop and re-routes if that work already
 * finished, and onPause stops the loop by clearing visivel. The volatile flags visivel and
 * inicializado are shared between the UI thread and the background runnable. Every screen change
 * is posted through a Handler created on the main thread, so startActivity and the error dialog
 * run on that thread.
 */
package br.gov.cyraren.android.voos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

public class SplashActivity extends FragmentActivity {

	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String EXTRA_MESSAGE = "message";
	AtomicInteger msgId = new AtomicInteger();
	GoogleCloudMessaging gcm;
	Context context;
	SharedPreferences prefs;
	SeekBar seek;
	/**
	 * Set in onStart; the animation derives its progress from the time elapsed since this moment.
	 */
	long startTime;
	int progress = 0;
	/**
	 * Set by the background task only when it finishes without a PersistenciaException; onResume
	 * routes onward only once it is true.
	 */
	volatile boolean inicializado;
	/**
	 * True from onStart/onResume until onPause; both the background task and the animation loop
	 * check it before acting.
	 */
	volatile boolean visivel;
	/**
	 * Serves both as the seek bar maximum and as the animation period in milliseconds, since
	 * progress is elapsed millis modulo this value, so one sweep takes 2 seconds.
	 */
	private static final int MAX_PROGRESS = 2000;
	TextView mDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
        setContentView(R.layout.splash);

        VoosOnlineUtils.inicializarSistema(getApplicationContext());

        // Solicitando instância do GCM
		if (gcm == null)
			gcm = GoogleCloudMessaging.getInstance(context);
        
        visivel = true;

        seek = (SeekBar) findViewById(R.id.barra_progresso);
        Resources resources = getResources();
        int dimensao = resources.getDimensionPixelSize(R.dimen.largura_altura_progress_aviao);
        // Decodes the icon sampled down to about dimensao by dimensao pixels, the size taken from
        // a dimension resource.
        Bitmap thumb = VoosOnlineUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.icone_aviao, dimensao, dimensao);
        BitmapDrawable thumb_drawable = new BitmapDrawable(resources, thumb);
        // MULTIPLY tints the icon by multiplying each pixel by the given color.
        thumb_drawable.setColorFilter(0xFF58647A, PorterDuff.Mode.MULTIPLY);
        seek.setThumb(thumb_drawable);
        seek.setMax(MAX_PROGRESS);
        progress = 0;
        seek.setProgress(progress);
	}

	@Override
	protected void onStart() {
		super.onStart();
		visivel = true;
		// Reset on every start so the animation sweep begins again from zero.
		startTime = System.currentTimeMillis();
        // carrega dados do sistema
		final float alturaLogo = getResources().getDimension(R.dimen.altura_logo);
		final float alturaAeroporto = getResources().getDimension(R.dimen.altura_aeroporto);
		final float alturaIconeGuia = getResources().getDimension(R.dimen.altura_icone_guia);
		
		// Created in onStart on the main thread, so runnables posted from the background task
		// execute on the main thread.
		final Handler handler = new Handler();
        VoosOnlineUtils.executar(new Runnable() {
			@Override
			public void run() {
				try {

					Localizacao.getAeroportoAtual(true);
					
					boolean carregouDados = false;

			        // Starts empty so the log line below still prints if an exception interrupts
			        // the block before assignment.
			        String registrationId = "";
					try {
						// Any exception in this block is only logged and leaves carregouDados
						// false, which leads to the connection-error dialog.
						NegocioFacade.consultarAtualizacoes(getApplicationContext(), alturaLogo, alturaAeroporto, alturaIconeGuia);
						registrationId = getRegistrationId(getApplicationContext());
						if (VoosOnlineUtils.isNullOrEmptyOrBlank(registrationId))
							// registra o telefone
							NegocioFacade.registrarTelefone(getApplicationContext(), gcm);
						// Read again because registrarTelefone may have stored a new id; without
						// this re-read a fresh registration would still count as missing.
						registrationId = getRegistrationId(getApplicationContext());
						
						// Success needs both loaded data and a non-blank registration id; either
						// one missing shows the error dialog.
						carregouDados = NegocioFacade.isDadosCarregados() && !VoosOnlineUtils.isNullOrEmptyOrBlank(registrationId);
					}catch(Exception e) {
						VoosOnlineUtils.log(e);
					}
					
					VoosOnlineUtils.log("Este telefone está registrado no servidor com id " + NegocioFacade.recuperarIdRegistroUsuario() + " e token de registro " + registrationId);
					
					// If the activity was paused meanwhile, nothing is shown here; onResume later
					// uses inicializado to route.
					if (visivel) {
						if (carregouDados)
							proximaTela(handler);
						else {
							// The dialog is built on the main thread via the handler; pressing OK
							// finishes the splash activity.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// avisa sobre erro de conexão
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SplashActivity.this);
									dialogBuilder.setTitle(VoosOnlineUtils.getTexto("TITULO_ERRO"));
									dialogBuilder.setMessage(VoosOnlineUtils.getTexto("TEXTO_ERRO_CONEXAO"));
									dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int which) {
											// finaliza a aplicacao
								        	SplashActivity.this.finish();
								        }
								    });
									AlertDialog alert = dialogBuilder.create();
									alert.show();
								}
							});
						}
					}
					
					// Set even when loading failed, so a later onResume asks isDadosCarregados
					// again rather than showing the dialog.
					inicializado = true;
				}catch(PersistenceManager.PersistenciaException pe) {
					VoosOnlineUtils.log(pe);
					// erros de infraestrutura
					mostrarTutorial(handler);
				}
			}
		});

	}
	
	/**
	 * Routes by stored state: tutorial not seen goes to the tutorial, seen with no current airport
	 * goes to the airport picker, otherwise to the flight list; the actual start is posted to the
	 * handler.
	 */
	final void proximaTela(final Handler handler) throws PersistenceManager.PersistenciaException {
		boolean tutorialVisto = NegocioFacade.isTutorialVisto();

		if (tutorialVisto) {
			VoosOnlineUtils.log("Tutorial já foi visto...");
			Aeroporto aeroportoAtual = Localizacao.getAeroportoAtual(false);
			if (aeroportoAtual == null)
				// se não houver aeroporto atual, força a seleção
				mostrarAeroportos(handler);
			else
				mostrarVoos(handler);
		}else {
			VoosOnlineUtils.log("Tutorial ainda não foi visto.");
			mostrarTutorial(handler);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final Handler handler = new Handler();

		visivel = true;
		
		// Only after the background task has run; if data are still not loaded nothing happens
		// here and no dialog is shown.
		if (inicializado)
			try {
				boolean carregouDados = NegocioFacade.isDadosCarregados();
				
				if (carregouDados)
					proximaTela(handler);
			}catch(PersistenceManager.PersistenciaException pe) {
				VoosOnlineUtils.log(pe);
				mostrarTutorial(handler);
			}

		// Animation tick every 25 ms; for example 4530 ms after startTime the progress is 4530 %
		// 2000 = 530.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (visivel) {
						long millis = System.currentTimeMillis() - startTime;
						
						progress = (int) (millis % MAX_PROGRESS);
						seek.setProgress(progress);
						// Re-posted only while visivel, so after onPause the loop ends at the next
						// tick.
						handler.postDelayed(this, 25L);
					}
				}catch(Exception e) {
					VoosOnlineUtils.log(e);
				}
			}
		}, 25L);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		visivel = false;
	}

	void mostrarAeroportos(final Handler handler) {
    	handler.post(new Runnable() {
			public void run() {
		    	Intent intent = new Intent(SplashActivity.this, AeroportoActivity.class).setAction(Intent.ACTION_VIEW);
		    	
		    	// On API 11+ the target becomes the root of a cleared task, so Back cannot return
		    	// to the splash; older versions use the closest available flags.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	else
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    			
		    	startActivity(intent);
			}
    	});
	}
	
	void mostrarVoos(final Handler handler) {
    	handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(SplashActivity.this, VoosActivity.class).setAction(Intent.ACTION_VIEW);
				
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	else
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    			
		    	startActivity(intent);
			}
    	});
	}

	void mostrarTutorial(final Handler handler) {
    	handler.post(new Runnable() {
			public void run() {
		    	Intent intent = new Intent(SplashActivity.this, TutorialActivity.class).setAction(Intent.ACTION_VIEW);
		    	
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	else
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    			
		    	startActivity(intent);
			}
    	});
	}

    /**
     * Checks if Google Play Services is available.
     */
    private boolean checkPlayServices() {
		// Returns true only on SUCCESS; a recoverable error shows the Play Services dialog and any
		// other error finishes the activity, and both return false.
		boolean disponivel = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	VoosOnlineUtils.log("This device is not supported.");
                finish();
            }
            
            disponivel = false;
        }
        
        return disponivel;
    }

    /**
     * Returns the stored id only when it was saved under the current app version; a missing id or
     * missing version (default Integer.MIN_VALUE) yields "".
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = NegocioFacade.getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
        	VoosOnlineUtils.log("Registration not found.");
            return "";
        }
        // If the app version changed, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = NegocioFacade.getAppVersion(context);
        if (registeredVersion != currentVersion) {
        	VoosOnlineUtils.log("App version changed.");
            return "";
        }
        
        return registrationId;
    }
}
