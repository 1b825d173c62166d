// Stand-in for android.support.v7.app.ActionBar: wraps the activity's framework action bar
// (the one Activity.setActionBar builds from a Toolbar).
package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Unlike the support library's abstract ActionBar, this stub forwards each setter to the framework
 * action bar it wraps.
 */
public class ActionBar {

	final android.app.ActionBar barra;

	ActionBar(android.app.ActionBar barra) {
		this.barra = barra;
	}

	public void setHomeButtonEnabled(boolean enabled) {
		barra.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		barra.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		barra.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		barra.setDisplayUseLogoEnabled(useLogo);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		barra.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setLogo(Drawable logo) {
		barra.setLogo(logo);
	}

	public void setTitle(CharSequence title) {
		barra.setTitle(title);
	}
}
