/*
 * Handles an incoming link by its path. A path containing "http" opens the uri query parameter in
 * a chosen browser, optionally with extra headers. A path containing "upgrade" asks the user to
 * upgrade the launcher when it is too old. Any other path either opens the store page for a
 * missing package or starts an intent parsed from the uri parameter. The activity always finishes,
 * either at once or when its dialog is answered.
 */
package com.peldatia.launcher.themeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldatia.launcher.LauncherUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UriHandleActivity extends Activity {

	private final static String TAG = "UriHandleActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		// Without a path there is nothing to route, so the activity ends at once.
		if (uri == null || uri.getPath() == null) {
			Log.e(TAG, "Invalid Redirect URI. uri - " + uri);
			finish();
			return;
		}

		// Matching is by substring, and "http" is tested first, so a path containing both words
		// goes to the browser branch.
		if (uri.getPath().contains("http")) {
			ComponentName browserComponent = findBrowserComponent();

			// With none of the listed browsers installed, the user is offered a browser install
			// instead.
			if (browserComponent == null) {
				showMessageDialog(LauncherUtils.getResourceIdentifier(this, "string", "browser_install_dialog_message"));
			} else {
				String dodol_extpack = uri.getQueryParameter("dodol_extpack");
				String dodol_extkey = uri.getQueryParameter("dodol_extkey");

				String targetUriWithSchemeHost = uri.getQueryParameter("uri");
				if (targetUriWithSchemeHost == null) {
					Log.e(TAG, "Invalid Redirect URI. uri - " + uri);
					finish();
					return;
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUriWithSchemeHost));
				// The explicit component sends the link to the chosen browser rather than to
				// whatever handles the URI.
				browserIntent.setComponent(browserComponent);
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Headers are attached only to http and https targets; dodol_extpack is put in
				// even when the parameter is absent.
				if (targetUriWithSchemeHost.startsWith("http://") || targetUriWithSchemeHost.startsWith("https://")) {
					Bundle headers = new Bundle();
					headers.putString("dodol_extpack", dodol_extpack);

					String extkeyHost = getString(LauncherUtils.getResourceIdentifier(this, "string", "dodol_extkey_host"));
					// The device key is added only when dodol_extkey is exactly "true" and the
					// target host equals the host named in the dodol_extkey_host string resource.
					if ("true".equals(dodol_extkey) && extkeyHost.equals(browserIntent.getData().getHost())) {
						TelephonyManager theTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String uniqueDeviceId = "";
						String simNumber = "";

						// Without a telephony device id, ANDROID_ID is used and the SIM value
						// stays empty.
						if (theTelephonyManager == null || theTelephonyManager.getDeviceId() == null) {
							uniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						} else {
							// Concatenating with an empty string turns a null result into the text
							// "null", so the hash codes below never see null.
							uniqueDeviceId = theTelephonyManager.getDeviceId() + "";
							simNumber = theTelephonyManager.getSimSerialNumber() + "";
						}

						WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = manager.getConnectionInfo();
						String macAddress = wifiInfo.getMacAddress() + "";

						// The high 64 bits come from the MAC text's hash. The low 64 bits combine
						// the device id's hash, shifted into the upper half, with the SIM serial's
						// hash.
						UUID deviceUuid = new UUID(macAddress.hashCode(), ((long) uniqueDeviceId.hashCode() << 32) | simNumber.hashCode());
						headers.putString("dodol_extkey", deviceUuid.toString());
					}
					browserIntent.putExtra("com.android.browser.headers", headers);
				}

				// The activity finishes only after a successful launch; on failure it stays open
				// behind the message dialog until a button is pressed.
				try {
					startActivity(browserIntent);
					finish();
				} catch (Throwable e) {
					showMessageDialog(LauncherUtils.getResourceIdentifier(this, "string", "browser_use_dialog_message"));
				}
			}
		} else if (uri.getPath().contains("upgrade")) {
			String minVersion = uri.getQueryParameter("min_version");
			// A missing min_version always shows the upgrade dialog.
			if (minVersion == null || LauncherUtils.isLauncherOlderThan(this, Integer.valueOf(minVersion))) {
				// Every way of closing the dialog, including cancel, finishes the activity.
				new AlertDialog.Builder(UriHandleActivity.this)
						.setIcon(LauncherUtils.getResourceIdentifier(UriHandleActivity.this, "drawable", "theme_icon"))
						.setTitle(LauncherUtils.getResourceIdentifier(UriHandleActivity.this, "string", "app_name"))
						.setMessage(
								LauncherUtils.getResourceIdentifier(UriHandleActivity.this, "string", "launcher_upgrade_message"))
						.setPositiveButton(LauncherUtils.getResourceIdentifier(UriHandleActivity.this, "string", "dialog_ok"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										UriHandleActivity.this.finish();
									}
								})
						.setNegativeButton(LauncherUtils.getResourceIdentifier(UriHandleActivity.this, "string", "dialog_cancel"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										UriHandleActivity.this.finish();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								UriHandleActivity.this.finish();
							}
						}).show();
			} else {
				finish();
			}
		} else {
			String packageName = uri.getQueryParameter("package_name");
			// A named package that is not installed sends the user to its store page instead of
			// launching anything.
			if (packageName != null && !LauncherUtils.isPackageInstalled(this, packageName)) {
				LauncherUtils.openMarketPage(this, packageName);
				finish();
				return;
			}

			Intent resultIntent = buildRedirectIntent(uri);
			// Any failure to start the intent, including when buildRedirectIntent produced none,
			// is only logged; the activity finishes either way.
			try {
				startActivity(resultIntent);
			} catch (Throwable e) {
				Log.e(TAG, "Unable to run this intent - " + resultIntent, e);
			}

			finish();
		}
	}

	/**
	 * The confirm button opens the store page for the Chrome package, falling back to the web
	 * store page when the market scheme cannot be opened; both buttons finish the activity.
	 */
	private void showMessageDialog(int messageResId) {
		int titleId = LauncherUtils.getResourceIdentifier(this, "string", "app_name");
		int themeIcon = LauncherUtils.getResourceIdentifier(this, "drawable", "theme_icon");
		int confirm = LauncherUtils.getResourceIdentifier(this, "string", "dialog_ok");
		int cancel = LauncherUtils.getResourceIdentifier(this, "string", "dialog_cancel");

		new AlertDialog.Builder(UriHandleActivity.this).setIcon(themeIcon).setTitle(titleId).setMessage(messageResId)
				.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"));
						try {
							startActivity(marketIntent);
						} catch (Exception e) {
							Intent webIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
							startActivity(webIntent);
						}

						finish();
					}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * Returns the first entry in list order whose package is installed, or null when none is.
	 */
	private ComponentName findBrowserComponent() {
		final List<ComponentName> PREFERRED_BROWSERS = new ArrayList<ComponentName>();
		PREFERRED_BROWSERS.add(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
		PREFERRED_BROWSERS.add(new ComponentName("com.google.android.browser", "com.android.browser.BrowserActivity"));
		PREFERRED_BROWSERS.add(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));

		for (ComponentName componentName : PREFERRED_BROWSERS) {
			if (LauncherUtils.isPackageInstalled(this, componentName.getPackageName())) {
				return componentName;
			}
		}

		return null;
	}

	/**
	 * Parses the uri parameter as an intent URI and returns null when the parameter is missing or
	 * fails to parse. Clearing the component and selector and adding BROWSABLE leaves resolution
	 * to the action, data and categories. setFlags replaces any flags the URI carried with
	 * NEW_TASK alone.
	 */
	private static Intent buildRedirectIntent(Uri uri) {
		String targetUriWithSchemeHost = uri.getQueryParameter("uri");
		Intent resultIntent = null;
		if (targetUriWithSchemeHost == null) {
			return null;
		}

		try {
			resultIntent = Intent.parseUri(targetUriWithSchemeHost, 0);
			resultIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			resultIntent.setComponent(null);
			resultIntent.setSelector(null);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (URISyntaxException ex) {
			Log.e(TAG, "URI Syntax Error!", ex);
		}

		return resultIntent;
	}
}
