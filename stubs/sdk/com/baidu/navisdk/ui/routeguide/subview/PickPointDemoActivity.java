// Example host for u, the point-picking view of the Baidu navigation SDK stand-in: in the SDK the route
// guidance screen does this part. It sets the pick type from the intent extra "pick_point_type"
// (1 = via point, 2 = end point), puts a plain view standing for the map in a container, builds u there
// and shows it. Taps on the map go to BNMapController, which tells u; u's own buttons do the rest.
// In this package because u's show method d() is protected.
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;

public class PickPointDemoActivity extends Activity {

	public static final String EXTRA_PICK_POINT_TYPE = "pick_point_type";

	private u pickPointView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RGCacheStatus.sPickPointType = getIntent().getIntExtra(EXTRA_PICK_POINT_TYPE, 0);

		FrameLayout container = new FrameLayout(this);
		View mapView = new View(this);
		mapView.setBackgroundColor(0xFFE8EFE0);
		mapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					BNMapController.getInstance().onSingleTap(event);
				}
				return true;
			}
		});
		container.addView(mapView);
		setContentView(container);

		// u never calls its UI callback.
		pickPointView = new u(this, container, null);
		pickPointView.d();
	}

	@Override
	protected void onDestroy() {
		pickPointView.c();
		super.onDestroy();
	}
}
