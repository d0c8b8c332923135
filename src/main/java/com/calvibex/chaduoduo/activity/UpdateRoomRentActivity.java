/*
 * Screen for editing an existing rental listing. On start it posts two requests: one loads the
 * listing named by the intent's "thId" into the form and shows up to three old photos, and one
 * loads the type list for the type picker. Photos can be replaced by tapping a slot or added to
 * the next free slot from the gallery; each pick is compressed to a file and drawn into its
 * ImageView. Submit posts "updateLet" with the fields, the new files and the old URLs still kept.
 * Every server reply and the type pick reach myHandler as a what code, so all shared form state
 * changes on its thread.
 */
package com.calvibex.chaduoduo.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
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

// 修改厂房出租信息
public class UpdateRoomRentActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back, photo1, photo2, photo3;
	private TextView thwPhoto; // 选择图片
	private EditText thrTitile, thrAddress, thrRoomType, thrPrice, thrConctactPerson, thrContactPhone, thrDesp;
	private Button publish; // 发布
	private ListView typeList; // 显示类型的listview
	/**
	 * Index in this list is slot number minus one (photo1 at 0); onActivityResult and
	 * analysisPublishResponse use slot numbers directly as indexes.
	 */
	private List<ImageView> images = new ArrayList<ImageView>(); // 照片集合
	/**
	 * Stays -1 until the detail reply or a type pick sets it, and submit refuses while it is
	 * negative; optInt gives 0 for a missing key, which passes that check.
	 */
	private int cfcz_type = -1; // 厂房类型
	/**
	 * Stays null until the what == 1 reply parses; case 3 and the picker adapter read it.
	 */
	private JSONArray cfczArray = null; // 厂房类型集合
	private String tmId = null; // 用户id
	/**
	 * Counts shown slots, old photos plus added ones, and is also the index of the next free view;
	 * choicePhoto stops at 3.
	 */
	private int showPhotoum = 0; // 显示图片的数量
	/**
	 * Set by changePhoto before the gallery opens with request code 17, and read back when that
	 * result arrives.
	 */
	private int theChangePhotoNum = -1; // 改变照片的编号
	// 拍照压缩后图片路径
	private String photoFile1 = null;
	private String photoFile2 = null;
	private String photoFile3 = null;
	/**
	 * Old relative image URLs from the detail reply, one per slot; a replaced slot's entry is set
	 * to null so submit drops it from oldImageUrls.
	 */
	private String[] photos = new String[0]; // 路径地址数组
	private PopupWindow cfczPopu; // 显示类型的popupWindow
	private ProgressDialog pd; // 提交数据的等待dialog
	// 异步
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Codes 1, 2 and 4 are the last argument given to postJson for the type list, submit
			// and detail requests; 3 is posted by the type list click.
			switch (msg.what) {
			case 1: // 获取厂房类型
				analysisResponse(msg.getData().getString("response"));
				break;
			case 2: // 发布
				pd.dismiss();
				// Only code 100 closes the screen; otherwise the server's message is shown and the
				// edits stay.
				try {
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					if (result.optInt("code") == 100) {
						finish();
					} else {
						ToastUtil.showShort(UpdateRoomRentActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", msg.getData().getString("response"));
				break;
			case 3: // 选择类型回调
				int position = msg.getData().getInt("position");
				try {
					// The clicked row index is used directly as an index into cfczArray, the array
					// the adapter was built from; twName fills the field and twId becomes the type
					// sent on submit.
					thrRoomType.setText(cfczArray.getJSONObject(position).getString("twName"));
					cfcz_type = cfczArray.getJSONObject(position).getInt("twId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4: // 初始信息回调
				analysisPublishResponse(msg.getData().getString("response"));
				break;
			}
		}
	};

	@Override
	public int getLayout() {
		return R.layout.activity_cfcz_publish;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back); // 返回
		// 照片
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		thwPhoto = (TextView) findViewById(R.id.thwPhoto);
		// 标题，内容
		thrTitile = (EditText) findViewById(R.id.thrTitile);
		thrAddress = (EditText) findViewById(R.id.thrAddress);
		thrRoomType = (EditText) findViewById(R.id.thrRoomType);
		thrPrice = (EditText) findViewById(R.id.thrPrice);
		thrConctactPerson = (EditText) findViewById(R.id.thrConctactPerson);
		thrContactPhone = (EditText) findViewById(R.id.thrContactPhone);
		thrDesp = (EditText) findViewById(R.id.thrDesp);
		publish = (Button) findViewById(R.id.publish); // 发布
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thrRoomType.setOnClickListener(this);
		publish.setOnClickListener(this);
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Needs initUI to have found the views first; adding in photo1..photo3 order keeps index
		// equal to slot minus one.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		// Both requests go out together and their replies can come back in either order; the type
		// picker has rows only after the what == 1 reply.
		showOldInfo(); // 初始显示
		getRoom_category(); // 获取厂房类型信息
	}

	// 初始显示旧信息
	private void showOldInfo() {
		// Without a stored tmId nothing is requested, so photos stays empty and showPhotoum stays
		// 0.
		tmId = XiaoMianAoApplication.getStringValueByName("tmId"); // 获取用户id
		if (tmId == null) {
			ToastUtil.showShort(UpdateRoomRentActivity.this, "请登录");
		} else {
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("type", String.valueOf(3)); // 厂房出租
			// The same extra is sent again as "thId" on submit to name the listing being updated.
			params.put("thId", getIntent().getStringExtra("thId")); // 厂房出租id

			// 获取厂房出租详情
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getPublishDetail"), params, myHandler, 4);
		}
	}

	// 获取厂房出租的类型分类
	private void getRoom_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// The reply comes back as what == 1 and is parsed by analysisResponse.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getRoom_category"), params, myHandler, 1);
	}

	// 解析返回历史信息
	private void analysisPublishResponse(String response) {
		try {
			// A reply without "publish" (an error reply) throws JSONException here and leaves the
			// form as it is.
			JSONObject json = new JSONObject(response).getJSONObject("publish");
			Log.e("厂房出租的历史信息", json.toString());
			// 显示返回信息
			thrTitile.setText(json.optString("thr_titile")); // 标题
			thrAddress.setText(json.optString("thr_address")); // 地址
			thrRoomType.setText(json.optString("tw_name")); // 出租类型
			// Setting the type from the saved listing lets an edit without a new type pick pass
			// submit's cfcz_type check.
			cfcz_type = json.optInt("thr_room_type");
			thrPrice.setText(json.optString("thr_price")); // 出租价格
			thrConctactPerson.setText(json.optString("thr_conctact_person")); // 联系人姓名
			thrContactPhone.setText(json.optString("thr_contact_phone")); // 联系人电话
			thrDesp.setText(json.optString("thr_desp")); // 厂房说明
			// 加载旧照片
			Log.e("图片下载地址", json.optString("thg_photo"));
			// URL i goes to view i, so slots 1..n hold the old photos and showPhotoum becomes n;
			// with two URLs, photo1 and photo2 show and the next add fills photoFile3 and photo3.
			photos = StringUtil.splitImageUrls(json.optString("thr_photo")); // 获取图片地址
			showPhotoum = photos.length; // 显示图片
			for (int i = 0; i < photos.length; i++) {
				images.get(i).setVisibility(View.VISIBLE);
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), images.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 解析数据
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			// If "list" is missing the exception is only printed and cfczArray keeps its previous
			// value.
			cfczArray = new JSONObject(response).getJSONArray("list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping a photo replaces that slot (request 17); the thwPhoto text adds into the next
		// free slot (request 15).
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.thrRoomType: // 选择类型
			selectRoomCategory();
			break;
		case R.id.publish: // 发布
			submit();
			break;
		case R.id.photo1: // 第一张照片
			changePhoto(1);
			break;
		case R.id.photo2: // 第2张照片
			changePhoto(2);
			break;
		case R.id.photo3: // 第3张照片
			changePhoto(3);
			break;
		case R.id.thwPhoto: // 选择图片
			choicePhoto();
			break;
		}
	}

	// 更换图片位置
	private void changePhoto(int i) {
		// Slots are 1-based here; onActivityResult subtracts one to index images and photos.
		theChangePhotoNum = i; // 获取更改的照片编号
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, 17);
	}

	// 提交
	private void submit() {
		// tmId is read again here, so a login state that changed after the screen opened is used.
		tmId = XiaoMianAoApplication.getStringValueByName("tmId"); // 获取用户id
		if (tmId == null) {
			ToastUtil.showShort(UpdateRoomRentActivity.this, "请登录");
		} else {
			String thrTitileDataString = thrTitile.getText().toString(); // 标题
			String thrAddressDataString = thrAddress.getText().toString(); // 地址
			String thrPriceDataString = thrPrice.getText().toString(); // 价格
			String thrConctactPersonDataString = thrConctactPerson.getText().toString(); // 联系人姓名
			String thrContactPhoneDataString = thrContactPhone.getText().toString(); // 联系人电话
			String thrDespDataString = thrDesp.getText().toString(); // 厂房商情描述

			// 错误判断
			if (StringUtil.isEmpty(thrTitileDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "请输入标题");
			} else if (StringUtil.isEmpty(thrAddressDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "请输入地址");
			} else if (StringUtil.isEmpty(thrPriceDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "请输入出租价格");
			} else if (StringUtil.isEmpty(thrConctactPersonDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "请输入练习人姓名");
			} else if (StringUtil.isEmpty(thrContactPhoneDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "请输入联系人电话");
			} else if (!StringUtil.isMobileNO(thrContactPhoneDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "手机号码输入错误");
			} else if (StringUtil.isEmpty(thrDespDataString)) {
				ToastUtil.showShort(UpdateRoomRentActivity.this, "请厂房说明");
			} else {
				// 可以提交
				if (cfcz_type >= 0) {
					RequestParams params = new RequestParams();
					params.put("key", URLConfig.KEY);
					params.put("code", URLConfig.CODE);
					params.put("thrMemberId", tmId);
					params.put("thrTitile", thrTitileDataString); // 标题
					params.put("thrAddress", thrAddressDataString); // 地址
					params.put("thrPrice", thrPriceDataString); // 出租价格
					params.put("thrRoomType", String.valueOf(cfcz_type)); // 类型
					params.put("thrConctactPerson", thrConctactPersonDataString); // 联系人姓名
					params.put("thrContactPhone", thrContactPhoneDataString); // 电话
					params.put("thrDesp", thrDespDataString); // 厂房说明
					// 放入照片
					try {
						// Only slots picked in this session have a file; keys thfPhoto0..2 follow
						// slot order. If one file is missing, the exception skips the later puts
						// but the request is still sent.
						if (photoFile1 != null) {
							params.put("thfPhoto0", new File(photoFile1));
						}
						if (photoFile2 != null) {
							params.put("thfPhoto1", new File(photoFile2));
						}
						if (photoFile3 != null) {
							params.put("thfPhoto2", new File(photoFile3));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// Each kept URL gets a leading comma: photos {"a", null, "c"} gives ",a,c",
					// and no kept photos gives "".
					String photosUrls = ""; // 图片链接
					// 添加老照片
					for (String url : photos) {
						if (url != null) {
							photosUrls += "," + url;
						}
					}
					params.put("thId", getIntent().getStringExtra("thId")); // 原来的id
					params.put("oldImageUrls", photosUrls); // 旧的图片地址url
					// pd is only dismissed by the what == 2 reply in myHandler, so the dialog
					// stays open if that reply never comes; the screen closes only on success.
					pd = ProgressDialog.show(this, "提交", "正在提交中…"); // 显示等待
					// The result returns as what == 2, which dismisses pd and closes the screen
					// only on code 100.
					AsyncHttpClientUtil.postJson(URLConfig.getTransPath("updateLet"), params, myHandler, 2);
				} else {
					ToastUtil.showShort(UpdateRoomRentActivity.this, "请选择厂房类型");
				}
			}
		}
	}

	// 选择照片
	private void choicePhoto() {
		// Three matches the three views in images; past it there is no slot left to fill.
		if (showPhotoum == 3) {
			ToastUtil.showShort(UpdateRoomRentActivity.this, "最多添加三张图片");
		} else {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent, 15);
		}
	}

	// 重写返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick returns here, leaving slots and counters unchanged.
		if (resultCode != RESULT_OK) {
			Log.e("error", "ActivityResult resultCode error");
			return;
		} else if (data != null) {
			// Slot fill uses showPhotoum before it is incremented: with one old photo (showPhotoum
			// 1) the pick goes to photoFile2 and photo2; at 2 it goes to photoFile3. Value 0 falls
			// through to photoFile1.
			if (requestCode == 15) {
				try {
					// 获得图片的uri
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// 好像是android多媒体数据库的封装接口，具体的看Android文档
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					// 按我个人理解 这个是获得用户选择的图片的索引值
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ， 这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// The file path comes from the media DATA column of the picked row and is then
					// compressed to a new file.
					String source = cursor.getString(column_index);
					String newImageUrl = StringUtil.compressFile(source, showPhotoum); // 压缩图片文件
					if (showPhotoum == 1) { // 第二张图片
						photoFile2 = newImageUrl;
					} else if (showPhotoum == 2) { // 第三张图片
						photoFile3 = newImageUrl;
					} else { // 其他的图片
						photoFile1 = newImageUrl;
					}
					// showPhotoum indexes images directly; choicePhoto refuses a pick once it is 3,
					// which has no matching view in the three-entry list.
					images.get(showPhotoum).setVisibility(View.VISIBLE);
					FileInputStream fis = new FileInputStream(newImageUrl); // 显示图片
					images.get(showPhotoum).setImageBitmap(BitmapFactory.decodeStream(fis));
					// Only a successful add moves the counter; an IOException before here leaves
					// it as it was.
					showPhotoum++; // 后移动
				} catch (IOException e) {
					Log.e("error", e.toString());
				}
			} else if (requestCode == 17) {
				try {
					// 获得图片的uri
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// 好像是android多媒体数据库的封装接口，具体的看Android文档
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					// 按我个人理解 这个是获得用户选择的图片的索引值
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ， 这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					String source = cursor.getString(column_index);
					// This branch keeps showPhotoum and visibility unchanged, since the slot is
					// already counted.
					String newImageUrl = StringUtil.compressFile(source, theChangePhotoNum - 1); // 压缩图片文件 (0-based slot, as when adding, so no two slots share a file)
					if (theChangePhotoNum == 1) { // 第一张图片
						photoFile1 = newImageUrl;
					} else if (theChangePhotoNum == 2) { // 第二张图片
						photoFile2 = newImageUrl;
					} else { // 其他的图片
						photoFile3 = newImageUrl;
					}
					// An old URL is cleared only when the tapped slot held an old photo: with two
					// old photos, tapping photo3 sets photoFile3 and leaves photos as it is.
					if (theChangePhotoNum <= photos.length) { // 清空旧的图片
						photos[theChangePhotoNum - 1] = null;
					}
					FileInputStream fis = new FileInputStream(newImageUrl); // 显示图片
					// The new bitmap is drawn over the old one in the same view.
					images.get(theChangePhotoNum - 1).setImageBitmap(BitmapFactory.decodeStream(fis));
				} catch (IOException e) {
					Log.e("error", e.toString());
				}
			}
		}
	}

	// 显示厂房类型
	private void selectRoomCategory() {
		// 设置背景半透明
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the window behind the popup; closePopupWindow and any other dismissal put alpha
		// back to 1.
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		// 显示全部
		View view = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
		typeList = (ListView) view.findViewById(R.id.typeList);
		// The popup is as wide as the type field so the list lines up under it.
		cfczPopu = new PopupWindowWrap(this, view, this, null, thrRoomType.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
		// With focusable true, a touch outside or the back key still dismisses the popup without
		// going through closePopupWindow; the wrap popup then undims the window itself.
		cfczPopu.setOutsideTouchable(false);
		cfczPopu.setFocusable(true);
		// Drops down 15 pixels below the type field.
		cfczPopu.showAsDropDown(thrRoomType, 0, 15);
		TypeListAdapter adapter = new TypeListAdapter(cfczArray, UpdateRoomRentActivity.this, 2);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
				// The choice is posted to myHandler as what 3, not applied here; the handler sets
				// the field and type on a later pass.
				Message message = new Message();
				message.what = 3; // 类型选择
				Bundle date = new Bundle();
				date.putInt("position", position);
				message.setData(date);
				myHandler.sendMessage(message);
				closePopupWindow(cfczPopu); // 关闭
			}
		});
	}

	// 关闭popupWindow
	public void closePopupWindow(PopupWindow popu) {
		// Undoes the 0.6 dimming set in selectRoomCategory before dismissing; any PopupWindow can
		// be passed in.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}
}
