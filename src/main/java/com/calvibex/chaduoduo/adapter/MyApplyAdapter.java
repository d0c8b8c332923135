/*
 * Backs a list of the user's applications from a JSONArray of JSON objects, one row per object,
 * and fills each row's four text views from that object's fields. When the array is null or empty,
 * the adapter reports one row, and getView returns an empty-tip layout for it. Rows reuse recycled
 * views through a ListItemView holder kept in the view's tag.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplyAdapter extends BaseAdapter{

	// 填充数据的list
	public JSONArray myApplications;
	// 上下文
	public Context context;
	// 用来导入布局
	public LayoutInflater inflater = null;
	
	public MyApplyAdapter(JSONArray myApplications, Context context) {
		this.myApplications = myApplications;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Reporting 1 for a null or empty array leaves room for the single empty-tip row built in
		// getView's else branch.
		return (myApplications != null && myApplications.length() >0) ? myApplications.length(): 1; 
	}

	@Override
	public Object getItem(int position) {
		// No row object is exposed; getView reads the array directly by position.
		return null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int id, View convertView, ViewGroup parent) {
		
		// Matches getCount: with at least one element every position maps to an array index,
		// otherwise position 0 is the tip.
		if (myApplications != null && myApplications.length() >=1) 
		{
			ListItemView listItemView = null;
			final JSONObject object =  myApplications.optJSONObject(id);
			// A recycled row already carries its ListItemView in its tag, so the findViewById
			// lookups run only on first inflation; a recycled empty tip has none and is replaced.
			if(convertView == null || convertView.getTag() == null)
			{
				listItemView = new ListItemView();
				//获取list_item布局文件的视图
				convertView = inflater.inflate(R.layout.layout_my_apply_item, null);
				
				listItemView.tpiAddDate = (TextView) convertView.findViewById(R.id.tpiAddDate);
				listItemView.tbAddress = (TextView) convertView.findViewById(R.id.tbAddress);
				listItemView.tbPositionName = (TextView) convertView.findViewById(R.id.tbPositionName);
				listItemView.tptCompanyName = (TextView) convertView.findViewById(R.id.tptCompanyName);
				
				convertView.setTag(listItemView);
			}
			else
			{
				listItemView = (ListItemView)convertView.getTag();
			}

			//设置文字
			listItemView.tpiAddDate.setText(object.optString("add_date"));
			listItemView.tbAddress.setText(object.optString("tb_address"));
			listItemView.tptCompanyName.setText(object.optString("tpt_name"));
			listItemView.tbPositionName.setText(object.optString("tpi_name"));
		}
		else 
		{
			// The tip view gets no tag, so if it is later offered for reuse, the null-tag check
			// above inflates a real row instead.
			convertView = inflater.inflate(R.layout.layout_list_empty_tip, null);
		}
		return convertView;
	}
		
	//自定义控件集合
	public final class ListItemView
	{   
		public TextView tpiAddDate;
		public TextView tbAddress;
		public TextView tbPositionName;
		public TextView tptCompanyName;
		
	}
}
