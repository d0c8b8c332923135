/*
 * Backs the user's saved-jobs list from a JSONArray and fills each row's name, company, date,
 * address and salary, showing a marker image only for status 2. Each row has two click handlers.
 * The collect icon posts a cancel request and removes the job from the local array at once, and
 * the name opens a job detail screen. The server's reply comes back through the shared handler as
 * message 2 and is only shown as a toast, after the list has already changed. Empty data gives one
 * empty-tip row.
 */
package com.calvibex.chaduoduo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.activity.WorkDetailActivity;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionAdapter extends BaseAdapter{

	// 填充数据的list
	public JSONArray myCollections;
	// 上下文
	public Context context;
	// 用来导入布局
	public LayoutInflater inflater = null;
	
	public MyCollectionAdapter(JSONArray myCollections, Context context) {
		this.myCollections = myCollections;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// One row is reported for null or empty data so the empty-tip layout can occupy it.
		return (myCollections != null && myCollections.length() >0) ? myCollections.length(): 1; 
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int id, View convertView, ViewGroup parent) {
		
		if (myCollections != null && myCollections.length() >=1) 
		{
			ListItemView listItemView = null;
			final JSONObject object =  myCollections.optJSONObject(id);
			// Recycled rows keep their holder in the tag; a recycled empty tip has no tag and is
			// replaced by a fresh row layout.
			if(convertView == null || convertView.getTag() == null)
			{
				listItemView = new ListItemView();
				//获取list_item布局文件的视图
				convertView = inflater.inflate(R.layout.layout_my_collection_item, null);
				
				listItemView.tptName = (TextView) convertView.findViewById(R.id.tptName);
				listItemView.tbCompanyName = (TextView) convertView.findViewById(R.id.tbCompanyName);
				listItemView.tpiAddDate = (TextView) convertView.findViewById(R.id.tpiAddDate);
				listItemView.tbAddress = (TextView) convertView.findViewById(R.id.tbAddress);
				listItemView.tpiSalaryLevel = (TextView) convertView.findViewById(R.id.tpiSalaryLevel);
				listItemView.iv_yzz = (ImageView) convertView.findViewById(R.id.iv_yzz);
				listItemView.tpiIsCollected = (ImageView) convertView.findViewById(R.id.tpiIsCollected);
				listItemView.tpiIsCollected.setTag(object);
				

				convertView.setTag(listItemView);
			}
			else
			{
				listItemView = (ListItemView)convertView.getTag();
			}

			//设置文字
			listItemView.tptName.setText(object.optString("tpi_name"));
			listItemView.tbCompanyName.setText(object.optString("tpt_name"));
			listItemView.tpiAddDate.setText(object.optString("add_date"));
			listItemView.tbAddress.setText(object.optString("tb_address"));
			listItemView.tpiSalaryLevel.setText(object.optString("salary"));
			// optInt returns 0 for a missing or non-numeric tb_status, so such rows hide the
			// marker; only the value 2 shows it.
			if(object.optInt("tb_status") != 2)
			{
				listItemView.iv_yzz.setVisibility(View.GONE);
			}
			else
			{
				listItemView.iv_yzz.setVisibility(View.VISIBLE);
			}
			// The listeners below are set again on every getView call, so a recycled row's clicks
			// act on the object now bound to it.
			final JSONObject itOb = object; 
			listItemView.tpiIsCollected.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// 取消收藏，并从列表中移除
					RequestParams params = new RequestParams();
					// The request names the job by tpiId and the user by the tmId held by the
					// application; its reply arrives as message 2 on handler.
					params.put("key", URLConfig.KEY);
					params.put("code", URLConfig.CODE);
					params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
					params.put("tpiId", itOb.optString("tpiId"));
					AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobCollect"), params, handler, 2);
					// The job is dropped locally without waiting for the server, matching entries
					// by tpiId text, and notifyDataSetChanged redraws the list; once the array is
					// empty, getCount falls back to the tip row.
					for(int i=0;i<myCollections.length();i++) 
					{
						if(itOb.optString("tpiId").equals(myCollections.optJSONObject(i).optString("tpiId"))) 
						{
							myCollections.remove(i);
						}
					}
					notifyDataSetChanged();
				}
			});
			
			listItemView.tptName.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, WorkDetailActivity.class);
					Bundle bundle = new Bundle();
					// optInt parses a numeric tpiId given as either a number or text, so "15"
					// becomes 15 and is passed on as the string "15".
					bundle.putString("tpiId", itOb.optInt("tpiId") + "");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		}
		else 
		{
			convertView = inflater.inflate(R.layout.layout_list_empty_tip, null);
		}
		return convertView;
	}
	// 自定义handler
	public Handler handler= new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
				case 2:
					//处理收藏请求结果
					try {
						// The reply text is read from the message bundle under "response"; text
						// that fails to parse as a JSON object is printed and no toast is shown.
						JSONObject result = new JSONObject(msg.getData().getString("response"));
						ToastUtil.showShort(context, result.optString("message"));
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				
			}
		}
	};
		
	//自定义控件集合
	public final class ListItemView
	{   
		public TextView tptName;
		public TextView tbCompanyName;
		public TextView tpiAddDate;
		public TextView tbAddress;
		public ImageView iv_yzz;
		public TextView tpiSalaryLevel;
		public ImageView tpiIsCollected;
		
	}

}
