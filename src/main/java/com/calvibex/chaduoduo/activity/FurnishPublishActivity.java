/*
 * Collects an application form (item name, type, company name, address, contact person, phone,
 * description and one to three gallery photos) and posts it to the server. At start it requests
 * the category list, and every network reply and the type selection come back through one Handler
 * keyed by message code: 1 category list, 2 publish result, 3 chosen type, 4 publish-count check.
 * Pressing publish validates the form and asks how many publishes remain; zero opens a popup that
 * leads to purchase, otherwise a popup shows the count and its confirm button runs submit, which
 * validates again and uploads.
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
import android.view.ViewGroup;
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
 * 装修申请
 */

public class FurnishPublishActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView go_back, photo1, photo2, photo3;
	private TextView thwPhoto;
	private EditText thfName, thfCompanyName, thfAddress, thfConctactPerson,
			thfContactPhone, thfDesp, thfType;
	private Button publish;
	/**
	 * The three photo slots, filled in the order added in initData.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	/**
	 * Paths of the chosen photos after compression; its size is the photo count, checked against
	 * the limits of one in the form checks and three in chooicePhoto.
	 */
	private List<String> imageURL = new ArrayList<String>();
	private ProgressDialog pd;
	/**
	 * Stays null until analysisResponse parses the category reply, and fbSelectType does nothing
	 * while it is null.
	 */
	private JSONArray goodTypeArray = null; // 商品种类列表数据
	/**
	 * Holds the chosen category's twId; -1 means nothing chosen yet, which the form checks reject.
	 */
	private int jjptType = -1;
	/**
	 * Anchor view that both tip popups are centred on.
	 */
	private View view;
	private PopupWindow popup_charge, popup_pub, typeSelectWindow;
	private TextView tv_pub_tip;
	private ListView typeList;

	@Override
	public int getLayout() {
		return R.layout.activity_jjpt_publish;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		thwPhoto = (TextView) findViewById(R.id.thwPhoto);
		thfName = (EditText) findViewById(R.id.thfName);
		thfType = (EditText) findViewById(R.id.thfType);
		thfCompanyName = (EditText) findViewById(R.id.thfCompanyName);
		thfAddress = (EditText) findViewById(R.id.thfAddress);
		thfConctactPerson = (EditText) findViewById(R.id.thfConctactPerson);
		thfContactPhone = (EditText) findViewById(R.id.thfContactPhone);
		thfDesp = (EditText) findViewById(R.id.thfDesp);
		publish = (Button) findViewById(R.id.publish);
		view = findViewById(R.id.view);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thfType.setOnClickListener(this);
		publish.setOnClickListener(this);
	}

	@Override
	public void initData() {
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		// The category request only starts here; its reply arrives later under handler code 1, so
		// the type list cannot open until then.
		getGoods_category();
		init_popup();
	}

	/**
	 * Builds the two tip popups and registers this activity as click listener for their buttons,
	 * so onClick handles both the form and the popups; tv_pub_tip is kept for showPopupPublish to
	 * fill in.
	 */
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
		tv_pub_tip = (TextView) v_publish_tip.findViewById(R.id.tv_pub_tip);
		tv_publishing.setOnClickListener(this);
		tv_pubfinish.setOnClickListener(this);
		tv_go_charge.setOnClickListener(this);
		tv_giveup.setOnClickListener(this);
	}

	/**
	 * 获取商品类别列表数据
	 */
	private void getGoods_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Asks for category group "1"; the same value is passed to TypeListAdapter when the list
		// is shown.
		params.put("type", String.valueOf(1));
		// The reply is handed to myHandler under code 1, where the handler reads it from the
		// message's "response" entry.
		AsyncHttpClientUtil.postJson(
				URLConfig.getTransPath("getGoods_category"), params, myHandler,
				1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.publish:
			hiddenSoftInput();
			check_publishState();
			break;
		case R.id.thfType:
			fbSelectType();
			break;
		case R.id.tv_go_charge:
			Intent buyPub = new Intent(this, BuyPublishDaysActivity.class);
			startActivity(buyPub);
			popup_charge.dismiss();
			break;
		case R.id.tv_giveup:
			popup_charge.dismiss();
			break;
		// Also reached by tapping the photo label; the third-photo limit is enforced inside
		// chooicePhoto.
		case R.id.thwPhoto:
			chooicePhoto();
			break;
		// Confirm on the count popup, which only opens after the count check reports a nonzero
		// number.
		case R.id.tv_publishing:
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
	 * 检查用户的发布权限
	 */
	private void check_publishState() {
		// A null member id means nobody is logged in, so nothing is checked or sent.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(this, "请登录");
		} else {
			String name = thfName.getText().toString();
			String companyName = thfCompanyName.getText().toString();
			String address = thfAddress.getText().toString();
			String personName = thfConctactPerson.getText().toString();
			String phone = thfContactPhone.getText().toString();
			String desp = thfDesp.getText().toString();
			// Checks run in a fixed order and only the first failure is shown; for example, with
			// no photo and an empty name the user sees only the photo message.
			if (imageURL.size() < 1) {
				ToastUtil.showShort(this, "最少添加一张图片");
			} else if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(this, "请输入物品名称");
			} else if (jjptType < 0) {
				ToastUtil.showShort(this, "请选择商品类型");
			} else if (StringUtil.isEmpty(companyName)) {
				ToastUtil.showShort(this, "请输入公司名称");
			} else if (StringUtil.isEmpty(address)) {
				ToastUtil.showShort(this, "请输入公司地址");
			} else if (StringUtil.isEmpty(personName)) {
				ToastUtil.showShort(this, "请输入联系人姓名");
			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入联系电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(this, "手机号码输入错误");
			} else if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(this, "请输入公司简介");
			} else {
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);
				params.put("tmId", tmId);
				// Only the member id is sent; handler code 4 decides which popup follows.
				AsyncHttpClientUtil.postJson(
						URLConfig.getTransPath("checkPublishState"), params,
						myHandler, 4);
			}
		}
	}

	/**
	 * 提交装修申请信息
	 */
	private void submit() {
		// Repeats the checks of check_publishState in the same order, so whatever the fields hold
		// when the popup's confirm button is pressed is validated again before anything is sent.
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(this, "请登录");
		} else {
			String name = thfName.getText().toString();
			String companyName = thfCompanyName.getText().toString();
			String address = thfAddress.getText().toString();
			String personName = thfConctactPerson.getText().toString();
			String phone = thfContactPhone.getText().toString();
			String desp = thfDesp.getText().toString();
			if (imageURL.size() < 1) {
				ToastUtil.showShort(this, "最少添加一张图片");
			} else if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(this, "请输入物品名称");
			} else if (jjptType < 0) {
				ToastUtil.showShort(this, "请选择商品类型");
			} else if (StringUtil.isEmpty(companyName)) {
				ToastUtil.showShort(this, "请输入公司名称");
			} else if (StringUtil.isEmpty(address)) {
				ToastUtil.showShort(this, "请输入公司地址");
			} else if (StringUtil.isEmpty(personName)) {
				ToastUtil.showShort(this, "请输入联系人姓名");
			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入联系电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(this, "手机号码输入错误");
			} else if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(this, "请输入公司简介");
			} else {
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);
				params.put("thfName", name);
				params.put("thfMemberId", tmId);
				params.put("thfCompanyName", companyName);
				params.put("thfAddress", address);
				params.put("thfConctactPerson", personName);
				params.put("thfContactPhone", phone);
				params.put("thfDesp", desp);
				params.put("thfType", String.valueOf(jjptType));
				// Photos go out as thfPhoto0, thfPhoto1 and thfPhoto2 in the order they were
				// added; a file that cannot be opened is skipped and the request is still sent
				// with the rest.
				for (int i = 0; i < imageURL.size(); i++) {
					try {
						params.put("thfPhoto" + i, new File(imageURL.get(i)));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// The dialog must exist before the request goes out, since handler code 2
				// dismisses it.
				pd = ProgressDialog.show(this, "提交", "正在提交中…");
				AsyncHttpClientUtil.postJson(
						URLConfig.getTransPath("pubFitment"), params,
						myHandler, 2);
			}
		}
	}

	/**
	 * Runs on the thread that created it; the type list posts code 3 here too, so the selection is
	 * applied the same way as the network replies.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResponse(msg.getData().getString("response"));
				break;
			case 2:
				// pd is set only in submit just before the pubFitment request, so code 2 always
				// arrives after the dialog exists. Only code 100 closes the screen.
				pd.dismiss();
				try {
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					if (result.optInt("code") == 100) {
						FurnishPublishActivity.this.finish();
					} else {
						// Any other code shows the server's message and leaves the form filled so
						// it can be sent again.
						ToastUtil.showShort(FurnishPublishActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", msg.getData().getString("response"));
				break;
			case 3:
				// Position is the tapped row; with rows in list order, tapping row 2 fills the
				// field with element 2's twName and stores its twId as jjptType.
				int position = msg.getData().getInt("position");
				try {
					thfType.setText(goodTypeArray.getJSONObject(position)
							.getString("twName"));
					jjptType = goodTypeArray.getJSONObject(position).getInt(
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
	 * 分析商品类型数据
	 * 
	 * @param response
	 *            返回的json数据
	 */
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);

		try {
			// On a malformed reply goodTypeArray keeps its previous value, null at first, so the
			// type list stays closed.
			goodTypeArray = new JSONObject(response).getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 分析检测发布权限的数据
	 */
	protected void analysisCheckPubResponse(Bundle data) {
		try {
			// A missing pernumber counts as 0; for example, pernumber 3 shows the publish popup
			// with 3, while 0 or absent shows the purchase popup.
			int publishNum = new JSONObject(data.getString("response"))
					.optInt("pernumber", 0);
			if (publishNum == 0) {// 如果次数可用为0.则弹出一个popupwindow供购买下次
				showPopupCharge();
			} else {
				showPopupPublish(publishNum);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dims the window to 0.6 alpha, shows the remaining count in red and centres the confirm popup
	 * on the anchor view.
	 */
	private void showPopupPublish(int publishNum) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		tv_pub_tip.setText(Html.fromHtml("发布次数剩余：<font color='red'>" + publishNum
				+ "</font>条！"));
		popup_pub.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Same dimming, then shows the popup offering to buy more publishes.
	 */
	private void showPopupCharge() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		popup_charge.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * 选择图片
	 */
	private void chooicePhoto() {
		// Once three paths are stored no picker opens; below that the gallery is opened with
		// request code 15, which onActivityResult matches.
		if (imageURL.size() == 3) {
			ToastUtil.showShort(this, "最多添加三张图片");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 15);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick lands here and adds nothing.
		if (resultCode != RESULT_OK) {
			Log.e("error", "ActivityResult resultCode error");
			return;
		}
		if (data == null) {
			return;
		}
		if (requestCode == 15) {
			Uri originalUri;
			try {
				originalUri = data.getData(); // 获得图片的uri
				String[] proj = { MediaStore.Images.Media.DATA }; // 要查询的图片文件路径列
				// Looks up the file path of the picked image through the DATA column of the media
				// store.
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				// 这个是获得用户选择的图片的索引值
				int column_index = cursor
						.getColumnIndexOrThrow(proj[0]);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				// The current photo count is passed as the second argument, 0 for the first photo
				// and 1 for the second; the returned path is what gets stored and later uploaded.
				String photoAddress=StringUtil.compressFile(path, imageURL.size());
				@SuppressWarnings("resource")
				FileInputStream fis = new FileInputStream(photoAddress);
				// 解析图片
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				// ImageFileUtil.addPhote receives both the images and imageURL lists.
				// imageURL.size() is what the limit in chooicePhoto and the "at least one image"
				// check read.
				ImageFileUtil.addPhote(bitmap, photoAddress, images, imageURL);
			} catch (IOException e) {
				// A failing stream open ends up here, since FileNotFoundException is an
				// IOException, and no photo is added.
				Log.e("error", e.toString());
			}
		}

	}

	/**
	 * 点击了物品类型按钮，需要弹出物品类型的popupwindow列表
	 */
	public void fbSelectType() {
		// Tapping the type field before the category list has arrived does nothing.
		if (goodTypeArray != null) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.6f;
			getWindow().setAttributes(params);
			View menu = getLayoutInflater().inflate(
					R.layout.layout_typelist_select, null);
			typeList = (ListView) menu.findViewById(R.id.typeList);
			// The dropdown matches the type field's width and opens 15 pixels below it.
			typeSelectWindow = new PopupWindowWrap(this, menu, this, null, thfType.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			typeSelectWindow.setOutsideTouchable(false);
			typeSelectWindow.setFocusable(true);
			typeSelectWindow.showAsDropDown(thfType, 0, 15);
			TypeListAdapter adapter = new TypeListAdapter(goodTypeArray, this,
					1);
			typeList.setAdapter(adapter);
			typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Selection goes through the handler as code 3 rather than setting the field
					// here, then the dropdown closes and the window brightness is restored.
					Message message = new Message();
					message.what = 3;
					Bundle date = new Bundle();
					date.putInt("position", position);
					message.setData(date);
					myHandler.sendMessage(message);
					closePopupWindow(typeSelectWindow);
				}
			});
		}
	}

	/**
	 * 关闭弹窗
	 * 
	 * @param popu 需要关闭的popuwindow
	 */
	public void closePopupWindow(PopupWindow popu) {
		// Restores full brightness before dismissing, undoing the 0.6 dimming set when the popup
		// opened.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the images shown in all three photo slots once the screen is destroyed.
		ImageLoadUtil.releaseImageViewResouce(photo1);
		ImageLoadUtil.releaseImageViewResouce(photo2);
		ImageLoadUtil.releaseImageViewResouce(photo3);
	}

	
}
