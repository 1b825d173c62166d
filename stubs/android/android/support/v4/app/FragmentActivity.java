// Stand-in for android.support.v4.app.FragmentActivity: an Activity that hosts support
// fragments, creating those declared with <fragment> in its layouts and passing its lifecycle,
// saved state, configuration changes, options menu and back presses on to them.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class FragmentActivity extends Activity {

	private static final String ESTADO_FRAGMENTS = "android:support:fragments";

	private final FragmentManager fragments = new FragmentManager(this);

	public FragmentManager getSupportFragmentManager() {
		return fragments;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only layout fragments get their state back. The support library also recreates fragments
		// that transactions added.
		fragments.estadosSalvos = savedInstanceState != null ? savedInstanceState.getBundle(ESTADO_FRAGMENTS) : null;
		fragments.despacharCriacao();
	}

	/** The layout inflater's factory: <fragment> tags become the views of their fragments. */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if (!"fragment".equals(name)) {
			return super.onCreateView(parent, name, context, attrs);
		}
		return fragments.criarDoLayout(parent, context, attrs);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onCreate has finished: layout fragments get onActivityCreated, then all start.
		fragments.despacharInicio();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		fragments.despacharRetomada();
	}

	@Override
	protected void onPause() {
		super.onPause();
		fragments.despacharPausa();
	}

	@Override
	protected void onStop() {
		super.onStop();
		fragments.despacharParada();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fragments.despacharDestruicao();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(ESTADO_FRAGMENTS, fragments.salvarEstado());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		fragments.despacharConfiguracao(newConfig);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			boolean mostrar = super.onCreatePanelMenu(featureId, menu);
			mostrar |= fragments.despacharCriacaoDoMenu(menu, getMenuInflater());
			return mostrar;
		}
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL) {
			return super.onMenuItemSelected(featureId, item);
		}
		// The activity first, then its fragments, then the action bar's "up".
		if (onOptionsItemSelected(item) || fragments.despacharItemSelecionado(item)) {
			return true;
		}
		android.app.ActionBar barra = getActionBar();
		if (item.getItemId() == android.R.id.home && barra != null
				&& (barra.getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0) {
			return onNavigateUp();
		}
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onBackPressed() {
		if (!fragments.voltar()) {
			super.onBackPressed();
		}
	}
}
