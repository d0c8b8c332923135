/*
 * Binds a list of JSON records to grid cells, with the type given at construction choosing both
 * the cell layout and the keys read. Type 3 shows a name, an address, a price followed by 元, the
 * first photo and a top marker. Type 5 shows a name, the first photo and a top marker. A null or
 * empty list is reported as one cell, built from the empty-tip layout. Row cells keep a ViewHolder
 * in their tag so recycled cells are rebound without new view lookups.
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
import com.calvibex.chaduoduo.util.StringUtil;

import java.util.List;

import org.json.JSONObject;

public class WeHelpGridItemAdapter extends BaseAdapter{
	/**
	 * Replacing the list through setJsonArray does not redraw the grid by itself; BaseAdapter's
	 * notifyDataSetChanged does that.
	 */
	public List<JSONObject> jsonArray;
	private  Context context;
	private LayoutInflater listContainer;  
	/**
	 * Set only by the constructor, so every row of one adapter uses the same layout and keys.
	 */
	private int type;

	public WeHelpGridItemAdapter(List<JSONObject> jsonArray, Context context,int type){
		this.jsonArray = jsonArray;
		this.context = context;
		this.type = type;
		listContainer = LayoutInflater.from(context);
	}
	/**
	 * Leaves every field null, so setContext must be called before getView, because it creates the
	 * inflater that even the empty-tip branch needs.
	 */
	public WeHelpGridItemAdapter() {
		super();
	}

	@Override
	public int getCount() {
		if(jsonArray != null && jsonArray.size() >= 1)
			return jsonArray.size();
		// Null or size 0 both give a count of 1, so the grid still asks getView for the single
		// empty-tip cell.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from jsonArray directly, not through this method.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Each row is bound to one type for the adapter's life, so a recycled view with a holder
		// has one of matching shape; the empty-tip view has none and is not reused for a row.
		if(jsonArray != null && jsonArray.size() >= 1){
			JSONObject item = jsonArray.get(position) ;
			if(convertView == null || convertView.getTag() == null){
				viewHolder = new ViewHolder();
				if(type == 3){
					convertView = listContainer.inflate(R.layout.layout_estj_item, null);
					viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
					viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
					viewHolder.left_price = (TextView) convertView.findViewById(R.id.left_price);
					viewHolder.left_address = (TextView) convertView.findViewById(R.id.left_address);
					viewHolder.tv_xmatg = (ImageView) convertView.findViewById(R.id.xmatg);
				}else if(type == 5){
					convertView = listContainer.inflate(R.layout.layout_jjpt_item, null);
					viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
					viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
					viewHolder.tv_xmatg = (ImageView) convertView.findViewById(R.id.xmatg);
				}
				// Storing the holder lets the next bind of this recycled cell skip findViewById.
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if(type == 3){
				viewHolder.tv_name.setText(item.optString("thsName"));
				viewHolder.left_address.setText(item.optString("thsAddress"));
				viewHolder.left_price.setText(item.optString("thsPrice") + "元");
				// Cleared before the asynchronous load so a recycled cell does not keep the
				// previous row's photo while loading or when this row has none.
				viewHolder.iv_logo.setImageDrawable(null);
				if(StringUtil.isNotEmpty(item.optString("thgPhoto"))){
					// The photo field can hold several URLs; only photos[0] is shown, turned into
					// a full path by URLConfig.getImagePath.
					String[] photos = StringUtil.splitImageUrls(item.optString("thgPhoto"));
					ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[0]), viewHolder.iv_logo);
				}
				// Only a value of 1 shows the marker; a missing key reads as 0, and the else
				// branch clears a marker left by a recycled cell.
				if(item.optInt("thsTop",0)==1){
					viewHolder.tv_xmatg.setImageDrawable(context.getResources().getDrawable(R.drawable.xmatg));
				}else{
					viewHolder.tv_xmatg.setImageDrawable(null);
				}
			}else if(type == 5){
				viewHolder.tv_name.setText(item.optString("thfName"));
				viewHolder.iv_logo.setImageDrawable(null);
				if(StringUtil.isNotEmpty(item.optString("thfPhoto"))){
					String[] photos = StringUtil.splitImageUrls(item.optString("thfPhoto"));
					ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[0]), viewHolder.iv_logo);
				}
				if(item.optInt("thfTop",0)==1){
					viewHolder.tv_xmatg.setImageDrawable(context.getResources().getDrawable(R.drawable.xmatg));
				}else{
					viewHolder.tv_xmatg.setImageDrawable(null);
				}
			}
		}else {
			// Inflated anew on each call and left without a tag.
			convertView = listContainer.inflate(R.layout.layout_list_empty_tip, null);
		}
		return convertView;
	}
	/**
	 * Type 5 cells fill only iv_logo, tv_name and tv_xmatg; left_price and left_address stay null
	 * for them.
	 */
	public final class ViewHolder {
		ImageView iv_logo;
		TextView tv_name;
		TextView left_price;
		TextView left_address;
		ImageView tv_xmatg;
	}
	public List<JSONObject> getJsonArray() {
		return jsonArray;
	}

	public void setJsonArray(List<JSONObject> jsonArray) {
		this.jsonArray = jsonArray;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The inflater is rebuilt so later inflation uses the new context.
	 */
	public void setContext(Context context) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
	}
}
