/*
 * Lists publish records from a JSON array and lets the user edit or delete each one, falling back
 * to a single empty view with a publish button when there are none. Tapping a row's title area
 * shows or hides its actions. Edit opens UpdatePositionPublishActivity with the record's thId.
 * Delete runs through a confirmation popup, then a deleteInfo request, then the handler, which
 * takes the response as message 5 and drops the matching records from array. The fields
 * isCheckFinish and deleteId are shared across these steps and hold the state of the delete in
 * progress.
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
import com.calvibex.chaduoduo.activity.UpdatePositionPublishActivity;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPositionPublishExamineFailAdapter extends BaseAdapter{
		public Context context;
		public LayoutInflater inflater;
		public JSONArray array;
		public Activity activity;
		/**
		 * Holds the latest confirmation popup so its yes and no listeners can dismiss it.
		 */
		private PopupWindowWrap popuWindow;
		
		public MyPositionPublishExamineFailAdapter(JSONArray array, Context context, Activity activity) {
			this.array = array;
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.activity = activity;
			
		}

		@Override
		public int getCount() {
			// Null or empty arrays report one item so the empty view has a slot; 4 records give 4,
			// none give 1.
			return (array != null && array.length() > 0) ? array.length():1 ;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (array != null && array.length() >= 1) {
				final JSONObject object = array.optJSONObject(position);
				HolderView holder = null;
				// a recycled placeholder has no holder and is inflated afresh
				if (convertView == null || convertView.getTag() == null) {
					// One listener is built per inflated row and reads newHolder.object at click
					// time, so it acts on whatever record the row shows then.
					final HolderView newHolder = new HolderView();
					View.OnClickListener myListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = null;
							switch (v.getId()) {
							case R.id.rl_view:
								// Toggles the action bar between GONE and VISIBLE and swaps the
								// arrow icon to match; other visibility states are left as they
								// are.
								if (View.GONE == newHolder.ll_actions.getVisibility()) {
									newHolder.ll_actions.setVisibility(View.VISIBLE);
									newHolder.showActions.setImageDrawable(context.getResources().getDrawable(R.drawable.more_1));
								} else if (newHolder.ll_actions.getVisibility() == View.VISIBLE) {
									newHolder.ll_actions.setVisibility(View.GONE);
									newHolder.showActions.setImageDrawable(context.getResources().getDrawable(R.drawable.go_to1));
								}
								break;
							case R.id.tv_xg:
								intent = new Intent(context, UpdatePositionPublishActivity.class);
								intent.putExtra("thId", newHolder.object.optString("thId"));
								activity.startActivity(intent);
								break;
							case R.id.tv_sc:
								// While a confirmation or request is pending the flag is false,
								// and further delete taps are ignored.
								if(isCheckFinish)
								do_delete(newHolder.object);
								break;
							default:
								break;
							}

						}
					};
					convertView = inflater.inflate(R.layout.layout_pulish_examine_fail_item, null);
					newHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					newHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

					newHolder.showActions = (ImageView) convertView.findViewById(R.id.showActions);
					newHolder.ll_actions = (LinearLayout) convertView.findViewById(R.id.ll_actions);
					newHolder.tv_sc = (TextView) convertView.findViewById(R.id.tv_sc);
					newHolder.tv_xg = (TextView) convertView.findViewById(R.id.tv_xg);

					newHolder.rl_view = (RelativeLayout) convertView.findViewById(R.id.rl_view);

					// A single listener serves all three views and picks its action by view id.
					newHolder.rl_view.setOnClickListener(myListener);
					newHolder.tv_sc.setOnClickListener(myListener);
					newHolder.tv_xg.setOnClickListener(myListener);
					holder = newHolder;
				} else {
					holder = (HolderView) convertView.getTag();
				}

				// the listeners act on the row bound now, also when the view is recycled
				holder.object = object;
				holder.tv_title.setText(object.optString("thName"));
				holder.tv_date.setText(object.optString("thAddDate"));
				convertView.setTag(holder);

				view = convertView;

			} else {
				view = inflater.inflate(R.layout.layout_publish_empty_view, null);
				Button bt_publish = (Button) view.findViewById(R.id.bt_gopublish);
				bt_publish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.finish();
						Intent intent = new Intent(activity, PositionPublishActivity.class);
						activity.startActivity(intent);
					}
				});
			}
			return view;

		}

		/**
		 * object gives the row's listener the record it is bound to.
		 */
		public final class HolderView {

			public TextView tv_title, tv_date, tv_sc, tv_xg;
			public LinearLayout ll_actions;
			public RelativeLayout rl_view;

			public ImageView showActions;
			public JSONObject object;

		}
		//-----------------------------------删除指定的职业---------------------------------------------
		private boolean isCheckFinish = true;
		/**
		 * The deleted record's thId as an int, kept until the response arrives so the matching
		 * entries can be filtered out.
		 */
		private int deleteId;
		/**
		 * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
		 * responses run there.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				// 5 is the code passed to postJson in do_delete(String, String).
				case 5:
					analysisDeleteResult(msg.getData());
					break;
				}
			}
		};
		protected void do_delete(JSONObject object) {
			isCheckFinish = false;
			deleteId = object.optInt("thId");
			// Only opens the confirmation; nothing is sent until the user taps yes.
			showConfirmPopuwindow(object.optString("thType"),object.optString("thId"));
			
		}

		public void showConfirmPopuwindow(final String type, final String id) {
			// Dims the host window to alpha 0.7 behind the popup, using
			// MyPositionPublishActivity's static activity and view.
			WindowManager.LayoutParams params = MyPositionPublishActivity.activity.getWindow().getAttributes();
			params.alpha = 0.7f;
			MyPositionPublishActivity.activity.getWindow().setAttributes(params);
			
			View left_menu = LayoutInflater.from(context).inflate(R.layout.layout_confirm, null);
			WindowManager w = MyPositionPublishActivity.activity.getWindowManager();
			int windowWidth = w.getDefaultDisplay().getWidth();
			int windowHeight = w.getDefaultDisplay().getHeight();

			// The popup is 4/5 of the screen width and 1/6 of its height; a 1080x1920 screen gives
			// 864x320.
			popuWindow = new PopupWindowWrap(context, left_menu, MyPositionPublishActivity.activity, handler, windowWidth * 4 / 5, windowHeight / 6);
			
			TextView confirm_tip = (TextView) left_menu.findViewById(R.id.confirm_tip);
			TextView yes = (TextView) left_menu.findViewById(R.id.yes);
			TextView no = (TextView) left_menu.findViewById(R.id.no);
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popuWindow.dismiss();
					// isCheckFinish stays false here until analysisDeleteResult runs.
					do_delete(type,id);
				}
			});
			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popuWindow.dismiss();
					isCheckFinish = true;
				}
			});
			confirm_tip.setText("您确定要删除当前发布记录吗？！");
			popuWindow.showAtLocation(MyPositionPublishActivity.view, Gravity.CENTER, 0, 0);
		}
		private void do_delete(final String type, final String id) {
			// The request sends fixed type "1" and selectType "0", plus the record's id as a
			// string.
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("type", "1");
			params.put("selectType", 0 + "");
			params.put("id", id);
			// The response comes back to the handler as message 5 with the body under "response".
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("deleteInfo"), params, handler, 5);
		}
		
		protected void analysisDeleteResult(Bundle data) {
			try {
				// The flag is reset before parsing, so a malformed response still lets later
				// deletes go ahead.
				isCheckFinish = true;
				JSONObject  result = new JSONObject(data.getString("response"));
				// Only code 100 changes the list; any other code just shows the server message.
				if(result.optInt("code")  == 100){
					JSONArray newArray  = new JSONArray();
					// Every entry whose thId equals deleteId is dropped, duplicates included:
					// thIds [4,7,9] with deleteId 7 leave [4,9]; if nothing is left, getCount
					// gives 1 and the empty view appears.
					for(int i = 0 ; i <array.length() ; i ++){
						if(deleteId != array.getJSONObject(i).optInt("thId")){
							newArray.put(array.getJSONObject(i));
						}
					}
					array = newArray;
					notifyDataSetChanged();
				}
				ToastUtil.showShort(activity, result.optString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
