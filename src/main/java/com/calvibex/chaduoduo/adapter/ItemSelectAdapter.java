/*
 * Shows one text row per entry of a JSONArray for a single-choice picker. kind picks which JSON
 * key supplies the text, through getNameKey. A null array gives no rows.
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

/**
 * 单选列表适配器。kind决定显示的字段：1 岗位 tptName，2/7 薪资、经验 twName，4 省 pname，5 市 cname，6 区县 oname。
 */
public class ItemSelectAdapter extends BaseAdapter {

	private JSONArray dates;
	private int kind;
	private LayoutInflater inflater;

	public ItemSelectAdapter(JSONArray dates, int kind, Context context) {
		this.dates = dates;
		this.kind = kind;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dates != null ? dates.length() : 0;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_item_date, null);
		}
		TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		JSONObject object = dates.optJSONObject(position);
		// optString gives an empty string when the entry lacks the key, so the row is blank rather
		// than failing.
		tv_date.setText(object.optString(getNameKey()));
		return convertView;
	}

	/**
	 * Any kind other than 1, 4, 5 or 6, including values not listed above, falls back to "twName".
	 */
	private String getNameKey() {
		switch (kind) {
		case 1:
			return "tptName";
		case 4:
			return "pname";
		case 5:
			return "cname";
		case 6:
			return "oname";
		default:
			// 2 薪资、7 工作经验
			return "twName";
		}
	}
}
