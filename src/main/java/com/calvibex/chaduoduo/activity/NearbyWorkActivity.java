/*
 * Lists works near the location saved in application storage. getNearByWords posts lat, lng and,
 * when logged in, tmId to the location endpoint. The handler parses the reply's list array into
 * the shared jsonArray field and a WorkListAdapter. The item click listener reads that same array
 * to open WorkDetailActivity with the chosen tpiId and to post a visitor-count request. A
 * pull-down refresh repeats the location request.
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
import com.calvibex.chaduoduo.adapter.WorkListAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *附近的作品类
 *
 */
public class NearbyWorkActivity extends BaseActivity implements View.OnClickListener{

	private ImageView go_back;
	private PullToRefreshListView worksList;
	private String longitude;
	private String latitude;
	private AsyncHttpClientUtil asyncHttp;
	private JSONArray jsonArray;
	private WorkListAdapter workListAdapter;
	private String tmId=null;

	@Override
	public int getLayout() {
		return R.layout.activity_nearbywork;
	}

	@Override
	public void initUI() {
		go_back=(ImageView) findViewById(R.id.go_back);
		worksList = (PullToRefreshListView) findViewById(R.id.worksList);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Coordinates are read once here, so a pull-down refresh sends the same ones; tmId, by
		// contrast, is reread on each request.
		longitude = XiaoMianAoApplication.getStringValueByName("longitude");
		latitude = XiaoMianAoApplication.getStringValueByName("latitude");
		asyncHttp = new AsyncHttpClientUtil();
		getNearByWords();
		init_list();
		worksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks before the first reply, or on an empty list, do nothing.
				if(jsonArray!=null&&jsonArray.length()>=1){
					Intent intent = new Intent(NearbyWorkActivity.this,WorkDetailActivity.class);
					Bundle bundle = new Bundle();
					try {
						// the list header takes position 0
						JSONObject workObject = jsonArray.getJSONObject(position-1);
						bundle.putString("tpiId", workObject.optString("tpiId"));
						Log.e("error",workObject.toString());
						intent.putExtras(bundle);
						startActivity(intent);
						// This uses optString with a null fallback, while the bundle above uses
						// optString's empty default; a work without tpiId therefore opens with an
						// empty id but posts null.
						addVisiterCount(workObject.optString("tpiId", null));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 初始化下拉刷新
	 */
	private void init_list() {
		worksList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getNearByWords();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up loads nothing; it only ends the refresh gesture.
				worksList.onRefreshComplete();
			}
		});
	}

	/**
	 * 添加作品浏览量
	 */
	private void addVisiterCount(String tpiId) {
		new AsyncHttpClientUtil();
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tpiId", tpiId);
		// What code 23 has no case in myhandler, so this reply is ignored.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("addVisitorNum"), params, myhandler, 23);
	}

	/**
	 * 获取附近作品列表
	 */
	public void getNearByWords(){
		tmId=XiaoMianAoApplication.getStringValueByName("tmId");
		RequestParams params = new RequestParams();
		params.put("lat", latitude);
		params.put("lng",longitude);
		params.put("key",URLConfig.KEY);
		params.put("code",URLConfig.CODE);
		// tmId is optional; users who are not logged in still get the list.
		if(tmId!=null){
		params.put("tmId", tmId);
		}
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("location"), params, myhandler, 1);
	}

	/*主线程依赖*/
	private Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 1:
				getNearbyWork((String) bundle.get("response"));
				break;
			default:
				break;
			}
		}

		private void getNearbyWork(String result) {
			try {
				JSONObject json = new JSONObject(result);
				 // getJSONArray throws when list is missing or is not an array; the catch then
				 // skips the lines below and leaves the previous jsonArray and adapter in place.
				 jsonArray = json.getJSONArray("list");
				 workListAdapter = new WorkListAdapter(jsonArray,NearbyWorkActivity.this);
				worksList.setAdapter(workListAdapter);
				worksList.onRefreshComplete();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		}
	}
}
