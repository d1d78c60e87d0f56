package com.fennelia.inapppurchase;

import android.app.Activity;
import android.util.Log;

import com.fennelia.common.AppHelper;

/**
 * The one BillingPlugin of the process, and the activity and UI thread that its work runs on.
 */
public class BillingPluginBase {

	public static final String TAG = "BillingPlugin";

	private static BillingPlugin instance;

	public static synchronized BillingPlugin instance() {
		if (instance == null)
			instance = new BillingPlugin();
		return instance;
	}

	public static Activity getActivity() {
		return AppHelper.getActivity();
	}

	/**
	 * Runs the work on the activity's UI thread, logging what it throws instead of letting it end
	 * the game.
	 */
	protected void runSafelyOnUiThread(final Runnable work) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (Exception e) {
					Log.e(TAG, "Error on the UI thread: " + e.getMessage(), e);
				}
			}
		});
	}
}
