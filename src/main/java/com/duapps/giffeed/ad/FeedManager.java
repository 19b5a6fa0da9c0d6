/*
 * Lazily created singleton that forwards start, stop and ad requests to the AdReporter currently
 * stored in FeedGlobals. Each call reads the reporter anew, so with none set every call does
 * nothing and getAd returns null.
 */
package com.duapps.giffeed.ad;

import com.duapps.giffeed.FeedGlobals;

public class FeedManager {
	private static FeedManager instance;

	private FeedManager() {
	}

	public static FeedManager getInstance() {
		if (instance == null) {
			synchronized (FeedManager.class) {
				if (instance == null) {
					instance = new FeedManager();
				}
			}
		}
		return instance;
	}

	public void onStart() {
		AdReporter adReporter = FeedGlobals.getStatsReporter();
		if (adReporter != null) {
			adReporter.start();
		}
	}

	public AdData getAd() {
		AdReporter adReporter = FeedGlobals.getStatsReporter();
		return adReporter != null ? adReporter.getAd() : null;
	}

	public void onStop() {
		AdReporter adReporter = FeedGlobals.getStatsReporter();
		if (adReporter != null) {
			adReporter.stop();
		}
	}
}
