package br.gov.cyraren.android.voos;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.modelo.TipoIdioma;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Fixed ID: each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	/**
	 * Never used; sendNotification builds its own builder.
	 */
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//garantir que idiomas estão na shared preferences
		SharedPreferences sharedpreferences = this.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);
		// Same language fallback as the receiver, repeated because the service may run on its own.
		String siglaIdioma = sharedpreferences.getString(TipoConfiguracao.IDIOMA.toString(), null);
		if (siglaIdioma == null){
			siglaIdioma = TipoIdioma.getIdiomaPorSigla(Locale.getDefault().getLanguage()).getSigla();
		}
		if (siglaIdioma == null){
			siglaIdioma = TipoIdioma.PORTUGUES.getSigla();
		}
		TipoIdioma idioma = TipoIdioma.getIdiomaPorSigla(siglaIdioma);
		VoosOnlineUtils.setIdioma(idioma, this);
		VoosOnlineUtils.log("Processando mensagem GCM...");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Messages with no extras post nothing, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any other message type
			 * is ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Error and deleted notices show the raw extras as their text.
				sendNotification("ERRO", extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("DELETED", extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				VoosOnlineUtils
						.log("Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				sendNotification(extras.getString("situacao"), extras.getString("complemento"));
				VoosOnlineUtils.log("Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String situacao, String complemento) {
		// NOTIFICATION_ID and the PendingIntent request code 0 are fixed, so each notification
		// overwrites the last.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping opens MeusVoosActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MeusVoosActivity.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle()
			.setBigContentTitle("Voos Online")
	        .setSummaryText(complemento)
			.bigText(situacao);
		mBuilder.setStyle(bigtextstyle);
		// Vibration pattern in ms: wait 50, vibrate 150, pause 50, vibrate 150; LEDs blink 1000 ms
		// on and 1000 ms off.
		mBuilder.setOnlyAlertOnce(true)
			.setVibrate(new long[]{50, 150, 50, 150})
			.setAutoCancel(true)
			.setLights(0xff00ff, 1000, 1000)
			.setContentTitle("Voos Online")
			.setSubText(complemento)
			.setContentText(situacao);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
