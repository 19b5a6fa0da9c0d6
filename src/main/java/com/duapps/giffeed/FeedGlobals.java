package com.duapps.giffeed;

import android.content.Context;

import com.duapps.giffeed.ad.AdReporter;

public class FeedGlobals {
	private static Context appContext;
	private static AdReporter statsReporter;
	private static EventListener currentActivity;

	public static Context getContext() {
		return appContext;
	}

	/**
	 * Only the application context is kept, so an Activity passed in is not held.
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * May return null; FeedManager checks for that before each use.
	 */
	public static AdReporter getStatsReporter() {
		return statsReporter;
	}

	/**
	 * The host app hands in the provider of the feed's ad; null turns feed ads off.
	 */
	public static void setStatsReporter(AdReporter reporter) {
		statsReporter = reporter;
	}

	public static EventListener getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * The host app hands in the listener that gets every feed event; null stops them.
	 */
	public static void setCurrentActivity(EventListener listener) {
		currentActivity = listener;
	}

	public interface EventListener {
		void onEvent(String ad_category, String action, String label);

		void onEventWithValue(String ad_category, String action, String label, long duration);
	}
}
