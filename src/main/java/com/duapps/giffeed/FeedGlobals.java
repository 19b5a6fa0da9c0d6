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

	public static EventListener getCurrentActivity() {
		return currentActivity;
	}

	public interface EventListener {
		void onEvent(String ad_category, String action, String label);

		void onEventWithValue(String ad_category, String action, String label, long duration);
	}
}
