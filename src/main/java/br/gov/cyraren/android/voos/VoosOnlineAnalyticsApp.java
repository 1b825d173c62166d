/*
 * Application subclass that lazily creates one Google Analytics tracker from the global_tracker
 * configuration and sends event hits through it.
 */
package br.gov.cyraren.android.voos;

import android.app.Application;
import android.content.Context;

import br.gov.cyraren.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class VoosOnlineAnalyticsApp extends Application  {
	Tracker tracker;
	
    /**
     * Synchronized lazy creation so concurrent callers share a single tracker; advertising-id
     * collection is switched on once, at creation.
     */
    synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }

        return tracker;
    }

    /**
     * Sends one event hit built from the category, action and label given; it holds the same
     * application lock as getTracker.
     */
    public synchronized void enviarEvento(String categoria, String acao, String rotulo) {
        Tracker tracker = getTracker(this);
        tracker.send(new HitBuilders.EventBuilder()
        	.setCategory(categoria)
            .setAction(acao)
            .setLabel(rotulo)
            .build());
    }
}
