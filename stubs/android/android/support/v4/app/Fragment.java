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
	String tag;
	boolean adicionado;
	boolean doLayout;
	boolean temMenu;
	Bundle argumentos;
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

	public final int getId() {
		return id;
	}

	public final String getTag() {
		return tag;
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
		if (atividade == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return atividade.getResources();
	}

	public void setArguments(Bundle args) {
		argumentos = args;
	}

	public final Bundle getArguments() {
		return argumentos;
	}

	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		if (atividade == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return atividade.getLayoutInflater();
	}

	public void startActivity(Intent intent) {
		if (atividade == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		atividade.startActivity(intent);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
				+ (id != 0 ? " id=0x" + Integer.toHexString(id) : "") + "}";
	}
}
