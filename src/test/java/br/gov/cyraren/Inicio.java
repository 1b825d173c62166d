package br.gov.cyraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import br.gov.cyraren.servidor.ServidorVoos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: Android's launcher part, played by Robolectric. Starts the
 * flight-information server stand-in, points the app at it, launches the launcher activity with
 * the launcher's intent, and follows each activity the app opens next, printing its name and
 * writing a PNG of its screen under target/telas. Run with: mvn -B test -Dtest=Inicio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

	/** How long (in steps of 50 ms) the app may take to open its next screen on its own. */
	private static final int PASSOS_DE_ESPERA = 200;

	@Test
	public void iniciar() throws Exception {
		// Port 0 lets the server take any free port, so the URL is read back from it. It goes into
		// a system property before any activity is built, so the app sees it from its first
		// screen.
		ServidorVoos servidor = ServidorVoos.iniciar(0);
		System.setProperty("cyraren.voos.url", servidor.getUrlBase());

		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		File pasta = new File("target/telas");
		pasta.mkdirs();

		int tela = 0;
		while (intent != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(classe, intent).setup().get();
			// Cleared so the wait below ends on the next started intent, on the activity finishing
			// by itself, or after 200 steps of 50 ms (10 s). A null intent after the wait ends the
			// outer loop.
			intent = null;
			for (int passo = 0; intent == null && !activity.isFinishing() && passo < PASSOS_DE_ESPERA; passo++) {
				// Idling the main looper runs posted work, so a successor started from a callback
				// is still caught.
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(activity).getNextStartedActivity();
				Thread.sleep(50);
			}
			tela++;
			// The counter prefix keeps the files in visiting order and separates two visits to the
			// same activity.
			File png = new File(pasta, tela + "_" + classe.getSimpleName() + ".png");
			salvarTela(activity, png);
			System.out.println("Tela " + tela + ": " + classe.getName() + " -> " + png.getPath());
		}
		servidor.parar();
	}

	private static void salvarTela(Activity activity, File arquivo) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must already be laid out,
		// which setup() does.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream saida = new FileOutputStream(arquivo);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
		} finally {
			saida.close();
		}
	}
}
