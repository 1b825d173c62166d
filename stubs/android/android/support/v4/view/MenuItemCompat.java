// Stand-in for android.support.v4.view.MenuItemCompat: hands on to MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

	private MenuItemCompat() {
	}

	public static View getActionView(MenuItem item) {
		return item.getActionView();
	}
}
