package com.mimera.common;

import android.app.Application;
import android.app.Service;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Provides common support for parts shared by all flip card apps.
 * Note: if you are going to use Google Analytics, don't forget to add your tracking ID to your apps
 * strings.xml (R.string.analytics_trackingID).
 *
 */
public class FlipCardApplication extends Application {
	/**
	 * Resolves to the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getName();

	// Google Analytics support (see strings.xml for your tracking ID)
	protected GoogleAnalyticsTracker tracker;
	
	// Are we connected?  Analytics is only used while there is a network connection.
	protected ConnectivityManager connection;
	/**
	 * Once any tracking call fails this becomes false. Only onCreate sets it to true, so analytics
	 * stays off for the rest of the process.
	 */
	private boolean useAnalytics = true;
	
	// Card handed over to the editor activity.
	public Card currentCard;
	// Whether that card was showing its reverse side.
	public boolean cardIsReversed;

	public boolean illustrationToastShown = false;

	private void getConnectivityService() {
		connection =
		  	(ConnectivityManager) this.getSystemService(Service.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public void onCreate() {	
		try {
			// Do Google Analytics project tracking.
			getConnectivityService();		
			// getActiveNetworkInfo returns null when there is no network. The resulting exception
			// is caught below and disables analytics.
			if (!connection.getActiveNetworkInfo().isConnected()) {
				// Prevent the Analytics library from throwing an exception
				// due to not being connected
				useAnalytics = false;
			} else {
				// only bother enabling this if we're actually connected.
				useAnalytics = true;
				
				tracker = GoogleAnalyticsTracker.getInstance();
		
				// pull the analytics ID from strings.xml, dispatch every 10 seconds
			    tracker.start(getString(R.string.analytics_trackingID), 10, this);
			}
		} catch (Exception e) {
			Log.w(TAG, "Disabling Google Analytics");
			useAnalytics = false;
		}
	}
	
	/**
	 * Helper method offering correct usage of Google Analytics.
	 * @param pageUri
	 */
	public void trackPageView(String pageUri) {
		// Turns off analytics if tracking fails.
		try {
			// Fetched lazily in case onCreate never set it.
			if (connection == null) {
				getConnectivityService();		
			}
			// Connectivity is checked on every call, so hits made while offline are skipped rather
			// than queued.
			NetworkInfo network = connection.getActiveNetworkInfo();
			if (this.useAnalytics && network != null && network.isConnected()) {
				tracker.trackPageView(pageUri);
			} else {
				// fail out early
				Log.d(TAG, "Skipping page tracking request because analytics is turned off.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Google Analytics threw an exception, disabling tracker now.");
			// Any exception here switches analytics off permanently, so later calls return early.
			useAnalytics = false;
			e.printStackTrace();
		}
	}
	
	/** Similar pattern as trackPageView, but to track an event as described by you.
	 * 
	 * @param category = what class of event is this?
	 * @param action = what exactly did they do?
	 * @param label = event label
	 */
	public void trackEvent(String category, String action, String label) {
		// Every event is sent with the same value of 1.
		int value = 1;
		try {
			if (connection == null) {
				getConnectivityService();		
			}
			NetworkInfo network = connection.getActiveNetworkInfo();
			if (this.useAnalytics && network != null && network.isConnected()) {
				tracker.trackEvent(category,  // Category
					action,  // Action
					label,  // Label
					value);  // Value
			} else {
				// fail out early
				Log.d(TAG, "Skipping page tracking request because analytics is turned off.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Google Analytics threw an exception, disabling tracker now.");
			useAnalytics = false;
			e.printStackTrace();
		}
	}
}
