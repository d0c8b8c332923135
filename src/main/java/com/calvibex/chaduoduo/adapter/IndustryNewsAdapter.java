/*
 * Shows news items from a JSONArray as rows, each with an icon loaded from the back-image path, a
 * title and a time. A null or empty array shows a single empty view instead. array is public and
 * read on every call, so a new array shows once the list rebinds. A recycled view is reused only
 * if it carries a ViewHolder tag.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.ImageLoadUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行业资讯列表适配器
 */
public class IndustryNewsAdapter extends BaseAdapter {

	public JSONArray array;
	private LayoutInflater inflater;

	public IndustryNewsAdapter(JSONArray array, Context context) {
		this.array = array;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// 没有数据时显示一行空视图
		if (array != null && array.length() > 0) {
			return array.length();
		}
		// One row for the empty view.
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
		if (array != null && array.length() >= 1) {
			JSONObject item = array.optJSONObject(position);
			ViewHolder viewHolder;
			// 空视图没有tag，不能复用
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_industrynews_item, null);
				viewHolder.tiIcon = (ImageView) convertView.findViewById(R.id.tiIcon);
				viewHolder.tiTitle = (TextView) convertView.findViewById(R.id.tiTitle);
				viewHolder.tiTime = (TextView) convertView.findViewById(R.id.tiTime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tiTitle.setText(item.optString("tiTitle"));
			viewHolder.tiTime.setText(item.optString("tiTime"));
			// Cleared before the load starts, so a recycled row does not show the previous item's
			// icon until the new one arrives.
			viewHolder.tiIcon.setImageDrawable(null);
			ImageLoadUtil.loadImageB(URLConfig.getBackImagePath(item.optString("tiIcon")), viewHolder.tiIcon);
		} else {
			// The empty view gets no tag, so the check above never reuses it for a data row.
			convertView = inflater.inflate(R.layout.layout_empty_view, null);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView tiIcon;
		TextView tiTitle;
		TextView tiTime;
	}
}
