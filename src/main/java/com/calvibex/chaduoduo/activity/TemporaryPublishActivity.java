/*
 * Lets the user fill in and publish a temporary-job posting, with one to three photos, a
 * working-time type and a pay option taken from server lists. initData starts two async lookups,
 * and their replies fill timesTypeArray and tempSalaryArray through myHandler. Publishing has two
 * phases: check_publishState validates the form and asks the server how many publishes remain,
 * then a centered popup either offers recharging or, on confirm, calls submit, which validates
 * again and uploads the form and photo files. Network replies, list picks and popup actions all
 * meet in myHandler, keyed by the integer passed as the last argument of
 * AsyncHttpClientUtil.postJson or set as Message.what.
 */
package com.calvibex.chaduoduo.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.TypeListAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageFileUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 零时工发布
 */
@SuppressLint("HandlerLeak")
public class TemporaryPublishActivity extends BaseActivity implements OnClickListener  {
	/**
	 * 返回
	 */
	private ImageView go_back;
	/**
	 * 补充图片布局
	 */
	private ImageView photo1,photo2,photo3;
	/**
	 * 图片地址集合
	 */
	private List<String> imageURL = new ArrayList<String>();
	/**
	 * 图片imageview集合
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	/**
	 * 补充图片
	 */
	private TextView thwPhoto;
	/**
	 * 零时工名称
	 */
	private EditText thwName;
	/**
	 * 招聘单位
	 */
	private EditText thwUnitName;
	/**
	 * 个人工资
	 */
	private EditText thwSalary;
	/**
	 * 零时工工作时长
	 */
	private EditText thwTimeLong;
	/**
	 * 联系人
	 */
	private EditText thwConctactPerson;
	/**
	 * 联系人电话
	 */
	private EditText thwContactPhone;
	/**
	 * 岗位要求
	 */
	private EditText  thwDesp;
	/**
	 * 发布按钮
	 */
	private Button publish;
	/**
	 * 零时工获取时间类型
	 */
	private JSONArray timesTypeArray = null;
	/**
	 * 工资
	 */
	private JSONArray tempSalaryArray = null;
	/**
	 * 招聘地址
	 */
	private EditText  thwAddress;
	/**
	 * 时间类型
	 */
	private int timeType = -1;
	/**
	 * 工资
	 */
	private int tempSalary = -1;
	/**
	 * 上传进度条
	 */
	private ProgressDialog pd;
	/**
	 * 展示项
	 */
	private ListView typeList;
	/**
	 * 展示window
	 */
	private PopupWindow typeSelectWindow;
	/**
	 * 收费popup
	 */
	private PopupWindow popup_charge;
	/**
	 * 发布中popup
	 */
	private PopupWindow popup_pub;
	/**
	 * popup 界面显示布局
	 */
	private View view;
	/**
	 * 发布提示
	 */
	private TextView tv_pub_tip;

	@Override
	public int getLayout() {
		return R.layout.activity_lsg_publish;
	}
	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		thwPhoto = (TextView) findViewById(R.id.thwPhoto);
		thwName = (EditText) findViewById(R.id.thwName);
		thwUnitName = (EditText) findViewById(R.id.thwUnitName);
		thwSalary = (EditText) findViewById(R.id.thwSalary);
		thwTimeLong = (EditText) findViewById(R.id.thwTimeLong);
		thwConctactPerson = (EditText) findViewById(R.id.thwConctactPerson);
		thwContactPhone = (EditText) findViewById(R.id.thwContactPhone);
		thwDesp = (EditText) findViewById(R.id.thwDesp);
		publish = (Button) findViewById(R.id.publish);
		thwAddress = (EditText) findViewById(R.id.thwAddress);
		// This view is the anchor for the centered charge and publish popups shown by
		// showPopupCharge and showPopupPublish.
		view = findViewById(R.id.view);
	}
	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thwTimeLong.setOnClickListener(this);
		// The thwSalary click listener is registered in init_popup rather than here, so salary
		// picking works only after initData has run.
		publish.setOnClickListener(this);
	}
	/**
	 * Both server lookups are asynchronous, so timesTypeArray and tempSalaryArray stay null until
	 * replies with codes 1 and 5 reach myHandler. The photo1..photo3 order in images is the fixed
	 * order the slots are handed to ImageFileUtil.addPhote.
	 */
	@Override
	public void initData() {
		//添加图片集合
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		//获取零时工时间类型
		getWordsTimes();
		//初始化popup
		init_popup();
		//获取零时工费用
		getTempSalary();
	}
	/**
	 * 获取零时工工资
	 */
	private void getTempSalary() {
		// Sends only the key and code. The reply arrives as code 5 and is parsed by
		// analysisTempSalary into tempSalaryArray.
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getTempSalary"), params, myHandler, 5);
	}
	/**
	 * 初始化popup
	 */
	@SuppressWarnings("deprecation")
	private void init_popup(){
		View v_charge_tip = LayoutInflater.from(this).inflate(R.layout.layout_charge_publish_num, null);
		View v_publish_tip = LayoutInflater.from(this).inflate(R.layout.layout_publish_tip, null);
		// Both popups are built once here and reused; each gets this activity as click listener,
		// so their buttons land in onClick below.
		popup_charge = new PopupWindowWrap(this,v_charge_tip, this, myHandler, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup_pub = new PopupWindowWrap(this,v_publish_tip, this, myHandler, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//查找控件
		TextView tv_publishing = (TextView) v_publish_tip.findViewById(R.id.tv_publishing);
		TextView tv_pubfinish = (TextView) v_publish_tip.findViewById(R.id.tv_pubfinish);
		TextView tv_go_charge = (TextView) v_charge_tip.findViewById(R.id.tv_go_charge);
		TextView tv_giveup = (TextView) v_charge_tip.findViewById(R.id.tv_giveup);
		// Kept as a field so showPopupPublish can write the remaining-publish count into it later.
		tv_pub_tip = (TextView) v_publish_tip.findViewById(R.id.tv_pub_tip);
		/**
		 * 设置监听
		 */
		tv_publishing.setOnClickListener(this);
		tv_pubfinish.setOnClickListener(this);
		tv_go_charge.setOnClickListener(this);
		tv_giveup.setOnClickListener(this);
		thwSalary.setOnClickListener(this);
	}
	/**
	 * 获取零时工时间段
	 */
	private void getWordsTimes() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Type "1" is the only filter sent. The reply comes back as code 1 and goes to
		// analysisResponse.
		params.put("type", String.valueOf(1));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getWordsTimes"), params, myHandler, 1);
	}
	@Override
	public void onClick(View v) {
		// One listener serves the form views and the buttons inside both popups, dispatching on
		// view id.
		switch(v.getId())
		{
			//返回
			case R.id.go_back:
				finish();
				break;
			//补充图片
			case R.id.thwPhoto:
				choicePhoto();
				break;
			/**
			 * 发布
			 */
			case R.id.publish:
				// Hides the keyboard before validation, since a failed check reports through a
				// toast.
				hiddenSoftInput();
				//检查发布状态
				check_publishState();
				break;
			/**
			 * 选择报酬
			 */
			case R.id.thwSalary:
				fbSelectTempSalary();
				break;
			/***
			 * 弹出时间选择框
			 */
			case R.id.thwTimeLong:
				fbSelectType();
				break;
			/**
			 * 去收费选择页面
			 */
			case R.id.tv_go_charge:
				// Opens BuyPublishDaysActivity and closes the charge popup; this screen stays open
				// behind it.
				Intent buyPub = new Intent(this,BuyPublishDaysActivity.class);
				startActivity(buyPub);
				popup_charge.dismiss();
				break;
			/**
			 * 放弃充值
			 */
			case R.id.tv_giveup:
				popup_charge.dismiss();
				break;
			/**
			 * 确认发布
			 */
			case R.id.tv_publishing:
				// The confirm button starts the upload; submit repeats every check itself, so a
				// form that fails them is not sent even from here.
				submit();
				popup_pub.dismiss();
				break;
			/**
			 * 发布取消
			 */
			case R.id.tv_pubfinish:
				popup_pub.dismiss();
				break;
			default:
				break;
		}

	}
	/***
	 * 发布前检查发布状态
	 */
	private void check_publishState() {
		// Without a stored tmId only the login toast appears. Otherwise the checks run in a fixed
		// order and the first failure shows its toast and stops, so the phone format is checked
		// only once the address is filled in.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId == null){
			ToastUtil.showShort(this, "请登录");
		}else{
			String name = thwName.getText().toString();
			String unitName = thwUnitName.getText().toString();
			String pname = thwConctactPerson.getText().toString();
			String phone = thwContactPhone.getText().toString();
			String desp = thwDesp.getText().toString();
			String address = thwAddress.getText().toString();
			if(imageURL.size()<1){
				ToastUtil.showShort(this, "最少添加一张图片");
			}
			else if(StringUtil.isEmpty(name)){
				ToastUtil.showShort(this, "请输入招聘岗位名称");
			}
			else if(timeType < 0){
				ToastUtil.showShort(this, "请选择雇佣时间");
			}
			else if(StringUtil.isEmpty(unitName)){
				ToastUtil.showShort(this, "请输入招聘单位");
			}
			else if(tempSalary < 1){
				ToastUtil.showShort(this, "请选择薪酬工资");
			}
			else if(StringUtil.isEmpty(pname)){
				ToastUtil.showShort(this, "请输入联系人姓名");
			}
			else if(StringUtil.isEmpty(phone)){
				ToastUtil.showShort(this, "请输入联系电话");
			}
			else if(StringUtil.isEmpty(address)){
				ToastUtil.showShort(this, "请输入地址");
			}
			else if(! StringUtil.isMobileNO(phone)){
				ToastUtil.showShort(this, "手机号码输入错误");
			}
			else if(StringUtil.isEmpty(desp)){
				ToastUtil.showShort(this, "请输入岗位要求");
			}else{
				// Only the member id is sent here; the reply, code 4, decides in
				// analysisCheckPubResponse which popup opens.
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);
				params.put("tmId", tmId);
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkPublishState"), params, myHandler, 4);
			}
		}
	}
	/**
	 * 提交数据
	 */
	public void submit() {
		// Same login check and same validation order as check_publishState, because this runs
		// later from the publish popup's confirm button.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId == null){
			ToastUtil.showShort(this, "请登录");
		}else{
			String name = thwName.getText().toString();
			String unitName = thwUnitName.getText().toString();
			String pname = thwConctactPerson.getText().toString();
			String phone = thwContactPhone.getText().toString();
			String desp = thwDesp.getText().toString();
			String address = thwAddress.getText().toString();
			if(imageURL.size()<1){
				ToastUtil.showShort(this, "最少添加一张图片");
			}
			else if(StringUtil.isEmpty(name)){
				ToastUtil.showShort(this, "请输入招聘岗位名称");
			}
			else if(timeType < 0){
				ToastUtil.showShort(this, "请选择雇佣时间");
			}
			else if(StringUtil.isEmpty(unitName)){
				ToastUtil.showShort(this, "请输入招聘单位");
			}
			else if(tempSalary < 1){
				ToastUtil.showShort(this, "请选择薪酬工资");
			}
			else if(StringUtil.isEmpty(pname)){
				ToastUtil.showShort(this, "请输入联系人姓名");
			}
			else if(StringUtil.isEmpty(phone)){
				ToastUtil.showShort(this, "请输入联系电话");
			}
			else if(StringUtil.isEmpty(address)){
				ToastUtil.showShort(this, "请输入地址");
			}
			else if(! StringUtil.isMobileNO(phone)){
				ToastUtil.showShort(this, "手机号码输入错误");
			}
			else if(StringUtil.isEmpty(desp)){
				ToastUtil.showShort(this, "请输入岗位要求");
			}else{
				//初始化参数
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);
				params.put("thwName", name);
				params.put("thwMemberId", tmId);
				params.put("thwUnitName", unitName);
				// Salary and time are sent as the twId values stored by handler codes 6 and 3, not
				// the text shown in the fields.
				params.put("thwSalary", String.valueOf(tempSalary));
				params.put("thwConctactPerson", pname);
				params.put("thwContactPhone", phone);
				params.put("thwDesp", desp);
				params.put("thwAddress", address);
				params.put("thwTimeLong", String.valueOf(timeType));
				//设置图片
				for(int i = 0; i<imageURL.size();i++){
					try {
						// Files are named by index, so two photos give parts thwPhoto0 and
						// thwPhoto1. A FileNotFoundException only prints, that photo is left out,
						// and the request is still sent.
						File file = new File(imageURL.get(i));
						params.put("thwPhoto"+i, file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// The dialog is created just before posting and dismissed when the code 2 reply
				// arrives in myHandler.
				pd= ProgressDialog.show(this, "提交", "正在提交中…");
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("pubWorker"), params, myHandler, 2);
			}
		}
	}
	/**
	 * Codes: 1 is the time-type list, 5 the pay list, 4 the publish-state check, 2 the publish
	 * result, and 3 and 6 are list picks posted by the two selection popups. Codes not listed are
	 * ignored.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1 :
					analysisResponse(msg.getData().getString("response"));
					break;
				case 5:
					analysisTempSalary(msg.getData());
					break;
				case 4:
					analysisCheckPubResponse(msg.getData());
					break;
				case 2:
					// pd is only created in submit, so a code 2 message that does not follow
					// submit would dereference null here. Only code 100 closes the screen.
					pd.dismiss();
					try {
						JSONObject result = new JSONObject(msg.getData().getString("response"));
						if (result.optInt("code") == 100) {
							finish();
						} else {
							ToastUtil.showShort(TemporaryPublishActivity.this, result.optString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("发布结果：", msg.getData().getString("response"));
					break;
				case 3://设置时间
					int position = msg.getData().getInt("position");
					try {
						// position is the row index from a TypeListAdapter built over this same
						// array, so the row the user tapped selects the JSON object whose twName
						// is shown and whose twId is stored.
						thwTimeLong.setText(timesTypeArray.getJSONObject(position).getString("twName"));
						timeType = timesTypeArray.getJSONObject(position).getInt("twId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 6://设置报酬
					int positioned = msg.getData().getInt("position");
					try {
						// Same as code 3, but reads tempSalaryArray and fills tempSalary, which
						// submit sends as thwSalary.
						thwSalary.setText(tempSalaryArray.getJSONObject(positioned).getString("twName"));
						tempSalary = tempSalaryArray.getJSONObject(positioned).getInt("twId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}

		}
	};
	/**
	 * 解析时间类型返回数据
	 * @param response
	 */
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			// If parsing fails or "list" is missing, the exception only prints and timesTypeArray
			// keeps its earlier value, null before any successful reply.
			timesTypeArray = new JSONObject(response).getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 解析零时工费用
	 * @param data
	 */
	protected void analysisTempSalary(Bundle data) {
		try {
			// On parse failure tempSalaryArray stays as it was; a null array is what
			// fbSelectTempSalary then hands to its adapter.
			tempSalaryArray = new JSONObject(data.getString("response")).getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 检查发布状态
	 * @param data
	 */
	protected void analysisCheckPubResponse(Bundle data) {
		try {
			JSONObject jobj = new JSONObject(data.getString("response"));
			//获取剩余的发布数
			int publishNum = jobj.optInt("pernumber", 0);
			if(publishNum == 0){
				//显示充值提示
				showPopupCharge();
			}else{
				//显示发布提示
				showPopupPublish(publishNum);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示popup
	 * @param publishNum
	 */
	@SuppressWarnings("deprecation")
	private void showPopupPublish(int publishNum) {
		// Dims the whole window to 60% opacity while the popup is up; closePopupWindow is where
		// the code sets it back to full.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = .6f;
		getWindow().setAttributes(params);
		// The count is wrapped in a red font tag; for 3 remaining the text reads 发布次数剩余：3条！ with
		// the 3 in red.
		tv_pub_tip.setText(Html.fromHtml("发布次数剩余："+"<font color='red'>"+ publishNum +"</font>条！"));
		popup_pub.showAtLocation(view, Gravity.CENTER, 0, 0);
	
	}
	/***
	 * 显示充值popup
	 */
	@SuppressWarnings("deprecation")
	private void showPopupCharge() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = .6f;
		getWindow().setAttributes(params);
		popup_charge.showAtLocation(view, Gravity.CENTER, 0, 0);
		
	}
	/**
	 * 选择图片
	 */
	private void choicePhoto() {
		//判断图片数量
		if(imageURL.size() == 3){
			// Three is the cap, matching the three ImageView slots in images.
			ToastUtil.showShort(this, "最多添加三张图片");
		}else{
			// Request code 15 is the one onActivityResult matches to handle the picked image.
			Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 15);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are logged and ignored, leaving imageURL unchanged.
		if(resultCode != RESULT_OK)
		{
			Log.e("error", "ActivityResult resultCode error");
			return;
		}
		// A result without an intent carries no URI to resolve, so nothing is added.
		if(data == null)
			return;
		//选择图片后响应
		if(requestCode == 15)
		{
			try{
				Uri originalUri = data.getData();
				String proj[] = {MediaStore.Images.Media.DATA};
				@SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(originalUri,proj,null,null,null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// The media DATA column gives the file path. compressFile then gets the current
				// image count, 0 for the first photo, and its result is both decoded into a Bitmap
				// and passed with images and imageURL to addPhote. addPhote is the only call in
				// this class that receives imageURL.
				String img_path = cursor.getString(column_index);
				//压缩图片
				String newPhoto = StringUtil.compressFile(img_path, imageURL.size());
				FileInputStream file = new FileInputStream(newPhoto);
				Bitmap photo = BitmapFactory.decodeStream(file);
				//添加图片
				ImageFileUtil.addPhote(photo,newPhoto,images,imageURL);
			}catch(IOException e){
				Log.e("error", e.toString());
			}
		}
	}
	/**
	 * 选择报酬
	 */
	public void fbSelectTempSalary() {
		// 设置背景颜色变暗
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the window; the item-click handler restores it through closePopupWindow.
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);

		// 设置显示View
		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		// 展示列表
		typeList = (ListView) menu.findViewById(R.id.typeList);
		//初始化window
		typeSelectWindow = new PopupWindowWrap(this, menu,this, myHandler, thwSalary.getWidth(), LayoutParams.WRAP_CONTENT);
		// 自定义显示
		typeSelectWindow.showAsDropDown(thwSalary, 0, 15);
		// 显示列表项

		TypeListAdapter adapter = new TypeListAdapter(tempSalaryArray,this,1);
		// Rows follow the order of tempSalaryArray, which lets code 6 in myHandler turn the tapped
		// position back into the same JSON entry.
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
									View view, int position, long id) {
				// The pick is posted to myHandler as code 6 with the row position, so the field
				// and tempSalary are updated there together.
				Message message = new Message();
				message.what = 6;
				Bundle date = new Bundle();
				date.putInt("position",position);
				message.setData(date);
				myHandler.sendMessage(message);
				//关闭弹窗
				closePopupWindow(typeSelectWindow);
			}
		});

	}
	/**
	 * 选择时间段
	 */
	@SuppressWarnings("deprecation")
	public void fbSelectType() {
		// 设置背景颜色变暗
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Mirrors fbSelectTempSalary but lists timesTypeArray under thwTimeLong. Each call builds
		// a new PopupWindowWrap and overwrites typeSelectWindow.
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);

		// 设置显示View
		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		// 展示列表
		typeList = (ListView) menu.findViewById(R.id.typeList);
		//初始化window
		typeSelectWindow = new PopupWindowWrap(this, menu,this, myHandler, thwTimeLong.getWidth(), LayoutParams.WRAP_CONTENT);
		// 自定义显示
		typeSelectWindow.showAsDropDown(thwTimeLong, 0, 15);
		// 显示列表项

		TypeListAdapter adapter = new TypeListAdapter(timesTypeArray,this,1);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
									View view, int position, long id) {
				// Code 3 makes myHandler write the chosen twName into thwTimeLong and store its
				// twId in timeType.
				Message message = new Message();
				message.what = 3;
				Bundle date = new Bundle();
				date.putInt("position",position);
				message.setData(date);
				myHandler.sendMessage(message);
				//关闭弹窗
				closePopupWindow(typeSelectWindow);
			}
		});

	}
	/**
	 * 关闭弹出窗
	 * @param popu
	 */
	@SuppressWarnings("deprecation")
	public void closePopupWindow(PopupWindow popu) {
		// 恢复背景亮度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Restores the full opacity that the selection and publish popups set to 0.6 before
		// showing.
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
		popu.dismiss();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each of the three photo slots is passed to ImageLoadUtil.releaseImageViewResouce when
		// the activity is destroyed.
		ImageLoadUtil.releaseImageViewResouce(photo1);
		ImageLoadUtil.releaseImageViewResouce(photo2);
		ImageLoadUtil.releaseImageViewResouce(photo3);
	}

}
