package br.gov.cyraren.android.voos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.modelo.TipoIdioma;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.Locale;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Restores the saved language before handing the message to GcmIntentService, so any text it
     * produces uses that language.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	VoosOnlineUtils.log("Recebendo broadcast GCM...");
    	VoosOnlineUtils.inicializarExceptionHandlers();
    	// Any language-setup failure is only logged, so the message is still forwarded below.
    	try{
    		//garantir que idiomas estão na shared preferences
    		SharedPreferences sharedpreferences = context.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);
    		String siglaIdioma = sharedpreferences.getString(TipoConfiguracao.IDIOMA.toString(), null);
    		if (siglaIdioma == null){
    			// With no saved language, the device locale is used.
    			siglaIdioma = TipoIdioma.getIdiomaPorSigla(Locale.getDefault().getLanguage()).getSigla();
    		}
    		// Portuguese is the last fallback when neither source yields a language.
    		if (siglaIdioma == null){
    			siglaIdioma = TipoIdioma.PORTUGUES.getSigla();
    		}
    		TipoIdioma idioma = TipoIdioma.getIdiomaPorSigla(siglaIdioma);
    		VoosOnlineUtils.setIdioma(idioma, context);
    	}catch(Exception e){
    		VoosOnlineUtils.log(e);
    	}
    	// Targets the service explicitly and reuses the received intent, so GcmIntentService sees
    	// the original GCM extras.
    	ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
