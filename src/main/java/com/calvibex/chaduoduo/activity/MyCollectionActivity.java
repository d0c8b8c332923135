/*
 * Shows the stored user's collected items as a paged pull-to-refresh list, following the same
 * request and reply flow as the applied-task list. initData reads tmId and posts for page 1 of
 * myCollections when tmId is present. The handler sends reply code 1 to analysisTheFirstPage,
 * which builds a new adapter, and code 2 to analysisTheMorePage, which appends to the adapter's
 * array. Pull-down resets the page and the last-page flag; pull-up requests page + 1 only when no
 * request is pending and more pages may exist. Rows have no click handling here.
 */
package com.calvibex.chaduoduo.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.MyCollectionAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class MyCollectionActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;
	private PullToRefreshListView myCollectionList;
	
	/**
	 * Null when nothing is stored under "tmId"; in that case no request is made and the list stays
	 * empty.
	 */
	private String tmId = null;
	/**
	 * Page sent with every request: set to 1 for the first page and incremented before each
	 * more-page post.
	 */
	private int page = 1;
	//适配器
	private MyCollectionAdapter adapter = null;
	//访问状态,是否已经刷新完成
	private boolean isRequestFinish = true;
	//是否已经为最后一页
	private boolean isTheLastPage = false;
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 1 comes from askForFirstPage and code 2 from do_askTheMorePage, passed as the
			// last argument of postJson.
			switch (msg.what) {
			case 1:
				analysisTheFirstPage(msg);
				break;
			case 2:
				//获取更多页面数据后执行
				analysisTheMorePage(msg);
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	public int getLayout() {
		return R.layout.activity_my_collection;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		myCollectionList = (PullToRefreshListView) findViewById(R.id.myCollectionList);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		//初始化listview
		initListView();
		//获取tmId
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId==null){
			//tmId为空，表示没有登陆
			ToastUtil.showShort(this, "请先登录");
		}else{
			askForFirstPage();
		}
	}
	
	/**
	 * 初始化listview
	 */
	private void initListView(){
		myCollectionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				isTheLastPage = false;
				//刷新数据就是访问第一页数据
				askForFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only one more-page request runs at a time; the flag is set back to true when its
				// reply is handled.
				if(isRequestFinish){
					//允许申请数据，是否是最后一页
					if(!isTheLastPage){
						//申请，更多页
						do_askTheMorePage();
					}
				}
				// If a request is in flight or was just sent, the spinner stays until the reply
				// calls onRefreshComplete; on the last page it is stopped immediately.
				if(!isTheLastPage){
					ToastUtil.showShort(MyCollectionActivity.this, "正在加载中...");
				}else{
					myCollectionList.onRefreshComplete();
					ToastUtil.showShort(MyCollectionActivity.this, "没有更多数据...");
				}
			}
		});
	}
	
	protected void askForFirstPage() {
		// Resetting here makes a pull-down refresh the same as the initial load.
		page = 1;
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		//参数tmId
		params.put("tmId", tmId);
		//参数page
		params.put("page", String.valueOf(page));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("myCollections"), params, handler,1);
	}
	
	protected void do_askTheMorePage() {
		// Set back to true in analysisTheMorePage whatever the reply holds, so a failed parse does
		// not block later pull-ups.
		isRequestFinish = false;//申请请求将状态为false
		// Incremented before posting, e.g. from 1 to 2 on the first pull-up.
		page ++;//页数加1
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		//参数tmId
		params.put("tmId", tmId);
		//参数page
		params.put("page", String.valueOf(page));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("myCollections"), params, handler,2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 解析第一页面
	 * @param msg
	 */
	protected void analysisTheFirstPage(Message msg) {
		// Called before parsing so the pull-down spinner stops even when the reply is not valid
		// JSON.
		myCollectionList.onRefreshComplete();
		try {
			JSONObject obj = new JSONObject(msg.getData().getString("response"));
			JSONArray result = obj.optJSONArray("list");
			
			Log.e("返回结果", String.valueOf(result));
			// Replaces the adapter and any rows appended from later pages; the list from the reply
			// is handed over as it is.
			adapter = new MyCollectionAdapter(result,MyCollectionActivity.this);
			myCollectionList.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析更多页数据
	 * @param msg
	 */
	protected void analysisTheMorePage(Message msg) {
		myCollectionList.onRefreshComplete();
		//将访问状态改为true
		isRequestFinish = true;
		try {
			JSONObject object = new JSONObject(msg.getData().getString("response"));
			JSONArray result = object.optJSONArray("list");
			// An absent or empty list, or no listed first page to add it to, means no more pages;
			// pull-ups stop until a pull-down refresh clears the flag.
			if(adapter!=null&&adapter.myCollections!=null&&result!=null&&result.length()>=1){
				for (int i = 0; i < result.length(); i++) {
					// Appends each new row to the adapter's own array so the earlier pages stay in
					// place.
					adapter.myCollections.put(result.opt(i));
				}
				// Tells the list to redraw with the rows just appended.
				adapter.notifyDataSetChanged();
			}else{
				isTheLastPage = true;
				ToastUtil.showShort(MyCollectionActivity.this, "没有更多数据");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
