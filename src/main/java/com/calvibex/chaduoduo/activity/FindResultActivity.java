/*
 * Shows a paged list of jobs filtered by position type, work region and publish-date range, and
 * lets the user change each filter from popups under three header tabs. Every network call goes
 * through AsyncHttpClientUtil.postJson with myhandler and a what code, and the handler routes
 * replies by that code: 1 replaces the list with page one, 2 appends a further page, and 3 and 4
 * load counties and streets. The filters live in shared fields that every getJobList request
 * reads: tpiPositionType (comma-terminated type ids), the isChoice flags on the street objects in
 * resgions, and selectTime. Region setup is a chain started in initData: the counties arrive, the
 * first county's streets are fetched, and their arrival builds the region popup.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.FindResultListAdapter;
import com.calvibex.chaduoduo.adapter.StreetSelectAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowSelect;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindResultActivity extends BaseActivity implements
		OnClickListener {
	private ImageView go_back;
	private TextView title;
	private TextView tv_location;
	private TextView tv_position;
	private TextView tv_published;
	/**
	 * Id of the header tab whose popup is open, or -1; a second click on the same tab only resets
	 * it to -1.
	 */
	private int selectItem = -1;
	private PopupWindowWrap positionWindow;
	private PopupWindowWrap fbTimeWindow;
	private PullToRefreshListView resultList;
	private FindResultListAdapter resultListAdapter;
	private List<JSONObject> positions = new ArrayList<>();
	/**
	 * Comma-terminated names of the chosen position types, shown in the type popup and kept in
	 * step with tpiPositionType by the grid click handler.
	 */
	private String allItems;
	private List<JSONObject> workLists = new ArrayList<>();
	/**
	 * Page last requested; first-page requests set it to 1 and more-page requests raise it before
	 * sending.
	 */
	private int page = 1;
	private String tpiPositionType = "";
	/**
	 * Cleared while a more-page request is out, so pull-up gestures during it send nothing; set
	 * again when a list reply is handled.
	 */
	private boolean isRequestFinish = true;
	/**
	 * Set once a further page comes back empty; pull-up then only shows a toast until a first-page
	 * reply clears it through doAtFirst.
	 */
	private boolean isTheLastPage = false;
	private int selectTime = -1;
	/**
	 * Code 23, sent by addVisiterCount, has no case here, so that reply is ignored.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResponse(msg.getData().getString("response"));
				break;
			case 2:
				addPageListResult(msg.getData().getString("response"));
				break;
			case 3:
				do_analysis_cities(msg);
				break;
			case 4:
				// On its first run do_analysis_strees builds the popup that sets
				// tv_selectRegionNames, which case 15 below writes to.
				do_analysis_strees(msg);
				// 街道加载后继续刷新已选择的名称
			case 15:
				updateTv_SelectRegionNames();
				break;
			case 16:
				rebackTextView();
				break;
			}
		}
	};
	
	@Override
	public int getLayout() {
		return R.layout.activity_fid_result;
	}
	@Override
	public void initUI() {
		go_back = (ImageView)findViewById(R.id.go_back);
		title = (TextView)findViewById(R.id.title);
		tv_location = (TextView)findViewById(R.id.tv_location);
		tv_position = (TextView)findViewById(R.id.tv_position);
		tv_published = (TextView)findViewById(R.id.tv_published);
		resultList = (PullToRefreshListView)findViewById(R.id.resultList);
	}
	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		tv_location.setOnClickListener(this);
		tv_position.setOnClickListener(this);
		tv_published.setOnClickListener(this);
	}
	@Override
	public void initData() {
		resultListAdapter = new FindResultListAdapter();
		Bundle bundle = getIntent().getExtras();
		title.setText(bundle.getString("title"));
		String tptId = bundle.getString("tptId");
		tpiPositionType = bundle.getString("tptId") + ",";
		try {
			JSONObject job = new JSONObject(bundle.getString("json"));
			JSONArray childs = job.getJSONArray("children");
			for (int i = 0; i < childs.length(); i++) {
				JSONObject child = childs.getJSONObject(i);
				positions.add(child);
				if(child.get("tptId").toString().equals(tptId)){
					allItems = child.get("tptName").toString()+",";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		do_askTheFirstPage();
		resultList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(workLists==null||workLists.size()<1){
					return;
				}
				Intent intent = new Intent(FindResultActivity.this,WorkDetailActivity.class);
				Bundle bundle = new Bundle();
				try {
					// Positions are offset by one from workLists, so position 1 maps to the first
					// work.
					JSONObject work = workLists.get(position-1);
					bundle.putString("tpiId", work.get("tpiId").toString());
					Log.e("error", work.toString());
					intent.putExtras(bundle);
					startActivity(intent);
					// The count is raised locally and addVisiterCount redraws the adapter, so the
					// row shows the new count without a reload.
					work.put("viewCount", work.optInt("viewCount", 0)+1);
					addVisiterCount(work.optString("tpiId", null));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		initListView();
		askForCountys();
	}
	private void addListenerToStreets() {
		streets.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject object = resgions.optJSONObject(position);
					if(object.optInt("isChoice", 0)==1){
						object.put("isChoice", 0);
					}else{
						object.put("isChoice", 1);
					}
					streetAdapter.dates = resgions;
					streetAdapter.notifyDataSetChanged();
					Message result = new Message();
					result.what=15;
					myhandler.sendMessage(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void initListView() {
		resultList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				do_askTheFirstPage();
				resultList.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				do_askTheMorePage();
				resultList.onRefreshComplete();
			}
		});
	}
	/**
	 * Requests page 1 with every current filter; its reply, under code 1, replaces workLists.
	 * dateRange goes out only once a date option has been chosen.
	 */
	private void do_askTheFirstPage() {
		page=1;
		isTheLastPage=false;
		RequestParams params = new RequestParams();
		params.put("key",URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("page",String.valueOf(page));
		params.put("tpiPositionType",tpiPositionType);
		params.put("tpiWorkRegion",gettpiWorkRegionIds());
		params.put("tmId",XiaoMianAoApplication.getStringValueByName("tmId"));
		if(selectTime!=-1){
			params.put("dateRange",String.valueOf(selectTime));
		}
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getJobList"), params, myhandler, 1);
	}
	/**
	 * Sends nothing while another more-page request is out. page is raised before sending, so
	 * after an empty reply it stays one past the last page that had data.
	 */
	private void do_askTheMorePage() {
		if (isTheLastPage) {
			ToastUtil.showShort(this, "没有更多数据...");
			return;
		}
		if (isRequestFinish) {
			isRequestFinish = false;
			++page;
			RequestParams params = new RequestParams();
			params.put("key",URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("page",String.valueOf(page));
			params.put("tpiWorkRegion",gettpiWorkRegionIds());
			params.put("tpiPositionType",tpiPositionType);
			params.put("tmId",XiaoMianAoApplication.getStringValueByName("tmId"));
			if(selectTime!=-1){
				params.put("dateRange",String.valueOf(selectTime));
			}
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getJobList"), params, myhandler, 2);
		}
	}
	/**
	 * The reply is not read; only the viewCount the caller changed locally shows up in the list.
	 */
	private void addVisiterCount(String tpiId){
		new AsyncHttpClientUtil();
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tpiId", tpiId);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("addVisitorNum"), params, myhandler, 23);
		resultListAdapter.notifyDataSetChanged();
	}
	
	private ListView streets;
	private TextView tv_selectRegionNames;
	private View bt_sure;
	private StreetSelectAdapter streetAdapter;
	/**
	 * Joins the twr_id of each street whose isChoice is 1, each followed by a comma: chosen ids 7
	 * and 9 give "7,9,". Returns an empty string when no streets are loaded or none is chosen.
	 * Only the loaded county counts, because resgions is replaced when another county is picked.
	 */
	private String gettpiWorkRegionIds() {
		String result = "";
		if(resgions!=null&&resgions.length()>0){
			for (int i = 0; i < resgions.length(); i++) {
				if(resgions.optJSONObject(i).optInt("isChoice", 0)==1){
					result=result+resgions.optJSONObject(i).optString("twr_id")+",";
				}
			}
			return result;
		}
		return result;
	}
	private PopupWindow popupWindow_tip;

	/**
	 * Builds the region popup once. Each county gets a row in ll_countrylist, the first row is
	 * white as the current one, and the street list is bound to resgions. Clicking a county turns
	 * it white, turns the previous one back to graywhite and fetches that county's streets.
	 */
	private void initPopupWindow(){
		View locationSelect = LayoutInflater.from(this).inflate(R.layout.layout_work_region_select, null);
		popupWindow_tip= new PopupWindowSelect(this, locationSelect,this,myhandler);
		LinearLayout ll_countrylist = (LinearLayout) locationSelect.findViewById(R.id.ll_countrylist);
		streets = (ListView) locationSelect.findViewById(R.id.lv_regionlist);
		tv_selectRegionNames = (TextView)locationSelect.findViewById(R.id.tv_selectRegionNames);
		bt_sure = locationSelect.findViewById(R.id.bt_sure);
		bt_sure.setOnClickListener(this);
		for (int i = 0; i < countys.length(); i++) {
			final JSONObject county = countys.optJSONObject(i);
			final View countyView = LayoutInflater.from(this).inflate(R.layout.layout_country_item,null);
			if(i==0){
				oldView=countyView;
				oldView.setBackgroundColor(getResources().getColor(R.color.white));
			}
			LinearLayout iv_country_item = (LinearLayout) countyView.findViewById(R.id.iv_country_item);
			TextView tv_county = (TextView) countyView.findViewById(R.id.tv_county);
			tv_county.setText(county.optString("oname"));
			iv_country_item.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					v.setBackgroundColor(getResources().getColor(R.color.white));
					if (oldView != null) {  
						oldView.setBackgroundColor(getResources().getColor(R.color.graywhite));  
					}  
					askForStreets(county.optInt("oid"));
					oldView = v;  
				}});
			ll_countrylist.addView(iv_country_item);
			
		}
		// The adapter starts with the streets whose arrival triggered this call.
		streetAdapter = new StreetSelectAdapter(resgions, this);
		streets.setAdapter(streetAdapter);
		addListenerToStreets();
	}
	private JSONArray countys = null;
	private JSONArray resgions = null;
	/**
	 * Holds the highlighted county row; while it is null, do_analysis_strees takes that to mean
	 * the region popup is not built yet.
	 */
	private View oldView = null;
	private void askForCountys(){
		new AsyncHttpClientUtil();
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("oname", XiaoMianAoApplication.getStringValueByName("city"));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getCountys"), params, myhandler, 3);
	}
	private void askForStreets(int oid){
		new AsyncHttpClientUtil();
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("oid", String.valueOf(oid));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getStreets"), params, myhandler, 4);
	}
	/**
	 * Handles code 4. The first reply builds the popup; later replies swap the street data into
	 * the existing adapter.
	 */
	protected void do_analysis_strees(Message response) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response.getData().getString("response"));
			resgions = jsonObject.optJSONArray("list");
			// A reply without streets (a failed request) shows the county with none.
			if(resgions==null)resgions = new JSONArray();
			Log.e("所有的街道", resgions.toString());
			if(oldView!=null){
				streetAdapter.dates = resgions;
				streets.setAdapter(streetAdapter);
			}else{
				initPopupWindow();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lists the twr_name of each chosen street: A and B give "A,B,". The last comma is stripped
	 * before the names are shown after the prefix, and with none chosen only the prefix is shown.
	 */
	protected void updateTv_SelectRegionNames() {
		StringBuffer sb_select = new StringBuffer();
		for (int i = 0; i < resgions.length(); i++) {
			if(resgions.optJSONObject(i).optInt("isChoice", 0)==1){
				sb_select.append(resgions.optJSONObject(i).optString("twr_name")+",");
			}
		}
		String select = sb_select.toString();

		if(select.contains(",")){
			tv_selectRegionNames.setText("已选择:"+select.substring(0,select.length()-1));
		}else{
			tv_selectRegionNames.setText("已选择:");
		}
	}
	/**
	 * Handles code 3. Keeps the counties and at once fetches the streets of the first one, which
	 * builds the region popup. With no list or an empty one nothing further happens, so the
	 * location tab opens no popup.
	 */
	protected void do_analysis_cities(Message response) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response.getData().getString("response"));
			countys = jsonObject.optJSONArray("list");
			if(countys==null)return;
			Log.e("所有的街道", countys.toString());
			if(countys.length()>0)askForStreets(countys.optJSONObject(0).optInt("oid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles code 2. Releases isRequestFinish, marks the last page when the list is empty and
	 * appends the works, so rows already shown keep their places.
	 */
	private void addPageListResult(String response) {
		try {
			Log.e("返回的结果", response);
			isRequestFinish = true;
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("list");
			if(jsonArray==null||jsonArray.length()==0){
				isTheLastPage = true;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				workLists.add(jsonArray.getJSONObject(i));
			}
			resultListAdapter.jsonArray=workLists;
			resultListAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles code 1 from every first-page path: the initial load, pull down, region confirm and
	 * popup close. It resets the paging flags, replaces workLists and, when the reply has works,
	 * binds the adapter to the list.
	 */
	private void analysisResponse(String response) {
		doAtFirst();
		workLists.clear();
		Log.e("返回的结果", response);
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("list");
			if(jsonArray==null){
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				workLists.add(jsonArray.getJSONObject(i));
			}
			// With no works the adapter only redraws its now empty data; the adapter is bound to
			// the list only by a reply that has works.
			if(workLists.size()<1){
				resultListAdapter.setJsonArray(workLists);
				resultListAdapter.notifyDataSetChanged();
				return;
			}
			resultListAdapter.setJsonArray(workLists);
			resultListAdapter.setContext(this);
			resultList.setAdapter(resultListAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	public void doAtFirst(){
		isRequestFinish=true;
		isTheLastPage = false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_location:
			rebackTextView();
			setMenuTextView(this.tv_location, v.getId());
			break;
		case R.id.tv_position:
			rebackTextView();
			setMenuTextView(this.tv_position, v.getId());
			break;
		case R.id.tv_published:
			rebackTextView();
			setMenuTextView(this.tv_published, v.getId());
			break;
		case R.id.bt_sure:
			do_regionSearch();
			break;
		}
	}
	/**
	 * Confirms the street choice: hides the region popup and requests page 1 with the new
	 * tpiWorkRegion.
	 */
	private void do_regionSearch() {
		popupWindow_tip.dismiss();
		selectItem = -1;
		page = 1;
		RequestParams params = new RequestParams();
		params.put("key",URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("page",String.valueOf(page));
		params.put("tpiPositionType",tpiPositionType);
		params.put("tpiWorkRegion",gettpiWorkRegionIds());
		params.put("tmId",XiaoMianAoApplication.getStringValueByName("tmId"));
		if(selectTime!=-1){
			params.put("dateRange",String.valueOf(selectTime));
		}
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getJobList"), params, myhandler, 1);
	}
	/**
	 * setBounds is needed because setCompoundDrawables draws the drawable using its bounds.
	 */
	public void rebackTextView(){
		this.tv_location.setTextColor(this.getResources().getColor(R.color.gray));
		this.tv_position.setTextColor(this.getResources().getColor(R.color.gray));
		this.tv_published.setTextColor(this.getResources().getColor(R.color.gray));
		
		Drawable imgDrawable = getResources().getDrawable(R.drawable.xl_gray_ico);
		imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(),imgDrawable.getMinimumHeight());
		tv_location.setCompoundDrawables(null, null, imgDrawable, null);
		tv_position.setCompoundDrawables(null, null, imgDrawable, null);
		tv_published.setCompoundDrawables(null, null, imgDrawable, null);
	}
	public void setMenuTextView(TextView textView,int id){
		if(selectItem!=id){
			textView.setTextColor(this.getResources().getColor(R.color.title_green));
			Drawable imgDrawable = getResources().getDrawable(R.drawable.xl_green_ico);
			imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(),imgDrawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, imgDrawable, null);
			selectItem = id;
			if(selectItem==R.id.tv_published){
				fbSelectTime();
			}else if(selectItem==R.id.tv_position){
				positionChoice();
			}else if(selectItem==R.id.tv_location){
				// The place popup exists only once the first county's streets have arrived.
				if(popupWindow_tip!=null)popupWindow_tip.showAsDropDown(tv_location);
			}
		}else{
			selectItem=-1;
		}
	}
	
	/**
	 * Dims the window to 0.6 alpha and shows the five date options under tv_published, at its
	 * width. A choice sets selectTime, and closePopupWindow restores the alpha and reloads.
	 */
	public void fbSelectTime() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		View menu = getLayoutInflater().inflate(R.layout.layout_fb_time_select, null);
		View fb_today = menu.findViewById(R.id.fb_today);
		View fb_ten_today = menu.findViewById(R.id.fb_ten_today);
		View fb_week = menu.findViewById(R.id.fb_week);
		View fb_month = menu.findViewById(R.id.fb_month);
		View fb_three_month = menu.findViewById(R.id.fb_three_month);
		fb_today.setOnClickListener(allListener);
		fb_ten_today.setOnClickListener(allListener);
		fb_week.setOnClickListener(allListener);
		fb_month.setOnClickListener(allListener);
		fb_three_month.setOnClickListener(allListener);
		fbTimeWindow = new PopupWindowWrap(this, menu, this,myhandler,tv_published.getWidth(),LayoutParams.WRAP_CONTENT);
		fbTimeWindow.showAsDropDown(tv_published,0,15);
	}
	/**
	 * Shows the type grid, with the current names in a local TextView that shadows the selectItem
	 * field. Grid clicks only edit tpiPositionType and allItems; the list reloads when yes closes
	 * the popup.
	 */
	public void positionChoice(){
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		View menu = getLayoutInflater().inflate(R.layout.layout_position, null);
		View yes = menu.findViewById(R.id.yes);
		final TextView selectItem = (TextView) menu.findViewById(R.id.selectItem);
		selectItem.setText(allItems);
		final GridView grid = (GridView) menu.findViewById(R.id.type_select);
		grid.setAdapter(new GridViewAdapter(this,positions));
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					allItems = selectItem.getText().toString();
					String name = positions.get(position).get("tptName").toString();
					String tptId = positions.get(position).get("tptId").toString();
					// Membership is tested on whole entries of the comma list, so an id already in
					// the list is removed together with its trailing comma; any other id is
					// appended with one.
					if(tpiPositionType!=null&&(","+tpiPositionType).contains(","+tptId+",")){
						allItems = (","+allItems).replace(","+name+",", ",").substring(1);
						// Example: with tpiPositionType "3,5," and tptId 5, ",3,5," becomes ",3,"
						// and then "3,"; clicking 7 afterwards gives "3,7,".
						tpiPositionType = (","+tpiPositionType).replace(","+tptId+",", ",").substring(1);
						view.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_back));
					}else{
						allItems = allItems+name+",";
						tpiPositionType = tpiPositionType+tptId+",";
						view.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_back));
					}
					selectItem.setText(allItems);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		yes.setOnClickListener(allListener);
		positionWindow = new PopupWindowWrap(this, menu, this,myhandler,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		positionWindow.showAsDropDown(tv_published,0,15);
	}
	/**
	 * Restores the window alpha, resets the tabs and reloads page 1 with all filters, so closing a
	 * popup here commits its choice.
	 */
	public void closePopupWindow(PopupWindow popu){
		WindowManager.LayoutParams params2 = getWindow().getAttributes();
		params2.alpha = 1f;
		getWindow().setAttributes(params2);
		popu.dismiss();
		rebackTextView();
		selectItem=-1;
		page = 1;
		RequestParams params = new RequestParams();
		params.put("key",URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("page",String.valueOf(page));
		params.put("tpiPositionType",tpiPositionType);
		params.put("tpiWorkRegion",gettpiWorkRegionIds());
		params.put("tmId",XiaoMianAoApplication.getStringValueByName("tmId"));
		if(selectTime!=-1){
			params.put("dateRange",String.valueOf(selectTime));
		}
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getJobList"), params, myhandler, 1);
	}
	/**
	 * One listener serves the yes button of the type popup and the five date buttons.
	 */
	OnClickListener allListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.yes:
				closePopupWindow(positionWindow);
				break;
			case R.id.fb_today:
				// selectTime codes sent as dateRange: 1 today, 2 week, 3 ten days, 4 month, 5 three
				// months. -1 means no date filter.
				selectTime=1;
				closePopupWindow(fbTimeWindow);
				break;
			case R.id.fb_week:
				selectTime=2;
				closePopupWindow(fbTimeWindow);
				break;
			case R.id.fb_ten_today:
				selectTime=3;
				closePopupWindow(fbTimeWindow);
				break;
			case R.id.fb_month:
				selectTime=4;
				closePopupWindow(fbTimeWindow);
				break;
			case R.id.fb_three_month:
				selectTime=5;
				closePopupWindow(fbTimeWindow);
				break;
			}
		}
	};
	/**
	 * Grid adapter over positions. It builds a new 120-pixel-high TextView on every call rather
	 * than reusing convertView.
	 */
	private class GridViewAdapter extends BaseAdapter{
		private int childCount=0;
		private Context context;
		private List<JSONObject> parentList;
		public GridViewAdapter(Context context,List<JSONObject> parent){
			this.context=context;
			this.parentList=parent;
		}
		@Override
		public int getCount() {
			return parentList.size();
		}
		@Override
		public Object getItem(int index) {
			return index;
		}
		@Override
		public long getItemId(int index) {
			return index;
		}
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			TextView result = new TextView(context);
			JSONObject json=null;
			// If reading the JSON fails, id stays "X" and the cell's highlight is tested with that
			// value.
			String id="X";
			try {
				json = parentList.get(index);
				result.setText((String)json.get("tptName"));
				id=String.valueOf(json.get("tptId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result.setTextColor(getResources().getColor(R.color.black_two));
			result.setTextSize(12);
			LayoutParams lpParentLayout = new LayoutParams(
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lpParentLayout.height=120;
			result.setLayoutParams(lpParentLayout);
			result.setBackgroundColor(Color.WHITE);
			
			// Highlighting uses the same whole-entry test as the click handler, so cells redrawn
			// after scrolling keep their selected state.
			if((","+tpiPositionType).contains(","+id+",")){
				result.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_back));
			}else{
				result.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_back));
			}
			result.setGravity(Gravity.CENTER);
			return result;
		}
	}
}
