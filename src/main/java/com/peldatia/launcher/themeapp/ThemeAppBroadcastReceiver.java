/*
 * Reacts to each broadcast it receives. If the FIRST_THEME flag in the private THEME_APP
 * preferences is set, it sends the apply-theme broadcast once and clears the flag.
 * Install-referrer broadcasts are passed on unchanged to an IMAdTrackerReceiver.
 */
package com.peldatia.launcher.themeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.peldatia.launcher.LauncherUtils;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;

public class ThemeAppBroadcastReceiver extends BroadcastReceiver {

	private final static String TAG = "ThemeAppBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = context.getSharedPreferences("THEME_APP", Context.MODE_PRIVATE); 
		boolean firstTheme = pref.getBoolean("FIRST_THEME", false);
		
		if(firstTheme){
			LauncherUtils.sendApplyThemeBroadcast(context);
			SharedPreferences.Editor thePrefEditor = context.getSharedPreferences("THEME_APP", Context.MODE_PRIVATE).edit();
												
			thePrefEditor.putBoolean("FIRST_THEME", false);
			// commit writes synchronously, so a broadcast handled right after this one already
			// reads false and does not apply the theme again.
			thePrefEditor.commit();				
		}
		
		String action = intent.getAction();
		// The theme check above runs for every broadcast, whatever its action.
		if (action.equals("com.android.vending.INSTALL_REFERRER")) {
			Log.i(TAG, "INSTALL_REFERRER broadcast received!");
			IMAdTrackerReceiver imReceiver = new IMAdTrackerReceiver();
			imReceiver.onReceive(context, intent);
		}
	}

}
