package com.peldatia.launcher.themeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UriHandleActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private UriHandleActivity open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Asserts the manifest routes a browsable VIEW of the link to UriHandleActivity before
		// building it.
		assertEquals(UriHandleActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(UriHandleActivity.class, intent.setClassName(app, UriHandleActivity.class.getName())).setup().get();
	}

	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private AlertDialog dialogSaying(String message) {
		// Takes the most recent dialog in the process, so a check that no dialog appears needs a
		// reset first.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so work posted by the button click, such as finishing the
		// activity, has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		// getNextStartedActivity pops from a queue: each call returns the next start, and null
		// once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void httpLinkOpensPreferredBrowserWithHeaders() {
		// With Chrome installed, its main component is targeted directly; dodol_extpack goes into
		// the browser headers bundle, while dodol_extkey is left out.
		install("com.android.chrome", 1);
		UriHandleActivity activity = open("peldatia://themeapp/http?dodol_extpack=pack&dodol_extkey=true&uri=https://example.com/a");

		Intent browser = nextStarted();
		assertEquals("com.google.android.apps.chrome.Main", browser.getComponent().getClassName());
		assertEquals(Uri.parse("https://example.com/a"), browser.getData());
		Bundle headers = browser.getBundleExtra("com.android.browser.headers");
		assertEquals("pack", headers.getString("dodol_extpack"));
		assertFalse(headers.containsKey("dodol_extkey"));
		assertTrue(activity.isFinishing());

		// A non-http URI such as ftp gets no headers bundle, even with dodol_extpack set.
		assertNull(nextStartedAfter("peldatia://themeapp/http?dodol_extpack=pack&uri=ftp://example.com").getBundleExtra("com.android.browser.headers"));
	}

	private Intent nextStartedAfter(String link) {
		open(link);
		return nextStarted();
	}

	@Test
	public void httpLinkWithoutBrowserAsksToInstallOne() {
		// With no browser installed, the positive button opens Chrome's store page.
		UriHandleActivity activity = open("peldatia://themeapp/http?uri=https://example.com");
		AlertDialog dialog = dialogSaying("No web browser is installed. Install one to open this link.");

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.android.chrome"), nextStarted().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void httpLinkWithBrokenBrowserAsksToUseOne() {
		install("com.android.browser", 1);
		// The browser package is installed but has no registered activity, so with checking on its
		// start throws and the "could not be started" dialog must show.
		shadowOf(app).checkActivities(true);
		UriHandleActivity activity = open("peldatia://themeapp/http?uri=https://example.com");
		click(dialogSaying("The web browser could not be started. Use another browser, or install one."), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upgradeLinkAsksUnlessLauncherIsNewEnough() {
		String upgrade = "Your launcher is too old for this theme. Please update it.";
		// The dialog shows when the launcher is missing or below min_version (6 < 7), and any
		// button finishes the activity.
		UriHandleActivity activity = open("peldatia://themeapp/upgrade?min_version=7");
		click(dialogSaying(upgrade), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		install("com.peldatia.launcher", 6);
		activity = open("peldatia://themeapp/upgrade?min_version=7");
		click(dialogSaying(upgrade), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		install("com.peldatia.launcher", 7);
		// Even with version 7, a link with no min_version still asks; back also finishes the
		// activity.
		activity = open("peldatia://themeapp/upgrade");
		dialogSaying(upgrade).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// Resets the latest dialog so one left from earlier steps is not mistaken for a new one.
		ShadowAlertDialog.reset();
		activity = open("peldatia://themeapp/upgrade?min_version=7");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherLinkOpensStoreOrStartsIntentUri() {
		// A run link whose package_name is not installed opens that package's store page instead
		// of the uri.
		UriHandleActivity activity = open("peldatia://themeapp/run?package_name=com.example.missing&uri=x");
		assertEquals(Uri.parse("market://details?id=com.example.missing"), nextStarted().getData());
		assertTrue(activity.isFinishing());

		install("com.example.app", 1);
		activity = open("peldatia://themeapp/run?package_name=com.example.app&uri="
				+ Uri.encode("intent://open#Intent;scheme=example;component=com.example.app/.Main;end"));
		Intent started = nextStarted();
		assertEquals(Uri.parse("example://open"), started.getData());
		// The component named in the intent URI is dropped, BROWSABLE is added and the flags
		// become exactly NEW_TASK.
		assertNull(started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertTrue(activity.isFinishing());

		// Without package_name, this intent URI lacks its end marker, so parsing fails: nothing
		// starts and the error is logged.
		activity = open("peldatia://themeapp/run?uri=" + Uri.encode("intent://open#Intent;scheme=example"));
		assertNull(nextStarted());
		assertTrue(activity.isFinishing());
		assertEquals("URI Syntax Error!", ShadowLog.getLogsForTag("UriHandleActivity").get(0).msg);
	}

	@Test
	public void storePageFallsBackToTheWebWithoutAStore() throws Exception {
		ComponentName web = new ComponentName("com.example.web", "com.example.web.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(web);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(web, filter);
		shadowOf(app).checkActivities(true);
		open("peldatia://themeapp/run?package_name=com.example.missing&uri=x");
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.missing"), nextStarted().getData());
	}

	@Test
	public void linkWithoutDataIsLogged() {
		// Built with no intent data, the activity must log an error that reports a null uri.
		Robolectric.buildActivity(UriHandleActivity.class).setup();
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("UriHandleActivity").get(0);
		assertEquals(Log.ERROR, item.type);
		assertEquals("Invalid Redirect URI. uri - null", item.msg);
	}
}
