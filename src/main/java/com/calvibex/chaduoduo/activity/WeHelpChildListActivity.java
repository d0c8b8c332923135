/*
 * Shows a paged, filterable list of help posts for one category, picked by the int extra "type"
 * (1, 2 or 4), loaded from the server through AsyncHttpClientUtil. getDateAtStart reads the type,
 * labels the screen and asks for page 1. Pull-down reloads page 1 and pull-up appends the next
 * page; replies come back on handler as what 1 or 2. The two header labels open dropdown popups,
 * and choosing an option stores it in that category's left or right filter field and reloads page
 * 1. The option lists are fetched at start into JSONArrays via popupWHanlder, which also restores
 * the header look on what 16.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.TypeListAdapter;
import com.calvibex.chaduoduo.adapter.WeHelpListItemAdapter;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on back and on the two filter headers through onClick.
 */
public class WeHelpChildListActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView go_back;
	// 标题
	private TextView title, tv_location, tv_position;

	/**
	 * View id of the header whose popup was last opened, or -1 when none; a second tap on the same
	 * header clears it instead of reopening.
	 */
	private int selectItem = -1;

	/**
	 * Category code from the launching intent; only 1, 2 and 4 have list, filter and detail
	 * branches, and it stays 0 until getDateAtStart reads it.
	 */
	private int type = 0;
	/**
	 * 1-based page sent with list requests; set back to 1 by first-page requests and raised before
	 * each next-page request.
	 */
	private int page = 1;
	/**
	 * Rows shown so far: replaced by a fresh list on each first-page reply, appended to by later
	 * pages.
	 */
	private List<JSONObject> jsonList = new ArrayList<JSONObject>();
	/**
	 * Blocks a second next-page request while one is in flight; set again when that page's reply
	 * is handled.
	 */
	private boolean isRequestFinish = true;
	/**
	 * Set by an empty next-page reply; pull-up then only shows a toast until a first-page request
	 * clears it.
	 */
	private boolean isTheLastPage = false;

	/**
	 * Null until the first first-page reply; the row click handler and do_askTheMorePage both
	 * check it.
	 */
	private WeHelpListItemAdapter adapter;

	private PopupWindowWrap fbTimeWindow;// 选择发布时间
	private PopupWindowWrap goodTypeSelectWindow;// 选择送货信息里面的货物类型
	private PopupWindowWrap cfczPopu;// 选择厂房类型
	private PopupWindowWrap employTimeLongSelect;// 选择雇佣时间

	private PullToRefreshListView help_list;
	/**
	 * Option lists for the popups; each stays null until its reply from popupWHanlder is parsed.
	 */
	private JSONArray timesTypeArray = null;
	private JSONArray goodTypeArray = null;
	private JSONArray cfczArray = null;

	// 临时工查询条件：
	private String lsgTimeLong = null;
	/**
	 * Each category keeps a pair: the left value is the twId of a row picked in the option popup,
	 * the right value is the code set by allListener; both stay null until picked and then go with
	 * every list request of that category.
	 */
	private String lsgPublishTime = null;

	// 送货信息：
	private String shxxType = null;
	private String shxxTime = null;

	// 厂房出租
	private String cfczType = null;
    private String cfczPublishTime = null;

    @Override
	public int getLayout() {
		// Layout id used by BaseActivity for this screen.
		return R.layout.activity_wehelpchild_list;
	}

	@Override
	public void initUI() {
		// getDateAtStart writes into title and both headers, so these lookups must be done before
		// initData.
		go_back = (ImageView) findViewById(R.id.go_back);
		title = (TextView) findViewById(R.id.title);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_position = (TextView) findViewById(R.id.tv_position);
		help_list = (PullToRefreshListView) findViewById(R.id.help_list);

	}

	@Override
	public void initAction() {
		// Back finishes the screen; each header opens its filter popup.
		go_back.setOnClickListener(this);
		tv_location.setOnClickListener(this);
		tv_position.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// getDateAtStart sets type first, since the click handler, the requests and the option
		// loading below all branch on it.
		getDateAtStart();
		init_list();
		help_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// With no rows loaded there is nothing to open.
						if (adapter.jsonArray == null
								|| adapter.jsonArray.size() < 1) {
							return;
						}
						Intent intent = null;
						Bundle bundle = new Bundle();
						// 列表第一行是下拉刷新的头部，所以位置要减一
						JSONObject jsonObject = adapter.jsonArray
								.get(position - 1);
						// Each branch opens its category's detail screen with the row id under
						// "id" and the type as a string, and reports the visit; the id key differs
						// per category: thwId, thgId or thrId.
						if (type == 1) {// 临时工
							intent = new Intent(WeHelpChildListActivity.this,
									TemporaryActivity.class);
							try {
								bundle.putString("id",
										jsonObject.getString("thwId"));
								bundle.putString("type", type + "");
								intent.putExtras(bundle);
								addHelpVisitor(jsonObject.getString("thwId"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (type == 2) {// 送货信息
							intent = new Intent(WeHelpChildListActivity.this,
									DeliveryActivity.class);
							try {
								bundle.putString("id",
										jsonObject.getString("thgId"));
								bundle.putString("type", type + "");
								intent.putExtras(bundle);
								addHelpVisitor(jsonObject.getString("thgId"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (type == 4) {
							intent = new Intent(WeHelpChildListActivity.this,
									RoomRentActivity.class);
							try {
								bundle.putString("id",
										jsonObject.getString("thrId"));
								bundle.putString("type", type + "");
								intent.putExtras(bundle);
								addHelpVisitor(jsonObject.getString("thrId"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						startActivity(intent);

					}
				});
		// Type 2 also asks for the type-1 time lengths, because getWordsTimes always sends
		// type 1.
		if (type == 1) {
			getWordsTimes();// 获取临时工雇佣时长
		} else if (type == 2) {
			getWordsTimes();
			getCargoCategory();// 获取货物类型
		} else if (type == 4) {
			getRoom_category();// 获取厂房种类
		}
	}

	/**
	 * Pull-down restarts from page 1; pull-up asks for the next page.
	 */
	private void init_list() {
		help_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						do_askTheFirstPage();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						do_askTheMorePage();
					}
				});
	}

	/**
	 * 执行请求第一页的动作
	 */
	private void do_askTheFirstPage() {
		// Clearing these here lets pull-up work again after a refresh or filter change that
		// follows an empty page.
		page = 1;
		isTheLastPage = false;
		RequestParams params = new RequestParams();
		params.put("type", String.valueOf(type));
		params.put("page", String.valueOf(page));
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// For a type other than 1, 2 or 4 only type, page, key and code are sent.
		if (type == 1) {
			params.put("leftParameter", lsgTimeLong);
			params.put("rightParameter", lsgPublishTime);
		} else if (type == 2) {
			params.put("leftParameter", shxxType);
			params.put("rightParameter", shxxTime);
		} else if (type == 4) {
			params.put("leftParameter", cfczType);
			params.put("rightParameter", cfczPublishTime);
		}
		// The reply arrives on handler as what 1 and goes to analysisFirstPageResponse.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpList"),
				params, handler, 1);

	}

	/**
	 * Reports a visit to row tId, sending the current type and page with it; the reply comes back
	 * on handler as what 23.
	 */
	private void addHelpVisitor(String tId) {
		RequestParams params = new RequestParams();
		params.put("type", String.valueOf(type));
		params.put("page", String.valueOf(page));
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tid", tId);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("addHelpVisitor"),
				params, handler, 23);
	}

	/**
	 * Builds a new list and a new adapter from the reply's "list" array, so earlier pages are
	 * dropped: a reply with 3 items shows exactly 3 rows, whatever was shown before.
	 */
	private void analysisFirstPageResponse(String response) {
		try {
			// Ends the refresh animation before parsing, so it stops even when the reply can't be
			// parsed.
			help_list.onRefreshComplete();
			JSONObject jSONObject = new JSONObject(response);
			JSONArray array = jSONObject.getJSONArray("list");
			jsonList = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				jsonList.add(array.getJSONObject(i));
			}
			adapter = new WeHelpListItemAdapter(jsonList,
					WeHelpChildListActivity.this.getBaseContext(), type);
			help_list.setAdapter(adapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求之后的页
	 */
	private void do_askTheMorePage() {
		// With no first page shown there is nothing to add to, so the first page is asked for.
		if (adapter == null) {
			do_askTheFirstPage();
			return;
		}
		// The last-page check comes first, so once the end is reached nothing is sent even if no
		// request is in flight.
		if (isTheLastPage) {
			help_list.onRefreshComplete();
			ToastUtil.showShort(WeHelpChildListActivity.this, "已经是最后一页");
		} else if (isRequestFinish) {
			isRequestFinish = false;
			// page rises before sending: after page 1 is shown, the first pull-up asks for page 2.
			page++;
			ToastUtil.showShort(WeHelpChildListActivity.this, "加载中...");
			RequestParams params = new RequestParams();
			params.put("type", String.valueOf(type));
			params.put("page", String.valueOf(page));
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			if (type == 1) {
				params.put("leftParameter", lsgTimeLong);
				params.put("rightParameter", lsgPublishTime);
			} else if (type == 2) {
				params.put("leftParameter", shxxType);
				params.put("rightParameter", shxxTime);
			} else if (type == 4) {
				params.put("leftParameter", cfczType);
				params.put("rightParameter", cfczPublishTime);
			}
			// The reply arrives on handler as what 2.
			AsyncHttpClientUtil.postJson(
					URLConfig.getTransPath("getHelpList"), params, handler, 2);
		}
	}

	/**
	 * 解释已经得到的更加页面
	 * 
	 * @param response
	 */
	private void analysisTheMorePageResponse(String response) {
		// Both run before parsing, so a reply that can't be parsed still frees the guard and stops
		// the spinner.
		help_list.onRefreshComplete();
		isRequestFinish = true;
		try {
			JSONObject jSONObject = new JSONObject(response);
			JSONArray array = jSONObject.getJSONArray("list");
			// Only an empty page marks the end, so a short page does not; if page 3 is the last
			// with data, the page 4 request returns empty and sets the flag.
			if (array.length() == 0) {
				isTheLastPage = true;
			}
			for (int i = 0; i < array.length(); i++) {
				jsonList.add(array.getJSONObject(i));
			}
			// The grown list goes to the adapter and the list view redraws.
			adapter.setJsonArray(jsonList);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with the activity on its thread, so replies are handled there and may touch views;
	 * the reply text is under "response" in the message data.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisFirstPageResponse(msg.getData().getString("response"));
				break;
			case 2:
				analysisTheMorePageResponse(msg.getData().getString("response"));
				break;
			default:
				break;
			}
		}
	};

	public void getDateAtStart() {
		// Reads the int extra "type" from the launching intent; labels are set only for 1, 2 and
		// 4.
		type = getIntent().getExtras().getInt("type");
		if (type == 1) {
			title.setText("临时工");
			tv_location.setText("雇佣时长");
			tv_position.setText("发布时间");
		} else if (type == 2) {
			title.setText("送货信息");
			tv_location.setText("类型");
			tv_position.setText("发送时间");
		} else if (type == 4) {
			title.setText("厂房出租");
			tv_location.setText("类型");
			tv_position.setText("发布时间");
		}
		// With type 0 no list request is sent.
		if (type > 0) {
			do_askTheFirstPage();
		}

	}

	@Override
	public void onClick(View v) {
		// Both header taps grey out both headers before highlighting the tapped one.
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_location:
			rebackTextView();
			setMenuTextView(tv_location, v.getId());
			break;
		case R.id.tv_position:
			rebackTextView();
			setMenuTextView(tv_position, v.getId());
			break;

		default:
			break;
		}
	}

	/**
	 * Highlights tv green with the green icon, records its id and opens the popup for that header
	 * and category: the left header opens an option list, the right header a publish-time menu.
	 * Tapping the header recorded in selectItem again only sets it to -1, leaving both grey from
	 * rebackTextView.
	 */
	public void setMenuTextView(TextView tv, int id) {

		if (selectItem != id) {

			tv.setTextColor(getResources().getColor(R.color.title_green));
			Drawable nav_up = getResources().getDrawable(R.drawable.xl_green_ico);
			// setCompoundDrawables uses the drawable's own bounds, so they must be set or the icon
			// has no size.
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
					nav_up.getMinimumHeight());
			tv.setCompoundDrawables(null, null, nav_up, null);

			selectItem = id;// 被点击之后要记录选中状态
			if (selectItem == R.id.tv_location) {
				if (type == 1) {// 雇佣时长
					fbEmployTime();
				} else if (type == 2) {
					fbSelectType();
				} else if (type == 4) {
					selectRoomCategory();
				}
			}
			if (selectItem == R.id.tv_position) {

				if (type == 1) {
					fbSelectTime();
				} else if (type == 2) {
					fbSendTime();
				} else if (type == 4) {
					fbSelectTime();
				}
			}

		} else {
			selectItem = -1;// 点击同一条目时将选中条目置空
		}
	}

	/**
	 * Sets both headers to grey text and the grey icon; popupWHanlder also calls this on what 16.
	 */
	public void rebackTextView() {

		tv_location.setTextColor(getResources().getColor(R.color.gray));
		tv_position.setTextColor(getResources().getColor(R.color.gray));

		// One drawable is shared by both headers.
		Drawable nav_up = getResources().getDrawable(R.drawable.xl_gray_ico);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
				nav_up.getMinimumHeight());
		tv_location.setCompoundDrawables(null, null, nav_up, null);
		tv_position.setCompoundDrawables(null, null, nav_up, null);
	}

	/**
	 * 选择发布时间
	 */
	public void fbSelectTime() {
		// Dims the whole window to 0.6 alpha behind the popup.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
		View menu = getLayoutInflater().inflate(R.layout.layout_fb_time_select,
				null);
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
		// Popup width matches the header; it drops 15 pixels below it.
		fbTimeWindow = new PopupWindowWrap(this, menu, this, popupWHanlder,
				tv_position.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		fbTimeWindow.showAsDropDown(tv_position, 0, 15);

	}

	/**
	 * 雇佣时长选择
	 */
	public void fbEmployTime() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		ListView typeList = (ListView) menu.findViewById(R.id.typeList);
		employTimeLongSelect = new PopupWindowWrap(this, menu, this,
				popupWHanlder, tv_location.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		employTimeLongSelect.showAsDropDown(tv_location, 0, 15);
		// TypeListAdapter gets 1 here and for goods types, 2 for room categories.
		final TypeListAdapter adapter = new TypeListAdapter(timesTypeArray,
				WeHelpChildListActivity.this, 1);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The picked row's twId becomes the left filter, page 1 is reloaded and the popup
				// closes.
				lsgTimeLong = timesTypeArray.optJSONObject(position).optString(
						"twId");
				do_askTheFirstPage();
				employTimeLongSelect.dismiss();
			}
		});

	}

	/**
	 * Same publish-time menu as fbSelectTime; setMenuTextView opens this one for type 2.
	 */
	public void fbSendTime() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
		View menu = getLayoutInflater().inflate(R.layout.layout_fb_time_select,
				null);
		TextView fb_today = (TextView) menu.findViewById(R.id.fb_today);
		View fb_ten_today = menu.findViewById(R.id.fb_ten_today);
		View fb_week = menu.findViewById(R.id.fb_week);
		View fb_month = menu.findViewById(R.id.fb_month);
		View fb_three_month = menu.findViewById(R.id.fb_three_month);

		fb_today.setOnClickListener(allListener);
		fb_ten_today.setOnClickListener(allListener);
		fb_week.setOnClickListener(allListener);
		fb_month.setOnClickListener(allListener);
		fb_three_month.setOnClickListener(allListener);
		fbTimeWindow = new PopupWindowWrap(this, menu, this, popupWHanlder,
				tv_position.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		fbTimeWindow.showAsDropDown(tv_position, 0, 15);
	}

	/**
	 * Goods type popup for type 2, built from goodTypeArray; a pick sets shxxType and reloads page
	 * 1.
	 */
	public void fbSelectType() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		ListView typeList = (ListView) menu.findViewById(R.id.typeList);
		goodTypeSelectWindow = new PopupWindowWrap(this, menu, this,
				popupWHanlder, tv_location.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		goodTypeSelectWindow.showAsDropDown(tv_location, 0, 15);
		final TypeListAdapter adapter = new TypeListAdapter(goodTypeArray,
				WeHelpChildListActivity.this, 1);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				shxxType = goodTypeArray.optJSONObject(position).optString(
						"twId");
				do_askTheFirstPage();
				goodTypeSelectWindow.dismiss();
			}
		});
	}

	/**
	 * Category popup for type 4, built from cfczArray; a pick sets cfczType and reloads page 1.
	 */
	private void selectRoomCategory() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		ListView typeList = (ListView) menu.findViewById(R.id.typeList);
		cfczPopu = new PopupWindowWrap(this, menu, this, popupWHanlder,
				tv_location.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		cfczPopu.showAsDropDown(tv_location, 0, 15);
		final TypeListAdapter adapter = new TypeListAdapter(cfczArray,
				WeHelpChildListActivity.this, 2);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				cfczType = cfczArray.optJSONObject(position).optString("twId");
				do_askTheFirstPage();
				cfczPopu.dismiss();
			}
		});

	}

	/**
	 * Each publish-time button closes the popup, stores its code in the current category's right
	 * filter and reloads page 1. Codes per button: fb_today 1, fb_ten_today 3, fb_week 2, fb_month
	 * 4, fb_three_month 5.
	 */
	private View.OnClickListener allListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fb_today:
				fbTimeWindow.dismiss();
				if (type == 1) {
					lsgPublishTime = "1";
					do_askTheFirstPage();
				} else if (type == 2) {
					shxxTime = "1";
					do_askTheFirstPage();
				} else if (type == 4) {
					cfczPublishTime = "1";
					do_askTheFirstPage();
				}
				break;
			case R.id.fb_ten_today:
				fbTimeWindow.dismiss();
				if (type == 1) {
					lsgPublishTime = "3";
					do_askTheFirstPage();
				} else if (type == 2) {
					shxxTime = "3";
					do_askTheFirstPage();
				} else if (type == 4) {
					cfczPublishTime = "3";
					do_askTheFirstPage();
				}
				break;
			case R.id.fb_week:
				fbTimeWindow.dismiss();
				if (type == 1) {
					lsgPublishTime = "2";
					do_askTheFirstPage();
				} else if (type == 2) {
					shxxTime = "2";
					do_askTheFirstPage();
				} else if (type == 4) {
					cfczPublishTime = "2";
					do_askTheFirstPage();
				}
				break;
			case R.id.fb_month:
				fbTimeWindow.dismiss();
				if (type == 1) {
					lsgPublishTime = "4";
					do_askTheFirstPage();
				} else if (type == 2) {
					shxxTime = "4";
					do_askTheFirstPage();
				} else if (type == 4) {
					cfczPublishTime = "4";
					do_askTheFirstPage();
				}
				break;
			case R.id.fb_three_month:
				fbTimeWindow.dismiss();
				if (type == 1) {
					lsgPublishTime = "5";
					do_askTheFirstPage();
				} else if (type == 2) {
					shxxTime = "5";
					do_askTheFirstPage();
				} else if (type == 4) {
					cfczPublishTime = "5";
					do_askTheFirstPage();
				}
				break;
			}

		}

	};

	/**
	 * Replies for option lists arrive here as what 1 to 3 and each fills its JSONArray;
	 * PopupWindowWrap is given this handler too, and what 16 restores the headers.
	 */
	private Handler popupWHanlder = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResponse(msg.getData().getString("response")); // 返回临时工雇佣时间
				break;
			case 2:
				analysisGoodTypeResponse(msg.getData().getString("response")); // 返回送货信息类型
				break;
			case 3:
				analysisRoomTypeResponse(msg.getData().getString("response")); // 返回厂房类型
				break;
			case 16:
				rebackTextView();// 恢复显示状态
				break;
			}
		}
	};

	/**
	 * The reply comes back on popupWHanlder as what 1.
	 */
	private void getWordsTimes() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", String.valueOf(1));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getWordsTimes"),
				params, popupWHanlder, 1);
	}

	/**
	 * The reply comes back on popupWHanlder as what 2 and fills goodTypeArray.
	 */
	private void getCargoCategory() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(
				URLConfig.getTransPath("getCargo_category"), params,
				popupWHanlder, 2);
	}

	/**
	 * The reply comes back on popupWHanlder as what 3 and fills cfczArray.
	 */
	private void getRoom_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(
				URLConfig.getTransPath("getRoom_category"), params,
				popupWHanlder, 3);
	}

	/**
	 * Keeps the reply's "list" array for the time-length popup; if parsing fails the previous
	 * value stays.
	 */
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			JSONObject jObject = new JSONObject(response);
			timesTypeArray = jObject.getJSONArray("list");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as analysisResponse, storing the goods types.
	 */
	private void analysisGoodTypeResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			JSONObject jObject = new JSONObject(response);
			goodTypeArray = jObject.getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as analysisResponse, storing the room categories.
	 */
	private void analysisRoomTypeResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			JSONObject jObject = new JSONObject(response);
			cfczArray = jObject.getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
