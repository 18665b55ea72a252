/*
 * Robolectric tests that drive ThemeAppActivity end to end. Each test launches it through its
 * launcher intent, swipes its SimpleScrollViewGroup with synthetic touch events and checks the
 * scroll position against the indicator dots. It also presses apply with and without the launcher
 * installed. All tests share the Robolectric application, whose recorded broadcasts and started
 * activities are the observable output.
 */
package com.peldatia.launcher.themeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeAppActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ThemeAppActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Checks that the manifest makes ThemeAppActivity the launcher entry; setup() then runs
		// the lifecycle through resume and makes the activity visible, so views are laid out and
		// have a width.
		assertEquals(ThemeAppActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(ThemeAppActivity.class, intent.setClassName(app, ThemeAppActivity.class.getName())).setup().get();
	}

	private View view(ThemeAppActivity activity, String id) {
		return activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
	}

	private List<Intent> applyThemeBroadcasts() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.peldatia.launcher.action.APPLY_THEME".equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/**
	 * Sends a down, four moves 50 ms apart and an up, all at y 100.
	 */
	private void swipe(SimpleScrollViewGroup pages, int fromX, int toX) {
		long down = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int step = 1; step <= 4; step++) {
			// Integer steps: 250 to 50 gives moves at 200, 150, 100 and 50.
			pages.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, 100, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, toX, 100, 0));
		// Idling the looper for a second lets the fling's scroller run out, and computeScroll then
		// applies its final position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pages.computeScroll();
	}

	private void assertOnPage(ThemeAppActivity activity, SimpleScrollViewGroup pages, int page) {
		// Page n sits at scrollX n times the view width.
		assertEquals(page * pages.getWidth(), pages.getScrollX());
		// The dots are the children of the container's first child; only the dot at the current
		// page may come from the selected drawable.
		LinearLayout dots = (LinearLayout) ((LinearLayout) view(activity, "paged_view_indicator_container")).getChildAt(0);
		assertEquals(pages.getChildCount(), dots.getChildCount());
		int selected = app.getResources().getIdentifier("themeapp_indicator_selected", "drawable", app.getPackageName());
		for (int i = 0; i < dots.getChildCount(); i++) {
			assertEquals(i == page, shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == selected);
		}
	}

	@Test
	public void pagesSwipeBetweenPagesWithIndicators() {
		ThemeAppActivity activity = launch();
		SimpleScrollViewGroup pages = (SimpleScrollViewGroup) view(activity, "themeapp_pages");
		assertEquals(View.VISIBLE, view(activity, "paged_view_indicator_container").getVisibility());
		assertEquals(View.GONE, view(activity, "paged_view_indicator_container_top").getVisibility());
		assertTrue(pages.getWidth() > 0);
		assertOnPage(activity, pages, 0);

		// Swiping left moves forward one page; on the last page, with wrap-around off, it stays
		// put.
		swipe(pages, 250, 50);
		assertOnPage(activity, pages, 1);
		swipe(pages, 250, 50);
		assertOnPage(activity, pages, 2);
		swipe(pages, 250, 50);
		assertOnPage(activity, pages, 2);
		swipe(pages, 50, 250);
		assertOnPage(activity, pages, 1);
		swipe(pages, 50, 250);
		swipe(pages, 50, 250);
		assertOnPage(activity, pages, 0);

		// With wrap-around on, swiping right from page 0 lands on the last page, and swiping left
		// from the last page returns to 0.
		pages.setInfinitePaging(true);
		swipe(pages, 50, 250);
		assertOnPage(activity, pages, 2);
		swipe(pages, 250, 50);
		assertOnPage(activity, pages, 0);

		// Adding and then removing a fourth page keeps the current page and rebuilds the dots to
		// match the child count.
		pages.addView(new View(activity));
		assertOnPage(activity, pages, 0);
		pages.removeViewAt(3);
		assertOnPage(activity, pages, 0);

		// This wraps to page 2; that page is then removed with wrap-around off, and a short 40 px
		// drag must settle on page 1, now the last page.
		swipe(pages, 50, 250);
		pages.setInfinitePaging(false);
		pages.removeViewAt(2);
		swipe(pages, 150, 110);
		assertOnPage(activity, pages, 1);
	}

	@Test
	public void emptyUnmeasuredAndSinglePageViewsSurviveSwipesAndDrawing() {
		ThemeAppActivity activity = launch();
		SimpleScrollViewGroup pages = new SimpleScrollViewGroup(activity);
		pages.setInfinitePaging(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		long down = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
		pages.draw(canvas);
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 250, 100, 0));
		pages.addView(new View(activity));
		pages.draw(canvas);
		swipe(pages, 250, 50);
		assertEquals(0, pages.getScrollX());
	}

	@Test
	public void applyWithoutLauncherOpensStoreThenReceiverAppliesOnce() {
		ThemeAppActivity activity = launch();
		view(activity, "themeapp_apply").performClick();
		assertTrue(activity.isFinishing());
		SharedPreferences pref = app.getSharedPreferences("THEME_APP", 0);
		assertTrue(pref.getBoolean("FIRST_THEME", false));
		assertEquals(Uri.parse("market://details?id=com.peldatia.launcher"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(applyThemeBroadcasts().isEmpty());

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.peldatia.launcher"));
		new ThemeAppBroadcastReceiver().onReceive(app, added);
		// The repeat checks that the cleared flag blocks a second broadcast.
		new ThemeAppBroadcastReceiver().onReceive(app, added);
		List<Intent> sent = applyThemeBroadcasts();
		assertEquals(1, sent.size());
		assertEquals("com.peldatia.launcher", sent.get(0).getPackage());
		assertEquals(app.getPackageName(), sent.get(0).getStringExtra("theme_package"));
		assertFalse(pref.getBoolean("FIRST_THEME", true));
	}

	@Test
	public void applyWithLauncherSendsApplyThemeAtOnce() {
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.peldatia.launcher";
		// Registering the PackageInfo makes isPackageInstalled return true, so the click takes the
		// broadcast path.
		shadowOf(app.getPackageManager()).installPackage(launcher);
		ThemeAppActivity activity = launch();
		view(activity, "themeapp_apply").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(1, applyThemeBroadcasts().size());
		assertNull(shadowOf(app).getNextStartedActivity());
		// FIRST_THEME is written only on the store path.
		assertFalse(app.getSharedPreferences("THEME_APP", 0).contains("FIRST_THEME"));
	}
}
