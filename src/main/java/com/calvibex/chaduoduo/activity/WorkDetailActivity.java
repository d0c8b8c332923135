/*
 * Shows one job posting's detail page. initData posts the "tpiId" from the intent extras to the
 * "jobDetail" path with request code 1, and the handler passes the reply to getWorkDetail, which
 * fills the job panel, the company panel and the benefit grid. switchView swaps between the two
 * panels. Dialing, navigating and applying each first need a stored member id. Applying also needs
 * a stored profile completeness of at least 90, and it posts to "jobApply" with code 2; the reply
 * then decides which popup appears. Both popups are built in initData and send their button clicks
 * back to this activity's onClick.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowTip;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the click listener for the page buttons and for the buttons inside the
 * success popup.
 */
public class WorkDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView sqzw;//申请职位
	private ImageView go_back;//返回
	private TextView tv_gsxx;//公司信息
	private TextView tv_zwxq;//职位详情
	private LinearLayout zzxq;//职位详情
	private LinearLayout gsxx;//公司信息
	private TextView tptName;//岗位名称
	private TextView tpiAddDate;//发布时间
	private TextView tbName;//公司名称
	private TextView tpiSalaryLevel;//职位薪资
	private TextView tpiPersons;// 招聘人数
	private TextView tpiIsOnline;// 招聘中
	private TextView tpiRegionName;//地址
	private TextView tpiExperience;//岗位描述
	private TextView tv_goon;//继续搜索
	private TextView tv_goback;//返回首页
	
	private TextView tv_companyName;// 公司名字
	private TextView tv_companyProperty;// 公司性质
	private TextView tv_companySize;// 公司规模
	private TextView tv_companyAddress;// 公司地址
	private TextView tv_positionDesp;// 职位其他描述
	private TextView tv_companyDesp;// 公司描述
	
	private ImageView iv_position_des;//描述图片1
	private ImageView iv_position_des2;//描述图片2
	private ImageView iv_position_des3;//描述图片3
	private TextView yjbh;//一键拨号
	private TextView yjdh;//一键导航
	
	private ImageView iv_compLogo;// 公司图标
	
	/**
	 * Anchor view: both popups are shown centred over it with zero offset.
	 */
	private View view;
	private PopupWindow popupWindow_tip;
	private PopupWindow popupWindow_success;

	/**
	 * Read once from the extras. It is sent as "tpiId" in the detail request and as
	 * "tpaPositionId" when applying.
	 */
	private String tpiId;
	private GridView tpiBoon;//职位福利
					
	/**
	 * Set by getWorkDetail before the adapter is attached, because DoneUndoneAdapter takes its
	 * count from this array.
	 */
	private String[] tpiBoonList;
	/**
	 * Stays null until a detail reply with a "job" object has been parsed, so do_yjbh and do_yjdh
	 * test for null first.
	 */
	private JSONObject jobDetail;//职位信息
	private JSONObject companyDetail;//公司信息
	
	
	//http工具类
	private AsyncHttpClientUtil asyncHttpClient;
	
	//用以处理网络任务回调
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// The what value is the request code passed to postJson: 1 is the detail request
				// and 2 is the apply request. Any other value is ignored.
				switch (msg.what) { 
				/**
				 * 获取职位详情 回调
				 */
				case 1:
					// The reply body is read from the message bundle under the key "response".
					String response = msg.getData().getString("response");
					getWorkDetail(response);
					break;
				/**
				 * 申请职位 
				 */
				case 2:
					String response2 = msg.getData().getString("response");
					analysisApplyResult(response2);
					break;
				}
			}
		};

	@Override
	public int getLayout() {
		return R.layout.activity_work_detail;
	}

	@Override
	public void initUI() {
		view = findViewById(R.id.v_view);
		go_back = (ImageView) findViewById(R.id.go_back);
		zzxq = (LinearLayout) findViewById(R.id.zzxq);
		gsxx = (LinearLayout) findViewById(R.id.gsxx);
		tv_zwxq = (TextView)findViewById(R.id.tv_zwxq);
		tv_gsxx = (TextView) findViewById(R.id.tv_gsxx);
		sqzw = (TextView) findViewById(R.id.sqzw);
		yjbh = (TextView)findViewById(R.id.yjbh);
		yjdh = (TextView) findViewById(R.id.yjdh);
		tptName = (TextView) findViewById(R.id.tptName);
		tpiAddDate = (TextView) findViewById(R.id.tpiAddDate);
		tbName = (TextView) findViewById(R.id.tbName);
		tpiSalaryLevel = (TextView) findViewById(R.id.tpiSalaryLevel);
		tpiPersons = (TextView) findViewById(R.id.tpiPersons);
		tpiIsOnline = (TextView) findViewById(R.id.tpiIsOnline);
		tpiRegionName = (TextView) findViewById(R.id.tpiRegionName);
		tpiExperience = (TextView) findViewById(R.id.tpiExperience);
		tpiBoon = (GridView) findViewById(R.id.tpiBoon);
		tv_companyName = (TextView) findViewById(R.id.tv_companyName);
		tv_companyProperty = (TextView) findViewById(R.id.tv_companyProperty);
		tv_companySize = (TextView) findViewById(R.id.tv_companySize);
		tv_companyAddress = (TextView) findViewById(R.id.tv_companyAddress);
		tv_positionDesp = (TextView) findViewById(R.id.tv_positionDesp);
		tv_companyDesp = (TextView) findViewById(R.id.tv_companyDesp);
		iv_position_des = (ImageView) findViewById(R.id.iv_position_des);
		iv_position_des2 = (ImageView) findViewById(R.id.iv_position_des2);
		iv_position_des3 = (ImageView) findViewById(R.id.iv_position_des3);
		iv_compLogo = (ImageView) findViewById(R.id.iv_compLogo);
		
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		tv_zwxq.setOnClickListener(this);
		tv_gsxx.setOnClickListener(this);
		sqzw.setOnClickListener(this);
		yjbh.setOnClickListener(this);
		yjdh.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// The extras must carry "tpiId". It is read here and then reused later by do_sqzw.
		Bundle bundle = getIntent().getExtras();
		tpiId = bundle.getString("tpiId");
		asyncHttpClient = new AsyncHttpClientUtil();
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tpiId", tpiId);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobDetail"), params, handler, 1);
		
		// The popups are created here, right after the detail request goes out, so they exist
		// before the user can apply.
		init_popuwindow();// 初始化popuWindows
		tpiBoon.setSelector(new ColorDrawable(Color.TRANSPARENT));// 设置相对应的技能的背景颜色为透明的，样式为0

	}
	
	/**
	 * 获取职位详情
	 */
	private void getWorkDetail(String response) {
		try {
			// The response text is parsed twice, once for each object. optJSONObject gives null
			// when the key is missing or is not an object.
			jobDetail = new JSONObject(response).optJSONObject("job");
			companyDetail = new JSONObject(response).optJSONObject("company");
			// A response without "job" or "company" (e.g. a failed request) is only logged and
			// leaves the page unfilled.
			if (jobDetail == null || companyDetail == null) {
				Log.e("为空","为空");
				return;
			}
			// A JSON null comes back from optString as the text "null", so it counts as no
			// benefits and gives an empty grid. Otherwise a value such as "A,B" splits into two
			// cells.
			if (jobDetail.optString("tpiBoon")!=null&&!"null".equals(jobDetail.optString("tpiBoon"))) {
				tpiBoonList = jobDetail.optString("tpiBoon").split(",");
				
			}else{
				tpiBoonList = new String[0];
			}

			// A new adapter is attached on each detail reply, so the grid always reflects the
			// current tpiBoonList.
			tpiBoon.setAdapter(new DoneUndoneAdapter());// 添加适配器
			
			tptName.setText(jobDetail.optString("tpiName"));
			tpiAddDate.setText("发布时间:"+jobDetail.optString("tpiAddDate"));
			tbName.setText(companyDetail.optString("tbName"));
			tpiSalaryLevel.setText(jobDetail.optString("tpiSalaryLevel"));
			tpiPersons.setText(jobDetail.optString("tpiPersons") + "人");
			// This label is fixed and does not depend on any field of the reply.
			tpiIsOnline.setText("招募中");
			
			
			//有图片显示，没有不显示
			if (StringUtil.isNotEmpty(jobDetail.optString("tpi_img"))) {	
				// At most three images are shown, in order, into the three fixed views. For
				// example, five URLs load only the first three, and one URL makes only the first
				// view visible.
				String[] photos = StringUtil.splitImageUrls(jobDetail.optString("tpi_img"));
				if (photos == null||photos.length <= 0) {
					
				}else{
					for (int i = 0; i < photos.length; i++) {
						if (i == 0) {
							iv_position_des.setVisibility(View.VISIBLE);
							ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[0]), iv_position_des);
						}else if (i == 1) {
							iv_position_des2.setVisibility(View.VISIBLE);
							ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[1]), iv_position_des2);
						}else if (i == 2) {
							iv_position_des3.setVisibility(View.VISIBLE);
							ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[2]), iv_position_des3);
						}
					}
				}
			}else{
				// Only the first image view is hidden here. The second and third keep whatever
				// visibility they already had.
				iv_position_des.setVisibility(View.GONE);
			}
			//公司logo
			if (StringUtil.isNotEmpty(companyDetail.optString("logo"))) {
				// Only the first URL from the split is loaded as the logo.
				String[] images_Url = StringUtil.splitImageUrls(companyDetail.optString("logo"));
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(images_Url[0]), iv_compLogo);
	        }
			
			String workRegion = jobDetail.optString("tpiWorkRegion");
			// Drops the trailing comma of the region text, e.g. "A,B," becomes "A,B"; text without
			// one, such as an empty value, is shown as it is.
			tpiRegionName.setText(workRegion.endsWith(",") ? workRegion.substring(0, workRegion.length()-1) : workRegion);
			tpiExperience.setText(jobDetail.optString("tpiDesp"));
			
			tv_companyName.setText(companyDetail.optString("tbName"));
			tv_companyProperty.setText(companyDetail.optString("tbProperty"));
			tv_companySize.setText(companyDetail.optString("tbScale"));
			tv_companyAddress.setText(companyDetail.optString("tbAddress"));
			// The same "null"-text check as for benefits applies here, and the placeholder 暂无 is
			// shown instead.
			if (jobDetail.optString("tpi_other")!=null&&!"null".equals(jobDetail.optString("tpi_other"))) {
				tv_positionDesp.setText(jobDetail.optString("tpi_other"));
			}else {
				tv_positionDesp.setText("暂无");
			}
			
			tv_companyDesp.setText(companyDetail.optString("tbDesp"));
			StringUtil.setPhoneInfo(yjbh, jobDetail.optString("tpiContactPhone"), jobDetail.optString("tpiContactPerson"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 申请职位结果解析
	 */
	protected void analysisApplyResult(String response) {
		try {
			JSONObject result = new JSONObject(response);
			// Code 100 opens the success popup and code 103 opens the failure popup. Any other
			// code, or an unparseable reply, shows nothing.
			if (result.optInt("code") == 100) {
				showApplySuccessPopu();
			} else if (result.optInt("code") == 103) {
				showApplyFailPopu();
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 申请失败，显示popwindow
	 */
	private void showApplyFailPopu() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 背景选择变暗
		params.alpha = 0.6f;
		// 0.0完全透明,1.0完全不透明
		getWindow().setAttributes(params);
		popupWindow_tip.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * 申请成功，显示popwindow
	 */
	private void showApplySuccessPopu() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 背景选择变暗
		params.alpha = 0.6f;
		// 0.0完全透明,1.0完全不透明
		getWindow().setAttributes(params);
		popupWindow_success.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Besides the page controls, this handles tv_goon and tv_goback, which init_popuwindow wires
	 * from the success popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.yjdh:
			//一键导航
			do_yjdh();
			break;
		case R.id.yjbh:
			//一键拨号
			do_yjbh();
			break;
		case R.id.tv_zwxq:
			switchView(R.id.tv_zwxq);
			break;
		case R.id.tv_gsxx:
			switchView(R.id.tv_gsxx);
			break;
		case R.id.sqzw:
			//申请职位
			do_sqzw();
			break;
		case R.id.tv_goon:
			//继续搜索
			popupWindow_success.dismiss();
			break;
		case R.id.tv_goback:
			//返回首页
			popupWindow_success.dismiss();
			finish();
			break;
		default:
			break;
		}
	}

	private void do_yjdh() {
		// A null member id is treated as not logged in, and nothing else is checked.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId == null) {
			ToastUtil.showShort(WorkDetailActivity.this, "请登录");
		}else{
			//获取当前位置经度，纬度
			String Mylongitude = XiaoMianAoApplication.getStringValueByName("longitude");
			String Mylatitude = XiaoMianAoApplication.getStringValueByName("latitude");
			//获取目的地经度，纬度（详情未到或没有当前位置时无法导航）
			if (companyDetail == null || Mylatitude == null || Mylongitude == null
					|| StringUtil.emptyToNull(companyDetail.optString("tbLat")) == null) {
				ToastUtil.showShort(WorkDetailActivity.this, "信息不全无法导航");
			}else{
				if (StringUtil.emptyToNull(companyDetail.optString("tbLng")) == null) {
					ToastUtil.showShort(WorkDetailActivity.this, "信息不全无法导航");
				}else{
					// The start point comes from the stored current location.
					BaiduNaviManager.getInstance().launchNavigator(this, 
							Double.parseDouble(Mylatitude), 	//起点纬度									
							Double.parseDouble(Mylongitude), 	//起点经度	
							"起点", 								//名称 
							companyDetail.optDouble("tbLat"), 	//终点纬度
							companyDetail.optDouble("tbLng"), 	//终点经度
							"目的地", 							//名称 	
							2, 									//算路方式
							true, 								//真实导航
							1, 									//导航方式
							new BaiduNaviManager.OnStartNavigationListener() { 	//跳转监听
								@Override
								public void onJumpToNavigator(Bundle configParams) {
									// The configuration bundle from the navigation SDK is
									// forwarded unchanged into BNavigatorActivity.
									Intent intent = new Intent(WorkDetailActivity.this, BNavigatorActivity.class); 
									intent.putExtras(configParams); 
									startActivity(intent); 
								}

								@Override
								public void onJumpToDownloader() { 
								}

							});
				}
			}
		}
	}

	private void do_yjbh() {
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId == null) {
			ToastUtil.showShort(WorkDetailActivity.this, "请登录");
		}else{
			// Before the detail has arrived there is no number to dial.
			String phone_number=jobDetail == null ? "" : jobDetail.optString("tpiContactPhone");    
			// Trimming means a number made only of spaces counts as empty.
			phone_number = phone_number.trim();
			if ((phone_number!=null)&&(!(phone_number.equals("")))&&!("null".endsWith(phone_number))) {	
				// ACTION_DIAL opens the dialer with the number filled in. It does not place the
				// call itself.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone_number));     
				startActivity(intent);	
			}else{
				ToastUtil.showShort(WorkDetailActivity.this, "信息不全无法拨号");
			}
		}
	}

	private void do_sqzw() {
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		// "complete" is a stored percentage string. For example, "85" is rejected and "90" or more
		// lets the application be sent.
		String complete = XiaoMianAoApplication.getStringValueByName("complete");
		if (tmId == null) {
			ToastUtil.showShort(WorkDetailActivity.this, "请登录");
		} else {
			//如果用户信息不完整则无法申请
			if (complete == null || "null".equals(complete)) {
				ToastUtil.showShort(WorkDetailActivity.this, "请先完善个人资料");
			}else if (Integer.parseInt(complete) < 90) {
				ToastUtil.showShort(WorkDetailActivity.this, "请先完善个人资料");
			}else {

				asyncHttpClient = new AsyncHttpClientUtil();
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);
				// The position id comes from the intent extras and the member id from the stored
				// login. The reply returns through the handler as code 2.
				params.put("tpaPositionId", tpiId);
				params.put("tpaMemberId", tmId);
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobApply"), params, handler, 2);

			}
		}
	}
	
	/**
	 * Builds one grid cell per entry in tpiBoonList, each with the "dui" drawable on its left.
	 */
	class DoneUndoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tpiBoonList.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A cell is filled only when it is first inflated. A passed-in convertView is returned
			// unchanged.
			if (convertView == null) {
				convertView = LayoutInflater.from(WorkDetailActivity.this)
						.inflate(R.layout.tipboon_textview, null);
				TextView holder = (TextView) convertView.findViewById(R.id.tv_tip_boon);
				Drawable drawable = getResources().getDrawable(R.drawable.dui);
				// setCompoundDrawables draws using the drawable's bounds, so the bounds must be
				// set before the call.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.setCompoundDrawables(drawable, null, null, null);
				holder.setText(tpiBoonList[position]);
				convertView.setTag(holder);
			}
			return convertView;
		}

	}
	
	
	/**
	 * First resets both tabs to the "bj" underline and black text, then marks the chosen tab green
	 * and shows its panel. Any id other than tv_zwxq selects the company tab.
	 */
	public void switchView(int id) {
		Drawable drawable = getResources().getDrawable(R.drawable.bj);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tv_gsxx.setCompoundDrawables(null, null, null, drawable);
		tv_zwxq.setCompoundDrawables(null, null, null, drawable);
		tv_gsxx.setTextColor(getResources().getColor(R.color.black_two));
		tv_zwxq.setTextColor(getResources().getColor(R.color.black_two));
		Drawable drawable2 = getResources().getDrawable(R.drawable.greenline);
		// The green underline takes the "bj" drawable's intrinsic width and three times its
		// intrinsic height.
		drawable2.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight() * 3);
		if (id == R.id.tv_zwxq) {
			tv_zwxq.setCompoundDrawables(null, null, null, drawable2);
			tv_zwxq.setTextColor(getResources().getColor(R.color.title_green));
			zzxq.setVisibility(View.VISIBLE);
			gsxx.setVisibility(View.GONE);
		}else{
			tv_gsxx.setCompoundDrawables(null, null, null, drawable2);
			tv_gsxx.setTextColor(getResources().getColor(R.color.title_green));
			zzxq.setVisibility(View.GONE);
			gsxx.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 初始化popuWindows
	 */
	private void init_popuwindow() {

		// 引用申请职位布局
		View v_tip_fail = LayoutInflater.from(this).inflate(R.layout.layout_apply_tip_fail, null);
		// Both layouts are inflated here without a parent, and each becomes the content of its own
		// popup.
		View v_tip_success = LayoutInflater.from(this).inflate(R.layout.layout_apply_tip_success, null);

		//申请失败、申请成功弹窗
		popupWindow_tip = new PopupWindowTip(this, v_tip_fail, this);
		popupWindow_success = new PopupWindowTip(this, v_tip_success, this);

		// 引用控件
		tv_goon = (TextView) v_tip_success.findViewById(R.id.tv_goon);
		tv_goback = (TextView) v_tip_success.findViewById(R.id.tv_goback);
		tv_goon.setOnClickListener(this);
		tv_goback.setOnClickListener(this);
		
	}



}
