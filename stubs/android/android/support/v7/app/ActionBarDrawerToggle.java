// Stand-in for android.support.v7.app.ActionBarDrawerToggle: ties a DrawerLayout's start drawer
// to a Toolbar's navigation button (drawer icon that toggles the drawer, or an "up" icon that
// calls a listener) and to the home item of the options menu.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity atividade;
	private final DrawerLayout gaveta;
	private final Toolbar toolbar;
	private final int textoAbrir;
	private final int textoFechar;
	private boolean indicadorAtivo = true;
	private View.OnClickListener ouvinteNavegacao;
	private Drawable iconeGaveta;
	private Drawable iconeVoltar;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		this.atividade = activity;
		this.gaveta = drawerLayout;
		this.toolbar = toolbar;
		this.textoAbrir = openDrawerContentDescRes;
		this.textoFechar = closeDrawerContentDescRes;
		if (toolbar != null) {
			// Toggles the drawer itself: never through onOptionsItemSelected, which subclasses
			// may override.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (indicadorAtivo) {
						alternar();
					} else if (ouvinteNavegacao != null) {
						ouvinteNavegacao.onClick(v);
					}
				}
			});
		}
	}

	/** On: the navigation button shows the drawer icon and toggles it; off: an "up" icon. */
	public void setDrawerIndicatorEnabled(boolean enable) {
		indicadorAtivo = enable;
		syncState();
	}

	/** Called by the navigation button while the drawer indicator is off. */
	public void setToolbarNavigationClickListener(View.OnClickListener onToolbarNavigationClickListener) {
		ouvinteNavegacao = onToolbarNavigationClickListener;
	}

	/** Sets the navigation icon and description for the current state. */
	public void syncState() {
		if (toolbar == null) {
			return;
		}
		if (indicadorAtivo) {
			toolbar.setNavigationIcon(iconeGaveta());
			int descricao = gaveta.isDrawerOpen(GravityCompat.START) ? textoFechar : textoAbrir;
			if (descricao != 0) {
				toolbar.setNavigationContentDescription(descricao);
			}
		} else {
			toolbar.setNavigationIcon(iconeVoltar());
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	/** Toggles the drawer for the home item while the indicator is on. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home && indicadorAtivo) {
			alternar();
			return true;
		}
		return false;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		syncState();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		syncState();
	}

	private void alternar() {
		if (gaveta.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED) {
			return;
		}
		if (gaveta.isDrawerOpen(GravityCompat.START)) {
			gaveta.closeDrawer(GravityCompat.START);
		} else {
			gaveta.openDrawer(GravityCompat.START);
		}
	}

	private Drawable iconeGaveta() {
		if (iconeGaveta == null) {
			// This is a fixed framework icon, unlike the support library, which draws an animated
			// three-line drawer arrow.
			iconeGaveta = atividade.getDrawable(android.R.drawable.ic_menu_sort_by_size);
		}
		return iconeGaveta;
	}

	private Drawable iconeVoltar() {
		if (iconeVoltar == null) {
			// The theme's "up" arrow, or a framework icon when the theme has none.
			TypedValue valor = new TypedValue();
			if (atividade.getTheme().resolveAttribute(android.R.attr.homeAsUpIndicator, valor, true)
					&& valor.resourceId != 0) {
				iconeVoltar = atividade.getDrawable(valor.resourceId);
			}
			if (iconeVoltar == null) {
				iconeVoltar = atividade.getDrawable(android.R.drawable.ic_menu_revert);
			}
		}
		return iconeVoltar;
	}
}
