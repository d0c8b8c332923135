/*
 * Backs the list of a user's own published entries. Each JSON entry is drawn with one of three
 * layouts, chosen by its thStatus and online values, and a single placeholder row is shown when
 * the array is empty. Taps on a row start actions: edit opens an update screen picked by thType,
 * while top, take-offline, restore and delete post requests whose replies come back through
 * handler under message codes 1, 2, 4 and 5. isCheckFinish is a shared busy flag that each guarded
 * action clears and each reply handler sets again, and json holds the entry the pending request
 * acts on. Successful replies edit that entry or the array in place and then call
 * notifyDataSetChanged.
 */
package com.calvibex.chaduoduo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.activity.MyPublishActivity;
import com.calvibex.chaduoduo.activity.PublishMenuActivity;
import com.calvibex.chaduoduo.activity.SetTopActivity;
import com.calvibex.chaduoduo.activity.UpdateDeliveryActivity;
import com.calvibex.chaduoduo.activity.UpdateFurnishActivity;
import com.calvibex.chaduoduo.activity.UpdateRoomRentActivity;
import com.calvibex.chaduoduo.activity.UpdateSecondHandActivity;
import com.calvibex.chaduoduo.activity.UpdateTemporaryActivity;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPublishAdapter extends BaseAdapter {

	/**
	 * Entries shown by the list; the whole array is replaced after a successful delete.
	 */
	public JSONArray array;
	public Context context;
	public LayoutInflater inflater;
	public Activity activity;
	/**
	 * tid, type and title are saved by do_checkIsTop and read later by do_setTop, so they describe
	 * the entry from the most recent top check.
	 */
	private String tid;
	private String type;
	private String title;
	/**
	 * thId of the entry awaiting deletion; analysisDeleteResult drops every entry that carries
	 * this id.
	 */
	private int deleteId;
	/**
	 * When 2, the empty-list button also opens the publish menu after closing the activity; the
	 * default 1 only closes it.
	 */
	public int pType = 1;
	private PopupWindowWrap popuWindow;

	public MyPublishAdapter(JSONArray array, Context context, Activity activity) {
		this.array = array;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.activity = activity;
	}

	@Override
	public int getCount() {

		// Returns 1 for a null or empty array so that getView can draw the placeholder row.
		return array != null && array.length() > 0 ? array.length() : 1;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (array == null || array.length() < 1) {
			convertView = inflater.inflate(R.layout.layout_publish_empty_view,
					null);
			Button bt_publish = (Button) convertView
					.findViewById(R.id.bt_gopublish);
			bt_publish.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.finish();
					if (pType == 2) {
						Intent intent = new Intent(activity,
								PublishMenuActivity.class);
						activity.startActivity(intent);
					}
				}
			});
		} else {
			// The listener below closes over this entry and this holder, so each row's buttons act
			// on their own entry.
			final JSONObject object = array.optJSONObject(position);
			final HolderView holder = new HolderView();
			OnClickListener myListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					// Toggles the actions bar and swaps the arrow icon to match; any visibility
					// other than GONE or VISIBLE is left unchanged.
					case R.id.rl_view:
						if (View.GONE == holder.ll_actions.getVisibility()) {
							holder.ll_actions.setVisibility(View.VISIBLE);
							holder.showActions
									.setImageDrawable(context.getResources()
											.getDrawable(R.drawable.more_1));
						} else if (View.VISIBLE == holder.ll_actions
								.getVisibility()) {
							holder.ll_actions.setVisibility(View.GONE);
							holder.showActions
									.setImageDrawable(context.getResources()
											.getDrawable(R.drawable.go_to1));
						}
						break;
					// Topping runs in two steps: the checkIsTop request (reply as message 1), then
					// the SetTopActivity screen unless the reply code is 100.
					case R.id.tv_zd:
						if (isCheckFinish) {
							isCheckFinish = false;
							json = object;
							do_checkIsTop(object.optString("thId"),
									object.optString("thType"),
									object.optString("thName"));
						}
						break;
					case R.id.tv_xg:
						// Edit is not guarded by isCheckFinish; it opens the update screen
						// matching thType and passes the entry's thId, and an unknown thType does
						// nothing.
						if ("estj".equals(object.optString("thType"))) {
							Intent intent = new Intent(context,
									UpdateSecondHandActivity.class);
							intent.putExtra("thId", object.optString("thId"));
							activity.startActivity(intent);
						} else if ("lsg".equals(object.optString("thType"))) {
							Intent intent = new Intent(context,
									UpdateTemporaryActivity.class);
							intent.putExtra("thId", object.optString("thId"));
							activity.startActivity(intent);
						} else if ("cfcz".equals(object.optString("thType"))) {
							Intent intent = new Intent(context,
									UpdateRoomRentActivity.class);
							intent.putExtra("thId", object.optString("thId"));
							activity.startActivity(intent);
						} else if ("jjpt".equals(object.optString("thType"))) {
							Intent intent = new Intent(context,
									UpdateFurnishActivity.class);
							intent.putExtra("thId", object.optString("thId"));
							activity.startActivity(intent);
						} else if ("shxx".equals(object.optString("thType"))) {
							Intent intent = new Intent(context,
									UpdateDeliveryActivity.class);
							intent.putExtra("thId", object.optString("thId"));
							activity.startActivity(intent);
						}
						break;
					case R.id.tv_xj:
						do_XJ(object);
						break;
					case R.id.tv_sc:
						// do_delete clears isCheckFinish itself before showing the confirmation.
						if (isCheckFinish) {
							do_delete(object);
						}
						break;
					case R.id.tv_hfsj:
						do_HFSJ(object);

						break;
					default:
						break;
					}

				}
			};
			// thStatus 2 with online 1 means a live entry that gets the full action layout.
			// thStatus 2 with online 0 gets the offline layout. Any other row gets the plain
			// title-and-date layout, without actions.
			if ((object.optInt("thStatus") == 2)
					&& (object.optInt("online") == 1)) {
				convertView = inflater.inflate(
						R.layout.layout_pulish_item, null);
				holder.tv_zd = (TextView) convertView.findViewById(R.id.tv_zd);
				holder.tv_xg = (TextView) convertView.findViewById(R.id.tv_xg);
				holder.tv_xj = (TextView) convertView.findViewById(R.id.tv_xj);
				holder.tv_sc = (TextView) convertView.findViewById(R.id.tv_sc);
				holder.tv_yzd = (TextView) convertView.findViewById(R.id.tv_yzd);
				holder.tv_counts = (TextView) convertView.findViewById(R.id.tv_counts);
				// A nonzero thTop shows the topped label, while 0 writes a single space.
				if (object.optInt("thTop") == 0) {
					holder.tv_yzd.setText(" ");
				} else {
					holder.tv_yzd.setText("已置顶");
				}
				// optString returns the text "null" for a JSON null, which is shown here as a
				// count of 0.
				if (object.optString("thViewCount")==null||"null".equals(object.optString("thViewCount"))) {
					holder.tv_counts.setText("浏览次数：0人");
				}else {
					holder.tv_counts.setText("浏览次数："+object.optString("thViewCount")+"人");
				}
				holder.tv_zd.setOnClickListener(myListener);
				holder.tv_xg.setOnClickListener(myListener);
				holder.tv_xj.setOnClickListener(myListener);
				holder.tv_sc.setOnClickListener(myListener);
				convertView.setTag(holder);
			} else if ((object.optInt("thStatus") == 2)
					&& (object.optInt("online") == 0)) {
				convertView = inflater.inflate(
						R.layout.layout_pulished_item,null);
				holder.tv_hfsj = (TextView) convertView
						.findViewById(R.id.tv_hfsj);
				holder.tv_yxj = (TextView) convertView.findViewById(R.id.tv_yxj);
				holder.tv_hfsj.setOnClickListener(myListener);
			} else {
				convertView = inflater.inflate(
						R.layout.layout_pulish_examine_item, null);
			}
			holder.ll_actions = (LinearLayout) convertView
					.findViewById(R.id.ll_actions);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.showActions = (ImageView) convertView
					.findViewById(R.id.showActions);
			holder.rl_view = (RelativeLayout) convertView
					.findViewById(R.id.rl_view);
			// Only some layouts contain rl_view, so the toggle listener is attached only where the
			// view exists.
			if (holder.rl_view != null)
				holder.rl_view.setOnClickListener(myListener);
			holder.tv_title.setText(object.optString("thName"));
			holder.tv_date.setText(object.optString("thAddDate"));

			convertView.setTag(holder);

		}
		return convertView;
	}

	/**
	 * Locks the guarded actions and remembers the id, then asks for confirmation; the request
	 * itself is sent only from the confirm button.
	 */
	protected void do_delete(JSONObject object) {
		isCheckFinish = false;
		deleteId = object.optInt("thId");
		showConfirmPopuwindow(object.optString("thType"),object.optString("thId"));
	}

	protected void do_HFSJ(JSONObject item) {
		if (isCheckFinish) {
			isCheckFinish = false;
			json = item;
			String id = item.optString("thId");
			String type = item.optString("thType");
			// Maps thType to the numeric selectType sent to the server: lsg 1, shxx 2, estj 3,
			// cfcz 4, jjpt 5, and any other type 0. The same table is repeated in do_XJ,
			// do_checkIsTop and do_delete.
			int selectType = 0;
			if ("estj".equals(type)) {
				selectType = 3;
			} else if ("lsg".equals(type)) {
				selectType = 1;
			} else if ("cfcz".equals(type)) {
				selectType = 4;
			} else if ("jjpt".equals(type)) {
				selectType = 5;
			} else if ("shxx".equals(type)) {
				selectType = 2;
			}
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("type", "2");
			params.put("selectType", String.valueOf(selectType));
			params.put("id", id);
			// Operation 1 replies as message 4, and on success analysisHFSJOnLineResult sets
			// online to 1.
			params.put("operation", "1");
			AsyncHttpClientUtil.postJson(
					URLConfig.getTransPath("setOnLineState"), params, handler,
					4);
		}
	}

	protected void do_XJ(JSONObject item) {
		if (isCheckFinish) {
			isCheckFinish = false;
			json = item;
			String id = item.optString("thId");
			String type = item.optString("thType");
			int selectType = 0;
			if ("estj".equals(type)) {
				selectType = 3;
			} else if ("lsg".equals(type)) {
				selectType = 1;
			} else if ("cfcz".equals(type)) {
				selectType = 4;
			} else if ("jjpt".equals(type)) {
				selectType = 5;
			} else if ("shxx".equals(type)) {
				selectType = 2;
			}
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("type", "2");
			params.put("selectType", String.valueOf(selectType));
			params.put("id", id);
			// Operation 0 replies as message 2, and on success analysisXJOnLineResult sets online
			// to 0.
			params.put("operation", "0");
			AsyncHttpClientUtil.postJson(
					URLConfig.getTransPath("setOnLineState"), params, handler,
					2);
		}
	}

	/**
	 * Saves the entry's id, type and title for do_setTop, then posts checkIsTop, whose reply
	 * arrives as message 1. The caller has already cleared isCheckFinish.
	 */
	protected void do_checkIsTop(String tid, String type, String title) {
		this.tid = tid;
		this.title = title;
		this.type = type;
		int selectType = 0;
		if ("estj".equals(type)) {
			selectType = 3;
		} else if ("lsg".equals(type)) {
			selectType = 1;
		} else if ("cfcz".equals(type)) {
			selectType = 4;
		} else if ("jjpt".equals(type)) {
			selectType = 5;
		} else if ("shxx".equals(type)) {
			selectType = 2;
		}
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", "2");
		params.put("selectType", String.valueOf(selectType));
		params.put("id", tid);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkIsTop"),
				params, handler, 1);
	}

	protected void do_setTop() {
		// Opens the top-setting screen with the values saved by do_checkIsTop; the host activity
		// receives its result under request code 2.
		Intent intent = new Intent(activity, SetTopActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tid", tid);
		bundle.putString("type", type);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 2);
	}

	protected void analysisCheckResult(Bundle data) {
		try {
			// The flag is set before parsing, so even an unparsable reply unlocks the actions.
			// Code 100 only shows the server message, and any other code goes on to do_setTop.
			isCheckFinish = true;
			JSONObject result = new JSONObject(data.getString("response"));
			if (result.optInt("code") == 100) {
				ToastUtil.showShort(activity, result.optString("message"));
			} else {
				do_setTop();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisDeleteResult(Bundle data) {
		try {
			isCheckFinish = true;
			JSONObject json = new JSONObject(data.getString("response"));
			// On code 100 the array is rebuilt without any entry whose thId equals deleteId; for
			// example, ids [5, 7, 5] with deleteId 5 leave [7]. The server message is shown
			// whatever the code.
			if (json.optInt("code") == 100) {
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					if (deleteId != array.getJSONObject(i).optInt("thId")) {
						newArray.put(array.getJSONObject(i));
					}
				}
				array = newArray;
				notifyDataSetChanged();
			}
			ToastUtil.showShort(activity, json.optString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisHFSJOnLineResult(Bundle data) {
		isCheckFinish = true;
		try {
			JSONObject result = new JSONObject(data.getString("response"));
			// On code 100 the pending entry is marked online, so the next draw uses the live
			// layout with actions.
			if (result.optInt("code") == 100) {
				json.put("online", 1);
				notifyDataSetChanged();
			}
			ToastUtil.showShort(activity, result.optString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisSetTopResult() {
		// Message 3 carries no reply body; it marks the pending entry as topped and redraws, which
		// shows the topped label.
		isCheckFinish = true;
		try {
			json.put("thTop", 1);
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisXJOnLineResult(Bundle data) {
		isCheckFinish = true;
		try {
			JSONObject result = new JSONObject(data.getString("response"));
			// On code 100 the pending entry is marked offline, so it redraws with the offline
			// layout.
			if (result.optInt("code") == 100) {
				json.put("online", 0);
				notifyDataSetChanged();
			}
			ToastUtil.showShort(activity, result.optString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the views of whichever layout was inflated; fields that layout lacks stay null.
	 */
	public final class HolderView {
		public TextView tv_title;
		public TextView tv_date;
		public ImageView showActions;
		public LinearLayout ll_actions;
		public RelativeLayout rl_view;

		public TextView tv_zd;
		public TextView tv_yzd;
		public TextView tv_xg;
		public TextView tv_xj;
		public TextView tv_sc;

		public TextView tv_hfsj;
		public TextView tv_yxj;
		public TextView tv_counts;
	}

	/**
	 * Busy flag shared by the guarded actions: false from the moment a request or confirmation
	 * starts until its reply arrives or the confirmation is cancelled.
	 */
	private boolean isCheckFinish = true;
	/**
	 * Entry targeted by the pending online, offline or top request; it is updated in place on
	 * success.
	 */
	private JSONObject json;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the adapter; each what code maps to one reply handler.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisCheckResult(msg.getData());
				break;
			case 2:
				analysisXJOnLineResult(msg.getData());
				break;
			case 3:
				analysisSetTopResult();
				break;
			case 4:
				analysisHFSJOnLineResult(msg.getData());
				break;
			case 5:
				analysisDeleteResult(msg.getData());
				break;

			default:
				break;
			}
		}
	};

	public void showConfirmPopuwindow(final String type, final String id) {

		// Dims the activity window to alpha 0.7, then shows a centred confirmation popup sized 4/5
		// of the width by 1/6 of the height, for example 864 by 320 on a 1080 by 1920 display.
		WindowManager.LayoutParams params = MyPublishActivity.activity
				.getWindow().getAttributes();
		params.alpha = 0.7f;
		MyPublishActivity.activity.getWindow().setAttributes(params);

		View left_menu = LayoutInflater.from(context).inflate(
				R.layout.layout_confirm, null);
		WindowManager w = MyPublishActivity.activity.getWindowManager();
		int windowWidth = w.getDefaultDisplay().getWidth(); 
		int windowHeight = w.getDefaultDisplay().getHeight(); 

		popuWindow = new PopupWindowWrap(context, left_menu,
				MyPublishActivity.activity, handler, windowWidth * 4 / 5,
				windowHeight / 6);
		TextView confirm_tip = (TextView) left_menu
				.findViewById(R.id.confirm_tip);
		TextView yes = (TextView) left_menu.findViewById(R.id.yes);
		TextView no = (TextView) left_menu.findViewById(R.id.no);

		// Confirm dismisses the popup and sends the delete; isCheckFinish stays false until the
		// reply arrives as message 5.
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
				do_delete(type,id);
			}
		});

		// Cancel must reset isCheckFinish, because do_delete cleared it; otherwise every guarded
		// action would stay locked.
		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
				isCheckFinish = true;
			}
		});
		confirm_tip.setText("您确定要删除当前发布记录吗？");
		popuWindow.showAtLocation(MyPublishActivity.view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Posts deleteInfo for the confirmed entry; analysisDeleteResult then removes the entry by
	 * deleteId.
	 */
	private void do_delete(String type, String id) {
		int selectType = 0;
		if ("estj".equals(type)) {
			selectType = 3;
		} else if ("lsg".equals(type)) {
			selectType = 1;
		} else if ("cfcz".equals(type)) {
			selectType = 4;
		} else if ("jjpt".equals(type)) {
			selectType = 5;
		} else if ("shxx".equals(type)) {
			selectType = 2;
		}
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", "2");
		params.put("selectType", String.valueOf(selectType));
		params.put("id", id);
		AsyncHttpClientUtil.postJson(
				URLConfig.getTransPath("deleteInfo"), params,
				handler, 5);
	}
}
