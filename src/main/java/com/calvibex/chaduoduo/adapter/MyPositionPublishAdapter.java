/*
 * Backs the list of a publisher's posted jobs and drives the per-row actions: topping, editing,
 * taking offline, deleting and putting back online. getView picks one of three layouts from
 * thStatus and online, and a tap on the row shows or hides its action bar. Each network action
 * posts a request with handler as its target and a distinct message code. handleMessage sends each
 * code to its result method, which may update the row held in item or rebuild array, and then
 * redraws. The isCheckFinish flag blocks a second action while a request or the delete
 * confirmation is pending.
 */
package com.calvibex.chaduoduo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.activity.MyPositionPublishActivity;
import com.calvibex.chaduoduo.activity.PositionPublishActivity;
import com.calvibex.chaduoduo.activity.SetTopActivity;
import com.calvibex.chaduoduo.activity.UpdatePositionPublishActivity;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPositionPublishAdapter extends BaseAdapter {
	public JSONArray array;
	public Context context;
	public LayoutInflater inflater;
	private PopupWindowWrap popuWindow;
	public Activity activity;
	/**
	 * tid and title are kept from the top check so do_setTop can pass them on after the reply.
	 */
	private String tid;
	private String title;
	/**
	 * Row whose reply is pending for the top, offline or online actions; the result methods write
	 * into it, so the visible row changes after notifyDataSetChanged.
	 */
	private JSONObject item;
	/**
	 * thId of the row awaiting deletion, captured before the confirmation opens and used to filter
	 * the array once the server agrees.
	 */
	private int deleteId;
	/**
	 * Set false when an action starts; taps on tv_zd, tv_xj, tv_sc and tv_hfsj are ignored until
	 * it is true again, which happens on any reply or when the confirmation is declined.
	 */
	private boolean isCheckFinish = true;

	public MyPositionPublishAdapter(JSONArray array, Context context,
			Activity activity) {
		this.array = array;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return (array != null && array.length() > 0) ? array.length() : 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// getItemId returns 0 for every position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (array != null && array.length() >= 1) {
			final JSONObject object = array.optJSONObject(position);
			// A new holder and a freshly inflated view are made on every call, so convertView is
			// never reused here, and the listener's closure always refers to this call's object
			// and holder.
			final HolderView holder = new HolderView();
			View.OnClickListener myListener = new View.OnClickListener() {

				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.tv_zd:
						// tv_zd first asks the server whether the job can be topped; the reply, as
						// message 1, decides whether SetTopActivity opens.
						if (isCheckFinish) {
							isCheckFinish = false;
							item = object;
							do_checkIsTop(object.optString("thId"),
									object.optString("thType"),
									object.optString("thName"));
						}
						break;
					case R.id.tv_xg:
						Intent intent = new Intent(context,
								UpdatePositionPublishActivity.class);
						// Editing needs no server round trip, so it skips the flag.
						intent.putExtra("thId", object.optString("thId"));
						activity.startActivity(intent);
						break;
					case R.id.tv_xj:
						if (isCheckFinish) {
							isCheckFinish = false;
							item = object;
							do_xj(object.optString("thId"));
						}
						break;
					case R.id.tv_sc:
						if (isCheckFinish) {
							// tv_sc does not clear the flag itself; do_delete does, before showing
							// the confirmation.
							do_delete(object);
						}
						break;
					case R.id.tv_hfsj:
						if (isCheckFinish) {
							isCheckFinish = false;
							item = object;
							do_hfsj(object.optString("thId"));
						}
						break;
					case R.id.rl_view:
						// Tapping the row toggles the action bar and swaps the arrow icon.
						if (View.GONE == holder.ll_actions.getVisibility()) {
							holder.ll_actions.setVisibility(View.VISIBLE);
							holder.showActions.setImageDrawable(context
									.getResources()
									.getDrawable(R.drawable.more_1));
						} else if (holder.ll_actions.getVisibility() == View.VISIBLE) {
							holder.ll_actions.setVisibility(View.GONE);
							holder.showActions.setImageDrawable(context
									.getResources()
									.getDrawable(R.drawable.go_to1));
						}
						break;

					default:
						break;
					}
				}
			};
			// Rows with thStatus 2 get the online or the offline layout; any other row gets the
			// plain title-and-date layout, without actions.
			if ((object.optInt("thStatus") == 2)
					&& object.optBoolean("online")) {
				convertView = inflater.inflate(R.layout.layout_pulish_item, null);
				holder.tv_zd = (TextView) convertView.findViewById(R.id.tv_zd);
				holder.tv_xg = (TextView) convertView.findViewById(R.id.tv_xg);
				holder.tv_xj = (TextView) convertView.findViewById(R.id.tv_xj);
				holder.tv_sc = (TextView) convertView.findViewById(R.id.tv_sc);
				holder.tv_yzd = (TextView) convertView.findViewById(R.id.tv_yzd);
				holder.tv_counts = (TextView) convertView.findViewById(R.id.tv_counts);

				// optBoolean also accepts the text "true", which is how analysisSetTopResult
				// stores thTop.
				if (!object.optBoolean("thTop")) {
					holder.tv_yzd.setText(" ");
				} else {
					holder.tv_yzd.setText("已置顶");
				}

				// optString never returns null; a JSON null comes back as the text "null", so
				// {"thViewCount":null} shows 0 viewers.
				if (object.optString("thViewCount") == null
						|| ("null").equals(object.optString("thViewCount"))) {
					holder.tv_counts
							.setText("浏览次数：" + 0
									+ "人");
				} else {
					holder.tv_counts
							.setText("浏览次数："
									+ object.optString("thViewCount")
									+ "人");
				}
				holder.tv_zd.setOnClickListener(myListener);
				holder.tv_xg.setOnClickListener(myListener);
				holder.tv_xj.setOnClickListener(myListener);
				holder.tv_sc.setOnClickListener(myListener);
				convertView.setTag(holder);
			} else if ((object.optInt("thStatus") == 2)
					&& !object.optBoolean("online")) {
				convertView = inflater.inflate(R.layout.layout_pulished_item, null);
				holder.tv_hfsj = (TextView) convertView.findViewById(R.id.tv_hfsj);
				holder.tv_yxj = (TextView) convertView.findViewById(R.id.tv_yxj);
				holder.tv_hfsj.setOnClickListener(myListener);
			} else {
				convertView = inflater.inflate(R.layout.layout_pulish_examine_item, null);
			}

			// These IDs are looked up whatever branch inflated the view; the plain layout has
			// only the title and the date.
			holder.rl_view = (RelativeLayout) convertView.findViewById(R.id.rl_view);
			holder.ll_actions = (LinearLayout) convertView
					.findViewById(R.id.ll_actions);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.showActions = (ImageView) convertView
					.findViewById(R.id.showActions);

			// Only rl_view is guarded; ll_actions and showActions are used only from its click, so
			// a layout without rl_view never reaches them.
			if (holder.rl_view != null)
				holder.rl_view.setOnClickListener(myListener);

			holder.tv_title.setText(object.optString("thName"));
			holder.tv_date.setText(object.optString("thAddDate"));

			convertView.setTag(holder);
		} else {
			// The publish button finishes the current activity before starting the publish screen.
			convertView = inflater.inflate(R.layout.layout_publish_empty_view, null);
			Button bt_publish = (Button) convertView.findViewById(R.id.bt_gopublish);
			bt_publish.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.finish();
					Intent intent = new Intent(activity,
							PositionPublishActivity.class);
					activity.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	public final class HolderView {
		public TextView tv_title;
		public TextView tv_date;
		public TextView tv_hfsj;
		public TextView tv_yxj;
		public LinearLayout ll_actions;
		public RelativeLayout rl_view;
		public ImageView showActions;
		public TextView tv_zd;
		public TextView tv_xg;
		public TextView tv_xj;
		public TextView tv_sc;
		public TextView tv_yzd;
		public TextView tv_counts;
	}

	/**
	 * The row's thId is stored for the result filter, and the flag stays false until the dialog is
	 * answered or a reply arrives.
	 */
	protected void do_delete(JSONObject object) {
		isCheckFinish = false;
		deleteId = object.optInt("thId");
		showConfirmPopuwindow(object.optString("thType"),
				object.optString("thId"));

	}

	/**
	 * operation 1 asks setOnLineState to put the job online, with the reply as message 4; do_xj
	 * below sends operation 0 and gets message 3.
	 */
	protected void do_hfsj(String id) {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", "1");
		params.put("selectType", "-1");
		params.put("id", id);
		params.put("operation", "1");
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("setOnLineState"),
				params, handler, 4);

	}

	protected void do_xj(String id) {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", "1");
		params.put("selectType", "-1");
		params.put("id", id);
		params.put("operation", "0");
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("setOnLineState"),
				params, handler, 3);
	}

	protected void do_checkIsTop(String tid, String type, String title) {
		this.tid = tid;
		this.title = title;
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", "1");
		params.put("selectType", "-1");
		params.put("id", tid);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkIsTop"),
				params, handler, 1);

	}

	protected void analysisDeleteResult(Bundle data) {
		try {
			isCheckFinish = true;
			JSONObject result = new JSONObject(data.getString("response"));
			// Code 100 means success: the list is rebuilt without rows matching deleteId, so thIds
			// 3, 7, 9 with deleteId 7 leave 3 and 9. Any other code only shows the server's
			// message.
			if (result.optInt("code") == 100) {
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					if (deleteId != array.getJSONObject(i).optInt("thId")) {
						newArray.put(array.getJSONObject(i));
					}
				}
				array = newArray;
				this.notifyDataSetChanged();

			}
			ToastUtil.showShort(activity, result.optString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void do_setTop() {
		Intent intent = new Intent(activity, SetTopActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tid", tid);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		// The result is delivered to activity's onActivityResult under request code 1, not to this
		// adapter.
		activity.startActivityForResult(intent, 1);
	}

	protected void analysisHFSJResult(Bundle data) {
		try {
			isCheckFinish = true;
			JSONObject result = new JSONObject(data.getString("response"));
			if (result.optInt("code") == 100) {
				// The text "true" is stored; optBoolean reads it back as true, so the next getView
				// moves this row to the online layout.
				item.put("online", "true");
				this.notifyDataSetChanged();
			}
			ToastUtil.showShort(activity, result.optString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisXJResult(Bundle data) {
		try {
			isCheckFinish = true;
			JSONObject result = new JSONObject(data.getString("response"));
			if (result.optInt("code") == 100) {
				item.put("online", "false");
				this.notifyDataSetChanged();
			}
			ToastUtil.showShort(activity, result.optString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisCheckResult(Bundle data) {

		try {
			isCheckFinish = true;
			JSONObject result = new JSONObject(data.getString("response"));
			// Code 100 only shows the server's message; any other code, including a reply without
			// a code where optInt gives 0, opens SetTopActivity with the saved tid and title.
			if (result.optInt("code") == 100) {
				ToastUtil.showShort(activity, result.optString("message"));
			} else {
				do_setTop();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisSetTopResult() {
		try {
			// Message 2 carries no reply body; it only marks item as topped, so its row shows 已置顶
			// after the redraw.
			item.put("thTop", "true");
			this.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showConfirmPopuwindow(final String type, final String id) {

		WindowManager.LayoutParams params = MyPositionPublishActivity.activity
				.getWindow().getAttributes();
		// The activity's window is dimmed to 70% opacity behind the confirmation.
		params.alpha = 0.7f;
		MyPositionPublishActivity.activity.getWindow().setAttributes(params);
		// 加载弹出菜单布局
		View left_menu = LayoutInflater.from(context).inflate(
				R.layout.layout_confirm, null);
		WindowManager w = MyPositionPublishActivity.activity
				.getWindowManager();
		int windowWidth = w.getDefaultDisplay().getWidth();
		int windowHeight = w.getDefaultDisplay().getHeight();
		// The popup is four fifths of the screen wide and one sixth tall, so a 1080 by 1920
		// display gives 864 by 320 pixels; PopupWindowWrap also receives handler.
		popuWindow = new PopupWindowWrap(context, left_menu,
				MyPositionPublishActivity.activity, handler,
				windowWidth * 4 / 5, windowHeight / 6);
		// 获取菜单布局和用户子控件对象
		TextView confirm_tip = (TextView) left_menu
				.findViewById(R.id.confirm_tip);
		TextView yes = (TextView) left_menu.findViewById(R.id.yes);
		TextView no = (TextView) left_menu.findViewById(R.id.no);

		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
				// Confirming sends the delete request; declining below only clears the flag and
				// leaves the list as it was.
				do_delete(type, id);
			}
		});

		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
				isCheckFinish = true;
			}
		});

		confirm_tip.setText("您确定要删除当前发布记录吗？！");

		popuWindow.showAtLocation(MyPositionPublishActivity.view,
				Gravity.CENTER, 0, 0);
	}
	 // 删除动作
	private void do_delete(String type ,String id)
	{
		int selectType = 0;
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", "1");
		// selectType is always 0 for deletion, while the other requests send -1; the reply arrives
		// as message 5.
		params.put("selectType",selectType+"");
		params.put("id",id);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("deleteInfo"), params, handler,5);
	}

	public Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// The flag is cleared before dispatch, so any reply, whatever its code, unblocks the
			// next action.
			isCheckFinish = true;
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case 1:
				analysisCheckResult(msg.getData());
				break;
			case 2:
				analysisSetTopResult();
				break;
			case 3:
				analysisXJResult(msg.getData());
				break;
			case 4:
				analysisHFSJResult(msg.getData());
				break;
			case 5:
				analysisDeleteResult(msg.getData());
				break;
			}
		}
	};

}
