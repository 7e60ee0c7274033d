/*
 * Checks how the point indicator peer shows, moves, restyles and removes the operator's pointer
 * overlay on the device. open sets the overlay permission and opens a session with its
 * PointIndicator peer. Tests call peer methods by name, and pointer() then runs the main looper,
 * draws every overlay window and finds the one ImageView showing a pointer look. assertPointer
 * compares that window's drawable and window position. The status text and the log returned by end
 * are checked too. topTask replaces the system's running-task list so that the foreground check
 * can be exercised.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.telvezo.oru.peer.PointIndicator;

/** Robolectric draws no window, so the test draws the app's overlay windows as each frame would. */
@RunWith(RobolectricTestRunner.class)
public class PointIndicatorJobTest {
	/**
	 * Set only by open, which every test calls first, since tearDown closes it.
	 */
	private OperatorSession mSession;
	private PointIndicator mPointer;

	@After
	public void tearDown() throws Exception {
		mSession.close();
	}

	@Test
	public void pointerStartsShowsMovesChangesLookHidesAndStops() throws Exception {
		open(true);
		mSession.call(mPointer, "onStarted");
		// Starting alone puts no pointer on screen, though the status line already reads as shown.
		assertNull(pointer());
		assertEquals("Pointer shown", mSession.statusNow());

		mSession.call(mPointer, "onShow");
		// The first show places the pointer at 0,0, before any point is given.
		assertPointer(R.drawable.point_indicator_normal, 0, 0);
		mSession.call(mPointer, "onIndicate", 120, 340);
		assertPointer(R.drawable.point_indicator_normal, 120, 340);
		mSession.call(mPointer, "onChangeToGood");
		assertPointer(R.drawable.point_indicator_good, 120, 340);
		mSession.call(mPointer, "onIndicate", 700, 15);
		// A move followed by a change back leaves the normal look at the newest point.
		mSession.call(mPointer, "onChangeToNormal");
		assertPointer(R.drawable.point_indicator_normal, 700, 15);
		mSession.call(mPointer, "onHide");
		assertNull(pointer());
		// Showing again after hiding restores the last point, not 0,0.
		mSession.call(mPointer, "onShow");
		assertPointer(R.drawable.point_indicator_normal, 700, 15);

		mSession.call(mPointer, "onStopped");
		assertNull(pointer());
		// Stopping removes the window and puts the status back.
		assertEquals("Remote support in progress", mSession.statusNow());
		assertEquals(Arrays.asList("Connected", "Pointer started", "Pointer shown", "Pointer stopped"), mSession.end());
	}

	@Test
	public void indicatingBeforeStartShowsNothingAndBeforeShowShowsThePointThereTillTheSessionEnds() throws Exception {
		open(true);
		// An indication before onStarted is dropped.
		mSession.call(mPointer, "onIndicate", 40, 40);
		assertNull(pointer());

		mSession.call(mPointer, "onStarted");
		// After start, an indication shows the pointer without any onShow.
		mSession.call(mPointer, "onIndicate", 50, 60);
		assertPointer(R.drawable.point_indicator_normal, 50, 60);
		// end logs the stop, though the test never calls onStopped.
		assertEquals(Arrays.asList("Connected", "Pointer started", "Pointer shown", "Pointer stopped"), mSession.end());
	}

	@Test
	public void pointerShowsAgainAfterARestartAndAfterThePermissionScreen() throws Exception {
		open(true);
		mSession.call(mPointer, "onStarted");
		mSession.call(mPointer, "onShow");
		assertPointer(R.drawable.point_indicator_normal, 0, 0);
		// Stopped and started again before the next update.
		mSession.call(mPointer, "onStopped");
		mSession.call(mPointer, "onStarted");
		mSession.call(mPointer, "onShow");
		assertPointer(R.drawable.point_indicator_normal, 0, 0);

		// While the app runs no task of its own the pointer stays.
		topTask(Collections.emptyList());
		assertPointer(R.drawable.point_indicator_normal, 0, 0);
		// The system's permission screen comes to the front: the pointer hides until it is gone.
		ActivityManager.RunningTaskInfo installer = new ActivityManager.RunningTaskInfo();
		installer.topActivity = new ComponentName("com.android.packageinstaller",
				"com.android.packageinstaller.permission.ui.GrantPermissionsActivity");
		// A system permission screen on top makes the pointer hide.
		topTask(Collections.singletonList(installer));
		assertNull(pointer());
		Thread.sleep(1100);
		mSession.call(mPointer, "onShow");
		assertPointer(R.drawable.point_indicator_normal, 0, 0);
	}

	/** The tasks the system lists from now on, until the app's next step; a second passes, as the check is made once a second. */
	private void topTask(List<ActivityManager.RunningTaskInfo> tasks) throws InterruptedException {
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void withoutOverlayPermissionNothingShowsButStartAndStopAreLogged() throws Exception {
		open(false);
		mSession.call(mPointer, "onStarted");
		mSession.call(mPointer, "onShow");
		mSession.call(mPointer, "onIndicate", 120, 340);
		// Without the overlay permission no pointer shows, yet the log matches the permitted case.
		assertNull(pointer());

		mSession.call(mPointer, "onStopped");
		assertEquals(Arrays.asList("Connected", "Pointer started", "Pointer shown", "Pointer stopped"), mSession.end());
	}

	/** @param overlay whether the user has let the app draw over other apps */
	private void open(boolean overlay) throws Exception {
		ShadowSettings.setCanDrawOverlays(overlay);
		mSession = new OperatorSession();
		mPointer = mSession.peer(PointIndicator.class);
	}

	private void assertPointer(int look, int x, int y) {
		ImageView pointer = pointer();
		// Drawables are compared by constant state, which separately loaded copies of one resource
		// share.
		assertEquals("pointer look", look(look), pointer.getDrawable().getConstantState());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) pointer.getLayoutParams();
		assertEquals(x, params.x);
		assertEquals(y, params.y);
	}

	/** A few update ticks pass and a frame is drawn; returns the pointer's window, or null when none shows. */
	private ImageView pointer() {
		// Runs 200 ms of main-looper work so that pending update ticks happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// A 1x1 canvas is enough: drawing only has to run each window's per-frame work, and the
		// pixels are never read.
		Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (View window : windows()) {
			window.draw(frame);
		}
		// Runs what the drawing queued on the host.
		mSession.host.settle();
		ImageView pointer = null;
		for (View window : windows()) {
			// Only image windows showing one of the two pointer looks count; any other overlay is
			// skipped.
			if (window instanceof ImageView && ((ImageView) window).getDrawable() != null && Arrays.asList(look(R.drawable.point_indicator_normal),
					look(R.drawable.point_indicator_good)).contains(((ImageView) window).getDrawable().getConstantState())) {
				assertNull("one pointer at a time", pointer);
				pointer = (ImageView) window;
			}
		}
		return pointer;
	}

	private static Drawable.ConstantState look(int drawable) {
		return RuntimeEnvironment.getApplication().getDrawable(drawable).getConstantState();
	}

	private static List<View> windows() {
		WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The shadow window manager lists the views added as windows.
		return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
	}
}
