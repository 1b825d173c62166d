/*
 * Hosts the "my flights" screen: onCreate sets the layout and toolbar, then places a new
 * MeusVoosFragment in the container view. restoreActionBar sets up the action bar with up
 * navigation and a title in the UBUNTU typeface, and ignores both of its parameters.
 */
package br.gov.cyraren.android.voos;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.visao.MeusVoosFragment;

public class MeusVoosActivity extends VoosActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_meus_voos);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// replace removes whatever fragment the container already holds before adding the new one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, new MeusVoosFragment()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void restoreActionBar(boolean upEnabled, boolean lockDrawer) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The logo is cleared even though logo display is enabled, so no logo shows beside the
		// title.
		actionBar.setLogo(null);
		actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(
				VoosOnlineUtils.getTexto("TITULO_MEUS_VOOS"), VoosOnlineTypeface.UBUNTU, getAssets()));
	}

	/**
	 * Only delegates, so every menu item is handled by VoosActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
