// Stand-in for android.support.v4.app.Fragment: a plain fragment hosted by FragmentActivity
// through FragmentManager (its own class, since android.app.Fragment's getActivity() is final).
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	// Lifecycle states, in increasing order.
	static final int INICIAL = 0;
	static final int CRIADO = 1;
	static final int ATIVIDADE_CRIADA = 2;
	static final int INICIADO = 3;
	static final int RETOMADO = 4;

	int estado = INICIAL;
	FragmentActivity atividade;
	FragmentManager gerenciador;
	/** Id findFragmentById looks for: the container's, or the one of the layout's <fragment> tag. */
	int id;
	int idContainer;
	boolean adicionado;
	boolean doLayout;
	boolean temMenu;
	Bundle estadoSalvo;
	View view;
	ViewGroup container;

	public Fragment() {
	}

	// ---- Callbacks ----

	public void onAttach(Activity activity) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	public void onDetach() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// ---- Calls ----

	public final FragmentActivity getActivity() {
		return atividade;
	}

	public View getView() {
		return view;
	}

	public final boolean isAdded() {
		return atividade != null && adicionado;
	}

	public void setHasOptionsMenu(boolean hasMenu) {
		if (temMenu != hasMenu) {
			temMenu = hasMenu;
			if (isAdded()) {
				atividade.supportInvalidateOptionsMenu();
			}
		}
	}

	public final FragmentManager getFragmentManager() {
		return gerenciador;
	}

	public final Resources getResources() {
		// A detached fragment gets a NullPointerException here, where the support library throws
		// IllegalStateException.
		return atividade.getResources();
	}

	/** Nothing hands arguments to the app's fragments. */
	public final Bundle getArguments() {
		// The support library returns the Bundle given to setArguments, which this stub does not
		// have.
		return null;
	}

	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		return atividade.getLayoutInflater();
	}

	public void startActivity(Intent intent) {
		atividade.startActivity(intent);
	}
}
