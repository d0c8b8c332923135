/*
 * Lets a signed-in user fill in a cargo delivery form, attach up to three gallery photos and post
 * it to the server. At start-up the screen requests the cargo category list and sets the date
 * fields from the current day. Pressing publish validates the form, then asks the server how many
 * publishes remain. A count of zero opens a charge prompt. Any other count opens a confirm prompt
 * whose confirm button calls submit, which validates again and uploads the fields and photo files.
 * Server replies come back through myHandler, keyed by message what: 1 for categories, 2 for the
 * publish result and 4 for the remaining count; 3 is a local category pick.
 */
package com.calvibex.chaduoduo.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.DatePicker;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves both the form views and the four popup buttons, and onClick dispatches
 * on view id. A new clickable view needs both a setOnClickListener call and a case there.
 */
@SuppressLint("DefaultLocale")
public class DeliveryPublishActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView go_back;
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	/**
	 * Local file paths of the attached photos, in pick order. Its size is the photo count used by
	 * validation, by the cap in choicePhoto and by the tghPhoto index in submit.
	 */
	private List<String> imageURL = new ArrayList<String>();
	/**
	 * The three photo slots in display order. They are filled in initData and handed, together
	 * with imageURL, to ImageFileUtil.addPhote.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	private EditText thgName;
	private EditText tghGoodsName;
	private EditText thgWeight;
	private EditText thgPrice;
	private EditText thgStartAddress;
	private EditText thgEndAddress;
	private EditText thgDistance;
	private EditText thgConctactPerson;
	private EditText thgContactPhone;
	private EditText thgDesp;
	private EditText tghGoodsType;
	private TextView thgStartDate;
	private TextView thwPhoto;

	private Button publish;

	/**
	 * Parses the start-date text in changeDate. onDateSet writes month and day without zero
	 * padding, and this pattern still parses that text because the fields are separated by dashes.
	 */
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar c = Calendar.getInstance();
	/**
	 * Date-picker fields holding a zero-based month, as Calendar and DatePickerDialog use. They
	 * stay -1 until setDate runs in initData.
	 */
	private int mYear = -1;
	private int mMonth = -1;
	private int mDay = -1;
	private ListView typeList;
	private PopupWindowWrap typeSelectWindow;
	/**
	 * Category list taken from the getCargo_category reply. It is null until that reply parses,
	 * and handler case 3 indexes it by list position.
	 */
	private JSONArray goodTypeArray = null;
	/**
	 * Chosen category id (twId). The value -1 means none is picked, and both validations reject
	 * it.
	 */
	private int jjptType = -1;
	/**
	 * Created only in submit, just before the publish request, and dismissed in handler case 2.
	 */
	private ProgressDialog pd;
	private EditText thwAddress;

	@Override
	public int getLayout() {
		return R.layout.activity_shxx_publish;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		thwPhoto = (TextView) findViewById(R.id.thwPhoto);
		thgName = (EditText) findViewById(R.id.thgName);
		tghGoodsName = (EditText) findViewById(R.id.tghGoodsName);
		tghGoodsType = (EditText) findViewById(R.id.tghGoodsType);
		thgWeight = (EditText) findViewById(R.id.thgWeight);
		thgPrice = (EditText) findViewById(R.id.thgPrice);
		thgStartDate = (TextView) findViewById(R.id.thgStartDate);
		thgConctactPerson = (EditText) findViewById(R.id.thgConctactPerson);
		thgContactPhone = (EditText) findViewById(R.id.thgContactPhone);
		thgDesp = (EditText) findViewById(R.id.thgDesp);
		thgDistance = (EditText) findViewById(R.id.thgDistance);
		thgStartAddress = (EditText) findViewById(R.id.thgStartAddress);
		thgEndAddress = (EditText) findViewById(R.id.thgEndAddress);
		publish = (Button) findViewById(R.id.publish);
		thwAddress=(EditText) findViewById(R.id.thwAddress);
		view=findViewById(R.id.view);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		tghGoodsType.setOnClickListener(this);
		publish.setOnClickListener(this);
		thgStartDate.setOnClickListener(this);
	}

	@Override
	public void initData() {

		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		getCargoCategory();
		setDate();
		init_popup();
	}

	/**
	 * Anchor view passed to showAtLocation for both tip popups.
	 */
	private View view;
	private PopupWindow popup_charge;
	private PopupWindow popup_pub;
	private TextView tv_pub_tip;
	/**
	 * Inflates the charge and publish tip layouts once and routes their four buttons to onClick.
	 * It must run before showPopupPublish, which writes to tv_pub_tip.
	 */
	private void init_popup(){
		View v_charge_tip=LayoutInflater.from(this).inflate(R.layout.layout_charge_publish_num, null);
		View v_publish_tip=LayoutInflater.from(this).inflate(R.layout.layout_publish_tip, null);
		
		popup_charge=new PopupWindowTip(this,v_charge_tip,DeliveryPublishActivity.this);
		popup_pub=new PopupWindowTip(this,v_publish_tip,DeliveryPublishActivity.this);
		
		TextView tv_publishing=(TextView) v_publish_tip.findViewById(R.id.tv_publishing);
		TextView tv_pubfinish=(TextView) v_publish_tip.findViewById(R.id.tv_pubfinish);
		TextView tv_go_charge=(TextView) v_charge_tip.findViewById(R.id.tv_go_charge);
		TextView tv_giveup=(TextView) v_charge_tip.findViewById(R.id.tv_giveup);
		tv_pub_tip=(TextView) v_publish_tip.findViewById(R.id.tv_pub_tip);
		
		tv_publishing.setOnClickListener(this);
		tv_pubfinish.setOnClickListener(this);
		tv_go_charge.setOnClickListener(this);
		tv_giveup.setOnClickListener(this);
		
	}
	/**
	 * Seeds the picker fields from c, which holds the time the activity was created, so the first
	 * dialog opens on that day.
	 */
	public void setDate() {

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);// 比实际月份要少1
		mDay = c.get(Calendar.DAY_OF_MONTH);

	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResponse(msg.getData().getString("response"));
				break;
			case 2:
				// Only code 100 closes the screen; otherwise the server's message is shown.
				pd.dismiss();
				try {
					// A reply that is not JSON is only logged. The progress dialog is already
					// gone, so the screen stays open for another try.
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					if (result.optInt("code") == 100) {
						finish();
					} else {
						ToastUtil.showShort(DeliveryPublishActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", msg.getData().getString("response"));
				break;
			case 3:
				// The position is the tapped row of a list built from goodTypeArray, so it indexes
				// the same array. For example, position 2 takes the third entry's twName for
				// display and its twId as jjptType.
				int position = msg.getData().getInt("position");
				try {
					tghGoodsType.setText(goodTypeArray.getJSONObject(position)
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
	 * Fetched once at start. The reply arrives as handler case 1 and fills goodTypeArray for the
	 * type picker.
	 */
	private void getCargoCategory() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(
				URLConfig.getTransPath("getCargo_category"), params, myHandler,
				1);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.publish:
			// Only starts the remaining-count check; the upload itself waits for the confirm
			// button in the publish popup.
			hiddenSoftInput();
			check_publishState();
			break;
		case R.id.tghGoodsType:
			fbSelectType();
			break;
		case R.id.thgStartDate:
			changeDate();
			break;
		case R.id.tv_go_charge:
			Intent buyPub=new Intent(this,BuyPublishDaysActivity.class);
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
			// submit runs its own validation and may only show a toast; the popup closes either
			// way.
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
	 * Reopens the picker on the date already in the field. Because setDate has set mYear, the text
	 * is parsed whenever it is present. An empty or unparsable field leaves dater at the current
	 * time.
	 */
	public void changeDate() {
		Date dater = new Date();
		if (mYear > 0) {
			String date = thgStartDate.getText().toString();
			try {
				dater = dateformat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		c.setTime(dater);
		// Activity-managed dialogs are created by onCreateDialog only on the first showDialog call
		// for an id; later calls reuse that dialog.
		showDialog(1);

	}
	/**
	 * Validates the form and stops at the first failing check with a single toast. Only then does
	 * it ask checkPublishState for the remaining publish count. Only tmId is sent, and the reply
	 * comes back as handler case 4.
	 */
	private void check_publishState(){
		
		String tmId=XiaoMianAoApplication.getStringValueByName("tmId");
		// A null tmId means no stored login, so nothing else runs.
		if (tmId==null){
			ToastUtil.showShort(this, "请登录");
			return;
		}
		String name = thgName.getText().toString();
		String goodName = tghGoodsName.getText().toString();
		String weight = thgWeight.getText().toString();
		String price = thgPrice.getText().toString();
		String pname = thgConctactPerson.getText().toString();
		String phone = thgContactPhone.getText().toString();
		String desp = thgDesp.getText().toString();
		String distance = thgDistance.getText().toString();
		String startAddress = thgStartAddress.getText().toString();
		String endAddress = thgEndAddress.getText().toString();
		String startDate = thgStartDate.getText().toString();
		String address=thwAddress.getText().toString();
		// Checks run in this fixed order. For example, with no photo and an empty company name,
		// only the photo toast appears.
		if (imageURL.size() < 1) {
			ToastUtil.showShort(this, "最少添加一张图片");
		} else if (StringUtil.isEmpty(name)) {
			ToastUtil.showShort(this, "请输入公司名称");
		} else if(StringUtil.isEmpty(address)) {
			ToastUtil.showShort(this, "请输入公司地址");
		} else if (jjptType < 0) {
			ToastUtil.showShort(this, "请选择货物类型");
		} else if (StringUtil.isEmpty(distance)) {
			ToastUtil.showShort(this, "请输入运输距离");
		} else if (StringUtil.isEmpty(startAddress)) {
			ToastUtil.showShort(this, "请输入始发地址");
		} else if (StringUtil.isEmpty(endAddress)) {
			ToastUtil.showShort(this, "请输入发往地址");
		} else if (StringUtil.isEmpty(price)) {
			ToastUtil.showShort(this, "请输入运输价格");
		} else if (StringUtil.isEmpty(weight)) {
			ToastUtil.showShort(this, "请输入总量");
		} else if (StringUtil.isEmpty(startDate)) {
			ToastUtil.showShort(this, "请输入始发时间");
		} else if (StringUtil.isEmpty(goodName)) {
			ToastUtil.showShort(this, "请输入货物名称");
		} else if (StringUtil.isEmpty(pname)) {
			ToastUtil.showShort(this, "请输入联系人姓名");
		} else if (StringUtil.isEmpty(phone)) {
			ToastUtil.showShort(this, "请输入联系电话");
		} else if (!StringUtil.isMobileNO(phone)) {
			ToastUtil.showShort(this, "手机号码输入错误");
		} else if (StringUtil.isEmpty(desp)) {
			ToastUtil.showShort(this, "请输入任务详情");
		} else {
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("tmId", tmId);
			AsyncHttpClientUtil.postJson(
					URLConfig.getTransPath("checkPublishState"),
					params, myHandler, 4);
		}
	}
	/**
	 * Repeats the login and field checks because the confirm popup calls it directly. It then
	 * posts the form to pubDelivery as multipart parameters, and the reply arrives as handler case
	 * 2.
	 */
	public void submit() {
		String tmId=XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId==null){
			ToastUtil.showShort(this, "请登录");
			return;
		}
		String name = thgName.getText().toString();
		String goodName = tghGoodsName.getText().toString();
		String weight = thgWeight.getText().toString();
		String price = thgPrice.getText().toString();
		String pname = thgConctactPerson.getText().toString();
		String phone = thgContactPhone.getText().toString();
		String desp = thgDesp.getText().toString();
		String distance = thgDistance.getText().toString();
		String startAddress = thgStartAddress.getText().toString();
		String endAddress = thgEndAddress.getText().toString();
		String startDate = thgStartDate.getText().toString();
		String address=thwAddress.getText().toString();
		if (imageURL.size() < 1) {
			ToastUtil.showShort(this, "最少添加一张图片");
		} else if (StringUtil.isEmpty(name)) {
			ToastUtil.showShort(this, "请输入公司名称");
		} else if (jjptType < 0) {
			ToastUtil.showShort(this, "请选择货物类型");
		} else if (StringUtil.isEmpty(distance)) {
			ToastUtil.showShort(this, "请输入运输距离");
		} else if (StringUtil.isEmpty(startAddress)) {
			ToastUtil.showShort(this, "请输入始发地址");
		} else if (StringUtil.isEmpty(endAddress)) {
			ToastUtil.showShort(this, "请输入发往地址");
		} else if (StringUtil.isEmpty(price)) {
			ToastUtil.showShort(this, "请输入运输价格");
		} else if (StringUtil.isEmpty(weight)) {
			ToastUtil.showShort(this, "请输入总量");
		} else if (StringUtil.isEmpty(startDate)) {
			ToastUtil.showShort(this, "请输入始发时间");
		} else if (StringUtil.isEmpty(goodName)) {
			ToastUtil.showShort(this, "请输入货物名称");
		} else if (StringUtil.isEmpty(pname)) {
			ToastUtil.showShort(this, "请输入联系人姓名");
		} else if (StringUtil.isEmpty(phone)) {
			ToastUtil.showShort(this, "请输入联系电话");
		} else if (!StringUtil.isMobileNO(phone)) {
			ToastUtil.showShort(this, "手机号码输入错误");
		} else if (StringUtil.isEmpty(desp)) {
			ToastUtil.showShort(this, "请输入任务详情");
		} else {
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("thgName", name);
			params.put("thgMemberId", tmId);
			params.put("tghGoodsName", goodName);
			params.put("thgWeight", weight);
			params.put("thgPrice", price);
			params.put("thgStartAddress", startAddress);
			params.put("thgEndAddress", endAddress);
			params.put("thgDistance", distance);
			params.put("thgConctactPerson", pname);
			params.put("thgContactPhone", phone);
			params.put("thgDesp", desp);
			// The category is sent as the numeric twId, not the displayed name.
			params.put("tghGoodsType", String.valueOf(jjptType));
			// The picker gives only a date, so midnight is appended. For example, text ending in
			// -3-7 is sent with 00:00:00 after it.
			params.put("thgStartDate", startDate + " 00:00:00");
			params.put("thwAddress", address);
			// Each photo is a file part named by its index, so two photos give tghPhoto0 and
			// tghPhoto1. A file that cannot be opened is skipped, and the request still goes out.
			for (int i = 0; i < imageURL.size(); i++) {
				try {
					params.put("tghPhoto" + i, new File(imageURL.get(i)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			pd = ProgressDialog.show(this, "提交", "正在提交中…");
			AsyncHttpClientUtil.postJson(
					URLConfig.getTransPath("pubDelivery"), params,
					myHandler, 2);
		}
	}

	/**
	 * Stores the category list. On a parse error goodTypeArray keeps its previous value, which is
	 * null at first.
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
	 * 解析是否达到发布上限的情况
	 * @param data
	 */
	protected void analysisCheckPubResponse(Bundle data) {
		// optInt defaults to 0, so a missing or non-numeric pernumber also opens the charge popup.
		// For example, pernumber 3 opens the publish popup showing 3.
		try {
			JSONObject obj=new JSONObject(data.getString("response"));

			int publishNum =obj.optInt("pernumber", 0);
			if(publishNum==0){
				showPopupCharge();
				
			}else{
				showPopupPublish(publishNum);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Dims the activity window to alpha 0.6 behind the popup and shows the remaining count in red
	 * through HTML markup.
	 */
	private void showPopupPublish(int publishNum) {
		WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		tv_pub_tip.setText(Html.fromHtml("发布次数剩余：<font color='red'>"+publishNum+"</font>条！"));
		popup_pub.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	/**
	 * Uses the same dimming as showPopupPublish. Its buttons either open BuyPublishDaysActivity or
	 * just close the popup.
	 */
	private void showPopupCharge() {
		WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		popup_charge.showAtLocation(view,Gravity.CENTER, 0, 0);
	}

	private void choicePhoto() {
		// Only the equality is checked; imageURL is filled by ImageFileUtil.addPhote, so the cap
		// of three holds only while that call adds at most one path per pick.
		if (imageURL.size() == 3) {
			ToastUtil.showShort(this, "最多添加三张图片");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 15 ties the gallery pick to the matching branch in onActivityResult.
			startActivityForResult(intent, 15);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and empty results add nothing.
		if (resultCode != RESULT_OK) {
			Log.e("error", "ActivityResult resultCode error");
			return;
		}

		if (data == null) {

			return;
		}

		if (requestCode == 15) {
			try {
				// 获得图片的Uri
				Uri originalUri = data.getData();
				Log.e("地址", originalUri.toString());

				String[] proj = { MediaStore.Images.Media.DATA };

				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);

				// 按我个人理解 这个是获得用户选择的图片的索引值
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径---获取到图片的路径 就可以自己处理比如上传了，拷贝了
				String path = cursor.getString(column_index);
				// The current photo count is passed along with the gallery path. The returned path
				// is what gets decoded, stored and uploaded.
				String photoAddress =StringUtil.compressFile(path, imageURL.size());
				FileInputStream fis = new FileInputStream(photoAddress);

				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				// addPhote receives the decoded bitmap with both lists, so the slot display and
				// imageURL are updated in one place.
				ImageFileUtil.addPhote(bitmap,
						photoAddress, images, imageURL);
			} catch (Exception e) {
				// Any failure, such as a null cursor or an unreadable file, is logged and the pick
				// is dropped.
				Log.e("error", e.toString());
			}
		}

	}

	/**
	 * Builds a fresh popup list on each tap over a dimmed window. The list is as wide as the type
	 * field and appears 15 pixels below it.
	 */
	public void fbSelectType() {
		// 设置背景颜色变暗
		WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
		typeList = (ListView) menu.findViewById(R.id.typeList);
		typeSelectWindow = new PopupWindowWrap(this, menu,
				DeliveryPublishActivity.this, myHandler, tghGoodsType.getWidth(),
				WindowManager.LayoutParams.WRAP_CONTENT);
		typeSelectWindow.showAsDropDown(tghGoodsType, 0, 15);
		TypeListAdapter adapter = new TypeListAdapter(goodTypeArray, this, 1);
		typeList.setAdapter(adapter);

		// 监听选择货物种类
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 消息传递显示所选择的货物类型
				Message message = new Message();
				// The pick is posted to myHandler as what 3 rather than applied here, so case 3
				// does the lookup in goodTypeArray. closePopupWindow then undoes the dimming.
				message.what = 3;
				Bundle date = new Bundle();
				date.putInt("position", position);
				message.setData(date);
				myHandler.sendMessage(message);

				closePopupWindow(typeSelectWindow);

			}
		});

	}

	/**
	 * Restores full window alpha before dismissing, undoing the 0.6 dimming set in fbSelectType.
	 */
	public void closePopupWindow(PopupWindow popu) {
		WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
				mDay);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Adds 1 to the zero-based month. For example, monthOfYear 2 and dayOfMonth 7 write
			// the year followed by -3-7.
			thgStartDate.setText(new StringBuilder().append(mYear).append("-")
					.append((mMonth + 1)).append("-").append(mDay));

		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the images held by the three photo slots when the screen is destroyed.
		ImageLoadUtil.releaseImageViewResouce(photo1);
		ImageLoadUtil.releaseImageViewResouce(photo2);
		ImageLoadUtil.releaseImageViewResouce(photo3);
	}
	
}
