/*
 * Lets a signed-in member publish a second-hand item: up to three photos from the gallery, a
 * category from a server list and a set of text fields. Pressing publish runs the checks and then
 * asks the server how many publishes the member has left. A count of zero opens a popup that leads
 * to BuyPublishDaysActivity. Otherwise a popup shows the count, and its confirm button calls
 * submit, which uploads the fields and photo files. Every server reply, and the local category
 * pick, reaches myHandler by message code: 1 for the category list, 2 for the publish result, 3
 * for a category pick and 4 for the publish-state check.
 */
package com.calvibex.chaduoduo.activity;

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
import com.calvibex.chaduoduo.view.PopupWindowTip;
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

public class SecondHandPublishActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;
	private EditText thsName, thsType, thsPrice, thsOld, thsAddress,
			thsConctactPerson, thsContactPhone, thsDesp;
	private Button publish;
	private ImageView photo1, photo2, photo3;
	/**
	 * Local file paths of the picked photos, in the order they were added. Its size is used both
	 * as the photo limit (3) and as the index passed to compressFile, so entries must only ever
	 * be appended.
	 */
	private List<String> imageURL = new ArrayList<String>();
	/**
	 * Filled in initData in the order photo1, photo2, photo3, and handed to addPhote together
	 * with imageURL.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();

	private ProgressDialog pd;
	private ListView typeList;
	/**
	 * popup_charge and popup_pub are built once in init_popup, while typeSelectWindow is created
	 * anew on every call to fbSelectType.
	 */
	private PopupWindow typeSelectWindow, popup_charge, popup_pub;
	/**
	 * Anchor view for the centred charge and publish popups.
	 */
	private View view;

	/**
	 * Stays null until the code-1 reply is parsed by analysisResponse. fbSelectType hands it to
	 * TypeListAdapter, and case 3 reads it by list position.
	 */
	private JSONArray goodTypeArray = null;
	/**
	 * -1 means no category chosen, and both validation passes reject any negative value. Case 3
	 * sets it from the picked entry's twId, and submit sends it as thsType.
	 */
	private int estjType = -1;
	private TextView thwPhoto, tv_pub_tip;

	@Override
	public int getLayout() {
		return R.layout.activity_estj_publish;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		thwPhoto = (TextView) findViewById(R.id.thwPhoto);
		thsName = (EditText) findViewById(R.id.thsName);
		thsType = (EditText) findViewById(R.id.thsType);
		thsPrice = (EditText) findViewById(R.id.thsPrice);
		thsOld = (EditText) findViewById(R.id.thsOld);
		thsAddress = (EditText) findViewById(R.id.thsAddress);
		thsConctactPerson = (EditText) findViewById(R.id.thsConctactPerson);
		thsContactPhone = (EditText) findViewById(R.id.thsContactPhone);
		thsDesp = (EditText) findViewById(R.id.thsDesp);
		publish = (Button) findViewById(R.id.publish);
		
		view = findViewById(R.id.view);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);

		thsType.setOnClickListener(this);
		publish.setOnClickListener(this);
	}

	/**
	 * The handler reads each reply body from the message bundle under "response", with what set to
	 * the code given to postJson. Code 3 is posted locally by the category list.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResponse(msg.getData().getString("response"));
				break;
			case 2:
				// pd is only created in submit, just before the code-2 request, so a code-2
				// message is expected only after submit has run. Only code 100 closes the screen.
				pd.dismiss();
				try {
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					if (result.optInt("code") == 100) {
						finish();
					} else {
						ToastUtil.showShort(SecondHandPublishActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", msg.getData().getString("response"));
				break;
			case 3:
				// The position comes from the list built on goodTypeArray, so the same index
				// selects the entry the user tapped. Its twName is shown in the field and its twId
				// is kept in estjType.
				int index = msg.getData().getInt("position");
				try {
					thsType.setText(goodTypeArray.getJSONObject(index)
							.getString("twName"));
					estjType = goodTypeArray.getJSONObject(index).getInt(
							"twId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				analysisCheckPubResponse(msg.getData());
				break;

			default:
				break;
			}
		}
	};

	/**
	 * images must be filled before any photo can be picked, because onActivityResult passes this
	 * list to addPhote.
	 */
	@Override
	public void initData() {
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		// The category request goes out here, so goodTypeArray stays null until its code-1 reply
		// has been handled.
		getGoods_category();
		init_popup();
	}

	private void init_popup() {
		View v_charge_tip = LayoutInflater.from(this).inflate(
				R.layout.layout_charge_publish_num, null);
		View v_publish_tip = LayoutInflater.from(this).inflate(
				R.layout.layout_publish_tip, null);
		// Both tip popups get this activity as their click listener, so their buttons are handled
		// in onClick.
		popup_charge = new PopupWindowTip(this,
				v_charge_tip, this);
		popup_pub = new PopupWindowTip(this,
				v_publish_tip, this);
		
		TextView tv_publishing = (TextView) v_publish_tip
				.findViewById(R.id.tv_publishing);
		TextView tv_pubfinish = (TextView) v_publish_tip
				.findViewById(R.id.tv_pubfinish);
		
		TextView tv_go_charge = (TextView) v_charge_tip
				.findViewById(R.id.tv_go_charge);
		TextView tv_giveup = (TextView) v_charge_tip
				.findViewById(R.id.tv_giveup);
		// Kept as a field because showPopupPublish rewrites its text with the remaining count each
		// time the popup opens.
		tv_pub_tip = (TextView) v_publish_tip
				.findViewById(R.id.tv_pub_tip);

		tv_publishing.setOnClickListener(this);
		tv_pubfinish.setOnClickListener(this);
		tv_go_charge.setOnClickListener(this);
		tv_giveup.setOnClickListener(this);
	}
	
	/**
	 * 获取商品大类
	 */
	private void getGoods_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", String.valueOf(2));

		// The reply returns through myHandler with code 1 and is parsed by analysisResponse.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getGoods_category"), params,
				myHandler, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.publish:
			// Publishing is two steps: this only checks the fields and the publish count, and the
			// upload itself starts from tv_publishing in popup_pub.
			hiddenSoftInput();
			check_publishState();
			break;
		case R.id.thsType:// 选择类型
			fbSelectType();
			break;
		case R.id.tv_go_charge:
			Intent buyPub = new Intent(this,BuyPublishDaysActivity.class);
			startActivity(buyPub);
			popup_charge.dismiss();
			break;
		case R.id.tv_giveup:
			popup_charge.dismiss();
			break;
		case R.id.thwPhoto:
			choicePhoto();
			break;
			
		case R.id.tv_publishing:
			// popup_pub is dismissed whether or not submit's checks pass and the request is sent.
			submit();
			popup_pub.dismiss();
			break;
		case R.id.tv_pubfinish:
			popup_pub.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * 发布之前先判断发布权限
	 */
	private void check_publishState() {
		// A null tmId means no member is signed in. The field checks run in a fixed order and stop
		// at the first failure with its own toast, so the server is queried only when every check
		// passes.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(this, "请登录");
			return;
		}else{
			String name = thsName.getText().toString();
			String price = thsPrice.getText().toString();
			String old = thsOld.getText().toString();
			String address = thsAddress.getText().toString();
			String pname = thsConctactPerson.getText().toString();
			String phone = thsContactPhone.getText().toString();
			String desp = thsDesp.getText().toString();
			if (imageURL.size() < 1) {
				ToastUtil.showShort(this, "最少添加一张图片");
				return;
			}
			if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(this, "请输入物品名称");
				return;
			}
			if (estjType < 0) {
				ToastUtil.showShort(this, "请选择商品类型");
				return;
			}
			if (StringUtil.isEmpty(price)) {
				ToastUtil.showShort(this, "请输入商品价格");
				return;
			}
			if (StringUtil.isEmpty(old)) {
				ToastUtil.showShort(this, "请输入商品新旧程度");
				return;
			}
			if (StringUtil.isEmpty(address)) {
				ToastUtil.showShort(this, "请输入地址");
				return;
			}
			if (StringUtil.isEmpty(pname)) {
				ToastUtil.showShort(this, "请输入联系人姓名");
				return;
			}
			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入联系电话");
				return;
			}
			// The format check comes after the emptiness check, so an empty phone gets the "enter
			// a phone" message rather than the format one.
			if(!StringUtil.isMobileNO(phone)){
				ToastUtil.showShort(this, "手机号码输入错误");
				return;
			}
			if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(this, "请输入商品简介");
				return;
			}
			
			RequestParams params  = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("tmId", tmId);
			
			// The reply comes back as code 4 and is handled by analysisCheckPubResponse.
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkPublishState"), params, myHandler, 4);
		}
	}
	
	/**
	 * 发布
	 */
	public void submit() {
		// Repeats every check of check_publishState in the same order, so nothing is sent with
		// missing fields even when submit is reached without that step.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(this, "请登录");
			return;
		}else{
			String name = thsName.getText().toString();
			String price = thsPrice.getText().toString();
			String old = thsOld.getText().toString();
			String address = thsAddress.getText().toString();
			String pname = thsConctactPerson.getText().toString();
			String phone = thsContactPhone.getText().toString();
			String desp = thsDesp.getText().toString();
			if (imageURL.size() < 1) {
				ToastUtil.showShort(this, "最少添加一张图片");
				return;
			}
			if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(this, "请输入物品名称");
				return;
			}
			if (estjType < 0) {
				ToastUtil.showShort(this, "请选择商品类型");
				return;
			}
			if (StringUtil.isEmpty(price)) {
				ToastUtil.showShort(this, "请输入商品价格");
				return;
			}
			if (StringUtil.isEmpty(old)) {
				ToastUtil.showShort(this, "请输入商品新旧程度");
				return;
			}
			if (StringUtil.isEmpty(address)) {
				ToastUtil.showShort(this, "请输入地址");
				return;
			}
			if (StringUtil.isEmpty(pname)) {
				ToastUtil.showShort(this, "请输入联系人姓名");
				return;
			}
			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入联系电话");
				return;
			}
			if(!StringUtil.isMobileNO(phone)){
				ToastUtil.showShort(this, "手机号码输入错误");
				return;
			}
			if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(this, "请输入商品简介");
				return;
			}

			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			
			params.put("thsPrice", price);
			params.put("thsOld", old);
			params.put("thsName", name);
			params.put("thsMemberId", tmId);
			params.put("thsAddress", address);
			params.put("thsContactPhone", phone);
			params.put("thsConctactPerson", pname);
			params.put("thsDesp", desp);
			params.put("thsType", String.valueOf(estjType));
			// Photos are sent under keys numbered by their position in imageURL: two photos give
			// thfPhoto0 and thfPhoto1. A file that cannot be opened is logged and left out, so the
			// request can carry fewer photos than were picked.
			for (int index = 0; index < imageURL.size(); index++) {
				try {
					params.put("thfPhoto" + index, new File(imageURL.get(index)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
			// pd is created just before the code-2 request, and case 2 of myHandler dismisses it.
			pd = ProgressDialog.show(this, "提交", "正在提交中…");
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("pubSecond"), params,
					myHandler, 2);
		}
	}

	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			JSONObject object = new JSONObject(response);
			// If the reply has no "list" or is not JSON, the exception is caught and goodTypeArray
			// keeps its previous value, which is null before the first success.
			goodTypeArray = object.getJSONArray("list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	protected void analysisCheckPubResponse(Bundle data) {
		try {
			JSONObject object = new JSONObject(data.getString("response"));
			// A missing pernumber counts as 0 and opens the charge popup. A value of 3, for
			// example, opens the publish popup showing 3 publishes left.
			int publishNum = object.optInt("pernumber",0);
			if(publishNum == 0){
				showPopupCharge();
			}else {
				showPopupPublish(publishNum);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showPopupPublish(int publishNum) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the activity window to 0.6 opacity behind the popup.
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		
		tv_pub_tip.setText(Html.fromHtml("发布次数剩余：<font color='red'>"+publishNum+"</font>条！"));
		popup_pub.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	private void showPopupCharge() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		popup_charge.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	private void choicePhoto() {
		// The limit of three matches the three ImageViews in images. Since imageURL only grows,
		// the check is against its size.
		if (imageURL.size() == 3) {
			ToastUtil.showShort(this, "最多添加三张图片");
			return;
		}

		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 15 is the only one onActivityResult acts on.
		startActivityForResult(intent, 15);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick returns here, leaving imageURL and the photo views unchanged.
		if (resultCode != RESULT_OK) {
			Log.e("error", "ActivityResult resultCode error");
			return;
		}

		if (data == null) {
			return;
		}

		if (requestCode == 15) {
			try {
				// 获得图片的uri
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// 查询多媒体数据库中图片的路径
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				// 获得图片路径所在列的索引值
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String path = cursor.getString(column_index);
				// The current count is passed as the index, 0 for the first photo and 1 for the
				// second, so each pick passes a different index.
				String fileNewPath = StringUtil.compressFile(path, imageURL.size());
				@SuppressWarnings("resource")
				FileInputStream picIn = new FileInputStream(fileNewPath);
				Bitmap originalBitMap = BitmapFactory.decodeStream(picIn);
				// Receives the decoded bitmap, the compressed file's path and both lists. The
				// limit check and the upload loop both read imageURL afterwards.
				ImageFileUtil.addPhote(originalBitMap, fileNewPath, images
						, imageURL);

			} catch (IOException e) {
				Log.e("error", e.toString());
			}

		}
	}

	// 选择分类
	public void fbSelectType() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		typeList = (ListView) menu.findViewById(R.id.typeList);
		// The dropdown is as wide as the category field and is shown just below it.
		typeSelectWindow = new PopupWindowWrap(this, menu, this, null, thsType.getWidth(),
				LayoutParams.WRAP_CONTENT);

		typeSelectWindow.setOutsideTouchable(false);
		typeSelectWindow.setFocusable(true);
		typeSelectWindow.showAsDropDown(thsType, 0, 15);

		TypeListAdapter adapter = new TypeListAdapter(goodTypeArray, this, 1);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pick is passed to myHandler as code 3 rather than applied here, and case 3
				// updates the field and estjType.
				Message message = new Message();
				message.what = 3;
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				message.setData(bundle);
				myHandler.sendMessage(message);
				// Besides dismissing the list, this restores the window opacity that fbSelectType
				// lowered to 0.6.
				closePopupWindow(typeSelectWindow);
			}
		});
	}

	public void closePopupWindow(PopupWindow popupWindow) {
		WindowManager.LayoutParams params = SecondHandPublishActivity.this
				.getWindow().getAttributes();
		params.alpha = 1.0f;
		SecondHandPublishActivity.this.getWindow().setAttributes(params);
		popupWindow.dismiss();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the image resources held by the three photo views when the screen is destroyed.
		ImageLoadUtil.releaseImageViewResouce(photo1);
		ImageLoadUtil.releaseImageViewResouce(photo2);
		ImageLoadUtil.releaseImageViewResouce(photo3);
	}

}
