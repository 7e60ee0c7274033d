/*
 * Exercises the DesktopPaint peer through an OperatorSession, with the overlay permission set
 * through ShadowSettings. The overlay window is the last view in the shadow window manager. The
 * drawn strokes are read from the recorded lines of the shadow of the peer's private canvas, as
 * "x1,y1-x2,y2" pairs. The tests cover drawing, clearing and stopping, strokes that lack a start,
 * a session without the permission, and functions carried over from a previous session, read from
 * the session's answers.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.telvezo.oru.peer.DesktopPaint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesktopPaintJobTest.StrokeCanvas.class)
public class DesktopPaintJobTest {
	/**
	 * The colour every recorded line must have; strokes() asserts it on each one.
	 */
	private static final int PEN = 0xFFE53935;
	private final Application app = RuntimeEnvironment.getApplication();
	private OperatorSession os;
	private DesktopPaint paint;

	/** Legacy graphics records lines alone: here a dot is a line, and a CLEAR fill blanks them. */
	@Implements(Canvas.class)
	public static class StrokeCanvas extends ShadowLegacyCanvas {
		@Implementation
		protected void drawPoint(float x, float y, Paint p) {
			// A dot becomes a zero-length line, so a stroke that starts and stops at 100,100
			// records "100,100-100,100".
			drawLine(x, y, x, y, p);
		}

		@Implementation
		protected void drawColor(int color, PorterDuff.Mode mode) {
			// Only a CLEAR fill resets the recorded lines, which is how onCleared shows up as "".
			// Any other fill records nothing.
			if (mode == PorterDuff.Mode.CLEAR) resetCanvasHistory();
		}
	}

	@After
	public void tearDown() throws Exception {
		os.close();
	}

	private void open(int carriedOverFunction) throws Exception {
		// The permission is granted before the session opens, because a carried-over paint may be
		// resumed while it connects.
		ShadowSettings.setCanDrawOverlays(true);
		// carriedOverFunction is the function a previous session left running, 0 for none.
		os = new OperatorSession(carriedOverFunction);
		paint = os.peer(DesktopPaint.class);
	}

	private ImageView overlay() {
		var views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
		// The view added last is taken as the paint overlay.
		return (ImageView) views.get(views.size() - 1);
	}

	/** The overlay bitmap's lines, in the pen colour. */
	private String strokes() {
		// The shadow of the peer's mCanvas holds every line drawn on the overlay bitmap.
		StrokeCanvas canvas = Shadow.extract(ReflectionHelpers.getField(paint, "mCanvas"));
		String s = "";
		for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
			var l = canvas.getDrawnLine(i);
			assertEquals(PEN, l.paint.getColor());
			// Coordinates are printed without decimals, e.g. " 10,20-30,20", and the leading space
			// is trimmed at the end.
			s += String.format(" %.0f,%.0f-%.0f,%.0f", l.startX, l.startY, l.stopX, l.stopY);
		}
		return s.trim();
	}

	@Test
	public void operatorDrawsClearsAndStops() throws Exception {
		open(0);
		os.call(paint, "onStarted");
		assertEquals(View.VISIBLE, overlay().getVisibility());
		os.call(paint, "onStartedDraw", 10, 20);
		os.call(paint, "onIndicated", 30, 20);
		os.call(paint, "onStoppedDraw", 30, 40);
		// Each call after onStartedDraw adds one line from the previous point: 10,20 to 30,20 on
		// onIndicated, then 30,20 to 30,40 on onStoppedDraw.
		assertEquals("10,20-30,20 30,20-30,40", strokes());
		// Waits until the overlay shows the peer's static mBackBuffer bitmap, since that may
		// happen on a later looper turn.
		os.host.settleUntil(() -> overlay().getDrawable() instanceof BitmapDrawable d
				&& d.getBitmap() == ReflectionHelpers.getStaticField(DesktopPaint.class, "mBackBuffer"), Host.WAIT_MS);
		os.call(paint, "onCleared");
		assertEquals("", strokes());
		// Clearing blanks the lines but keeps the overlay shown.
		assertEquals(View.VISIBLE, overlay().getVisibility());
		os.call(paint, "onStopped");
		// Stopping hides the overlay instead of removing it.
		assertEquals(View.INVISIBLE, overlay().getVisibility());
		List<String> log = os.end();
		// The started, state and stopped messages must appear next to each other in this order.
		assertTrue(log.toString(), Collections.indexOfSubList(log, List.of(app.getString(R.string.notify_desktop_paint_started),
				app.getString(R.string.notify_state_desktop_paint), app.getString(R.string.notify_desktop_paint_stopped))) >= 0);
	}

	@Test
	public void strokesStartOnlyFromAStartedDraw() throws Exception {
		open(0);
		os.call(paint, "onStarted");
		os.call(paint, "onStartedDraw", 100, 100);
		os.call(paint, "onStoppedDraw", 100, 100);
		// Points with no stroke in progress draw nothing.
		os.call(paint, "onIndicated", 200, 200);
		// A stop with no stroke open draws nothing either.
		os.call(paint, "onStoppedDraw", 300, 100);
		os.call(paint, "onStartedDraw", 10, 300);
		// This stroke is already open when the permission is withdrawn, so its segment
		// 10,300-60,300 is still recorded.
		os.call(paint, "onIndicated", 60, 300);
		// Without the overlay permission no stroke starts.
		ShadowSettings.setCanDrawOverlays(false);
		os.call(paint, "onStartedDraw", 300, 10);
		os.call(paint, "onStoppedDraw", 300, 60);
		// Only the dot and the open stroke's segment are recorded. The start made without the
		// permission and its stop add nothing.
		assertEquals("100,100-100,100 10,300-60,300", strokes());
	}

	@Test
	public void withoutOverlayPermissionPaintStartsClearsAndStopsWithNoWindow() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		os = new OperatorSession();
		paint = os.peer(DesktopPaint.class);
		os.call(paint, "onStarted");
		os.call(paint, "onCleared");
		os.call(paint, "onStopped");
		List<String> log = os.end();
		// Only the started and stopped messages are required here, in any order.
		assertTrue(log.toString(), log.containsAll(List.of(app.getString(R.string.notify_desktop_paint_started),
				app.getString(R.string.notify_desktop_paint_stopped))));
	}

	@Test
	public void paintCarriedOverFromThePreviousSessionResumes() throws Exception {
		open(FunctionStatus.DESKTOP_PAINT);
		List<String> answers = os.session.getAnswers();
		// The carried-over paint is answered with resumeDesktopPaint(), which must come before
		// reportEscalationEnabled().
		assertTrue(answers.toString(), answers.indexOf("resumeDesktopPaint()") >= 0
				&& answers.indexOf("resumeDesktopPaint()") < answers.indexOf("reportEscalationEnabled()"));
		os.end();
		// A function the app does not know is refused.
		assertThrows(IllegalArgumentException.class, () -> os.service.start("localhost", os.operator.port(), false,
				"paint", 7, false, new ArrayList<String>(), "user-1"));
		// The session is closed so that open can build a fresh one.
		os.close();
		// A carried-over pointer is not resumed.
		open(FunctionStatus.POINT_INDICATOR);
		// A carried-over POINT_INDICATOR leads to neither resumeDesktopPaint() nor
		// resumeRemoteControl().
		assertFalse(os.session.getAnswers().contains("resumeDesktopPaint()"));
		assertFalse(os.session.getAnswers().contains("resumeRemoteControl()"));
	}
}
