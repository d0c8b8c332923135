/*
 * Runs the pick-point demo activity under Robolectric. Taps are sent as raw touch events to the
 * content root and the panel's buttons are clicked. The tests then check the popup's text and
 * position and the viaPoint and endPoint fields reached through b.a(). The intent extra picks the
 * mode: type 1 tests expect a via point and type 2 tests an end point. State on b.a() and on the
 * FSM singleton outlives each test, so it is cleared before every test and the activity is
 * destroyed after.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.ui.routeguide.a.b;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/** u through the example host: tap the map, then the panel's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PickPointTest {

	private ActivityController<PickPointDemoActivity> controller;
	private ViewGroup container;

	@Before
	public void reset() {
		b.a().viaPoint = null;
		b.a().endPoint = null;
		RouteGuideFSM.getInstance().lastEvent = null;
	}

	@After
	public void close() {
		controller.destroy();
	}

	private void open(int type) {
		Intent intent = new Intent().putExtra(PickPointDemoActivity.EXTRA_PICK_POINT_TYPE, type);
		controller = Robolectric.buildActivity(PickPointDemoActivity.class, intent).setup();
		// The first child of android.R.id.content is the layout root, and every tap and view
		// lookup goes through it.
		container = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	// A tap on the map (through the container, under the panel) at (x, y); returns the point it stands for.
	private GeoPoint tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same pixel, 50 ms apart, make one tap. The looper is then idled
		// so posted work runs before the result is read.
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The expected point is the map controller's conversion of the same pixel, so the test
		// compares the stored point with that conversion and not with a fixed coordinate.
		return BNMapController.getInstance().getGeoPosByScreenPos(x, y);
	}

	private void click(int id) {
		container.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The pick-point popup (added to the container last) shows tip at (x, y).
	private void assertPopup(String tip, int x, int y) {
		// The popup is expected to be the container's last child.
		TextView popup = (TextView) container.getChildAt(container.getChildCount() - 1);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(tip, popup.getText().toString());
		// The popup is placed by translation, and its position is compared exactly, with a delta
		// of 0.
		assertEquals(x, popup.getTranslationX(), 0);
		assertEquals(y, popup.getTranslationY(), 0);
	}

	private static void assertPoint(GeoPoint expected, GeoPoint actual) {
		// Points are compared on their E6 integer fields, so the test does not rely on equals or
		// on them being the same instance.
		assertEquals(expected.getLongitudeE6(), actual.getLongitudeE6());
		assertEquals(expected.getLatitudeE6(), actual.getLatitudeE6());
	}

	@Test
	public void tapThenConfirmSetsEndPoint() {
		open(2);
		GeoPoint picked = tap(100, 200);
		assertPopup("设为终点", 100, 200);
		click(R.id.btn_confirm_pickpoint);
		assertPoint(picked, b.a().endPoint);
		assertNull(b.a().viaPoint);
	}

	@Test
	public void tapThenConfirmAddsViaPoint() {
		open(1);
		GeoPoint picked = tap(150, 250);
		assertPopup("设为途经点", 150, 250);
		click(R.id.btn_confirm_pickpoint);
		assertPoint(picked, b.a().viaPoint);
		assertNull(b.a().endPoint);
	}

	@Test
	public void backLeavesPicking() {
		open(2);
		tap(100, 200);
		click(R.id.btn_pickpoint_back);
		// Back must record this event text on the FSM, and a confirm after it must not set an end
		// point.
		assertEquals("[返回]按钮点击", RouteGuideFSM.getInstance().lastEvent);
		click(R.id.btn_confirm_pickpoint);
		assertNull(b.a().endPoint);
	}

	@Test
	public void secondConfirmDoesNothing() {
		open(2);
		tap(100, 200);
		click(R.id.btn_confirm_pickpoint);
		assertNotNull(b.a().endPoint);
		// The field is cleared by hand so the test can see whether the second confirm writes it
		// again; the test expects it not to.
		b.a().endPoint = null;
		click(R.id.btn_confirm_pickpoint);
		assertNull(b.a().endPoint);
	}
}
