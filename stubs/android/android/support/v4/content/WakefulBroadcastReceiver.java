// Stand-in for android.support.v4.content.WakefulBroadcastReceiver: starts a service while
// holding a partial wake lock, which the service releases with completeWakefulIntent().
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_ID = "android.support.content.wakelockid";
	/** Upper bound on how long a lock is held if the service never completes. */
	private static final long TEMPO_MAXIMO = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> travas = new SparseArray<PowerManager.WakeLock>();
	private static int proximoId = 1;

	/** Starts the service of the intent holding a partial wake lock; null if it was not started. */
	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (travas) {
			int id = proximoId;
			proximoId = proximoId == Integer.MAX_VALUE ? 1 : proximoId + 1;
			intent.putExtra(EXTRA_ID, id);
			ComponentName servico = context.startService(intent);
			if (servico == null) {
				return null;
			}
			PowerManager energia = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock trava = energia.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"wakeful:" + servico.flattenToShortString());
			trava.setReferenceCounted(false);
			trava.acquire(TEMPO_MAXIMO);
			travas.put(id, trava);
			return servico;
		}
	}

	/** Releases the wake lock taken for this intent; false if it had none. */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent != null ? intent.getIntExtra(EXTRA_ID, 0) : 0;
		if (id == 0) {
			return false;
		}
		synchronized (travas) {
			PowerManager.WakeLock trava = travas.get(id);
			// A missing lock gives false here. The support library logs a warning and returns
			// true.
			if (trava == null) {
				return false;
			}
			travas.remove(id);
			if (trava.isHeld()) {
				trava.release();
			}
			return true;
		}
	}
}
