// Stand-in for android.support.v4.app.NotificationCompat: Builder and BigTextStyle over
// android.app.Notification.Builder; on Android 8+ the notifications go to one default channel.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	static final String ID_CANAL = "padrao";

	private NotificationCompat() {
	}

	public static class Builder {

		private final Notification.Builder construtor;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			// The support library's Builder(Context) sets no channel, so Android 8 drops its
			// notifications for apps targeting API 26 or higher; this stub creates and uses its
			// own channel instead.
			if (Build.VERSION.SDK_INT >= 26) {
				criarCanalSeFaltar(context);
				construtor = new Notification.Builder(context, ID_CANAL);
			} else {
				construtor = new Notification.Builder(context);
			}
		}

		public Builder setSmallIcon(int icon) {
			construtor.setSmallIcon(icon);
			return this;
		}

		public Builder setStyle(Style style) {
			construtor.setStyle(style != null ? style.paraFramework() : null);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			construtor.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] pattern) {
			construtor.setVibrate(pattern);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			construtor.setAutoCancel(autoCancel);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setLights(int argb, int onMs, int offMs) {
			construtor.setLights(argb, onMs, offMs);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			construtor.setContentTitle(title);
			return this;
		}

		public Builder setSubText(CharSequence text) {
			construtor.setSubText(text);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			construtor.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			construtor.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return construtor.build();
		}

		private static void criarCanalSeFaltar(Context context) {
			NotificationManager gerenciador = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (gerenciador == null || gerenciador.getNotificationChannel(ID_CANAL) != null) {
				return;
			}
			CharSequence nome = context.getApplicationInfo().loadLabel(context.getPackageManager());
			if (nome == null || nome.length() == 0) {
				nome = "Notificações";
			}
			gerenciador.createNotificationChannel(
					new NotificationChannel(ID_CANAL, nome, NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/** Base of the styles a Builder takes. */
	public abstract static class Style {
		abstract Notification.Style paraFramework();
	}

	public static class BigTextStyle extends Style {

		private final Notification.BigTextStyle estilo = new Notification.BigTextStyle();

		public BigTextStyle() {
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			estilo.setBigContentTitle(title);
			return this;
		}

		public BigTextStyle setSummaryText(CharSequence text) {
			estilo.setSummaryText(text);
			return this;
		}

		public BigTextStyle bigText(CharSequence text) {
			estilo.bigText(text);
			return this;
		}

		@Override
		Notification.Style paraFramework() {
			return estilo;
		}
	}
}
