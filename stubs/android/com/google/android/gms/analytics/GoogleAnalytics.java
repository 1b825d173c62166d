// Stand-in for Google Analytics (com.google.android.gms.analytics), an outside service: it hands
// out trackers that keep and log the hits they are sent; nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	/**
	 * The configuration resource (R.xml.global_tracker) holds only local settings; it is not read.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
