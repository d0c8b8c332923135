/*
 * Drives a map point-picking panel shown during route guidance. The constructor inflates the panel
 * into the container, adds the pick-point widget's view and wires back to f() and confirm to h().
 * A touch passed to a(MotionEvent) becomes a GeoPoint that goes to the widget with a prompt chosen
 * by RGCacheStatus.sPickPointType, and sets pickPointPending. Once that flag is set, h() runs g(),
 * which forwards the widget's point to a via-point call (type 1) or an end-point call (type 2).
 * d() and e() show and hide the panel; d() registers mapObserver, which c() removes along with the
 * view.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.ui.routeguide.a.a;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class u extends h implements View.OnClickListener {

	private Activity activity;
	private View rootView;
	private ViewGroup container;

	private RelativeLayout titleLayout;
	private TextView titleText;
	private ImageButton backButton;
	private ImageButton confirmButton;

	private com.baidu.navisdk.ui.routeguide.subview.widget.b pickPointWidget;

	public u(Activity activity, ViewGroup container, b RGUICallback) {
		this.activity = activity;
		a_3 = RGUICallback;
		this.container = container;

		// The layout is inflated without a parent and then added to container, so the findViewById
		// calls below, made on the container, reach this layout's views.
		rootView = JarUtils.inflate(activity, R.layout.nsdk_layout_rg_selectpt_view, null);
		container.addView(rootView);

		pickPointWidget = new com.baidu.navisdk.ui.routeguide.subview.widget.b(activity);
		pickPointWidget.a(false);
		pickPointWidget.a(BNMapController.getInstance().getMapController());
		container.addView(pickPointWidget.d());

		titleLayout = (RelativeLayout) container.findViewById(R.id.pickpoint_title_layout);
		titleText = (TextView) container.findViewById(R.id.pickpoint_title_tv);
		backButton = (ImageButton) container.findViewById(R.id.btn_pickpoint_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				f();
			}
		});
		confirmButton = (ImageButton) container.findViewById(R.id.btn_confirm_pickpoint);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				h();
			}
		});

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void d() {
		super.d();
		// Each show adds the observer, and c() is the only method here that deletes it.
		BNMapController.getInstance().addObserver(mapObserver);
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		a.b().b(4);
	}

	@Override
	protected void e() {
		super.e();
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
		a.b().b(3);
	}

	public void c() {
		if (container != null && rootView != null) {
			container.removeView(rootView);
			// Nulling rootView makes a repeated c() skip removeView and turns the visibility
			// changes in d() and e() into no-ops; the observer is still deleted on every call.
			rootView = null;
		}
		BNMapController.getInstance().deleteObserver(mapObserver);
	}

	public void a(boolean isDay) {
		// Theme colours and drawables are applied only when all four views exist; otherwise the
		// call does nothing.
		if (backButton == null || confirmButton == null || titleLayout == null || titleText == null) {
			return;
		}
		titleText.setTextColor(isDay ? 0xFF333333 : 0xFFB2BDC1);
		// The back button, confirm button and title bar share one card background per theme; only
		// the back button also swaps its icon.
		backButton.setBackgroundDrawable(JarUtils.getResources().getDrawable(isDay ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
		backButton.setImageDrawable(JarUtils.getResources().getDrawable(isDay ? R.drawable.nsdk_drawable_common_ic_map_back : R.drawable.nsdk_drawable_common_ic_map_back_night));
		confirmButton.setBackgroundDrawable(JarUtils.getResources().getDrawable(isDay ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
		titleLayout.setBackgroundDrawable(JarUtils.getResources().getDrawable(isDay ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
	}

	void a(MotionEvent event) {

		LogUtil.e("RouteGuide", "handleSingleClick START");

		// Touch coordinates are truncated to whole pixels before conversion, e.g. an x of 120.7
		// becomes 120.
		GeoPoint pt = BNMapController.getInstance().getGeoPosByScreenPos((int) event.getX(), (int) event.getY());

		RoutePlanModel routePlanModel = (RoutePlanModel) NaviDataEngine.getInstance().getModel("RoutePlanModel");
		routePlanModel.getPointSelectNode().setFrom(4);

		String popPointTip = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_point);
		// Types 1 and 2 select the via-point and end-point prompts; any other value keeps the
		// generic pick-point prompt.
		if (RGCacheStatus.sPickPointType == 1) {
			popPointTip = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_via_point);
		} else if (RGCacheStatus.sPickPointType == 2) {
			popPointTip = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_end_point);
		}

		if (pickPointWidget != null) {
			pickPointWidget.a(pt, popPointTip, null, 0, true, null);
		}
		// Marks that a tap has happened, which h() checks before running g().
		pickPointPending = true;
	}

	private boolean pickPointPending = false;
	private BNMapObserver mapObserver = new x(this);

	final void g() {
		LogUtil.e("RouteGuide", "BNPoiSearcherObserver");
		// This is the same widget guard that f() uses before calling c().
		if (pickPointWidget == null || !pickPointWidget.b()) {
			return;
		}
		pickPointWidget.c();
		GeoPoint geo = pickPointWidget.a();

		// Only types 1 and 2 forward the point; with any other type the method ends without
		// forwarding it.
		switch (RGCacheStatus.sPickPointType) {
		case 1:
			com.baidu.navisdk.ui.routeguide.a.b.a().a(geo);
			LogUtil.e("RouteGuide", "PICK_VIA_POINT");
			break;
		case 2:
			com.baidu.navisdk.ui.routeguide.a.b.a().b(geo);
			LogUtil.e("RouteGuide", "PICK_END_POINT ");
			break;
		default:
			break;
		}
	}

	final void h() {
		if (pickPointPending) {
			g();
		}
	}

	public void f() {
		RouteGuideFSM.getInstance().run("[返回]按钮点击");
		com.baidu.navisdk.ui.routeguide.a.c.a().l();
		com.baidu.navisdk.ui.routeguide.a.c.a().m();
		if (pickPointWidget != null && pickPointWidget.b()) {
			pickPointWidget.c();
		}
	}
}
