/*
 * Lets the user pick several entries from a list loaded from the server, and hands the picks back
 * to the caller as comma-joined ids and names. The caller's "type" and "dateType" extras choose
 * the list: with type 1, dateType 3 loads company benefits and dateType 5 loads the work towns of
 * the passed "regionId". Each reply comes back on the handler under the matching code, fills the
 * shared dates array and sets a new adapter. Taps toggle entries in the values map, and the
 * confirm button turns that map into the result.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDoubleSelectActivity extends BaseActivity implements View.OnClickListener{

	private ImageView go_back;
	private TextView title;
	private ListView lv_date_list;
	private TextView tv_makeSure;

	private int type=-1; 	//调用的位置
	private int dateType=-1; 	//调用的内容
	private JSONArray dates=null;
	/**
	 * Passed to setResult as the result code, so the caller receives 12 rather than a standard
	 * result constant.
	 */
	private int REQUEST_CODE = 12;
	/**
	 * Chosen entries, keyed by row position as a string such as "0" or "3" and mapped to that
	 * row's JSON object; a key is present only while its row is chosen.
	 */
	private Map values = new HashMap();
	
	@Override
	public int getLayout() {
		return R.layout.activity_item_select;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		title = (TextView) findViewById(R.id.title);
		lv_date_list = (ListView) findViewById(R.id.lv_date_list);
		tv_makeSure = (TextView) findViewById(R.id.tv_makeSure);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		tv_makeSure.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
		tv_makeSure.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		// getInt gives 0 for a missing key, which matches neither list, so the title and list stay
		// empty.
		type=intent.getExtras().getInt("type");
		dateType=intent.getExtras().getInt("dateType");
		doAdjust(intent);
	}

	private void doAdjust(Intent intent) {
		// Any other pair of type and dateType leaves the title unchanged and sends no request, so
		// the list stays empty.
		if(type==1){
			if(dateType==3){
				title.setText("选择福利");
				getBoons();
			}
			if(dateType==5){
				title.setText("选择工业区块");
				getworkRegions(intent.getExtras().getInt("regionId"));
			}
		}
	}
	
	//获取工业区块
	private void getworkRegions(int regionId) {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("regionId", String.valueOf(regionId));
		// Code 5 matches the dateType, so the handler routes the reply to analysisRegions.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getWorkerTown"), params, handler, 5);
	}

	//获取福利数据
	private void getBoons() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Code 3 routes the reply to analysisBoons.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("companyBoon"), params, handler, 3);
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 3:
				analysisBoons(msg);
				break;
			case 5:
				analysisRegions(msg);
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_makeSure:
			makeSure();
			break;
		}
	}

	private void makeSure() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Only dateType 3 and 5 fill the bundle; otherwise the result carries an intent with no
		// extras.
		if(dateType==3){
			bundle.putInt("type", 3);
			String boonIds ="";
			String boonNames="";
			// HashMap order, not row order, decides the order of the joined ids. The names are
			// built in the same pass, so the nth id and the nth name belong together.
			for(Object map:values.values()){
				JSONObject object = (JSONObject)map;
				// The first entry goes in without a comma: picks with twId 4 and 9 give "4,9".
				// With nothing chosen, both strings stay empty.
				if(boonIds.length()<1){
					boonIds=boonIds+object.optInt("twId");
					boonNames = boonNames+object.optString("twName");
				}else{
					boonIds=boonIds+","+object.optInt("twId");
					boonNames = boonNames+","+object.optString("twName");
				}
			}
			bundle.putString("boonIds", boonIds);
			bundle.putString("boonNames", boonNames);
			intent.putExtras(bundle);
			
		}else if(dateType==5){
			bundle.putInt("type", 5);
			String regionIds ="";
			String regionNames="";
			for(Object map:values.values()){
				JSONObject object = (JSONObject)map;
				if(regionIds.length()<1){
					regionIds=regionIds+object.optInt("twrId");
					regionNames = regionNames+object.optString("twrName");
				}else{
					regionIds=regionIds+","+object.optInt("twrId");
					regionNames = regionNames+","+object.optString("twrName");
				}
			}
			bundle.putString("regionIds", regionIds);
			bundle.putString("regionNames", regionNames);
			intent.putExtras(bundle);
		}
		
		setResult(REQUEST_CODE, intent);
		finish();
	}
	
	protected void analysisBoons(Message msg) {
		try {
			JSONObject jsonResponse = new JSONObject(msg.getData().getString("response"));
			// getJSONArray throws when "list" is missing, so dates and the shown list stay as they
			// were.
			dates=jsonResponse.getJSONArray("list");
			DoubleAdapter adapter = new DoubleAdapter(this);
			lv_date_list.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void analysisRegions(Message msg) {
		try {
			JSONObject jsonResponse = new JSONObject(msg.getData().getString("response"));
			dates=jsonResponse.getJSONArray("list");
			DoubleAdapter adapter = new DoubleAdapter(this);
			lv_date_list.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private class DoubleAdapter extends BaseAdapter{
		
		private LayoutInflater listContainer;
		
		public DoubleAdapter(Context context){
			this.listContainer = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Zero rows until a reply has set dates.
			return dates!=null?dates.length():0;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh, so its chosen mark comes only from values below.
			convertView = listContainer.inflate(R.layout.layout_item_double_date, null);
			final TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			final JSONObject object = dates.optJSONObject(position);
			// The shown field depends on the list kind: twName for benefits, twrName for work
			// towns.
			if(dateType==3){
				tv_date.setText(object.optString("twName"));
			}else if(dateType==5){
				tv_date.setText(object.optString("twrName"));
			}
			// A row rebuilt while it is chosen shows the chosen mark again.
			if(values.get(String.valueOf(position))!=null){
				Drawable drawable = getResources().getDrawable(R.drawable.xz2);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tv_date.setCompoundDrawables(drawable, null, null, null);
			}
			tv_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggle: a chosen row gets the xz drawable and leaves values, while an
					// unchosen row gets xz2 and its object is stored under its position.
					if(values.get(String.valueOf(position))!=null){
						Drawable drawable = getResources().getDrawable(R.drawable.xz);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
						tv_date.setCompoundDrawables(drawable, null, null, null);
						values.remove(String.valueOf(position));
					}else{
						Drawable drawable = getResources().getDrawable(R.drawable.xz2);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
						tv_date.setCompoundDrawables(drawable, null, null, null);
						values.put(String.valueOf(position), object);
					}
				}
			});

			return convertView;
		}
	}
}
