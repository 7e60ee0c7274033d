package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.oru.peer.DesktopPaint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopPaintJobTest {
	private static final int PEN = 0xFFE53935;
	private final Application app = RuntimeEnvironment.getApplication();
	private OperatorSession os;
	private DesktopPaint paint;

	@Before
	public void setUp() {
		// The user has let the app draw over other apps.
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDown() throws Exception {
		os.close();
	}

	private void open(int carriedOverFunction) throws Exception {
		os = new OperatorSession(carriedOverFunction);
		paint = os.peer(DesktopPaint.class);
	}

	private ImageView overlay() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
		return (ImageView) views.get(views.size() - 1);
	}

	/** The overlay's pixel after its next repaint. */
	private int shown(int x, int y) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return ((BitmapDrawable) overlay().getDrawable()).getBitmap().getPixel(x, y);
	}

	@Test
	public void operatorDrawsClearsAndStops() throws Exception {
		open(0);
		os.call(paint, "onStarted");
		assertEquals(View.VISIBLE, overlay().getVisibility());
		os.call(paint, "onStartedDraw", 10, 20);
		os.call(paint, "onIndicated", 30, 20);
		os.call(paint, "onStoppedDraw", 30, 40);
		assertEquals(PEN, shown(20, 20));
		assertEquals(PEN, shown(30, 30));
		assertEquals(0, shown(50, 50));
		os.call(paint, "onCleared");
		assertEquals(0, shown(20, 20));
		assertEquals(View.VISIBLE, overlay().getVisibility());
		os.call(paint, "onStopped");
		assertEquals(View.INVISIBLE, overlay().getVisibility());
		List<String> log = os.end();
		int started = log.indexOf(app.getString(R.string.notify_desktop_paint_started));
		assertTrue(log.toString(), started >= 0);
		assertEquals(app.getString(R.string.notify_state_desktop_paint), log.get(started + 1));
		assertEquals(app.getString(R.string.notify_desktop_paint_stopped), log.get(started + 2));
	}

	@Test
	public void strokesStartOnlyFromAStartedDraw() throws Exception {
		open(0);
		os.call(paint, "onStarted");
		os.call(paint, "onStartedDraw", 100, 100);
		os.call(paint, "onStoppedDraw", 100, 100);
		assertEquals(PEN, shown(100, 100));
		// Points with no stroke in progress draw nothing, and a new stroke starts at its own point.
		os.call(paint, "onIndicated", 200, 200);
		os.call(paint, "onStoppedDraw", 300, 100);
		os.call(paint, "onStartedDraw", 10, 300);
		os.call(paint, "onIndicated", 60, 300);
		assertEquals(0, shown(150, 150));
		assertEquals(0, shown(200, 100));
		assertEquals(0, shown(80, 200));
		assertEquals(PEN, shown(35, 300));
		// Once the user withdraws the overlay permission, no stroke starts.
		ShadowSettings.setCanDrawOverlays(false);
		os.call(paint, "onStartedDraw", 300, 10);
		os.call(paint, "onStoppedDraw", 300, 60);
		assertEquals(0, shown(300, 35));
	}

	@Test
	public void paintCarriedOverFromThePreviousSessionResumes() throws Exception {
		open(FunctionStatus.DESKTOP_PAINT);
		List<String> answers = os.session.getAnswers();
		assertTrue(answers.toString(), answers.indexOf("resumeDesktopPaint()") >= 0
				&& answers.indexOf("resumeDesktopPaint()") < answers.indexOf("reportEscalationEnabled()"));
		os.end();
		// A function the app does not know is refused.
		assertThrows(IllegalArgumentException.class, () -> os.service.start("localhost", os.operator.port(), false,
				"paint", 7, false, new ArrayList<String>(), "user-1"));
		os.close();
		// A carried-over pointer is not resumed.
		open(FunctionStatus.POINT_INDICATOR);
		assertFalse(os.session.getAnswers().contains("resumeDesktopPaint()"));
		assertFalse(os.session.getAnswers().contains("resumeRemoteControl()"));
	}
}
