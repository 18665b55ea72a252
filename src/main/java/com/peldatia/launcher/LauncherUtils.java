/*
 * Static helpers that let a theme package work with the launcher app. They look up this package's
 * resources by name, check whether a package is installed or older than a version code, open a
 * store page, and broadcast a request that the launcher apply this package's theme. No state is
 * kept; every call works through the Context passed in.
 */
package com.peldatia.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class LauncherUtils {

	public final static String LAUNCHER_PACKAGE = "com.peldatia.launcher";

	/**
	 * Resources.getIdentifier returns 0 when no resource of that type and name exists in this
	 * package.
	 */
	public static int getResourceIdentifier(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openMarketPage(Context context, String packageName) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// NEW_TASK lets the start succeed from a Context that is not an Activity.
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// Same intent and flag, retried with the web URL when nothing handles market:; an
			// ActivityNotFoundException from this second start reaches the caller.
			marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(marketIntent);
		}
	}

	public static boolean isLauncherOlderThan(Context context, int versionCode) {
		try {
			// A missing launcher counts as older, so callers treat "not installed" like "needs an
			// update"; e.g. versionCode 6 against 7 gives true, 7 against 7 gives false.
			return context.getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0).versionCode < versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public static void sendApplyThemeBroadcast(Context context) {
		Intent applyIntent = new Intent("com.peldatia.launcher.action.APPLY_THEME");
		// setPackage limits delivery of the broadcast to the launcher package.
		applyIntent.setPackage(LAUNCHER_PACKAGE);
		applyIntent.putExtra("theme_package", context.getPackageName());
		context.sendBroadcast(applyIntent);
	}
}
