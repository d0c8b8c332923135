/*
 * Lists résumé submissions from a JSONArray, showing the name, position, city and region, and add
 * date for each row. A null or empty array gives a single empty-tip row instead. Rows reuse
 * recycled views through a tagged holder.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 简历投递信息展示适配器
 */
public class ResumerAdapter extends BaseAdapter{
	
	public JSONArray jsonArray;
	private LayoutInflater inflater;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public ResumerAdapter(JSONArray jsonArray, Context context){
		this.jsonArray = jsonArray;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Returns 1 for no data so the empty tip has a row to appear in.
		return jsonArray != null && jsonArray.length() > 0 ? jsonArray.length() : 1;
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
	public View getView(int position, View convert, ViewGroup parent) {
		
		if(jsonArray != null && jsonArray.length() >= 1){
			JSONObject object = jsonArray.optJSONObject(position);
			ConvertView holderView;
			// The empty-tip view has no tag, so a recycled one is replaced by a freshly inflated
			// row rather than cast to a holder.
			if(convert == null || convert.getTag() == null){
				holderView = new ConvertView();
				convert = inflater.inflate(R.layout.layout_resumer_item, null);
				holderView.name = (TextView)convert.findViewById(R.id.name);
				holderView.address = (TextView)convert.findViewById(R.id.address);
				holderView.addTime = (TextView)convert.findViewById(R.id.add_time);
				holderView.pos = (TextView)convert.findViewById(R.id.position);
				convert.setTag(holderView);
			}else{
				holderView = (ConvertView) convert.getTag();
			}
			holderView.name.setText(object.optString("tmName"));
			// Joins city and region with a dash, e.g. "A" and "B" give "A-B". When both keys are
			// missing, optString yields empty strings and the text is just "-".
			holderView.address.setText(object.optString("tpiCity")+"-"+ object.optString("tpiRegion"));
			holderView.pos.setText(object.optString("tpiName"));
			// The date is shown as the raw JSON string with no formatting applied here.
			holderView.addTime.setText(object.optString("tpaAddDate"));
		}else{
			convert = inflater.inflate(R.layout.layout_list_empty_tip, null);
		}
		
		return convert;
	}
	
	private final class ConvertView{
		private TextView name;
		private TextView address;
		private TextView addTime;
		private TextView pos;
	}
}
