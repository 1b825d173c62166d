// Stand-in for android.support.v7.app.ActionBarActivity: a FragmentActivity whose action bar is
// a Toolbar, through the framework's Activity.setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {

	private ActionBar barra;

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		barra = null;
	}

	/** The action bar set with setSupportActionBar, or null if there is none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar atual = getActionBar();
		if (atual == null) {
			return null;
		}
		if (barra == null || barra.barra != atual) {
			barra = new ActionBar(atual);
		}
		return barra;
	}
}
