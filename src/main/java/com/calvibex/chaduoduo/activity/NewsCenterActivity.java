/*
 * Shows a paged list of news for the tmId held by XiaoMianAoApplication, using a pull-to-refresh
 * list. A pull-down, initData, onResume after a tmId change, or message what 12 loads page 1 (what
 * 1), which replaces the adapter; a pull-up loads the next page (what 2), which is appended. Every
 * network reply comes back to myHandler, which stops the refresh animation and then dispatches on
 * what. myHandler is also published as MainActivity.handler from initData until onDestroy. Tapping
 * an item marks it read and opens NewDetailActivity; "clean all" asks for confirmation, then posts
 * deleteUnReadNum (what 13) and empties the list on code 100.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.NewsAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ExitTool;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCenterActivity extends BaseActivity implements OnClickListener{
	private TextView cleanAll;
	private NewsAdapter adapter;
	private PullToRefreshListView lv_newsList;
	/**
	 * The tmId the list was last loaded for; do_atFirst compares it with the stored value to spot
	 * a change.
	 */
	private String tmId;
	/**
	 * Last page number requested: 1 after askForTheFirstPage, then one more for each pull-up.
	 */
	private int page  = 1;
	/**
	 * False while a more-page request is in flight, so a second pull-up is turned away with a
	 * toast.
	 */
	private boolean isRequestFinish = true;
	/**
	 * Set when a page returns fewer than 15 items or no "news" array; only askForTheFirstPage
	 * clears it.
	 */
	private boolean isTheLastePage = false;
	@Override
	public int getLayout() {
		return R.layout.activity_news;
	}

	@Override
	public void initUI() {
		lv_newsList = (PullToRefreshListView) findViewById(R.id.lv_newsList);
		cleanAll = (TextView) findViewById(R.id.cleanAll);
		main = findViewById(R.id.main);
	}

	@Override
	public void initAction() {
		cleanAll.setOnClickListener(this);
		initListView();
		lv_newsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored while the adapter holds no items, as after a delete or with no
				// tmId.
				if(adapter.array == null || adapter.array.length() < 1){
					return;
				}
				// the pull-to-refresh header occupies position 0
				final JSONObject newInfo = adapter.array.optJSONObject(position  -1);
				// isRead is stored back as the string "1", which optInt still reads as 1, so
				// tapping again does not lower the count twice.
				if(newInfo.optInt("isRead") == 0){
					try {
						newInfo.putOpt("isRead", "1");
						String unReadNm = XiaoMianAoApplication.getStringValueByName("unReadNm");
						if(unReadNm != null){
							// The unread count is kept as a string, so it is parsed and written
							// back, e.g. "3" becomes "2".
							XiaoMianAoApplication.setStringValue("unReadNm", String.valueOf(Integer.parseInt(unReadNm) -1));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
				final Intent intent = new Intent(NewsCenterActivity.this, NewDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("tId", newInfo.optInt("id"));
				bundle.putString("time", newInfo.optString("time"));
				bundle.putString("content", newInfo.optString("content"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	private void initListView() {
		lv_newsList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				askForTheFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The checks run in order: end reached, then a request already running, then no
				// list yet.
				if(isTheLastePage){
					lv_newsList.onRefreshComplete();
					ToastUtil.showShort(NewsCenterActivity.this, "没有更多数据");
					return;
				}
				if(!isRequestFinish){
					lv_newsList.onRefreshComplete();
					ToastUtil.showShort(NewsCenterActivity.this, "加载中...");
					return;
				}
				// With no first page shown there is nothing to add to, so the first page is asked for.
				if(adapter == null || adapter.array == null){
					askForTheFirstPage();
					return;
				}
				do_askTheMorePage();
			}
		});
	}
	protected void do_askTheMorePage() {
		// Cleared here and set again when the "more" response of type 2 arrives, whatever it holds.
		isRequestFinish = false;
		// The page is advanced before the request is sent; a response that does not parse rolls it
		// back, so the next pull-up asks for the same page again.
		page ++ ;
		RequestParams params = new RequestParams();
		params.put("code", URLConfig.CODE);
		params.put("key", URLConfig.KEY);
		params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
		params.put("page", String.valueOf(page));
		// Responses arrive as what == 2 on myHandler.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getNews"), params , myHandler, 2);
	}

	@Override
	public void initData() {
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		// Without a tmId an adapter with a null array is shown, which the tap and pull-up handlers
		// treat as empty.
		if(tmId == null){
			adapter = new NewsAdapter(null, this, cleanAll);
			lv_newsList.setAdapter(adapter);
		}else{
			askForTheFirstPage();
		}
		// Other code can post to this handler through MainActivity.handler until onDestroy clears
		// it.
		MainActivity.handler = myHandler;
	}

	/**
	 * Does not touch isRequestFinish; its what 1 reply replaces the whole adapter instead of
	 * appending.
	 */
	private void askForTheFirstPage() {
		isTheLastePage = false;
		page = 1;
		RequestParams params = new RequestParams();
		params.put("code", URLConfig.CODE);
		params.put("key", URLConfig.KEY);
		params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
		params.put("page", String.valueOf(page));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getNews"), params , myHandler, 1);
	}


	


	@Override
	protected void onResume() {
		super.onResume();
		do_atFirst();
	}

	/**
	 * Four cases: both ids null does nothing; only the stored id set loads page 1; only the field
	 * set shows an empty list; both set but different, e.g. "a" and "b", reloads. tmId is then
	 * updated so the next resume compares against the new id.
	 */
	private void do_atFirst() {
		if(tmId == null && XiaoMianAoApplication.getStringValueByName("tmId") == null){
			return;
		}
		if(tmId == null || XiaoMianAoApplication.getStringValueByName("tmId") == null){
			if(XiaoMianAoApplication.getStringValueByName("tmId") != null){
				askForTheFirstPage();
			}else{
				adapter = new NewsAdapter(null, this, cleanAll);
				lv_newsList.setAdapter(adapter);
			}
			tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		}else if(!tmId.equals(XiaoMianAoApplication.getStringValueByName("tmId"))){
			askForTheFirstPage();
			tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cleanAll:
			showConfirmPopuwindow();
			break;

		default:
			break;
		}
	}
	private PopupWindow popuWindow;
	public void showConfirmPopuwindow() {
		// Dims MainActivity's window to 70% opacity while the popup shows.
		android.view.WindowManager.LayoutParams params = MainActivity.activity.getWindow().getAttributes();  
		params.alpha = 0.7f;  
		MainActivity.activity.getWindow().setAttributes(params);  
		View left_menu = getLayoutInflater().inflate(R.layout.layout_confirm, null);
		WindowManager w = MainActivity.activity.getWindowManager();
		int windowWidth = w.getDefaultDisplay().getWidth();
		int windowHeight = w.getDefaultDisplay().getHeight();
		// The popup is 4/5 of the screen width and 1/6 of its height, e.g. 864 by 320 on a 1080 by
		// 1920 display.
		popuWindow = new PopupWindowWrap(this, left_menu, MainActivity.activity, myHandler, windowWidth * 4 / 5 , windowHeight / 6);
		TextView yes = (TextView) left_menu.findViewById(R.id.yes);
		TextView no = (TextView) left_menu.findViewById(R.id.no);
		yes.setOnClickListener(myListener);
		no.setOnClickListener(myListener);
		popuWindow.showAtLocation(MainActivity.tabHost, Gravity.CENTER, 0, 0);
	}
	private OnClickListener myListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.yes:
				// Both buttons dismiss the popup; only "yes" goes on to send the delete request.
				popuWindow.dismiss();
				deleteAllNews();
				break;
			case R.id.no:
				popuWindow.dismiss();
				break;
			default:
				break;
			}
		}
	};
	private View main;
	/**
	 * Sends no page number; the reply comes back as what 13.
	 */
	private void deleteAllNews() {
		RequestParams params = new RequestParams();
		params.put("code", URLConfig.CODE);
		params.put("key", URLConfig.KEY);
		params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("deleteUnReadNum"), params , myHandler, 13);
	}
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, including 12 and 13, so any pending refresh animation ends.
			lv_newsList.onRefreshComplete();
			switch (msg.what) {
			case 1:
				analysisResult(msg);
				break;
			case 2:
				analysisMorePageResult(msg);
				break;
			case 12:
				analysisReceiveNew(msg);
				break;
			case 13:
				analysisDeleteAllNew(msg);
				break;
			default:
				break;
			}
		}
	};
	protected void analysisResult(Message msg) {
		try {
			JSONObject result = new JSONObject(msg.getData().getString("response"));
			JSONArray news = result.optJSONArray("news");
			// When the reply has no "news" array the adapter gets null, which leaves the same
			// empty state as having no tmId.
			adapter = new NewsAdapter(news, this, cleanAll);
			lv_newsList.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected void analysisDeleteAllNew(Message msg) {
		try {
			JSONObject result = new JSONObject(msg.getData().getString("response"));
			// Code 100 means success; the array is then nulled, so the next pull-up asks for page
			// 1 again.
			if(result.optInt("code") == 100){
				do_onGoOutSuccessAboutNews();
				adapter.array = null;
				lv_newsList.setAdapter(adapter);
			}else{
				ToastUtil.showShort(this, "删除失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	private void do_onGoOutSuccessAboutNews() {
		// On success an Intent with action "login" is broadcast before the list is emptied.
		Intent mIntent = new Intent("login"); 
		sendBroadcast(mIntent); 
	}
	protected void analysisReceiveNew(Message msg) {
		// A what 12 message reloads the list from page 1.
		askForTheFirstPage();
	}
	protected void analysisMorePageResult(Message msg) {
		// Set before parsing so that a reply that fails to parse still lets a later pull-up
		// through.
		isRequestFinish = true;
		try {
			JSONObject result = new JSONObject(msg.getData().getString("response"));
			JSONArray news = result.optJSONArray("news");
			if(news != null){
				// A page shorter than 15 items marks the end; a full page of 15 leaves more
				// pull-ups allowed.
				if(news.length() < 15){
					isTheLastePage = true;
				}
				for(int i = 0; i< news.length() ;i ++){
					// Appends to the current adapter's array; while it has none, a pull-up asks
					// for the first page instead.
					adapter.array.put(news.optJSONObject(i));
				}
				adapter.notifyDataSetChanged();
			}else{//请求不到数据，就已经是最后一页了
				isTheLastePage = true;
			}
		} catch (JSONException e) {
			// Undoes the increment in do_askTheMorePage.
			page --;
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the handler so messages are no longer routed to this destroyed activity.
		MainActivity.handler = null;
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back hands off to ExitTool.exit; back, menu and home all return false without reaching
		// the superclass.
		switch(keyCode){ 
		case KeyEvent.KEYCODE_BACK: 
			ExitTool.exit(this);
			return false; 
		case KeyEvent.KEYCODE_MENU: 
			return false; 
		case KeyEvent.KEYCODE_HOME: 
			return false; 
		default: 
			return super.onKeyDown(keyCode, event); 
		} 
	}
}
