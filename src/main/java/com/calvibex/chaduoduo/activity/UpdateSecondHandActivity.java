/*
 * Edits an existing second-hand listing. On start it fetches the listing's saved details and the
 * goods categories, then fills the form and up to three image slots. The user can pick a category
 * from a popup and add or replace images from the gallery, after which the edited fields and image
 * files are posted back. Every network reply arrives through myHandler, keyed by message code (1
 * categories, 2 update result, 4 saved details) and read from the "response" bundle entry; code 3
 * carries a category choice from the popup. photos holds saved image paths still kept, photoFile1
 * to photoFile3 hold newly picked local files, showPhotoum counts filled slots, and submit sends
 * both kinds of image together.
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

public class UpdateSecondHandActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back, photo1, photo2, photo3;
	private Button publish;
	private List<ImageView> images = new ArrayList<ImageView>();
	private ProgressDialog pd;
	private TextView thwPhoto; // 添加图片
	private PopupWindow typeSelectWindow;
	private ListView typeList;
	private EditText thsName, thsType, thsPrice, thsOld, thsAddress,
			thsConctactPerson, thsContactPhone, thsDesp;
	/**
	 * Category list from the getGoods_category reply; popup row positions index into it, and it
	 * stays null until that reply parses.
	 */
	private JSONArray goodTypeArray = null;
	// 类型的编号
	private int estjType = -1;
	/**
	 * Logged-in member id from the application store; while it is null, neither loading nor
	 * submitting sends a request.
	 */
	private String tmId = null;
	// 显示第几张图片
	private int showPhotoum = 0;
	// 当前更改的是第几张图片
	private int theChangePhotoNum = -1;
	// 添加或替换的图片
	private String photoFile1 = null, photoFile2 = null, photoFile3 = null;
	/**
	 * Saved image paths of the listing, one per slot in order. An entry set to null marks a slot
	 * replaced by a new pick, so submit leaves it out of oldImageUrls. It stays empty until the
	 * details reply arrives.
	 */
	private String[] photos = new String[0];

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 获取到物品的分类信息
			case 1:
				analysisResponse(msg.getData().getString("response"));
				break;
			// 发布信息
			case 2:
				pd.dismiss();
				// Only code 100 closes the screen; otherwise the server's message is shown and the
				// edits stay.
				try {
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					if (result.optInt("code") == 100) {
						finish();
					} else {
						ToastUtil.showShort(UpdateSecondHandActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", msg.getData().getString("response"));
				break;
			// 显示选中的类型
			case 3:
				// position is the popup row and indexes goodTypeArray, the array the adapter was
				// built from, so the name shown and the twId stored come from one entry.
				int position = msg.getData().getInt("position");
				try {
					thsType.setText(goodTypeArray.getJSONObject(position)
							.getString("twName"));
					estjType = goodTypeArray.getJSONObject(position).getInt(
							"twId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 显示旧信息
			case 4:
				analysisPublishResponse(msg.getData().getString("response"));
				break;
			}
		}
	};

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
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thsType.setOnClickListener(this);
		publish.setOnClickListener(this);
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// The list order fixes slot order, with index 0 as photo1. It needs the views assigned in
		// initUI and must be filled before the details reply reaches analysisPublishResponse,
		// which indexes into it.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		showOldInfo();
		getGoods_category();
	}

	private void showOldInfo() {
		// Without a stored member id no request is sent and only a login prompt shows.
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId != null) {
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			// thId comes from the launching intent and names the listing whose details are loaded.
			params.put("type", String.valueOf(1));
			params.put("thId", getIntent().getStringExtra("thId"));
			AsyncHttpClientUtil.postJson(
					URLConfig.getTransPath("getPublishDetail"), params,
					myHandler, 4);
		} else {
			ToastUtil.showShort(UpdateSecondHandActivity.this, "请登录");
		}
	}

	/**
	 * 获取物品分类信息
	 */
	private void getGoods_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", String.valueOf(2));
		// The reply is handled under code 1, which only stores the list; nothing is shown until
		// the type field is tapped.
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
		// 发布
		case R.id.publish:
			submit();
			break;
		// 选择商品类型
		case R.id.thsType:
			fbSelectType();
			break;
		case R.id.photo1:
			changePhoto(1);
			break;
		case R.id.photo2:
			changePhoto(2);
			break;
		case R.id.photo3:
			changePhoto(3);
			break;
		case R.id.thwPhoto:
			choicePhoto();
			break;
		}
	}

	/**
	 * 选择图片
	 * 
	 * @param photoNum
	 */
	private void changePhoto(int photoNum) {
		// Remembered so onActivityResult knows which 1-based slot request code 17 replaces.
		this.theChangePhotoNum = photoNum;
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 17);
	}

	/**
	 * 提交
	 */
	public void submit() {
		if (tmId != null) {
			String name = thsName.getText().toString();
			String price = thsPrice.getText().toString();
			String old = thsOld.getText().toString();
			String address = thsAddress.getText().toString();
			String pname = thsConctactPerson.getText().toString();
			String phone = thsContactPhone.getText().toString();
			String desp = thsDesp.getText().toString();

			// Checks run in form order, and the first failure shows its prompt and stops. The
			// request is built only inside the description branch, so an empty description reaches
			// the final else.
			if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入物品名称");
			} else if (estjType < 0) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请选择商品类型");
			} else if (StringUtil.isEmpty(price)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入商品价格");
			} else if (StringUtil.isEmpty(old)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入商品新旧程度");
			} else if (StringUtil.isEmpty(address)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入地址");
			} else if (StringUtil.isEmpty(pname)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入联系人姓名");
			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入联系电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "手机号码输入错误");
			} else if (!StringUtil.isEmpty(desp)) {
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
				// 添加图片文件
				try {
					// Only slots holding a new local file are uploaded, keyed thfPhoto0 to
					// thfPhoto2 by slot.
					if (photoFile1 != null)
						params.put("thfPhoto0", new File(photoFile1));
					if (photoFile2 != null)
						params.put("thfPhoto1", new File(photoFile2));
					if (photoFile3 != null)
						params.put("thfPhoto2", new File(photoFile3));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// 获取未编辑的图片的路径
				String photosUrls = "";
				// Each kept saved path is prefixed with a comma, so the string starts with one:
				// photos {a, null, c} gives ",a,c", and an empty array gives "".
				for (String url : photos) {
					if (url != null)
						photosUrls += "," + url;
				}
				// 加载获取的值
				params.put("thId", getIntent().getStringExtra("thId"));
				params.put("oldImageUrls", photosUrls);
				// The dialog is dismissed when the handler receives code 2.
				pd = ProgressDialog.show(UpdateSecondHandActivity.this, "提交",
						"正在提交中…");
				AsyncHttpClientUtil.postJson(
						URLConfig.getTransPath("updateSecond"), params,
						myHandler, 2);
			} else {
				ToastUtil.showShort(UpdateSecondHandActivity.this, "请输入商品简介");
			}
		} else {
			ToastUtil.showShort(UpdateSecondHandActivity.this, "请登录");
		}
	}

	/**
	 * 二手商品的历史信息
	 * 
	 * @param response
	 */
	private void analysisPublishResponse(String response) {
		try {
			// Fields are read with opt calls, so a missing key fills an empty string. A missing
			// ths_type gives 0, which passes the estjType check in submit.
			JSONObject json = new JSONObject(response).getJSONObject("publish");
			Log.e("二手发布的历史信息", json.toString());
			thsName.setText(json.optString("ths_name"));
			thsType.setText(json.optString("typeName"));
			estjType = json.optInt("ths_type");
			thsPrice.setText(json.optString("ths_price"));
			thsOld.setText(json.optString("ths_old"));
			thsAddress.setText(json.optString("ths_address"));
			thsConctactPerson.setText(json.optString("ths_conctact_person"));
			thsContactPhone.setText(json.optString("ths_contact_phone"));
			thsDesp.setText(json.optString("ths_desp"));
			Log.e("图片下载地址", json.optString("thg_photo"));
			photos = StringUtil.splitImageUrls(json.optString("thg_photo"));
			// Setting the count to the number of saved images sends the next added image to the
			// first free slot; three saved images block adding.
			showPhotoum = photos.length;
			// 显示相关图片
			for (int i = 0; i < photos.length; i++) {
				images.get(i).setVisibility(View.VISIBLE);
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]),
						images.get(i));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析返回的数据
	 * 
	 * @param response
	 */
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			goodTypeArray = new JSONObject(response).getJSONArray("list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 选择图片
	 */
	private void choicePhoto() {
		// showPhotoum counts filled slots, so at 3 every slot is taken and no picker opens.
		if (showPhotoum == 3)
			ToastUtil.showShort(UpdateSecondHandActivity.this, "最多添加三张图片");
		else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 15);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that returns data is handled. Code 15 adds into the next free
		// slot, and 17 replaces the slot chosen in changePhoto.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (requestCode == 15) {
					// 发布时选择图片
					try {
						// The picked content URI is turned into a file path through the MediaStore
						// DATA column.
						Uri originalUri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null,
								null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);
						// 根据当前设置的值更改选择的图片的内容数据
						String newImageUrl = StringUtil.compressFile(path,
								showPhotoum);
						// showPhotoum is the 0-based index of the next free slot: 0 fills
						// photoFile1, 1 photoFile2 and 2 photoFile3. It is incremented only after
						// the image shows, so an IOException before then leaves the count
						// unchanged.
						if (showPhotoum == 1)
							photoFile2 = newImageUrl;
						else if (showPhotoum == 2)
							photoFile3 = newImageUrl;
						else
							photoFile1 = newImageUrl;
						images.get(showPhotoum).setVisibility(View.VISIBLE);
						// 加载本地图片
						FileInputStream fis = new FileInputStream(newImageUrl);
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						images.get(showPhotoum).setImageBitmap(bitmap);
						showPhotoum++;
					} catch (IOException e) {
						Log.e("error", e.toString());
					}
				} else if (requestCode == 17) {
					// 更改图片
					try {
						Uri originalUri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null,
								null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);
						// 根据当前设置的值更改选择的图片的内容数据
						String newImageUrl = StringUtil.compressFile(path,
								theChangePhotoNum - 1); // 0-based slot, as when adding, so no two slots share a file
						// Slots 1 to 3 map to photoFile1 to photoFile3. If the slot held a saved
						// image, that is, its number is within photos.length, the photos entry is
						// nulled so submit drops it. For example, with two saved images, replacing
						// slot 3 leaves photos unchanged.
						if (theChangePhotoNum == 1)
							photoFile1 = newImageUrl;
						else if (theChangePhotoNum == 2)
							photoFile2 = newImageUrl;
						else
							photoFile3 = newImageUrl;

						// 替换了原有图片时，从旧图片列表中移除该位置的内容
						if (theChangePhotoNum <= photos.length)
							photos[theChangePhotoNum - 1] = null;

						// 加载本地图片
						FileInputStream fis = new FileInputStream(newImageUrl);
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						// showPhotoum is not changed, since a replacement keeps the number of
						// filled slots.
						images.get(theChangePhotoNum - 1).setImageBitmap(bitmap);
					} catch (IOException e) {
						Log.e("error", e.toString());
					}
				}
			}

		} else {
			Log.e("error", "ActivityResult resultCode error");
		}
	}

	/**
	 * 选择商品类型
	 */
	public void fbSelectType() {
		// 设置整个activity为半透明
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The window is dimmed while the popup is open. closePopupWindow() and any other
		// dismissal set alpha back to 1.
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		// 生成弹出框
		View menu = getLayoutInflater().inflate(
				R.layout.layout_typelist_select, null);
		typeList = (ListView) menu.findViewById(R.id.typeList);
		// The popup is as wide as the type field and opens 15 pixels below it.
		typeSelectWindow = new PopupWindowWrap(this, menu, this, null, thsType.getWidth(),
				WindowManager.LayoutParams.WRAP_CONTENT);
		typeSelectWindow.setOutsideTouchable(false);// 点击popWindow外的其他区域是否关闭
		typeSelectWindow.setFocusable(true);
		typeSelectWindow.showAsDropDown(thsType, 0, 15);

		// Adapter rows follow goodTypeArray order, which case 3 relies on when it indexes by
		// position.
		TypeListAdapter adapter = new TypeListAdapter(goodTypeArray,
				UpdateSecondHandActivity.this, 1);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The choice is posted to myHandler as code 3, which sets both the type text and
				// estjType; the popup is then closed and the dim lifted.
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

	public void closePopupWindow(PopupWindow popu) {
		// Restores full opacity before dismissing, undoing the 0.6 alpha set in fbSelectType.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}

}
