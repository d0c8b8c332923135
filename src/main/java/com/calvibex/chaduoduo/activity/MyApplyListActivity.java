/*
 * Shows the paged list of tasks the stored user has applied to, inside a pull-to-refresh list.
 * initData reads tmId and, if it is present, posts for page 1. Replies come back through the
 * handler: code 1 builds a new adapter, and code 2 appends rows to the adapter's existing JSON
 * array. Pull-down resets the paging and fetches page 1 again. Pull-up asks for the next page only
 * when no more-page request is pending and the last page has not been reached. Tapping a row opens
 * WorkDetailActivity with that row's tpiId.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.MyApplyAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我报名的任务
 */
public class MyApplyListActivity extends BaseActivity implements View.OnClickListener{
	//返回按钮
	private ImageView go_back;
	//我报名的任务列表
	private PullToRefreshListView applyList;
	
	
	
	/**
	 * Read once in initData; when null, no request is ever sent and only a login prompt is shown.
	 */
	private String tmId = null;
	/**
	 * Page number sent with each request; it is reset to 1 for the first page and incremented
	 * before each more-page request, so after two pull-ups it is 3.
	 */
	private int page = 1;
	//适配器
	private MyApplyAdapter adapter = null;
	//访问状态
	private boolean isRequestFinish = true;
	//是否已经是最后一页
	private boolean isTheLastPage = false;
	//消息处理器
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The what codes match the last argument given to postJson: 1 from askForTheFirstPage
			// and 2 from do_askTheMorePage.
			switch (msg.what) {
			case 1:
				//向服务器申请第一页数据，现在返回结果进行解析
				analysisTheFirstPage(msg);
				break;
			case 2:
				//向服务器申请更多页数据，现在进行解析
				analysisTheMorePage(msg);
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	public int getLayout() {
		return R.layout.activity_my_apply;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		applyList = (PullToRefreshListView) findViewById(R.id.applyList);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		applyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//item点击事件，查看任务详情
				if(adapter.myApplications!=null&&adapter.myApplications.length()>=1){
					Intent intent = new Intent(MyApplyListActivity.this,WorkDetailActivity.class);
					Bundle bundle = new Bundle();
					// position is offset by one from the array index because the refreshable list
					// puts its header row first, so the first data row arrives as position 1 and
					// maps to index 0.
					bundle.putString("tpiId", String.valueOf(adapter.myApplications.optJSONObject(position-1).optInt("tpiId")));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	protected void do_askTheMorePage() {
		// Cleared here and set back only in analysisTheMorePage, so pull-ups send nothing while a
		// more-page reply is still outstanding.
		isRequestFinish = false;
		// Incremented before sending so the request carries the next page; a reply with an empty
		// list does not undo it, but a pull-down resets it.
		page++;//页数加1
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		//参数tmId
		params.put("tmId", tmId);
		//参数page
		params.put("page", String.valueOf(page));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("applyList"), params, handler, 2);
	}

	@Override
	public void initData() {
		//初始化listview
		initListView();
		//获取tmId
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId==null){
			//没有登录
			ToastUtil.showShort(this, "请先登录");
		}else{
			//首次访问服务器
			askForTheFirstPage();
		}
	}
	
	//向服务器申请第一页数据
	private void askForTheFirstPage(){
		// Resetting here covers both the initial load and a pull-down refresh.
		page = 1;//页数为1
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		//参数tmId
		params.put("tmId", tmId);
		//参数page
		params.put("page", String.valueOf(page));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("applyList"), params, handler, 1);
		
	}

	/**
	 * 初始化listview
	 */
	private void initListView(){
		applyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				//加载最新数据
				page = 1;
				//将是否是最后一页设置为false
				isTheLastPage = false;
				askForTheFirstPage();//刷新页面相当于申请了第一页
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				//加载下一页，使用page+1
				if(isRequestFinish){
					//允许继续申请更多
					if(!isTheLastPage){
						do_askTheMorePage();//没有到最后一页，申请更多
					}
					
				}
				// When more pages may exist, the spinner keeps running until analysisTheMorePage
				// calls onRefreshComplete; on the last page nothing was sent, so it is stopped at
				// once.
				if(!isTheLastPage){
					//不是最后一页
					ToastUtil.showShort(MyApplyListActivity.this, "正在加载中...");
				}else{
					//是最后一页结束刷新
					applyList.onRefreshComplete();
					ToastUtil.showShort(MyApplyListActivity.this, "没有更多数据...");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back://返回按钮
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 解析第一页数据
	 * @param msg
	 */
	protected void analysisTheFirstPage(Message msg) {
		try {
			// Stopped before parsing, so a reply that fails to parse still ends the pull-down
			// spinner.
			applyList.onRefreshComplete();
			JSONObject obj = new JSONObject(msg.getData().getString("response"));
			JSONArray result = obj.optJSONArray("list");
			
			Log.e("返回结果", String.valueOf(result));
			// A fresh adapter replaces the whole list, dropping any pages appended earlier; this
			// is why pull-down resets page to 1.
			adapter = new MyApplyAdapter(result,MyApplyListActivity.this);
			applyList.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析更多页的数据
	 * @param msg
	 */
	protected void analysisTheMorePage(Message msg) {
		// Reset before parsing, so a malformed reply still lets the next pull-up send a request.
		isRequestFinish = true;//将访问状态设置为true
		applyList.onRefreshComplete();//刷新控件
		try {
			JSONObject obj = new JSONObject(msg.getData().getString("response"));
			JSONArray result = obj.optJSONArray("list");
			// A missing or empty list, or no listed first page to add it to, marks the last page;
			// pull-ups then stop requesting until a pull-down refresh.
			if(adapter!=null&&adapter.myApplications!=null&&result!=null&&result.length()>=1){
				for (int i = 0; i < result.length(); i++) {
					//向原来的list后继续添加
					adapter.myApplications.put(result.opt(i));
				}
				// Redraws the list with the appended rows; the array is grown in place, so the
				// adapter sees them without being replaced.
				adapter.notifyDataSetChanged();
			}else{
				isTheLastPage = true;
				ToastUtil.showShort(MyApplyListActivity.this, "没有更多数据");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
