/*
 * Shows the about screen, locked to portrait, with a toolbar title and a body text both taken from
 * VoosOnlineUtils.getTexto. The body is drawn in the light UBUNTU typeface, and the home button
 * closes the screen.
 */
package br.gov.cyraren.android.voos;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

public class SobreActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sobre);
		// Portrait is forced whatever the device's rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(
				VoosOnlineUtils.getTexto("TITULO_SOBRE_VOOS_ONLINE"),
				VoosOnlineTypeface.UBUNTU, getAssets()));

		LinearLayout layoutConteudo = (LinearLayout) findViewById(R.id.layout_conteudo);
		TextView textoSobre = (TextView) findViewById(R.id.texto_sobre);

		// The body text comes from the same text lookup as the title, under its own key.
		textoSobre.setText(VoosOnlineUtils.getTexto("TEXTO_SOBRE_VOOS_ONLINE"));

		// The light typeface is applied inside layout_conteudo and only to the view with id
		// texto_sobre.
		VoosOnlineUtils.setTypefaceById(layoutConteudo,
				VoosOnlineTypeface.UBUNTU_LIGHT.getTypeface(getAssets()),
				R.id.texto_sobre);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = false;

		switch (item.getItemId()) {
		// The home/up button closes the screen; any other item goes to the superclass.
		case android.R.id.home:
			finish();
			retorno = true;
			break;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}

		return retorno;
	}
}
