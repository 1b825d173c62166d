// Stand-in for the Google Analytics tracker: it keeps the hits it is sent and logs each one.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private boolean advertisingIdCollection;

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public synchronized void send(Map<String, String> params) {
		hits.add(new HashMap<String, String>(params));
		Log.i("GAv4", "hit " + params + (advertisingIdCollection ? " (advertising id on)" : ""));
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
