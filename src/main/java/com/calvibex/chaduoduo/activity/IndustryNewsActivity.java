/*
 * Shows a paged list of news entries fetched by POST from the "newsList" endpoint, and opens a
 * detail screen for a tapped entry. Page 1 requests are answered on handler code 1 and replace the
 * adapter. Later pages come back on code 2 and are appended to the adapter's JSON array. Pulling
 * down starts again from page 1, and pulling up asks for the next page. The page field is shared
 * state: askNewsDate resets it, and the pull-up path increments it before askTheMorePage reads it.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.IndustryNewsAdapter;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndustryNewsActivity extends BaseActivity implements View.OnClickListener{
	private ImageView go_back;
	private PullToRefreshListView industrynewsList;
	private IndustryNewsAdapter adapter;
	/**
	 * Last page number requested; it goes back to 1 on each reload.
	 */
	private int page=1;
	private boolean isRequestFinish=true;
	private boolean isTheLastPage=false;
	
	@Override
	public int getLayout() {
		return R.layout.activity_industry_news_list;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		industrynewsList = (PullToRefreshListView) findViewById(R.id.industrynewsList);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		askNewsDate();
		initList();
		
		industrynewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored until at least one entry is loaded.
				if(adapter.array!=null&&adapter.array.length()>=1){
					Intent intent = new Intent(IndustryNewsActivity.this,IndustryNewsDetailActivity.class);
					Bundle bundle = new Bundle();
					// Positions arrive one past the array index, so a tap at position 1 sends
					// entry 0 as its JSON text.
					bundle.putString("detail", adapter.array.opt(position-1).toString());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
	}
	
	private void initList(){
		industrynewsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				askNewsDate();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no first page shown there is nothing to add to, so the first page is asked
				// for.
				if(adapter==null){
					askNewsDate();
					return;
				}
				// Pre-increment: with page 1 shown, the request goes out for page 2.
				askTheMorePage(++page);
			}
		});
	}
	
	protected void askTheMorePage(int page) {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Sends the field, not the parameter; on the pull-up path both hold the same value.
		params.put("page", String.valueOf(this.page));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("newsList"), params, handler, 2);
	}

	private void askNewsDate(){
		page=1;
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("page", String.valueOf(page));
		// Reply code 1 routes the answer to analysisResult.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("newsList"), params, handler, 1);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		}
	}
	
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResult(msg);
				break;
			case 2:
				analysisTheMorePage(msg);
				break;
			default:
				break;
			}
		}
	};
	
	protected void analysisResult(Message response) {
		try {
			// Stops the refresh indicator before parsing, so it stops even when the reply fails to
			// parse.
			industrynewsList.onRefreshComplete();
			JSONObject jsonResponse = new JSONObject(response.getData().getString("response"));
			JSONArray array = jsonResponse.getJSONArray("list");
			// A fresh adapter drops any pages appended before, so the list holds only page 1
			// again.
			adapter = new IndustryNewsAdapter(array,this);
			industrynewsList.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisTheMorePage(Message response) {
		try {
			industrynewsList.onRefreshComplete();
			JSONObject jsonResponse = new JSONObject(response.getData().getString("response"));
			isRequestFinish=true;
			// optJSONArray gives null for a missing list, which is handled here the same as an
			// empty page.
			JSONArray array = jsonResponse.optJSONArray("list");
			if(array!=null&&array.length()>=1){
				for(int i=0;i<array.length();i++){
					// Appends to the adapter's own array, so this needs the adapter built by a
					// first-page reply.
					adapter.array.put(array.opt(i));
				}
				adapter.notifyDataSetChanged();
			}else{
				isTheLastPage=true;
				ToastUtil.showShort(this, "没有更多数据");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
