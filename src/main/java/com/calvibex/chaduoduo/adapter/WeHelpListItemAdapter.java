/*
 * Binds JSON records to list rows in one of three shapes, chosen by the type given at
 * construction. Type 1 shows a name, a duration, a unit, a salary and a date. Type 2 shows a
 * shortened start-end route, the goods, a company name and a distance. Any other value shows a
 * title, an address, a price and a date. A null or empty list shows a single empty-tip row, and
 * row views keep a ViewHolder in their tag for reuse. Required keys are read with getString, so
 * binding stops at the first missing one: fields not yet set keep their earlier text, and the view
 * is still returned.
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

import org.json.JSONException;
import org.json.JSONObject;

public class WeHelpListItemAdapter extends BaseAdapter{
	public List<JSONObject> jsonArray;
	private  Context context;
	private LayoutInflater listContainer;  
	/**
	 * Set only by the constructor: 1 and 2 pick their own layouts, and every other value falls to
	 * the third.
	 */
	private int type;

	public WeHelpListItemAdapter(List<JSONObject> jsonArray, Context context,int type){
		this.jsonArray = jsonArray;
		this.context = context;
		this.type = type;
		listContainer = LayoutInflater.from(context);
	}
	public WeHelpListItemAdapter() {
		super();
	}

	@Override
	public int getCount() {
		if(jsonArray != null && jsonArray.size() >= 1)
			return jsonArray.size();
		// Null or size 0 both count as one row so the empty tip can be shown.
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
		ViewHolder viewHolder = null;
		if(jsonArray != null && jsonArray.size() >= 1){
			// The try covers both inflation and binding, so a JSONException from any getString
			// ends binding for this row only.
			try {
				JSONObject item = jsonArray.get(position) ;
				// the empty-tip view carries no holder, so it is not reused for a row
				if(convertView == null || convertView.getTag() == null){
					viewHolder = new ViewHolder();
					if(type == 1){
						convertView = listContainer.inflate(R.layout.layout_lsg_item, null);
						viewHolder.name = (TextView) convertView.findViewById(R.id.name);
						viewHolder.dates = (TextView) convertView.findViewById(R.id.dates);
						viewHolder.companyName = (TextView) convertView.findViewById(R.id.companyName);
						viewHolder.price = (TextView) convertView.findViewById(R.id.price);
						viewHolder.thwAddDate = (TextView) convertView.findViewById(R.id.thwAddDate);
						viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
						viewHolder.xmatg = (ImageView) convertView.findViewById(R.id.xmatg);
					}else if(type == 2){
						convertView = listContainer.inflate(R.layout.layout_shxx_item, null);
						viewHolder.name = (TextView) convertView.findViewById(R.id.name);
						viewHolder.goodName = (TextView) convertView.findViewById(R.id.goodName);
						viewHolder.companyName = (TextView) convertView.findViewById(R.id.companyName);
						viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
						viewHolder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
						viewHolder.xmatg = (ImageView) convertView.findViewById(R.id.xmatg);
					}else {
						convertView = listContainer.inflate(R.layout.layout_cfcz_item, null);
						viewHolder.name = (TextView) convertView.findViewById(R.id.name);
						viewHolder.address = (TextView) convertView.findViewById(R.id.address);
						viewHolder.price = (TextView) convertView.findViewById(R.id.price);
						viewHolder.thrAddDate = (TextView) convertView.findViewById(R.id.thrAddDate);
						viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
						viewHolder.xmatg = (ImageView) convertView.findViewById(R.id.xmatg);
					}
					// The tag marks this as a row view that can be reused; the empty tip never
					// gets one.
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder) convertView.getTag();
				}
				if(type == 1){
					viewHolder.name.setText(item.getString("thwName"));
					// The duration is wrapped in parentheses, e.g. "6" becomes "(6)".
					viewHolder.dates.setText("(" + item.getString("thwTimeLong")+")");
					viewHolder.companyName.setText(item.getString("thwUnitName"));
					viewHolder.price.setText(item.getString("thwSalary"));
					viewHolder.thwAddDate.setText(item.getString("thwAddDate"));
					viewHolder.iv_logo.setImageDrawable(null);
					// The photo is read with optString, so a missing photo leaves the cleared
					// image instead of ending the row as getString would.
					if(StringUtil.isNotEmpty(item.optString("thwPhoto"))){
						String[] photos = StringUtil.splitImageUrls(item.optString("thwPhoto"));
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[0]), viewHolder.iv_logo);
					}
					// Only 1 shows the marker; otherwise it is cleared, because a recycled row may
					// still show one.
					if(item.optInt("thwTop",0)==1){
						viewHolder.xmatg.setImageDrawable(context.getResources().getDrawable(R.drawable.xmatg));
					}else{
						viewHolder.xmatg.setImageDrawable(null);
					}
				}else if(type == 2){
					String startAddress = item.optString("thg_start_address");
					String endAddress = item.optString("thg_end_address");
					// Each address is cut to its first 5 characters, e.g. a 7-character start
					// address keeps characters 0 to 4; shorter ones are kept whole.
					if(startAddress!=null && startAddress.length()>5){
						startAddress = startAddress.substring(0, 5);
					}else if(startAddress==null){
						startAddress = "暂无";
					}
					if(endAddress!=null && endAddress.length()>5){
						endAddress = endAddress.substring(0, 5);
					}else if(endAddress==null){
						endAddress = "暂无";
					}
					// A missing address key reads as an empty string through optString, so that
					// side of the hyphen is simply blank.
					viewHolder.name.setText(startAddress+"-"+endAddress);
					viewHolder.goodName.setText("运送货物：" + item.getString("tghGoodsName"));
					viewHolder.companyName.setText("公司名称:" + item.getString("thgName"));
					viewHolder.iv_logo.setImageDrawable(null);
					if(StringUtil.isNotEmpty(item.optString("thgPhoto"))){
						String[] photos = StringUtil.splitImageUrls(item.optString("thgPhoto"));
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[0]), viewHolder.iv_logo);
					}
					// A missing distance key reads as an empty string, so the text keeps only the
					// 距离 and km parts.
					viewHolder.tv_distance.setText("距离" + item.optString("thg_distance") + "km");
					if(item.optInt("thgTop",0)==1){
						viewHolder.xmatg.setImageDrawable(context.getResources().getDrawable(R.drawable.xmatg));
					}else{
						viewHolder.xmatg.setImageDrawable(null);
					}
				}else {
					viewHolder.name.setText(item.getString("thrTitile"));
					viewHolder.address.setText(item.getString("thrAddress"));
					viewHolder.price.setText(item.getString("thrPrice") + "/元/M/天");
					// Unlike the other fields of this shape, the date is optional and shows empty
					// when missing.
					viewHolder.thrAddDate.setText(item.optString("thrAddDate"));
					viewHolder.iv_logo.setImageDrawable(null);
					if(StringUtil.isNotEmpty(item.optString("thr_photo"))){
						String[] photos = StringUtil.splitImageUrls(item.optString("thr_photo"));
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[0]), viewHolder.iv_logo);
					}
					if(item.optInt("thrTop",0)==1){
						viewHolder.xmatg.setImageDrawable(context.getResources().getDrawable(R.drawable.xmatg));
					}else{
						viewHolder.xmatg.setImageDrawable(null);
					}
				}

			} catch (JSONException e) {
				// The error is only printed, and the partly bound view is returned below.
				e.printStackTrace();
			}
		}else {
			// Inflated anew on each call and left untagged, so it is never taken as a reusable
			// row.
			convertView = listContainer.inflate(R.layout.layout_list_empty_tip, null);
		}
		return convertView;
	}
	/**
	 * Holds the fields of all three layouts; each layout fills only its own subset, and the rest
	 * stay null.
	 */
	public final class ViewHolder {
		TextView name;
		TextView dates;
		TextView companyName;
		TextView price;
		TextView thwAddDate;
		TextView address;
		TextView thrAddDate;
		TextView goodName;
		TextView tv_distance;
		ImageView iv_logo;
		ImageView xmatg;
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
