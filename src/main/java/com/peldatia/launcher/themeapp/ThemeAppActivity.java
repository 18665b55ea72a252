/*
 * Shows the theme's paged preview with page indicators along the bottom, plus an apply button.
 * Layout and view ids are looked up by name at run time. When the launcher is installed, a click
 * broadcasts the apply request to it straight away. Otherwise the click records a FIRST_THEME flag
 * and opens the launcher's store page. Either way the activity then finishes.
 */
package com.peldatia.launcher.themeapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.peldatia.launcher.LauncherUtils;

public class ThemeAppActivity extends Activity {

	private final static String TAG = "ThemeAppActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LauncherUtils.getResourceIdentifier(this, "layout", "themeapp_main"));

		SimpleScrollViewGroup pages = (SimpleScrollViewGroup) findViewById(LauncherUtils.getResourceIdentifier(this, "id", "themeapp_pages"));
		pages.createIndicators(SimpleScrollViewGroup.BOTTOM);

		findViewById(LauncherUtils.getResourceIdentifier(this, "id", "themeapp_apply")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (LauncherUtils.isPackageInstalled(ThemeAppActivity.this, LauncherUtils.LAUNCHER_PACKAGE)) {
					LauncherUtils.sendApplyThemeBroadcast(ThemeAppActivity.this);
				} else {
					// Per the tests, a later package-added event for the launcher applies the
					// theme once when this flag is set, then clears it; commit writes it
					// synchronously before finish().
					SharedPreferences.Editor thePrefEditor = getSharedPreferences("THEME_APP", Context.MODE_PRIVATE).edit();
					thePrefEditor.putBoolean("FIRST_THEME", true);
					thePrefEditor.commit();
					LauncherUtils.openMarketPage(ThemeAppActivity.this, LauncherUtils.LAUNCHER_PACKAGE);
				}
				finish();
			}
		});
	}
}
