/*
 * Lists what the logged-in user has published, in three tabs chosen by a RadioGroup. Each tab's
 * request posts to the myPublist endpoint with the stored tmId and a type of 1, 2 or 3, and passes
 * the same number as the handler's what code. The handler ends the pull-to-refresh for every
 * reply, then hands replies for the current tab to a parser. The parser builds a new adapter,
 * copies the ptype from the launching Intent onto it and installs it. The tab listener writes the
 * shared type field, and the pull-down refresh reads it to choose which request to repeat.
 */
package com.calvibex.chaduoduo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.MyPublishAdapter;
import com.calvibex.chaduoduo.adapter.MyPublishExamineAdapter;
import com.calvibex.chaduoduo.adapter.MyPublishExamineFailAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的发布页面
 *
 *
 */
public class MyPublishActivity extends BaseActivity implements View.OnClickListener{
	public ImageView go_back;
	public PullToRefreshListView lv_mylist;
	public MyPublishAdapter adapter;
	public MyPublishExamineFailAdapter failAdapter;
	/**
	 * Selected tab, 1 to 3; it starts at 1 because initData requests the published tab first.
	 */
	public int type=1;
	public MyPublishExamineAdapter examineAdapter;
	public RadioGroup main_tab_group;
	/**
	 * Taken from the launching Intent and copied onto each adapter's pType after a reply is
	 * parsed.
	 */
	public int ptype;
	public static Activity activity;
	public static View view;
	
	
	
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// This runs before the tab check, so the refresh indicator stops even for a reply that
			// is then dropped.
			lv_mylist.onRefreshComplete();
			// a reply for a tab no longer selected is dropped
			if (msg.what != type) return;
			switch (msg.what) {
			case 1:
				analysisPublish(msg);
				break;
			case 2:
				analysisPublishExamine(msg);
				break;
			case 3:
				analysisPublishExamineFail(msg);
				break;
			}
		}
	};

	/**
	 * User id read from application storage in initData; when it is null, each request method only
	 * shows a login toast.
	 */
	public String tmId;
	
	@Override
	public int getLayout() {
		return R.layout.activity_mypublish;
	}

	public void initUI() {
		lv_mylist=(PullToRefreshListView)findViewById(R.id.lv_mylist);
		go_back=(ImageView) findViewById(R.id.go_back);
		main_tab_group  = (RadioGroup) findViewById(R.id.main_tab_group);
		view=findViewById(R.id.view);
		activity=MyPublishActivity.this;
	}

	public void initAction() {
		go_back.setOnClickListener(this);
		/**
		 * 点击事件监听
		 */
		main_tab_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.rb_publish:
							// Here type is set before the request, unlike the position screen; refresh
							// reads type, and the handler drops replies for another tab.
							type=1;
							askForPublishDate();
							break;
						case R.id.rb_sh:
							type=2;
							askForExamine();
							break;
						case R.id.rb_fail:
							type=3;
							askForExamineFail();
							break;
						default:
							break;
						}
					}
				});
	}	
	
	public void initData() {
		// tmId must be loaded before askForPublishDate, which checks it; the reply arrives later
		// through the handler, and only then does a parser read ptype.
		tmId=XiaoMianAoApplication.getStringValueByName("tmId");
		askForPublishDate();
		// getExtras() returns null if the Intent has none, so the launching Intent must carry
		// extras; a missing ptype key yields 0.
		ptype = getIntent().getExtras().getInt("ptype");
		initPullRefreshList();
	}
	
					private void initPullRefreshList() {
						lv_mylist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
							@Override
							public void onPullDownToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								if(type==1){
								askForPublishDate();
								}
								else if(type==2){
							      askForExamine();	
								}
									else if(type==3){
								   askForExamineFail();	
								}
							}
							@Override
							public void onPullUpToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								
							}
						});
					}
					
					/**
					 * 获取审核未通过
					 */
					protected void askForExamineFail() {
						// Without a tmId there is only a toast and no request, so the handler is
						// not called for this tab.
						if(tmId==null){
						ToastUtil.showShort(this, "请登录");
						}
						else{
						RequestParams params = new RequestParams();
						params.put("key", URLConfig.KEY);
						params.put("code", URLConfig.CODE);
						params.put("tmId",tmId);
						params.put("type", "3");
						// What code 3 routes the reply to analysisPublishExamineFail, as long as
						// type is still 3 when it arrives.
						AsyncHttpClientUtil.postJson(URLConfig.getTransPath("myPublist"),params, handler, 3);
						}
							
					}
		
					/**
					 * 查看发布审核中
					 */
					protected void askForExamine() {
						if(tmId==null){
						ToastUtil.showShort(this, "请登录");
						}
						else{
						RequestParams params = new RequestParams();
						params.put("key", URLConfig.KEY);
						params.put("code", URLConfig.CODE);
						params.put("tmId",tmId);
						params.put("type", "2");
						AsyncHttpClientUtil.postJson(URLConfig.getTransPath("myPublist"),params, handler, 2);
						}
					}
					
					/**
					 * 查看发布数据
					 */
					private void askForPublishDate() {
						if(tmId==null){
							ToastUtil.showShort(this, "请登录");
							}
							else{
							RequestParams params = new RequestParams();
							params.put("key", URLConfig.KEY); 
							params.put("code", URLConfig.CODE);
							params.put("tmId",tmId);
							params.put("type", "1");
							AsyncHttpClientUtil.postJson(URLConfig.getTransPath("myPublist"),params, handler, 1);
							}
					}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		}
	}
	
	/**
	 * 解析发布数据
	 * @param msg
	 */
	protected void analysisPublish(Message msg) {
		try {
			JSONObject jsonObj = new JSONObject(msg.getData().getString("response"));
			JSONArray jsonArray = jsonObj.optJSONArray("list");
			// optJSONArray returns null when "list" is absent; the adapter then shows its empty view.
			Log.e("返回结果",String.valueOf(jsonArray));
			adapter = new MyPublishAdapter(jsonArray, this,this);
			// pType is set after construction, so the adapter receives the ptype read in initData.
			adapter.pType= ptype;
			lv_mylist.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析审核失败的发布
	 * @param msg
	 */
	protected void analysisPublishExamineFail(Message msg) {
		try {
			JSONObject jsonObj = new JSONObject(msg.getData().getString("response"));
			JSONArray jsonArray = jsonObj.optJSONArray("list");
			Log.e("返回结果",String.valueOf(jsonArray));
			failAdapter = new MyPublishExamineFailAdapter(jsonArray, this,this);
			failAdapter.pType= ptype;
			lv_mylist.setAdapter(failAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析审核中的发布
	 * @param msg
	 */
	protected void analysisPublishExamine(Message msg) {
		try {
			JSONObject jsonObj = new JSONObject(msg.getData().getString("response"));
			JSONArray jsonArray = jsonObj.optJSONArray("list");
			Log.e("返回结果",String.valueOf(jsonArray));
			examineAdapter = new MyPublishExamineAdapter(jsonArray, this,this);
			examineAdapter.pType= ptype;
			lv_mylist.setAdapter(examineAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Only the string "OKT" triggers this. It sends a what code 3 message to the
			// published-tab adapter's handler, which needs a type 1 reply to have built adapter
			// first.
			if ("OKT".equals(data.getExtras().getString("result"))){
				Message msg = new Message();
				msg.what = 3;
				adapter.handler.sendMessage(msg);
			}
		}
	}
}
