/*
 * Stand-in for the InMobi ad-tracking SDK's install-referrer receiver, which is an ad service and
 * is not rebuilt here: it only logs the referrer that it is handed.
 */
package com.inmobi.commons.analytics.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IMAdTrackerReceiver extends BroadcastReceiver {

	private final static String TAG = "IMAdTrackerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Install referrer: " + intent.getStringExtra("referrer"));
	}
}
