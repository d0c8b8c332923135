/*
 * Builds one cell per product in a JSONArray, showing its "name" text and an image loaded from the
 * back-image path with its "image" value. A null array gives no cells. Each bind looks up both
 * views again instead of keeping a holder.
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
 * 挖货详情的商品横向列表：每格一张商品图片（image）和商品名称（name）。
 */
public class MyGridViewAdapter extends BaseAdapter {

	private JSONArray products;
	private LayoutInflater inflater;

	public MyGridViewAdapter(Context context, JSONArray products) {
		this.products = products;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// 没有商品时为0，表格宽度也为0
		return products != null ? products.length() : 0;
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
			convertView = inflater.inflate(R.layout.layout_image_list_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
		TextView name = (TextView) convertView.findViewById(R.id.textView1);
		// The entry at position is read from the array on every bind, so the cell always matches
		// its current position.
		JSONObject product = products.optJSONObject(position);
		name.setText(product.optString("name"));
		// Cleared before the load starts, so a recycled cell does not keep showing the previous
		// product's image.
		image.setImageDrawable(null);
		ImageLoadUtil.loadImageB(URLConfig.getBackImagePath(product.optString("image")), image);
		return convertView;
	}
}
