/*
 * Checks how install broadcasts are split between the app's receivers. An INSTALL_REFERRER
 * broadcast sent through the system must reach IMAdTrackerReceiver, whose single log entry carries
 * the referrer. A package-added intent handled by ThemeAppBroadcastReceiver must not pass anything
 * on to the tracker, even when it carries a referrer extra.
 */
package com.peldatia.launcher.themeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThemeAppBroadcastReceiverTest {

	@Test
	public void installReferrerReachesTheTrackerAndPackageAddedDoesNot() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		// In Robolectric, sendBroadcast only queues the delivery; idling the main looper runs the
		// manifest-registered receivers.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowLog.getLogsForTag("IMAdTrackerReceiver").size());
		assertTrue(ShadowLog.getLogsForTag("IMAdTrackerReceiver").get(0).msg.contains("utm_source=test"));

		new ThemeAppBroadcastReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")).putExtra("referrer", "other"));
		// The count stays at 1, so the package-added intent never reached the tracker.
		assertEquals(1, ShadowLog.getLogsForTag("IMAdTrackerReceiver").size());
	}
}
