/*
 * Collects a company's profile from a form and posts it to the modifyCompany endpoint, closing the
 * screen once the server answers with code 100. On start it requests two option lists, company
 * nature and company scale, and keeps each one only when its reply arrives; until then, tapping
 * the matching field does nothing. Network replies and list picks all reach one Handler, keyed by
 * what: 1 and 4 store the lists, 3 and 5 record a pick, and 2 ends a submit. A logo and a licence
 * image are picked from the gallery, compressed, size-checked and held as file paths until submit
 * attaches them to the request.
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
import com.calvibex.chaduoduo.util.ImageFileUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfectCompanyDetailInfoActivity extends BaseActivity implements View.OnClickListener {

	private ImageView go_back;
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	private ImageView iv_yyzz;
	private TextView thwPhoto;
	private EditText et_companyType;
	private Button bt_choice;
	private EditText thfName;
	private EditText thfContactPerson;
	private EditText thfContactPhone;
	private EditText thfDesp;
	private Button bt_publish;
	private EditText et_address;
	private EditText et_Scale;
	/**
	 * Paths of the compressed logo files. chooicePhoto lets in at most one, and submit sends each
	 * path under the key photo0, photo1 and so on.
	 */
	private List<String> imageFiles = new ArrayList<String>();
	/**
	 * Path of the compressed licence image. It stays null until an image passes the size check,
	 * and nothing in this class clears it again.
	 */
	private String yyzzImageFile = null;
	/**
	 * Targets for the picked logo bitmaps, filled in initData in the order photo1, photo2, photo3.
	 * They are handed to ImageFileUtil.addPhote together with imageFiles.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	private JSONArray goodTypeArray;// 公司性质
	private JSONArray companyScale_type;// 公司规模
	/**
	 * twId of the chosen company nature, or -1 when none is chosen. submit sends it only when it
	 * is above 0.
	 */
	private int companyType = -1;
	/**
	 * twId of the chosen scale. submit refuses while it is below 0, so a twId of 0 counts as a
	 * valid pick.
	 */
	private int et_Scale_type = -1;
	/**
	 * Shared by both pickers. Each opening replaces it, and handler cases 3 and 5 dismiss
	 * whichever one is current.
	 */
	private PopupWindowWrap typeSelectWindow;
	private ListView typeList;
	/**
	 * Created only in submit. Case 2 dismisses it, so a what-2 message must follow a submit.
	 */
	private ProgressDialog pd;

	/**
	 * The requests started in this class post 1, 2 and 4 with the raw reply under "response". The
	 * two pickers post 3 and 5 with the tapped row under "position".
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
				// Only code 100 closes the screen; a refusal or a failed request shows its message
				// and keeps what was entered.
				pd.dismiss();
				try {
					JSONObject json = new JSONObject(msg.getData().getString("response"));
					if (json.optInt("code") == 100) {
						PerfectCompanyDetailInfoActivity.this.finish();
					} else {
						ToastUtil.showShort(PerfectCompanyDetailInfoActivity.this, json.optString("message"));
					}
				} catch (JSONException e) {
					// If the reply cannot be parsed, the dialog is already gone, but the screen
					// stays open and no message is shown.
					e.printStackTrace();
				}
				break;
			case 3:
				// The position indexes goodTypeArray directly, which matches because the nature
				// adapter was built on that same array.
				int position = msg.getData().getInt("position");
				et_companyType.setText(goodTypeArray.optJSONObject(position).optString("twName"));
				companyType = goodTypeArray.optJSONObject(position).optInt("twId");
				typeSelectWindow.dismiss();
				break;
			case 4:
				analysisCompanySale(msg.getData().getString("response"));
				break;
			case 5:
				// 选择公司规模
				int pos = msg.getData().getInt("position");
				et_Scale_type = companyScale_type.optJSONObject(pos).optInt("twId");
				et_Scale.setText(companyScale_type.optJSONObject(pos).optString("twName"));
				typeSelectWindow.dismiss();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public int getLayout() {
		return R.layout.activity_perfact_company_detail;
	}

	@Override
	public void initUI() {
		this.go_back = (ImageView) this.findViewById(R.id.go_back);
		this.photo1 = (ImageView) this.findViewById(R.id.photo1);
		this.photo2 = (ImageView) this.findViewById(R.id.photo2);
		this.photo3 = (ImageView) this.findViewById(R.id.photo3);
		this.thwPhoto = (TextView) this.findViewById(R.id.thwPhoto);
		this.iv_yyzz = (ImageView) this.findViewById(R.id.iv_yyzz);
		this.et_companyType = (EditText) this.findViewById(R.id.et_companyType);
		this.bt_choice = (Button) this.findViewById(R.id.bt_choice);
		this.thfName = (EditText) this.findViewById(R.id.thfName);
		this.et_address = (EditText) this.findViewById(R.id.et_address);
		this.et_Scale = (EditText) this.findViewById(R.id.et_Scale);
		this.thfContactPerson = (EditText) this.findViewById(R.id.thfContactPerson);
		this.thfContactPhone = (EditText) this.findViewById(R.id.thfContactPhone);
		this.thfDesp = (EditText) this.findViewById(R.id.thfDesp);
		this.bt_publish = (Button) this.findViewById(R.id.bt_publish);
	}

	@Override
	public void initAction() {
		this.go_back.setOnClickListener(this);
		this.thwPhoto.setOnClickListener(this);
		this.et_companyType.setOnClickListener(this);
		this.bt_choice.setOnClickListener(this);
		this.bt_publish.setOnClickListener(this);
		this.et_Scale.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Both requests are only started here. Their replies may come back in either order, and
		// each array stays null until its own reply is parsed.
		getCompanyProp();
		getCompanyScale();
		// These views must be in the list before a logo is picked, because onActivityResult passes
		// the list to addPhote.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		thwPhoto.setText("添加Logo");
	}

	/**
	 * 获取 公司性质
	 */
	private void getCompanyProp() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("companyProp"), params, myhandler, 1);
	}

	/**
	 * 获取 公司 规模
	 * 
	 */
	private void getCompanyScale() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("companyScale"), params, myhandler, 4);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			this.finish();
			break;
		case R.id.et_companyType:
			fbSelectType();
			break;
		case R.id.et_Scale:
			// 公司规模
			choiceCompanyScale();
			break;
		case R.id.bt_choice:
			uploadYyzz();
			break;
		case R.id.bt_publish:
			submit();
			break;
		case R.id.thwPhoto:
			chooicePhoto();
			break;
		}

	}

	/**
	 * 选择公司规模
	 */
	private void choiceCompanyScale() {
		if (companyScale_type != null) {
			// 设置背景遮罩
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			params.alpha = 0.6f;
			this.getWindow().setAttributes(params);

			// 设置box内容
			View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
			typeList = (ListView) menu.findViewById(R.id.typeList);
			// The width is taken from the nature field, so both pickers open at that width.
			typeSelectWindow = new PopupWindowWrap(this, menu, this, myhandler, et_companyType.getWidth(),
					WindowManager.LayoutParams.WRAP_CONTENT);
			// 设置按钮的点击事件
			typeSelectWindow.showAsDropDown(et_Scale, 0, 15);

			TypeListAdapter adapter = new TypeListAdapter(companyScale_type, this, 1);
			typeList.setAdapter(adapter);
			typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped row index travels as "position", and case 5 maps it back into
					// companyScale_type.
					Message message = new Message();
					message.what = 5;
					Bundle date = new Bundle();
					date.putInt("position", position);
					message.setData(date);
					myhandler.sendMessage(message);
				}
			});

		}
	}

	public void submit() {
		// The member id is read from application values and sent without any check here.
		String tbMemberId = XiaoMianAoApplication.getStringValueByName("tmId");
		String tbName = this.thfName.getText().toString().trim();
		String tbAddress = this.et_address.getText().toString().trim();
		String tbContactPerson = this.thfContactPerson.getText().toString().trim();
		String tbContactPhone = this.thfContactPhone.getText().toString().trim();
		String tbDesp = this.thfDesp.getText().toString().trim();

		// The checks stop at the first failure with a single toast, in this order: name, address,
		// contact person, phone, phone format, scale. The description and the company nature are
		// optional.
		if (StringUtil.isEmpty(tbName)) {
			ToastUtil.showShort(this, "请输入公司名称");
			return;
		}

		if (StringUtil.isEmpty(tbAddress)) {
			ToastUtil.showShort(this, "请输入公司地址");
			return;
		}

		if (StringUtil.isEmpty(tbContactPerson)) {
			ToastUtil.showShort(this, "请输入联系人");
			return;
		}

		if (StringUtil.isEmpty(tbContactPhone)) {
			ToastUtil.showShort(this, "请输入联系电话");
			return;
		}

		if (!StringUtil.isMobileNO(tbContactPhone)) {
			ToastUtil.showShort(this, "手机号码输入错误");
			return;
		}

		if (et_Scale_type < 0) {
			ToastUtil.showShort(this, "请选择公司规模");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tbMemberId", tbMemberId);
		params.put("tbName", tbName);
		params.put("tbAddress", tbAddress);
		params.put("tbScale", String.valueOf(et_Scale_type));
		params.put("tbContactPerson", tbContactPerson);
		params.put("tbContactPhone", tbContactPhone);
		params.put("tbDesp", tbDesp);
		if (companyType > 0) {
			params.put("tbProperty", String.valueOf(companyType));
		}

		// A logo file that cannot be opened is skipped with only a stack trace, and the request is
		// still sent without it.
		for (int i = 0; i < imageFiles.size(); i++) {
			try {
				params.put("photo" + i, new File(imageFiles.get(i)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (yyzzImageFile != null) {
			try {
				params.put("tbYyzz", new File(yyzzImageFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// The dialog is shown before posting, so it covers the whole request until handler case 2
		// dismisses it.
		pd = ProgressDialog.show(PerfectCompanyDetailInfoActivity.this, "提交", "正在提交中…");
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("modifyCompany"), params, myhandler, 2);
	}

	private void uploadYyzz() {
		// Once a licence is held, only this toast appears; a second licence cannot replace the
		// first on this screen.
		if (yyzzImageFile != null) {
			ToastUtil.showShort(this, "已添加营业执照");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 16 routes the picked image to the licence branch of onActivityResult,
			// while 15 is used for the logo.
			startActivityForResult(intent, 16);
		}

	}

	/**
	 * 选择公司性质
	 * 
	 */
	public void fbSelectType() {
		if (goodTypeArray != null) {
			// 设置背景遮罩
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			params.alpha = 0.6f;
			this.getWindow().setAttributes(params);
			// 设置box内容
			View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
			typeList = (ListView) menu.findViewById(R.id.typeList);
			typeSelectWindow = new PopupWindowWrap(this, menu, this, myhandler, et_companyType.getWidth(),
					WindowManager.LayoutParams.WRAP_CONTENT);
			// 设置按钮的点击事件
			typeSelectWindow.showAsDropDown(et_companyType, 0, 15);

			TypeListAdapter adapter = new TypeListAdapter(goodTypeArray, this, 1);
			typeList.setAdapter(adapter);
			typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Message message = new Message();
					message.what = 3;
					Bundle date = new Bundle();
					date.putInt("position", position);
					message.setData(date);
					myhandler.sendMessage(message);
				}
			});

		}
	}

	private void chooicePhoto() {
		// Once one logo is held, the gallery is not opened again. thwPhoto is also hidden after a
		// successful pick.
		if (imageFiles.size() == 1) {
			ToastUtil.showShort(this, "您已上传公司log");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 15);
		}
	}

	/**
	 * A reply without "list" sets goodTypeArray to null, so the nature picker stays closed.
	 */
	protected void analysisResponse(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			goodTypeArray = obj.optJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reply without "list" sets companyScale_type to null, so the scale picker stays closed.
	 */
	protected void analysisCompanySale(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			companyScale_type = obj.optJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores full window opacity, which the pickers lowered to 0.6, and then dismisses the given
	 * popup.
	 */
	public void closePopupWindow(final PopupWindow popu) {
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.alpha = 1f;
		this.getWindow().setAttributes(params);
		popu.dismiss();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick returns here without changing any state.
		if (resultCode != RESULT_OK) {
			Log.e("error", "ActivityResult resultCode error");
			return;
		} else {
			if (data != null) {
				if (requestCode == 15) {
					try {
						Uri originalUri = data.getData(); // 获得图片的uri 
						// 获取图片的路径：
						String[] proj = { MediaStore.Images.Media.DATA };
						// managedQuery is the deprecated call that the annotation suppresses.
						// Reading the DATA column turns the picked content Uri into a file path.
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// A fresh cursor sits before the first row, so without this move getString
						// would fail.
						cursor.moveToFirst();
						String path = cursor.getString(column_index);

						// The current count of logo files is passed as the index, so the first
						// logo is compressed with 0.
						String newImageUrl = StringUtil.compressFile(path, imageFiles.size());
						FileInputStream fis = new FileInputStream(newImageUrl);
						FileChannel fc = fis.getChannel();
						// 2097152 bytes is 2 × 1024 × 1024. A 2,097,152-byte file is refused and a
						// 2,097,151-byte file is accepted. On refusal nothing is stored and the
						// Add Logo text stays visible.
						if (fc.size() >= 2097152) {
							ToastUtil.showShort(this, "图片必须要小于2M");
							return;
						}
						// 将图片解码为Bitmap并加入图片列表
						ImageFileUtil.addPhote(BitmapFactory.decodeStream(fis), newImageUrl, images, imageFiles);
						thwPhoto.setVisibility(View.GONE);
					} catch (IOException e) {
						Log.e("error", e.toString());
					}
				} else if (requestCode == 16) {
					try {
						Uri originalUri = data.getData(); // 获得图片的uri 
						// 获取图片的路径：
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);
						// 获得图片路径所在列的索引
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// 将光标移至开头 ，这个很重要，不小心很容易引起越界 
						cursor.moveToFirst();

						// 最后根据索引值获取图片路径 
						String path = cursor.getString(column_index);
						// The licence passes a fixed 23 here, where the logo passes the list size.
						String newImageUrl = StringUtil.compressFile(path, 23);

						FileInputStream fis = new FileInputStream(newImageUrl);
						FileChannel fc = fis.getChannel();
						if (fc.size() >= 2097152) {
							ToastUtil.showShort(this, "图片必须要小于2M");
							return;
						}

						// The path is stored only after the size check, so after a refused image
						// the licence button still opens the gallery.
						yyzzImageFile = newImageUrl;
						iv_yyzz.setImageBitmap(BitmapFactory.decodeStream(fis));
						iv_yyzz.setVisibility(View.VISIBLE);

					} catch (IOException e) {
						Log.e("error", e.toString());
					}
				}
			}
		}
	}

}
