/*
 * Lists a user's posts that failed review from a JSONArray, and shows one placeholder row with a
 * publish button when the array is null or empty. Tapping a row opens or closes its action panel.
 * Its edit action starts the update screen that matches the post's thType, and its delete action
 * opens a confirm popup. Confirming posts a delete request whose reply comes back through handler
 * as message 5. analysisDeleteResult then drops the rows whose thId equals deleteId and refreshes
 * the list, so deleteId carries the target from the delete tap until the reply is parsed.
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

/**
 * 我的发布 --- 审核失败
 */
public class MyPublishExamineFailAdapter extends BaseAdapter {
	
	/**
	 * Rows come from this array. analysisDeleteResult replaces it with a filtered copy, so a
	 * reference taken earlier no longer matches the adapter's data.
	 */
	public JSONArray array;
	public Context context;
	public LayoutInflater inflater;
	/**
	 * Read only by the empty-view button. A value of 2 opens PublishMenuActivity after finishing
	 * the activity; the default of 1 only finishes it.
	 */
	public int pType = 1;
	public Activity activity;
    private PopupWindowWrap popuWindow;
	
	private boolean isCheckFinish = true;
	
	/**
	 * thId of the post chosen for deletion. It is set through optInt when delete is tapped and
	 * compared with each row's thId when the reply is parsed.
	 */
	private int deleteId;

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the adapter. The value
	 * 5 matches the message code passed to postJson in do_delete; other codes are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				analysisDeleteResult(msg.getData());
				break;
			}
		}
	};
	
	public MyPublishExamineFailAdapter(JSONArray array, Context context, Activity activity){
		this.array = array;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null or empty array still yields one row, which getView draws as the placeholder.
		return array != null && array.length() > 0 ? array.length() : 1;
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
	public View getView(final int position, View convert, ViewGroup parent) {
		
		// Uses the same test as getCount, so this branch fills real rows and the else branch draws
		// the single no-data row.
		if(array != null && array.length() >= 1){
			final JSONObject object = array.optJSONObject(position);
			HolderView holder;
			
			// The listener and holder are created only when a new row is inflated (also for a
			// recycled placeholder, which has no holder). The holder is stored as the tag at the
			// end of this branch for later reuse.
			if(convert == null || convert.getTag() == null){
				
				final HolderView holdere = new HolderView();
				
				final OnClickListener myListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// the post the row shows now: a recycled row keeps the listener made for its first post
						JSONObject object = holdere.object;
						switch(v.getId()){
						case R.id.rl_view:
							// Toggles the panel between GONE and VISIBLE and swaps the arrow icon
							// to match. An INVISIBLE panel matches neither branch and stays as it
							// is.
							if(View.GONE == holdere.ll_actions.getVisibility()){
								holdere.ll_actions.setVisibility(View.VISIBLE);
								holdere.showActions.setImageDrawable(context.getResources().getDrawable(R.drawable.more_1));
							}else if(holdere.ll_actions.getVisibility() == View.VISIBLE){
								holdere.ll_actions.setVisibility(View.GONE);
								holdere.showActions.setImageDrawable(context.getResources().getDrawable(R.drawable.go_to1));
							}
							break;
						case R.id.tv_xg:
							// Only five thType values open an edit screen, and each receives thId
							// as a string extra. Any other type makes the tap do nothing.
							if("estj".equals(object.optString("thType"))){
								Intent intent = new Intent(context, UpdateSecondHandActivity.class);
								intent.putExtra("thId", object.optString("thId"));
								activity.startActivity(intent);
							}else if("lsg".equals(object.optString("thType"))){
								Intent intent = new Intent(context, UpdateTemporaryActivity.class);
								intent.putExtra("thId", object.optString("thId"));
								activity.startActivity(intent);
							}else if("cfcz".equals(object.optString("thType"))){
								Intent intent = new Intent(context, UpdateRoomRentActivity.class);
								intent.putExtra("thId", object.optString("thId"));
								activity.startActivity(intent);
							}else if("jjpt".equals(object.optString("thType"))){
								Intent intent = new Intent(context, UpdateFurnishActivity.class);
								intent.putExtra("thId", object.optString("thId"));
								activity.startActivity(intent);
							}else if("shxx".equals(object.optString("thType"))){
								Intent intent = new Intent(context, UpdateDeliveryActivity.class);
								intent.putExtra("thId", object.optString("thId"));
								activity.startActivity(intent);
							}
							break;
						case R.id.tv_sc:
							isCheckFinish = false;
							// The id is kept as an int for matching in analysisDeleteResult, while
							// the popup and the request receive it as a string.
							deleteId = object.optInt("thId");
							showConfirmPopuwindow(object.optString("thType"), object.optString("thId"));
							break;
						}
						
					}
				};
				
				// Inflated without a parent, so the inflater does not apply layout params from the
				// row's root element.
				convert = inflater.inflate(R.layout.layout_pulish_examine_fail_item, null);
				holdere.tv_title = (TextView)convert.findViewById(R.id.tv_title);
				holdere.tv_date = (TextView)convert.findViewById(R.id.tv_date);
				holdere.showActions = (ImageView)convert.findViewById(R.id.showActions);
				holdere.ll_actions = (LinearLayout)convert.findViewById(R.id.ll_actions);
				holdere.rl_view = (RelativeLayout)convert.findViewById(R.id.rl_view);
				holdere.tv_sc = (TextView)convert.findViewById(R.id.tv_sc);
				holdere.tv_xg = (TextView)convert.findViewById(R.id.tv_xg);
				
				holdere.rl_view.setOnClickListener(myListener);
				holdere.tv_sc.setOnClickListener(myListener);
				holdere.tv_xg.setOnClickListener(myListener);
				holder = holdere;
				
			}else{
				holder = (HolderView) convert.getTag();
			}
			
			holder.object = object;
			holder.tv_title.setText(object.optString("thName"));
			holder.tv_date.setText(object.optString("thAddDate"));
			
			// Setting the tag on every bind keeps the holder reachable when the row is recycled. A
			// row without a tag is rebuilt above.
			convert.setTag(holder);
				
		}else{
			// The placeholder is inflated fresh on each call and never tagged.
			convert = inflater.inflate(R.layout.layout_publish_empty_view, null);
			Button bt_publish = (Button) convert.findViewById(R.id.bt_gopublish);
			bt_publish.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 关闭当前页面，必要时进入选择发布界面
					activity.finish();
					if(pType == 2){
						Intent intent = new Intent(activity, PublishMenuActivity.class);
						activity.startActivity(intent);
					}
				}
			});
		}
		
		return convert;
	}
	
	public final class HolderView{
		public JSONObject object;
		public TextView tv_title;
		public TextView tv_date;
		public ImageView showActions;
		public LinearLayout ll_actions;
		public TextView tv_sc;
		public TextView tv_xg;
		public RelativeLayout rl_view;
	}
	
    @SuppressWarnings("deprecation")
	public void showConfirmPopuwindow(final String type, final String id) {
		// Dims the MyPublishActivity window to 70% opacity behind the popup. This relies on the
		// static MyPublishActivity.activity and MyPublishActivity.view being set.
		WindowManager.LayoutParams params = MyPublishActivity.activity.getWindow().getAttributes();
		params.alpha = 0.7f;
		MyPublishActivity.activity.getWindow().setAttributes(params);
		View left_menu = LayoutInflater.from(context).inflate(R.layout.layout_confirm, null);
		WindowManager w = (MyPublishActivity.activity).getWindowManager();
		int windowWidth = w.getDefaultDisplay().getWidth();
		int windowHeight = w.getDefaultDisplay().getHeight();
		// The popup is four fifths of the screen wide and one sixth high. For example, a 1080 by
		// 1920 display gives 864 by 320 pixels, and integer division drops any remainder.
		popuWindow = new PopupWindowWrap(context, left_menu, MyPublishActivity.activity, handler, windowWidth * 4 / 5, windowHeight / 6);
		  TextView confirm_tip = (TextView) left_menu.findViewById(R.id.confirm_tip);
		  TextView yes = (TextView) left_menu.findViewById(R.id.yes);
		  TextView no = (TextView) left_menu.findViewById(R.id.no);
		  yes.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 删除
					popuWindow.dismiss();
					// The popup is dismissed before the request is sent, so it does not wait for
					// the reply.
					do_delete(type, id);
				}
			});
			
			no.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popuWindow.dismiss();
					// 取消
					isCheckFinish = true;
				}
			});
			
			confirm_tip.setText("您确定要删除当前发布记录吗？！");
	    
		popuWindow.showAtLocation(MyPublishActivity.view, Gravity.CENTER, 0, 0);
	}
    
    private void do_delete(String type, String id) {
    	// Maps thType to a numeric selectType: estj 3, lsg 1, cfcz 4, jjpt 5, shxx 2. An unknown
    	// type sends 0.
    	int selectType = 0;
    	if("estj".equals(type)){
    		selectType = 3;
    	}else if("lsg".equals(type)){
    		selectType = 1;
    	}else if("cfcz".equals(type)){
    		selectType = 4;
    	}else if("jjpt".equals(type)){
    		selectType = 5;
    	}else if("shxx".equals(type)){
    		selectType = 2;
    	}
    	RequestParams params = new RequestParams();
    	params.put("key", URLConfig.KEY);
    	params.put("code", URLConfig.CODE);
    	params.put("type", "2");
    	params.put("selectType", String.valueOf(selectType));
		params.put("id", id);
		// The reply reaches handler with what set to 5, which routes it to analysisDeleteResult.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("deleteInfo"), params, handler, 5);
	}
    
	protected void analysisDeleteResult(Bundle data) {
		try {
			isCheckFinish = true;
			JSONObject result = new JSONObject(data.getString("response"));
			// Only a code of 100 removes rows. The server's message is toasted on either outcome,
			// while a response that fails to parse is only logged and shows no toast.
			if(result.optInt("code") == 100){
				
				JSONArray newArray = new JSONArray();
				
				for(int i=0; i<array.length(); i++){
					// Every row whose thId equals deleteId is dropped. For example, rows with thId
					// 7, 9 and 7 and a deleteId of 7 leave only 9. A row lacking thId reads as 0
					// through optInt.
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
