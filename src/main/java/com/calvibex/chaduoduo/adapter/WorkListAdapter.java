/*
 * Lists job postings from a JSONArray in one fixed layout and lets the signed-in member mark each
 * one as a favourite. The member id is read once from application storage at construction, and a
 * row counts as favourited when the item's own tmId equals it. Tapping the icon flips the icon,
 * its tag and the item's tmId, then posts tmId and tpiId to jobCollect. The reply reaches handler
 * under what 2, and its message is shown as a toast. A null or empty array shows a single
 * empty-tip row.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkListAdapter extends BaseAdapter{
	private JSONArray jsonArray;
	private  Context context;
	private LayoutInflater listContainer;  
	/**
	 * Read once in the constructor and null when nobody is signed in; this adapter does not see a
	 * later sign-in.
	 */
	private String tmId = null;
	
	public final class ListItemView{
		public TextView tbDesp;// 企业名称
		public ImageView tbIsAuth;// 是否认证
		public TextView tptName;// 职位名称
		public TextView tpiAddDate; // 距今多久
		public TextView tpiSalaryLevel;// 薪水
		public TextView tbName;// 公司名称
		public TextView tpiExperience;// 经验
		public ImageView tpiIsCollected;// 是否是收藏
		public TextView tpiPersons;// 招聘人数
	}
	
	public WorkListAdapter(JSONArray jsonArray, Context context){
		this.jsonArray = jsonArray;
		this.context = context;
		listContainer = LayoutInflater.from(context);
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
	}
	
	@Override
	public int getCount() {
		if(jsonArray != null && jsonArray.length() > 0)
			return jsonArray.length();
		// An empty or null array counts as one row so the empty tip is shown.
		return 1;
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
		ListItemView listItemView = null;
		if( jsonArray!=null && jsonArray.length() >= 1){
			// optJSONObject gives null when the element at this position is not a JSON object.
			JSONObject item = jsonArray.optJSONObject(position);
			try {
				// Only a null convertView is inflated; any other convertView is taken to carry a
				// ListItemView in its tag.
				if(convertView == null){
					convertView = listContainer.inflate(R.layout.layout_works_list_item, null);
					listItemView = new ListItemView();
					listItemView.tbDesp = (TextView) convertView.findViewById(R.id.tbDesp);
					listItemView.tbIsAuth = (ImageView) convertView.findViewById(R.id.tbIsAuth);
					listItemView.tptName = (TextView) convertView.findViewById(R.id.tptName);
					listItemView.tpiAddDate = (TextView) convertView.findViewById(R.id.tpiAddDate);
					listItemView.tpiSalaryLevel = (TextView) convertView.findViewById(R.id.tpiSalaryLevel);
					listItemView.tbName = (TextView) convertView.findViewById(R.id.tbName);
					listItemView.tpiExperience = (TextView) convertView.findViewById(R.id.tpiExperience);
					listItemView.tpiIsCollected = (ImageView) convertView.findViewById(R.id.tpiIsCollected);
					listItemView.tpiPersons = (TextView) convertView.findViewById(R.id.tpiPersons);
					convertView.setTag(listItemView);
				}else{
					listItemView = (ListItemView) convertView.getTag();
				}
				Log.e("error", item.toString());
				// item.get throws JSONException for a missing key, which skips the remaining
				// fields of this row.
				listItemView.tbDesp.setText(item.get("tbDesp").toString());
				listItemView.tptName.setText(item.get("tptName").toString());
				listItemView.tpiAddDate.setText(item.get("tpiAddDate").toString());
				listItemView.tpiPersons.setText("招聘" + item.get("tpiPersons").toString() + "人");
				listItemView.tpiExperience.setText(item.get("tpiExperience").toString());
				// An auth value of 1 shows yzz; a missing key or any other value shows wrz.
				if(item.optInt("tbIsAuth", 0) == 1){
					listItemView.tbIsAuth.setImageDrawable(context.getResources().getDrawable(R.drawable.yzz));
				}else{
					listItemView.tbIsAuth.setImageDrawable(context.getResources().getDrawable(R.drawable.wrz));
				}
				// The tag records the state for the click listener: 2 means favourited, 1 means
				// not.
				if(item.optString("tmId") != null && item.optString("tmId").equals(tmId)){
					listItemView.tpiIsCollected.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc));
					listItemView.tpiIsCollected.setTag(2);
				}else{
					listItemView.tpiIsCollected.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc1));
					listItemView.tpiIsCollected.setTag(1);
				}
				listItemView.tpiSalaryLevel.setText(item.get("tpiSalaryLevel").toString());
				listItemView.tbName.setText(item.get("tbName").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The item lives in jsonArray, so the put and remove below change the stored record,
			// and a later rebind of this position shows the toggled state.
			final JSONObject itemObject = item;
			// A new listener is set on every bind, replacing the one a recycled icon had for an
			// earlier row.
			listItemView.tpiIsCollected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tmId == null){
						ToastUtil.showShort(context, "请登录");
					}else{
						ImageView imageView = (ImageView) v;
						Integer type = (Integer) imageView.getTag();
						// A missing tag maps to 0 and changes nothing, but the request below is
						// still sent.
						switch (type == null ? 0:type) {
						case 1:
							// The icon and the item flip before the server replies, and are not
							// reverted if the request fails; the item keeps the state for rebinding.
							imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc));
							imageView.setTag(2);
							try {
								itemObject.put("tmId", tmId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						case 2:
							imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc1));
							imageView.setTag(1);
							// Removing the key makes the item's tmId read as empty, so it no
							// longer matches on rebind.
							itemObject.remove("tmId");
							break;
						default:
							break;
						}
						// Both adding and removing send the same parameters; no field tells the
						// server which direction was chosen.
						RequestParams params = new RequestParams();
						params.put("key", URLConfig.KEY);
						params.put("code", URLConfig.CODE);
						params.put("tmId", tmId);
						params.put("tpiId", itemObject.optString("tpiId"));
						// The 2 passed here is the msg.what that handler matches.
						AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobCollect"), params, handler, 2);
					}
				}
			});
		}else {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_empty_tip, null);
		}
		return convertView;
	}
	
	/**
	 * Built with no Looper argument, so it runs on the thread that creates the adapter.
	 */
	public Handler handler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				try {
					// The reply is the "response" string in the message data; parse errors are
					// only printed and no toast is shown.
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					ToastUtil.showShort(context, result.optString("message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
}
