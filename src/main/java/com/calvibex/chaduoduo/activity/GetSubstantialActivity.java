/*
 * Shows up to ten company cards, laid out as five rows of a left and a right card, and fills them
 * from a list the server returns. initData posts the request, and the reply arrives on handler;
 * analysisResponse stores the parsed "list" array in array and fills slot i+1 from entry i through
 * showSubstantialItem. Each slot's views are found through relativeMap, so initMap, called at the
 * end of initUI, must have filled it before any reply is shown. A tap on a card maps its view id
 * to the same slot number and opens that entry's detail screen. It then raises the shown view
 * count locally and reports the view to the server.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubstantialActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout one_left, one_right, two_left, two_right, three_left, three_right, four_left, four_right, five_left, five_right;
	private TextView right_one_companyName, right_one_count, left_one_mainYW,
	right_two_companyName, right_two_count, left_two_mainYW,
	right_three_companyName, right_three_count, left_three_mainYW,
	right_four_companyName, right_four_count, left_four_mainYW,
	right_five_companyName, right_five_count, left_five_mainYW;
	private TextView left_one_companyName, left_one_count, right_one_mainYW,
	right_two_mainYW, left_two_companyName,	left_two_count,
	right_three_mainYW, left_three_companyName, left_three_count,
	right_four_mainYW, left_four_companyName, left_four_count,
	right_five_mainYW, left_five_companyName, left_five_count;
	private ImageView right_one_icon, let_one_icon, right_two_icon, let_two_icon, right_three_icon, let_three_icon, right_four_icon, let_four_icon, right_five_icon, let_five_icon;
	private ImageView go_back;
	/**
	 * The parsed "list" from the latest good reply, indexed by slot minus one in go_companyDetail.
	 * It stays null until the first reply parses, and cards become visible only as they are
	 * filled.
	 */
	private JSONArray array;
	/**
	 * Values are the views themselves, stored as Object, so each lookup casts back to
	 * RelativeLayout, TextView or ImageView.
	 */
	private Map<String, Object> relativeMap = new HashMap<String, Object>();

	/**
	 * Built as a field of the activity, so its messages are handled on the main thread, where the
	 * views can be touched. Both the list request (what 1) and the view-count report (what 3) post
	 * here, and every message's "response" text is handed to analysisResponse.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			
			analysisResponse(response);
		}
	};
	
	@Override
	public int getLayout() {
		return R.layout.activity_get_substantial;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		one_left = (RelativeLayout) findViewById(R.id.one_left);
		one_right = (RelativeLayout) findViewById(R.id.one_right);
		two_left = (RelativeLayout) findViewById(R.id.two_left);
		two_right = (RelativeLayout) findViewById(R.id.two_right);
		three_left = (RelativeLayout) findViewById(R.id.three_left);
		three_right = (RelativeLayout) findViewById(R.id.three_right);
		four_left = (RelativeLayout) findViewById(R.id.four_left);
		four_right = (RelativeLayout) findViewById(R.id.four_right);
		five_left = (RelativeLayout) findViewById(R.id.five_left);
		five_right = (RelativeLayout) findViewById(R.id.five_right);
		
		right_one_companyName = (TextView) findViewById(R.id.right_one_companyName);
		right_one_count = (TextView) findViewById(R.id.right_one_count);
		left_one_mainYW = (TextView) findViewById(R.id.left_one_mainYW);
		right_two_companyName = (TextView) findViewById(R.id.right_two_companyName);
		right_two_count = (TextView) findViewById(R.id.right_two_count);
		left_two_mainYW = (TextView) findViewById(R.id.left_two_mainYW);
		right_three_companyName = (TextView) findViewById(R.id.right_three_companyName);
		right_three_count = (TextView) findViewById(R.id.right_three_count);
		left_three_mainYW = (TextView) findViewById(R.id.left_three_mainYW);
		right_four_companyName = (TextView) findViewById(R.id.right_four_companyName);
		right_four_count = (TextView) findViewById(R.id.right_four_count);
		left_four_mainYW = (TextView) findViewById(R.id.left_four_mainYW);
		right_five_companyName = (TextView) findViewById(R.id.right_five_companyName);
		right_five_count = (TextView) findViewById(R.id.right_five_count);
		left_five_mainYW = (TextView) findViewById(R.id.left_five_mainYW);
		
		left_one_companyName = (TextView) findViewById(R.id.left_one_companyName);
		left_one_count = (TextView) findViewById(R.id.left_one_count);
		right_one_mainYW = (TextView) findViewById(R.id.right_one_mainYW);
		right_two_mainYW = (TextView) findViewById(R.id.right_two_mainYW);
		left_two_companyName = (TextView) findViewById(R.id.left_two_companyName);
		left_two_count = (TextView) findViewById(R.id.left_two_count);
		right_three_mainYW = (TextView) findViewById(R.id.right_three_mainYW);
		left_three_companyName = (TextView) findViewById(R.id.left_three_companyName);
		left_three_count = (TextView) findViewById(R.id.left_three_count);
		right_four_mainYW = (TextView) findViewById(R.id.right_four_mainYW);
		left_four_companyName = (TextView) findViewById(R.id.left_four_companyName);
		left_four_count = (TextView) findViewById(R.id.left_four_count);
		right_five_mainYW = (TextView) findViewById(R.id.right_five_mainYW);
		left_five_companyName = (TextView) findViewById(R.id.left_five_companyName);
		left_five_count = (TextView) findViewById(R.id.left_five_count);
		
		let_one_icon = (ImageView) findViewById(R.id.let_one_icon);
		right_one_icon = (ImageView) findViewById(R.id.right_one_icon);
		let_two_icon = (ImageView) findViewById(R.id.let_two_icon);
		right_two_icon = (ImageView) findViewById(R.id.right_two_icon);
		let_three_icon = (ImageView) findViewById(R.id.let_three_icon);
		right_three_icon = (ImageView) findViewById(R.id.right_three_icon);
		let_four_icon = (ImageView) findViewById(R.id.let_four_icon);
		right_four_icon = (ImageView) findViewById(R.id.right_four_icon);
		let_five_icon = (ImageView) findViewById(R.id.let_five_icon);
		right_five_icon = (ImageView) findViewById(R.id.right_five_icon);
		
		initMap();
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		one_left.setOnClickListener(this);
		one_right.setOnClickListener(this);
		two_left.setOnClickListener(this);
		two_right.setOnClickListener(this);
		three_left.setOnClickListener(this);
		three_right.setOnClickListener(this);
		four_left.setOnClickListener(this);
		four_right.setOnClickListener(this);
		five_left.setOnClickListener(this);
		five_right.setOnClickListener(this);
	}

	@Override
	public void initData() {
		RequestParams params = new RequestParams();		
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		
		// The reply reaches handler as a message with what set to 1.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getBenifits"),
				params, handler, 1);
	}

	/**
	 * A reply that is not JSON, or that lacks a "list" array, throws JSONException before array is
	 * assigned. The exception is printed, and array and any cards already filled keep their
	 * earlier state.
	 */
	private void analysisResponse(String response){
		try {
			JSONObject jsonObject = new JSONObject(response);
			array = jsonObject.getJSONArray("list");
			// Capped at ten because relativeMap only has slots 1 to 10. With 12 entries, slots 1
			// to 10 get entries 0 to 9 and the last two are ignored; with 3 entries, only slots 1
			// to 3 are filled and touched.
			for(int i=0; i < array.length() && i < 10; i++){
				JSONObject company = array.getJSONObject(i);
				
				showSubstantialItem(i + 1, company);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * item must be a slot from 1 to 10. Any other number finds no views in relativeMap, and the
	 * first setText fails on null.
	 */
	private void showSubstantialItem(int item, JSONObject json){
		RelativeLayout layout = (RelativeLayout) relativeMap.get(String.valueOf(item));
		TextView companyName = (TextView) relativeMap.get(item + "companyName");
		TextView count = (TextView) relativeMap.get(item + "count");
		TextView mainYW = (TextView) relativeMap.get(item + "mainYW");
		ImageView icon = (ImageView) relativeMap.get(item + "icon");
		
		// optString gives "" for a missing field, so a card with no name shows empty text rather
		// than failing.
		companyName.setText(json.optString("tbbName"));

		// optString gives "" for a missing color and the text "null" for an explicit JSON null;
		// both are skipped, and the card keeps its layout color. Color.parseColor throws
		// IllegalArgumentException on a badly formed value, and the cast assumes the layout
		// background is a GradientDrawable.
		if(!json.optString("color").isEmpty() && !"null".equals(json.optString("color"))){
			// 为背景图着色
			GradientDrawable p = (GradientDrawable) layout.getBackground();
			p.setColor(Color.parseColor(json.optString("color")));
		}

		if(json.optString("icon") != null && !"null".endsWith(json.optString("icon"))){
			ImageLoadUtil.loadImageB(URLConfig.getBackImagePath(json.optString("icon")), icon);
		}
		
		// For example, tbbViewCount 12 shows "已有12人浏览"; a missing count shows "已有人浏览".
		count.setText("已有" + json.optString("tbbViewCount") + "人浏览");
		mainYW.setText("主营业务:" + json.optString("tbbMainScope"));
		// Made visible only after all of its fields are set, so a card never appears half filled.
		layout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		// The card ids map to slots in reading order, row by row and left before right: one_left
		// is 1, one_right is 2, and so on to five_right as 10. This matches initMap and the order
		// in which analysisResponse fills the slots.
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.yjdh:
			do_yjbh();
			break;
		case R.id.yjbh:
			do_yjbh();
			break;
		case R.id.one_left:
			go_companyDetail(1);
			break;
		case R.id.one_right:
			go_companyDetail(2);
			break;
		case R.id.two_left:
			go_companyDetail(3);
			break;
		case R.id.two_right:
			go_companyDetail(4);
			break;
		case R.id.three_left:
			go_companyDetail(5);
			break;
		case R.id.three_right:
			go_companyDetail(6);
			break;
		case R.id.four_left:
			go_companyDetail(7);
			break;
		case R.id.four_right:
			go_companyDetail(8);
			break;
		case R.id.five_left:
			go_companyDetail(9);
			break;
		case R.id.five_right:
			go_companyDetail(10);
			break;
		default:
			break;
		}
	}
	
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer, which Android allows
	 * only with the CALL_PHONE permission.
	 */
	private void do_yjbh(){
		String phone_number = "13000000000";
		phone_number = phone_number.trim();
        if (phone_number != null && !phone_number.equals("")) {  
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_number));  
            startActivity(intent);  
        }  
	}
	
	/**
	 * index is a slot from 1 to 10, and entry index-1 of array supplies the tbbId passed to
	 * CompanyDetailActivity under the key "tbbId". The new screen is started first, and then the
	 * count on this card is raised and sent to the server.
	 */
	public void go_companyDetail(int index){
		Intent intent = new Intent(this, CompanyDetailActivity.class);
		JSONObject json = array.optJSONObject(index - 1);
		Bundle bundle = new Bundle();
		bundle.putString("tbbId", json.optString("tbbId"));
		intent.putExtras(bundle);
		startActivity(intent);
		TextView count = (TextView) relativeMap.get(index + "count");
		try {
			// The new count is written back into the same JSONObject held in array, so repeated
			// taps keep counting up. For example, "7" becomes 8 and the card shows "已有8人浏览", and a
			// second tap gives 9. A missing or non-numeric count starts from 0, so it becomes 1.
			json.put("tbbViewCount", json.optInt("tbbViewCount", 0) + 1);
			count.setText("已有" + json.optString("tbbViewCount") + "人浏览");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addViewCount(json.optString("tbbId"));
	}
	
	/**
	 * Sends only the id; the count shown on the card was already raised by go_companyDetail. The
	 * server's reply posts to handler with what set to 3.
	 */
	public void addViewCount(String tbbId) {
		RequestParams params = new RequestParams();		
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tbbId", tbbId);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("addBenifitViewCount"),
				params, handler, 3);
	}
	
	/**
	 * Keys are the slot number, optionally followed by a field name, for example "3count" for
	 * left_two_count. Odd slots take the left card's views (the icon is let_*), even slots the
	 * right card's.
	 */
	private void initMap(){
		relativeMap.put("1", one_left);
		relativeMap.put("2", one_right);
		relativeMap.put("3", two_left);
		relativeMap.put("4", two_right);
		relativeMap.put("5", three_left);
		relativeMap.put("6", three_right);
		relativeMap.put("7", four_left);
		relativeMap.put("8", four_right);
		relativeMap.put("9", five_left);
		relativeMap.put("10", five_right);
		
		relativeMap.put("1companyName", left_one_companyName);
		relativeMap.put("2companyName", right_one_companyName);
		relativeMap.put("3companyName", left_two_companyName);
		relativeMap.put("4companyName", right_two_companyName);
		relativeMap.put("5companyName", left_three_companyName);
		relativeMap.put("6companyName", right_three_companyName);
		relativeMap.put("7companyName", left_four_companyName);
		relativeMap.put("8companyName", right_four_companyName);
		relativeMap.put("9companyName", left_five_companyName);
		relativeMap.put("10companyName", right_five_companyName);
		
		relativeMap.put("1count", left_one_count);
		relativeMap.put("2count", right_one_count);
		relativeMap.put("3count", left_two_count);
		relativeMap.put("4count", right_two_count);
		relativeMap.put("5count", left_three_count);
		relativeMap.put("6count", right_three_count);
		relativeMap.put("7count", left_four_count);
		relativeMap.put("8count", right_four_count);
		relativeMap.put("9count", left_five_count);
		relativeMap.put("10count", right_five_count);
		
		relativeMap.put("1mainYW", left_one_mainYW);
		relativeMap.put("2mainYW", right_one_mainYW);
		relativeMap.put("3mainYW", left_two_mainYW);
		relativeMap.put("4mainYW", right_two_mainYW);
		relativeMap.put("5mainYW", left_three_mainYW);
		relativeMap.put("6mainYW", right_three_mainYW);
		relativeMap.put("7mainYW", left_four_mainYW);
		relativeMap.put("8mainYW", right_four_mainYW);
		relativeMap.put("9mainYW", left_five_mainYW);
		relativeMap.put("10mainYW", right_five_mainYW);
		
		relativeMap.put("1icon", let_one_icon);
		relativeMap.put("2icon", right_one_icon);
		relativeMap.put("3icon", let_two_icon);
		relativeMap.put("4icon", right_two_icon);
		relativeMap.put("5icon", let_three_icon);
		relativeMap.put("6icon", right_three_icon);
		relativeMap.put("7icon", let_four_icon);
		relativeMap.put("8icon", right_four_icon);
		relativeMap.put("9icon", let_five_icon);
		relativeMap.put("10icon", right_five_icon);
	}
}
