/*
 * Collects a room-rent listing and publishes it to the server: up to three gallery photos, several
 * text fields, and a room type picked from a list loaded from the server. initData requests the
 * type list and builds two tip popups, and every reply comes back to myHandler under its own what
 * code. Tapping publish first validates the form and asks the server how many publishes remain. A
 * count of zero opens the charge popup, which leads to the purchase screen. Otherwise the
 * remaining-count popup opens, and its continue button calls submit, which validates again and
 * uploads the fields and photo files.
 */
package com.calvibex.chaduoduo.activity;

import android.app.Activity;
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

/**
 * One onClick serves the form controls and the buttons inside both tip popups, because init_popup
 * registers this activity as their listener; each case is picked by view id.
 */
public class RoomRentPublishActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back, photo1, photo2, photo3;
	private TextView thwPhoto;
	private EditText thrTitile, thrAddress, thrRoomType, thrPrice,
			thrConctactPerson, thrContactPhone, thrDesp;
	private Button publish;
	/**
	 * Holds the local paths of the picked photos. Its size enforces the three-photo limit and the
	 * at-least-one check, and each index i names the upload part thfPhoto + i.
	 */
	private List<String> imageURL = new ArrayList<String>();
	/**
	 * Holds the three preview slots in on-screen order; initData fills it, and it is passed with
	 * imageURL to addPhote.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	private ListView typeList;
	/**
	 * cfczPopu is rebuilt each time the type list opens, while popup_pub and popup_charge are
	 * built once in init_popup.
	 */
	private PopupWindow cfczPopu, popup_pub;
	private PopupWindow popup_charge;
	private TextView tv_pub_tip;
	/**
	 * Anchor view for showing the two tip popups at the centre of the screen.
	 */
	private View view;

	@Override
	public int getLayout() {
		return R.layout.activity_cfcz_publish;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		thwPhoto = (TextView) findViewById(R.id.thwPhoto);
		thrTitile = (EditText) findViewById(R.id.thrTitile);
		thrAddress = (EditText) findViewById(R.id.thrAddress);
		thrRoomType = (EditText) findViewById(R.id.thrRoomType);
		thrPrice = (EditText) findViewById(R.id.thrPrice);
		thrConctactPerson = (EditText) findViewById(R.id.thrConctactPerson);
		thrContactPhone = (EditText) findViewById(R.id.thrContactPhone);
		thrDesp = (EditText) findViewById(R.id.thrDesp);
		publish = (Button) findViewById(R.id.publish);
		view = findViewById(R.id.view);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thrRoomType.setOnClickListener(this);
		publish.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// The slots are registered before any photo can be picked, since every addPhote call
		// receives this list.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		// The type request is asynchronous, so cfczArray stays null until the what 1 reply has
		// been parsed.
		getRoom_category();
		init_popup();
	}

	private void init_popup() {
		View v_charge_tip = LayoutInflater.from(this).inflate(
				R.layout.layout_charge_publish_num, null);
		View v_publish_tip = LayoutInflater.from(this).inflate(
				R.layout.layout_publish_tip, null);

		popup_charge = new PopupWindowTip(this, v_charge_tip, this);
		popup_pub = new PopupWindowTip(this, v_publish_tip, this);

		TextView tv_publishing = (TextView) v_publish_tip
				.findViewById(R.id.tv_publishing);
		TextView tv_pubfinish = (TextView) v_publish_tip
				.findViewById(R.id.tv_pubfinish);
		TextView tv_go_charge = (TextView) v_charge_tip
				.findViewById(R.id.tv_go_charge);
		TextView tv_giveup = (TextView) v_charge_tip
				.findViewById(R.id.tv_giveup);
		// Kept as a field because showPopupPublish rewrites this text with the count from each
		// check.
		tv_pub_tip = (TextView) v_publish_tip.findViewById(R.id.tv_pub_tip);

		tv_publishing.setOnClickListener(this);
		tv_pubfinish.setOnClickListener(this);
		tv_go_charge.setOnClickListener(this);
		tv_giveup.setOnClickListener(this);
	}

	/**
	 * 加载房屋出租类型
	 */
	private void getRoom_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// The reply is read back in myHandler under what 1.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getRoom_category"), params, myHandler, 1);
	}

	/**
	 * Dispatches on what: 1 is the type list, 2 is the publish reply, 3 is a type picked from the
	 * dropdown, and 4 is the remaining publish count. The handler is created with the activity on
	 * the main thread, so each branch may touch views.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					// 获取房屋出租类型
					analysisResponse(msg.getData().getString("response"));
					break;
				case 2:
					// 提交信息. Only code 100 closes the screen; otherwise the server's message is shown.
					pd.dismiss();
					try {
						JSONObject reply = new JSONObject(msg.getData().getString("response"));
						if (reply.optInt("code") == 100) {
							finish();
						} else {
							ToastUtil.showShort(RoomRentPublishActivity.this, reply.optString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("发布结果：", msg.getData().getString("response"));
					break;
				case 3:
					// 房屋类型选择
					int position = msg.getData().getInt("position");

					try {
						thrRoomType.setText(cfczArray.getJSONObject(position)
								.getString("twName"));
						// Stores the chosen twId, which submit later sends as thrRoomType.
						cfcz_type = cfczArray.getJSONObject(position).getInt(
								"twId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					analysisCheckPubResponse(msg.getData());
					break;
			}
		}
	};

	/**
	 * -1 means no type has been chosen yet; both validation passes refuse to continue while it is
	 * negative.
	 */
	private int cfcz_type = -1;
	private JSONArray cfczArray = null;

	/**
	 * 解析 返回类型数据
	 * 
	 * @param response
	 */
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);

		try {
			JSONObject json = new JSONObject(response);
			// If the reply does not parse, the exception is caught and cfczArray keeps its
			// previous value, which is null the first time.
			cfczArray = json.getJSONArray("list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// 解析剩余次数
	protected void analysisCheckPubResponse(Bundle data) {
		try {
			JSONObject json = new JSONObject(data.getString("response"));
			// A reply without "pernumber" counts as 0 and opens the charge popup. For example,
			// {"pernumber":3} opens the publish popup showing a remaining count of 3.
			int publishNum = json.optInt("pernumber", 0);
			if (publishNum == 0) {// 显示开通发布授权窗口
				showPopupCharge();
			} else {// 显示发布窗口
				showPopupPublish(publishNum);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 显示发布剩余窗口
	private void showPopupPublish(int publishNum) {
		// Dims the activity to 0.6 alpha behind the popup.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		// Html.fromHtml renders the count in red inside the tip text.
		tv_pub_tip.setText(Html.fromHtml("发布次数剩余：<font color='red'>"
				+ (publishNum) + "</font>条！"));

		popup_pub.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	// 显示开通发布window
	private void showPopupCharge() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		popup_charge.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back:
				finish();
				break;
			case R.id.thrRoomType:
				selectRoomCategory();
				break;
			case R.id.publish:
				hiddenSoftInput();
				// Publish does not upload here; it only validates and starts the what 4 count
				// check.
				check_publishState();
				break;
			case R.id.tv_go_charge:// 开通发布
				Intent buyPub = new Intent(this, BuyPublishDaysActivity.class);
				startActivity(buyPub);
				popup_charge.dismiss();
				break;
			case R.id.tv_giveup:// 放弃开通
				popup_charge.dismiss();
				break;
			case R.id.thwPhoto:
				choicePhoto();
				break;
			case R.id.tv_publishing:// 继续发布
				// submit reads the fields again and repeats every check before building the
				// upload.
				submit();
				popup_pub.dismiss();
				break;
			case R.id.tv_pubfinish:// 发布完毕
				popup_pub.dismiss();
				break;
		}
	}

	// 检查发布状态，是否有发布权限
	private void check_publishState() {
		// A null tmId from the application store is treated as not logged in.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {

			ToastUtil.showShort(this, "请登录");

		} else {
			String title = thrTitile.getText().toString();
			String address = thrAddress.getText().toString();
			String roomPrice = thrPrice.getText().toString();
			String pName = thrConctactPerson.getText().toString();
			String phone = thrContactPhone.getText().toString();
			String desp = thrDesp.getText().toString();

			// The checks run in order, and only the first failure shows its toast. For example,
			// with one photo and an empty title, only "请输入标题" appears.
			if (imageURL.size() < 1) {

				ToastUtil.showShort(this, "最少添加一张图片");

			} else if (StringUtil.isEmpty(title)) {

				ToastUtil.showShort(this, "请输入标题");

			} else if (StringUtil.isEmpty(address)) {

				ToastUtil.showShort(this, "请输入地址");

			} else if (StringUtil.isEmpty(roomPrice)) {

				ToastUtil.showShort(this, "请输入出租价格");

			} else if (StringUtil.isEmpty(pName)) {

				ToastUtil.showShort(this, "请输入练习人姓名");

			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入联系人电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(this, "手机号码输入错误");
			} else if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(this, "请厂房说明");
			} else if (cfcz_type < 0) {
				ToastUtil.showShort(this, "请选择厂房类型");
			} else {
				// Only the credentials and tmId are sent here; the remaining count comes back
				// under what 4.
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);

				params.put("tmId", tmId);

				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkPublishState"), params, myHandler, 4);
			}
		}
	}

	/**
	 * Created in submit just before the upload and dismissed in the what 2 branch.
	 */
	private ProgressDialog pd;

	// 提交
	private void submit() {
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {

			ToastUtil.showShort(this, "请登录");

		} else {
			String title = thrTitile.getText().toString();
			String address = thrAddress.getText().toString();
			String roomPrice = thrPrice.getText().toString();
			String pName = thrConctactPerson.getText().toString();
			String phone = thrContactPhone.getText().toString();
			String desp = thrDesp.getText().toString();

			if (imageURL.size() < 1) {

				ToastUtil.showShort(this, "最少添加一张图片");

			} else if (StringUtil.isEmpty(title)) {

				ToastUtil.showShort(this, "请输入标题");

			} else if (StringUtil.isEmpty(address)) {

				ToastUtil.showShort(this, "请输入地址");

			} else if (StringUtil.isEmpty(roomPrice)) {

				ToastUtil.showShort(this, "请输入出租价格");

			} else if (StringUtil.isEmpty(pName)) {

				ToastUtil.showShort(this, "请输入练习人姓名");

			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入联系人电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(this, "手机号码输入错误");
			} else if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(this, "请厂房说明");
			} else if (cfcz_type >= 0) {
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);

				params.put("thrMemberId", tmId);
				params.put("thrTitile", title);
				params.put("thrAddress", address);
				params.put("thrPrice", roomPrice);
				// The type is sent as its numeric twId in string form.
				params.put("thrRoomType", String.valueOf(cfcz_type));
				params.put("thrConctactPerson", pName);
				params.put("thrContactPhone", phone);
				params.put("thrDesp", desp);
				// Each stored path becomes a file part, so two photos give thfPhoto0 and
				// thfPhoto1. A FileNotFoundException skips only that file, and the request is
				// still sent with the others.
				for (int i = 0; i < imageURL.size(); i++) {
					try {
						// 按路径附加图片文件
						File file = new File(imageURL.get(i));
						params.put("thfPhoto" + i, file);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Dismissed in the what 2 handler, which also closes the activity when the
				// publish succeeded.
				pd = ProgressDialog.show(this, "提交", "正在提交中…");
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("pubLet"), params, myHandler, 2);
			} else {
				ToastUtil.showShort(this, "请选择厂房类型");
			}
		}
	}

	private void choicePhoto() {
		// The limit of 3 matches the three preview slots.
		if (imageURL.size() == 3) {
			ToastUtil.showShort(this, "最多添加三张图片");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 15 is matched in onActivityResult to handle the picked image.
			startActivityForResult(intent, 15);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 回传成功
		if (resultCode == Activity.RESULT_OK) {

		} else {
			Log.e("error", "ActivityResult resultCode error");
			return;
		}
		if (data == null) {
			return;
		}
		// 成功加载图片
		if (requestCode == 15) {
			try {

				Uri originalUri = data.getData();

				String[] proj = { MediaStore.Images.Media.DATA };
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column of the first row.
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);

				// compressFile receives the source path and the current photo count (0 for the
				// first photo). The path it returns is what gets decoded and stored.
				String photoAddress = StringUtil
						.compressFile(path, imageURL.size());
				FileInputStream fis = new FileInputStream(photoAddress);

				Bitmap bm = BitmapFactory.decodeStream(fis);

				ImageFileUtil
						.addPhote(bm, photoAddress, images, imageURL);

			} catch (IOException e) {
				// If the file cannot be opened, the error is only logged and no photo is added.
				Log.e("error", e.toString());
			}
		}
	}

	/**
	 * 选择出租类型
	 */
	private void selectRoomCategory() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		// The dropdown content is inflated fresh on each open, and the window is dimmed to 0.6
		// alpha first.
		View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select,
				null);
		typeList = (ListView) menu.findViewById(R.id.typeList);
		// The dropdown is as wide as the room type field and sits 15 px below it. Setting it
		// focusable lets a touch outside or the back key close it; the wrap popup then undims
		// the window.
		cfczPopu = new PopupWindowWrap(this, menu, this, null, thrRoomType.getWidth(),
				WindowManager.LayoutParams.WRAP_CONTENT);
		cfczPopu.setOutsideTouchable(false);
		cfczPopu.setFocusable(true);
		cfczPopu.showAsDropDown(thrRoomType, 0, 15);

		// The adapter is built from cfczArray, so its rows line up with the indexes read in the
		// what 3 branch.
		TypeListAdapter adapter = new TypeListAdapter(cfczArray, this, 2);
		typeList.setAdapter(adapter);

		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The selection is posted to myHandler as what 3 rather than applied here, and the
				// dropdown is closed in the same tap.
				Message message = new Message();
				message.what = 3;
				Bundle date = new Bundle();
				date.putInt("position", position);
				message.setData(date);
				myHandler.sendMessage(message);
				closePopupWindow(cfczPopu);
			}
		});
	}

	/**
	 * Restores full window alpha and then dismisses the given popup; the type dropdown uses this
	 * to undo the dimming from selectRoomCategory.
	 */
	public void closePopupWindow(PopupWindow popu) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1.0f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the images held by the three preview slots once the activity is destroyed.
		ImageLoadUtil.releaseImageViewResouce(photo1);
		ImageLoadUtil.releaseImageViewResouce(photo2);
		ImageLoadUtil.releaseImageViewResouce(photo3);
	}
}
