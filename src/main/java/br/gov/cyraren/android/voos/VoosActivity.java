package br.gov.cyraren.android.voos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.visao.NavigationDrawerFragment;
import br.gov.cyraren.android.voos.visao.VoosListaFragment;

/**
 * Flight list screen with a navigation drawer; requires a current airport and sends the user to
 * pick one otherwise.
 */
public class VoosActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment navigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar(boolean, boolean)}.
	 */
	private CharSequence title;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voos);

		VoosOnlineUtils.inicializarSistema(getApplicationContext());

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, the first one included, so returning from the airport picker
		// refreshes title and drawer; onCreate leaves it to here so the picker opens once.
		selecionarAeroportoSeNecessario();
	}

	private void selecionarAeroportoSeNecessario() {
		Aeroporto aeroportoAtual = Localizacao.getAeroportoAtual(false);
		if (aeroportoAtual == null) 
			// se não houver aeroporto atual, força a seleção
			startActivity(new Intent(VoosActivity.this, AeroportoActivity.class).setAction(Intent.ACTION_VIEW));
		else {
			title = aeroportoAtual.getNomeReduzido();
			navigationDrawerFragment.carregarDadosDoAeroporto();
			restoreActionBar(false, false);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Every drawer item shows a new flight list fragment; position is not used.
		Fragment fragment = new VoosListaFragment();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		if (navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen())
			navigationDrawerFragment.closeDrawer();
		else
			super.onBackPressed();
	}

	public boolean isDrawerOpen() {
		// Unlike onBackPressed, no null check: calling before onCreate has found the fragment
		// throws.
		return navigationDrawerFragment.isDrawerOpen();
	}

	/**
	 * Restores the action bar with the specified visibility.
	 * @param trocarAeroporto Se verdadeiro, mostra o botão que permite a troca de aeroportos.
	 */
	public void restoreActionBar(boolean trocarAeroporto, boolean drawerBloqueado) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(trocarAeroporto);
		// Clears any logo so only the typefaced title shows.
		actionBar.setLogo(null);
		actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(title, VoosOnlineTypeface.UBUNTU, getAssets()));
		
		// The drawer is set up again on every call so the toggle matches trocarAeroporto.
		navigationDrawerFragment.setUp(R.id.navigation_drawer,	(DrawerLayout) findViewById(R.id.drawer_layout), toolbar, trocarAeroporto);
		if (drawerBloqueado)
			navigationDrawerFragment.lockDrawer(true);
		else
			navigationDrawerFragment.unlockDrawer();
	}
}
