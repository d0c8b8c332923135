/*
 * Lets a logged-in member edit an existing temporary-worker posting. initData sends three POSTs
 * (old posting details, work-time options, salary options), and their replies return to myHandler
 * under codes 4, 1 and 5 to fill the form and the two option arrays. Two popup pickers post codes
 * 3 and 6 to the same handler to set the chosen work-time and salary ids. Gallery picks either add
 * a photo to the next free slot or replace a chosen slot, and each keeps a compressed local file
 * path. submit checks the form, uploads the new files with the old photo URLs still kept, and code
 * 2 closes the screen on success.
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

/**
 * 修改临时工发布信息
 *
 */
public class UpdateTemporaryActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;
	
	private TextView thwPhoto;
	private EditText thwName;
	private EditText thwUnitName;
	private EditText thwSalary;
	private EditText thwTimeLong;
	private EditText thwConctactPerson;
	private EditText thwContactPhone;
	private EditText thwDesp;
	private Button publish;
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	private ListView typeList;
	private PopupWindow typeSelectWindow;
	/**
	 * Photo views in slot order, so index 0 to 2 lines up with photoFile1 to photoFile3, with the
	 * old photos array, and with the replacement slot number minus one.
	 */
	private List<ImageView> images=new ArrayList();
	/**
	 * Option lists from the work-time and salary requests. The pickers and the handler index into
	 * these by list position, so each stays null until its reply has been parsed.
	 */
	private JSONArray timesTypeArray=null;
	private JSONArray tempSalaryArray=null;
	/**
	 * Chosen work-time and salary ids, where -1 means nothing chosen yet, which submit rejects.
	 * They are set from the old posting or from a picker choice.
	 */
	private int timeType=-1;
	private int tempSalary=-1;
	/**
	 * Member id read when the old details are requested; submit reads its own copy again.
	 */
	private String tmId=null;
	private ProgressDialog pd;
	/**
	 * Number of photo slots in use, old plus added. It picks the slot for the next added photo,
	 * and choicePhoto refuses to add more once it reaches 3.
	 */
	private int showPhotoum=0;
	/**
	 * 1-based slot chosen for replacement, set before the gallery opens with request code 17.
	 */
	private int theChangePhotoNum=-1;
	private EditText thwAddress;
	/**
	 * Local paths of newly picked, compressed photos, one per slot; a slot that stays null is not
	 * uploaded.
	 */
	private String photoFile1=null;
	private String photoFile2=null;
	private String photoFile3=null;
	/**
	 * Old photo URLs from the posting, one per slot. An entry is set to null when its slot is
	 * replaced, so that URL is left out of oldImageUrls.
	 */
	private String[] photos=new String[0];
	@Override
	public int getLayout() {
		return R.layout.activity_lsg_publish;
	}

	@Override
	public void initUI() {
		go_back=(ImageView) findViewById(R.id.go_back);
		photo1=(ImageView) findViewById(R.id.photo1);
		photo2=(ImageView) findViewById(R.id.photo2);
		photo3=(ImageView) findViewById(R.id.photo3);
		thwPhoto=(TextView)findViewById(R.id.thwPhoto);
		thwName=(EditText)findViewById(R.id.thwName);
		thwUnitName=(EditText)findViewById(R.id.thwUnitName);
		thwSalary=(EditText)findViewById(R.id.thwSalary);
		thwTimeLong=(EditText)findViewById(R.id.thwTimeLong);
		thwConctactPerson=(EditText)findViewById(R.id.thwConctactPerson);
		thwContactPhone=(EditText)findViewById(R.id.thwContactPhone);
		thwDesp=(EditText)findViewById(R.id.thwDesp);
		publish=(Button)findViewById(R.id.publish);
		thwAddress=(EditText) findViewById(R.id.thwAddress);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thwTimeLong.setOnClickListener(this);
		publish.setOnClickListener(this);
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
		thwSalary.setOnClickListener(this);
		
	}

	@Override
	public void initData() {
		// The image list is filled before the requests go out because the old-details reply
		// indexes into it to show old photos.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		showOldInfo();
		getWordsTimes();
		getTempSalary();
	}

	private void getTempSalary() {
		RequestParams params = new RequestParams();
		params.put("key",URLConfig.KEY);
		params.put("code",URLConfig.CODE);
		params.put("type",String.valueOf(1));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getTempSalary"),params , myHandler, 5);
	}

	private void showOldInfo() {
		tmId=XiaoMianAoApplication.getStringValueByName("tmId");
		// Without a stored member id only a toast is shown, no old details are requested, and the
		// form stays empty.
		if(tmId==null){
			ToastUtil.showShort(UpdateTemporaryActivity.this, "请登录");
		}else{
			RequestParams params = new RequestParams();
			params.put("key",URLConfig.KEY);
			params.put("code",URLConfig.CODE);
			params.put("type", String.valueOf(2));
			// thId comes from the launching Intent and names the posting to edit; submit sends the
			// same extra back.
			params.put("thId", getIntent().getStringExtra("thId"));
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getPublishDetail"),params, myHandler, 4);
		}
	}

	private void getWordsTimes() {
		RequestParams params = new RequestParams();
		params.put("key",URLConfig.KEY);
		params.put("code",URLConfig.CODE);
		params.put("type", String.valueOf(1));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getWordsTimes"), params, myHandler, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:// 点击返回
			finish();
			break;
		case R.id.publish:// 点击发布
			submit();
			break;
		case R.id.thwSalary:
			fbSelectTempSalary();
			break;
		case R.id.thwTimeLong:// 点击选择雇佣时间
			fbSelectType();
			break;
		case R.id.photo1:// 点击更换图片
			changePhoto(1);
			break;
		case R.id.photo2:// 点击更换图片
			changePhoto(2);
			break;
		case R.id.photo3:// 点击更换图片
			changePhoto(3);
			break;
		case R.id.thwPhoto:// 点击添加图片
			choicePhoto();
			break;

		default:
			break;
		}
	}
	/**
	 * 点击相册选择图片方法
	 */
	private void changePhoto(int i) {
		// Kept in a field because the gallery result arrives later in onActivityResult, which uses
		// it to pick the slot.
		theChangePhotoNum=i;
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 17);
	}

	/**
	 * 提交
	 */
	public void submit() {
		// 登录后才让发布
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId==null){
			ToastUtil.showShort(UpdateTemporaryActivity.this, "请登录");
		}else{
			String name = thwName.getText().toString();
			String unitName = thwUnitName.getText().toString();
			String pname = thwConctactPerson.getText().toString();
			String phone = thwContactPhone.getText().toString();
			String desp = thwDesp.getText().toString();
			// Checks run in form order and stop at the first failure with a single toast. The
			// description check is last, so an empty description is reported only after every
			// other field passes.
			if (StringUtil.isEmpty(name)){
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请输入招聘岗位名称");
			} else if (timeType<0) {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请选择雇佣时间");
			} else if (StringUtil.isEmpty(unitName)) {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请输入招聘单位");
			}  else if (tempSalary<0) {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请选择薪酬工资");
			}  else if (StringUtil.isEmpty(pname)) {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请输入联系人姓名");
			}else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请输入联系电话");
			}else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "手机号码输入错误");
			} else if (!StringUtil.isEmpty(desp)) {
				RequestParams params=new RequestParams();
				params.put("key",URLConfig.KEY);
				params.put("code",URLConfig.CODE);
				params.put("thwName", name);
				params.put("thwMemberId", tmId);
				params.put("thwUnitName", unitName);
				// Ids, not the displayed names, are sent for salary and work time.
				params.put("thwSalary", String.valueOf(tempSalary));
				params.put("thwConctactPerson", pname);
				params.put("thwContactPhone", phone);
				params.put("thwDesp", desp);
				params.put("thwAddress", thwAddress.getText().toString());
				params.put("thwTimeLong", String.valueOf(timeType));
				// A missing photo file only prints a stack trace, and the request still goes out
				// with whatever parameters were put so far.
				try {
					if(photoFile1!=null){
							params.put("thfPhoto0", new File(photoFile1));
					}
					if(photoFile2!=null){
							params.put("thfPhoto1", new File(photoFile2));
					}
					if(photoFile3!=null){
							params.put("thfPhoto2", new File(photoFile3));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// Each remaining old URL is prefixed with a comma, so two kept URLs a and b give
				// ",a,b"; slots cleared on replacement are skipped. photos stays empty until the
				// old details have been parsed in analysisPublishResponse.
				String photosUrls="";
				for (String url : photos) {
					if(url!=null){
						photosUrls+=","+url;
					}
				}
				params.put("thId", getIntent().getStringExtra("thId"));
				params.put("oldImageUrls", photosUrls);
				// The dialog kept in pd is dismissed by message 2, which is only sent after this
				// request; the screen closes only when the server accepts the update.
				pd = ProgressDialog.show(UpdateTemporaryActivity.this, "提交","正在提交中…");
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("updateWorker"), params, myHandler, 2);
			} else {
				ToastUtil.showShort(UpdateTemporaryActivity.this, "请输入岗位要求");
			}
		}
	
	}

	/**
	 * 异步请求返回
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Dispatches on the code each request or picker attaches: 1 work times, 2 update
			// result, 3 work-time choice, 4 old details, 5 salary list, 6 salary choice.
			switch (msg.what) {
			case 1:
				String response=msg.getData().getString("response");
				analysisResponse(response);
				break;
			case 2:
				String response1=msg.getData().getString("response");
				// Only code 100 closes the screen; otherwise the server's message is shown and the
				// edits stay.
				pd.dismiss();
				try {
					JSONObject result=new JSONObject(response1);
					if(result.optInt("code")==100){
						finish();
					}else{
						ToastUtil.showShort(UpdateTemporaryActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", response1);
				break;
			case 3:// 用于接收使用人雇佣时间返回消息
				int position=msg.getData().getInt("position");
				try {
					// position indexes the same array that was handed to the picker's adapter;
					// twName is shown in the field and twId is kept for submission.
					thwTimeLong.setText(timesTypeArray.getJSONObject(position).getString("twName"));
					timeType=timesTypeArray.getJSONObject(position).getInt("twId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				String response4=msg.getData().getString("response");
				analysisPublishResponse(response4);
				break;
			case 5:
				analysisTempSalary(msg.getData());
				break;
			case 6:
				int positioned=msg.getData().getInt("position");
				try {
					// Same pattern as code 3, applied to the salary list.
					thwSalary.setText(tempSalaryArray.getJSONObject(positioned).getString("twName"));
					tempSalary=tempSalaryArray.getJSONObject(positioned).getInt("twId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 分析临时工薪酬
	 * @param data
	 */
	protected void analysisTempSalary(Bundle data) {
		String response=data.getString("response");
		try {
			// On a parse failure the previous list is kept, which is still null if no list has
			// arrived yet.
			tempSalaryArray=new JSONObject(response).getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void analysisPublishResponse(String response) {
		try {
			// Display text and ids come from different keys: timeLong and salaryName fill the
			// fields, while thw_time_long and thw_salary give the ids. optInt yields 0 for a
			// missing id key, and 0 passes submit's check.
			JSONObject json=new JSONObject(response).getJSONObject("publish");
			Log.e("临时工的历史信息", json.toString());
			
			thwName.setText(json.optString("thw_name"));
			thwUnitName.setText(json.optString("thw_unit_name"));
			timeType=json.optInt("thw_time_long");
			thwConctactPerson.setText(json.optString("thw_conctact_person"));
			thwContactPhone.setText(json.optString("thw_contact_phone"));
			thwDesp.setText(json.optString("thw_desp"));
			thwTimeLong.setText(json.optString("timeLong"));
			thwAddress.setText(json.optString("thw_address"));
			thwSalary.setText(json.optString("salaryName"));
			tempSalary=json.optInt("thw_salary");
			Log.e("图片下载地址", json.optString("thw_photo"));
			 // Old photos fill slots from the start, so showPhotoum equals their count and the
			 // next added photo goes right after them.
			 photos=StringUtil.splitImageUrls(json.optString("thw_photo"));
			showPhotoum=photos.length;
			for(int i=0;i<photos.length;i++){
				images.get(i).setVisibility(View.VISIBLE);
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), images.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 分析异步返回结果
	 * @param response
	 */
	private void analysisResponse(String response) {
		Log.e("返回类型的结果", response);
		try {
			timesTypeArray=new JSONObject(response).getJSONArray("list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 跳转到相册选择图片
	 */
	private void choicePhoto() {
		// The count includes old photos, so a posting with three old photos can only have them
		// replaced, not added to.
		if(showPhotoum==3){
			ToastUtil.showShort(UpdateTemporaryActivity.this, "最多添加三张图片");
		}else{
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 15);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Log.e("error", "ActivityResult resultCode error");
            return;
        }
        if(data!=null){
				if (requestCode == 15){
					try {
						// The picked content URI is turned into a file path through the media DATA
						// column before compression.
						Uri originalUri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);		
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);
						String newImageUrl = StringUtil.compressFile(path,showPhotoum);
						// Slot mapping for an added photo: showPhotoum 1 fills photoFile2 and 2
						// fills photoFile3; any other count, including 0 before the old details
						// have loaded, falls through to photoFile1.
						if(showPhotoum==1){
							photoFile2=newImageUrl;
						}else if(showPhotoum==2){
							photoFile3=newImageUrl;
						}else{
							photoFile1=newImageUrl;
						}
						// The view at the current count is shown and the count then grows. For
						// example, two old photos plus one added photo use slot index 2 and leave
						// the count at 3.
						images.get(showPhotoum).setVisibility(View.VISIBLE);
						FileInputStream fis=new FileInputStream(newImageUrl);
						images.get(showPhotoum).setImageBitmap(BitmapFactory.decodeStream(fis));
						showPhotoum++;
					} catch(IOException e) {
								Log.e("error", e.toString());
					}
			} else if(requestCode == 17){
				try {
						Uri originalUri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);		
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);
						String newImageUrl = StringUtil.compressFile(path,theChangePhotoNum - 1); // 0-based slot, as when adding, so no two slots share a file
						
						if(theChangePhotoNum==1){
							photoFile1=newImageUrl;
						}else if(theChangePhotoNum==2){
							photoFile2=newImageUrl;
						}else{
							photoFile3=newImageUrl;
						}
						// Only slots that held an old photo have a URL to drop. With two old
						// photos, replacing slot 3 leaves photos unchanged, while replacing slot 2
						// sets photos[1] to null.
						if(theChangePhotoNum<=photos.length){
							photos[theChangePhotoNum-1]=null;
						}
						FileInputStream fis=new FileInputStream(newImageUrl);
						// Replacement leaves showPhotoum unchanged because the slot was already in
						// use.
						images.get(theChangePhotoNum-1).setImageBitmap(BitmapFactory.decodeStream(fis));
				} catch(IOException e) {
						Log.e("error", e.toString());
				}
			}
		}
	}
	
	/**
	 * Opens the work-time picker as a dropdown under its field and dims the window to 0.6 alpha. A
	 * pick posts code 3 with the row position and closes the popup through closePopupWindow, which
	 * restores the alpha.
	 */
	public void fbSelectType() {
		// 拿到窗口对象，并且设置窗口的属性
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		// 获取自定义窗口对象
		View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select,null);
		//初始化选项
		typeList = (ListView) menu.findViewById(R.id.typeList);
		// 创建弹出窗口
		typeSelectWindow = new PopupWindowWrap(this, menu,this,myHandler,thwTimeLong.getWidth(),WindowManager.LayoutParams.WRAP_CONTENT);
		// 显示在控件下方
		typeSelectWindow.showAsDropDown(thwTimeLong, 0, 15);
		TypeListAdapter adapter=new TypeListAdapter(timesTypeArray, UpdateTemporaryActivity.this, 1);
		typeList.setAdapter(adapter);
		 typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,
	                                    long id) {
                	Message message=new Message();
                	message.what=3;
                	Bundle date=new Bundle();
                	date.putInt("position", position);
                	message.setData(date);
                	myHandler.sendMessage(message);
	                closePopupWindow(typeSelectWindow);
	            }
	        });
	}
	
	/**
	 * Salary counterpart of fbSelectType that posts code 6. Both pickers share the typeList and
	 * typeSelectWindow fields, so only the most recently opened popup is held.
	 */
	public void fbSelectTempSalary() {
		// 拿到窗口对象，并且设置窗口的属性
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		// 获取自定义窗口对象
		View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select,null);
		//初始化选项
		typeList = (ListView) menu.findViewById(R.id.typeList);
		// 创建弹出窗口
		typeSelectWindow = new PopupWindowWrap(this, menu,this,myHandler,thwSalary.getWidth(),WindowManager.LayoutParams.WRAP_CONTENT);
		// 显示在控件下方
		typeSelectWindow.showAsDropDown(thwSalary, 0, 15);
		TypeListAdapter adapter=new TypeListAdapter(tempSalaryArray, UpdateTemporaryActivity.this, 1);
		typeList.setAdapter(adapter);
		 typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,
	                                    long id) {
                	Message message=new Message();
                	message.what=6;
                	Bundle date=new Bundle();
                	date.putInt("position", position);
                	message.setData(date);
                	myHandler.sendMessage(message);
	                closePopupWindow(typeSelectWindow);
	            }
	        });
	}
	
	/**
	 * Puts the window alpha back to full after a picker dimmed it, then dismisses the given popup.
	 */
	public void closePopupWindow(PopupWindow popu) {
		// 关闭时把窗口透明度设置为原来
		WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}
}
