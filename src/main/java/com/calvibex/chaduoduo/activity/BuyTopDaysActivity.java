/*
 * Sells top-placement day packages, each of which also gives bonus publish counts, paid from the
 * account balance. initData sends the account and package-list requests together, and myHandler
 * receives their replies under tags 1 and 2 in whatever order they arrive. The list fills nine day
 * views and the first entry is selected automatically. Every selection updates selectItem and the
 * fee, discount, amount-due and bonus lines. do_charge needs selectItem, member and enough balance
 * before posting the purchase under tag 3, and a success reply closes the screen.
 */
package com.calvibex.chaduoduo.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyTopDaysActivity extends BaseActivity implements View.OnClickListener{
	private ImageView go_back;
	private TextView tv_day_one,tv_day_two,tv_day_three,
	tv_day_four,tv_day_five,tv_day_six,tv_day_seven,tv_day_eight,tv_day_nine,
	tv_count_one,tv_count_two,tv_count_three,
	tv_count_four,tv_count_five,tv_count_six,tv_count_seven,tv_count_eight,tv_count_nine,
	tv_userAccount,tv_item_account,tv_pay_tip,tv_totail_money,tv_sendPubNum,tv_charge;
	/**
	 * Currently chosen package JSON. It is null until the list loads, which makes do_charge ask
	 * the user to choose a package.
	 */
	private JSONObject selectItem;
	/**
	 * Package array from the "topDayTypes" field. Entry i belongs to the i-th view in types and
	 * counts.
	 */
	private JSONArray topTypes;
	private List<TextView> types,counts;
	/**
	 * Remembers the highlighted view so the next pick can restore its gray background.
	 */
	private TextView oldSelectItem;
	/**
	 * Account data from the getAccount reply. It is null while no tmId is stored or before that
	 * reply arrives, and do_charge treats null as not logged in.
	 */
	private JSONObject member;
	
	@Override
	public int getLayout() {
		return R.layout.activity_buy_top_day;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) this.findViewById(R.id.go_back);
		tv_day_one = (TextView) this.findViewById(R.id.tv_day_one);
		tv_day_two = (TextView) this.findViewById(R.id.tv_day_two);
		tv_day_three = (TextView) this.findViewById(R.id.tv_day_three);
		tv_day_four = (TextView) this.findViewById(R.id.tv_day_four);
		tv_day_five = (TextView) this.findViewById(R.id.tv_day_five);
		tv_day_six = (TextView) this.findViewById(R.id.tv_day_six);
		tv_day_seven = (TextView) this.findViewById(R.id.tv_day_seven);
		tv_day_eight = (TextView) this.findViewById(R.id.tv_day_eight);
		tv_day_nine = (TextView) this.findViewById(R.id.tv_day_nine);
		
		tv_count_one = (TextView) this.findViewById(R.id.tv_count_one);
		tv_count_two = (TextView) this.findViewById(R.id.tv_count_two);
		tv_count_three = (TextView) this.findViewById(R.id.tv_count_three);
		tv_count_four = (TextView) this.findViewById(R.id.tv_count_four);
		tv_count_five = (TextView) this.findViewById(R.id.tv_count_five);
		tv_count_six = (TextView) this.findViewById(R.id.tv_count_six);
		tv_count_seven = (TextView) this.findViewById(R.id.tv_count_seven);
		tv_count_eight = (TextView) this.findViewById(R.id.tv_count_eight);
		tv_count_nine = (TextView) this.findViewById(R.id.tv_count_nine);
		
		tv_userAccount = (TextView) this.findViewById(R.id.tv_userAccount);
		tv_item_account = (TextView) this.findViewById(R.id.tv_item_account);
		tv_pay_tip = (TextView) this.findViewById(R.id.tv_pay_tip);
		tv_totail_money = (TextView) this.findViewById(R.id.tv_totail_money);
		tv_sendPubNum = (TextView) this.findViewById(R.id.tv_sendPubNum);
		tv_charge = (TextView) this.findViewById(R.id.tv_charge);
		
		types = new ArrayList<TextView>();
		counts = new ArrayList<TextView>();

	}

	@Override
	public void initAction() {
		
		go_back.setOnClickListener(this);
		
		tv_day_one.setOnClickListener(this);
		tv_day_two.setOnClickListener(this);
		tv_day_three.setOnClickListener(this);
		tv_day_four.setOnClickListener(this);
		tv_day_five.setOnClickListener(this);
		tv_day_six.setOnClickListener(this);
		tv_day_seven.setOnClickListener(this);
		tv_day_eight.setOnClickListener(this);
		tv_day_nine.setOnClickListener(this);
	
		tv_charge.setOnClickListener(this);
		
	}

	@Override
	public void initData() {
		
		// Order here must match the indices used in onClick, and initUI has to have bound these
		// views first.
		types.add(tv_day_one);
		types.add(tv_day_two);
		types.add(tv_day_three);
		types.add(tv_day_four);
		types.add(tv_day_five);
		types.add(tv_day_six);
		types.add(tv_day_seven);
		types.add(tv_day_eight);
		types.add(tv_day_nine);
		
		counts.add(tv_count_one);
		counts.add(tv_count_two);
		counts.add(tv_count_three);
		counts.add(tv_count_four);
		counts.add(tv_count_five);
		counts.add(tv_count_six);
		counts.add(tv_count_seven);
		counts.add(tv_count_eight);
		counts.add(tv_count_nine);
		
		// The two requests are independent, so either reply may be handled first.
		getAccountByTmId();
		getAllTopTypes();
		
	}
	
	
	/**
	 * 置顶请求
	 */
	private void getAllTopTypes() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Tag 2 sends the reply to analysisPubTypeResult.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("topTypes"), params, myHandler,2);
	}
	/**
	 * 获取用户账户
	 */

	private void getAccountByTmId() {
		// With no tmId stored, nothing is requested and member remains null.
		if(XiaoMianAoApplication.getStringValueByName("tmId")==null){
			ToastUtil.showShort(this, "请登录");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
		// Tag 1 sends the reply to analysisResult.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getAccount"), params, myHandler,1);
				
	}
 
	@Override
	public void onClick(View v) {
		// Day views map to package indices 0 through 8 in declaration order.
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_day_one:
			fillInItemDetail(0);
			break;
		case R.id.tv_day_two:
			fillInItemDetail(1);
			break;
		case R.id.tv_day_three:
			fillInItemDetail(2);
			break;
		case R.id.tv_day_four:
			fillInItemDetail(3);
			break;
		case R.id.tv_day_five:
			fillInItemDetail(4);
			break;
		case R.id.tv_day_six:
			fillInItemDetail(5);
			break;
		case R.id.tv_day_seven:
			fillInItemDetail(6);
			break;
		case R.id.tv_day_eight:
			fillInItemDetail(7);
			break;
		case R.id.tv_day_nine:
			fillInItemDetail(8);
			break;
		case R.id.tv_charge:
			do_charge();
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * Routes each reply to its parser by the tag given to postJson. The Handler is tied to the
	 * looper of the creating thread, the main thread for an activity, so the parsers may update
	 * views.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResult(msg);
				break;
			case 2:
				analysisPubTypeResult(msg);
				break;
			case 3:
				analysisPayResult(msg);
				break;

			default:
				break;
			}
		}
		
	};
	
	protected void analysisResult(Message response) {
	    try {
	    	JSONObject result = new JSONObject(response.getData().getString("response"));
	    	// A reply without an "account" object throws here and is only logged, so member keeps
	    	// its previous value.
	    	member = result.getJSONObject("account");
	    	// Because of the optDouble formatting, a balance of 35 is shown as "35.0元".
	    	tv_userAccount.setText(member.optDouble("balance")+"元");
	    } catch (JSONException e) {  
	        e.printStackTrace();  
	    } 	
	}
	/**
	 * 套餐解析
	 * @param response
	 */
	
	protected void analysisPubTypeResult(Message response) {
	    try {
	        
	        JSONObject result = new JSONObject(response.getData().getString("response"));
	        // Reads the "topDayTypes" array. If it is absent, optJSONArray returns null and
	        // fillInUI does nothing.
	        topTypes = result.optJSONArray("topDayTypes");
	        fillInUI(topTypes);
	    } catch (JSONException e) {  
	        e.printStackTrace();  
	    }
   }
	private void fillInUI(JSONArray arrays) {
		// With no packages, the day views keep their layout texts and nothing is selected.
		if(arrays==null || arrays.length()<1){
			return;
		}
		for (int i = 0; i < arrays.length(); i++) {
			JSONObject item = arrays.optJSONObject(i);
			// Titles show the number of top days, so a ttr_top_time of 7 becomes "7天".
			types.get(i).setText(item.optString("ttr_top_time")+"天");
			// Discount text is written only for a positive discount, so the other slots keep the
			// layout's text.
			if(item.optDouble("ttr_discount")>0){
				counts.get(i).setText(item.optString("ttr_discount")+"折");
			}
		}
		// Selects the first package by default.
		fillInItemDetail(0);
	}
	@SuppressLint("NewApi")
	private void fillInItemDetail(int num) {
		// Taps before loading, or on an index the list does not cover, change nothing.
		if(topTypes==null || topTypes.optJSONObject(num)==null){
			return;
		}
		// Only one view is green at a time, because the previous one goes back to gray first.
		if(oldSelectItem!=null){
			oldSelectItem.setBackground(getResources().getDrawable(R.drawable.gray));		
		}
		oldSelectItem = types.get(num);
		selectItem = topTypes.optJSONObject(num);
		types.get(num).setBackground(getResources().getDrawable(R.drawable.green));
		

		if(selectItem.optDouble("ttr_discount")>0){
			tv_item_account.setText(selectItem.optString("ttr_discount")+"折");
		}else{
			tv_item_account.setText("暂无折扣信息");
		}
		
		// The fee and bonus lines use the raw strings, while the amount due is formatted via
		// optDouble, so a value of 30 shows as "30.0元".
		tv_totail_money.setText(Html.fromHtml("费用"+"<font color='#FC5F00'>"+selectItem.optString("ttr_amount")+"</font>元"));
		tv_pay_tip.setText(Html.fromHtml("需要支付金额:"+"<font color='#008000'>"+selectItem.optDouble("ttr_pay_amount")+"元</font>"));
		// Bonus publish count from ttr_count, which is also sent as sendPubNum when charging.
		tv_sendPubNum.setText(Html.fromHtml("赠送"+"<font color='#008000'>"+selectItem.optString("ttr_count")+"次</font>发布次数"));
		
}
	/**
	 * 充值方法
	 */
	private void do_charge() {
		// Guards run in order: a package must be chosen, the account must have loaded, then the
		// balance must be enough.
		if(selectItem==null){
			ToastUtil.showShort(this, "请选择套餐");
			return;
		}
		if(member==null){
			ToastUtil.showShort(this, "请登录");
			return;
		}
		
		// Example: a pay amount of 30 against a balance of 25 stops here with a top-up prompt,
		// while against a balance of 40 the request is sent.
		if(selectItem.optDouble("ttr_pay_amount")>member.optDouble("balance")){
			ToastUtil.showShort(this, "账户余额不足,请充值");
			return;
		}
		
		
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
		// Sends the chosen package's day count, price and bonus count as their JSON strings.
		params.put("topDays", selectItem.optString("ttr_top_time"));
		params.put("payAmount", selectItem.optString("ttr_pay_amount"));
		params.put("sendPubNum", selectItem.optString("ttr_count"));
		
		// Tag 3 sends the reply to analysisPayResult.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("chargeTopDay"), params, myHandler,3);

	
	}
	
	/*充值置顶解析结果*/
 
	protected void analysisPayResult(Message response) {
	    try {
	    	JSONObject result = new JSONObject(response.getData().getString("response"));
	    	// Code 100 means success and the activity closes. Other codes show the returned
	    	// message and leave the user on this screen.
	    	if(result.optInt("code")==100){
	    		ToastUtil.showShort(this, "充值成功");
	    		finish();
	    	}else{
	    		ToastUtil.showShort(this, result.optString("message"));
	    	}
	    } catch (JSONException e) {  
	        e.printStackTrace();  
	    } 	
	}

}
