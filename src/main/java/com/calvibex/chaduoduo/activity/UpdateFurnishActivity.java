/*
 * Lets a logged-in member edit one of their existing listings: name, category, company, address,
 * contact person and phone, description, and up to three photos. Two requests go out at start: the
 * saved details (reply on handler code 4) and the category list (code 1). Both replies come back
 * through myHandler and may arrive in either order. The user can pick a category from a popup
 * (code 3), add photos into empty slots (picker request 15) or replace the photo in a tapped slot
 * (request 17). Submitting validates the form and posts the update (code 2). The photo state
 * (photos, photoFile1 to photoFile3, showPhotoum, theChangePhotoNum) is shared between the picker
 * results and submit.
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

public class UpdateFurnishActivity extends BaseActivity implements View.OnClickListener{

	private EditText thfName;
	/**
	 * Tapping this field opens the category popup; the chosen category's id is kept separately in
	 * jjptType.
	 */
	private EditText thfType;
	private EditText thfCompanyName;
	private EditText thfAddress;
	private EditText thfConctactPerson;
	private EditText thfContactPhone;
	private EditText thfDesp;

	private ImageView go_back;
	private Button publish;
    private TextView thwPhoto;
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	/**
	 * Holds photo1, photo2 and photo3 in that order, filled in initData, so list index 0 to 2 is
	 * the slot index used by showPhotoum and by theChangePhotoNum minus 1.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();

	/**
	 * Stays null until the code 1 reply parses; while null, fbSelectType does nothing.
	 */
	private JSONArray goodTypeArray = null;// 商品类型
	private ListView typeList;
	private PopupWindow typeSelectWindow;
	/**
	 * A value of -1 means no category, and submit rejects anything below 0. It is set from twId
	 * when a category is picked, or from thf_type in the saved details, where optInt yields 0 if
	 * the key is absent.
	 */
	private int jjptType=-1;

	private ProgressDialog pd;
	private String tmId = null;
	/**
	 * Server URLs of the saved photos. An entry is nulled when its slot is replaced, and the
	 * non-null entries are sent back as oldImageUrls.
	 */
	private String[] photos = new String[0];

	/**
	 * Index of the next empty photo slot. It stays 0 until the saved details arrive and is then
	 * set to the number of saved photos. Each added photo moves it up by one, and at 3 all slots
	 * are full.
	 */
	private int showPhotoum = 0;
	/**
	 * The 1-based slot the user tapped to replace; -1 until a photo is tapped.
	 */
	private int theChangePhotoNum=-1;
    
	
	/**
	 * Local paths of the compressed new images for slots 1 to 3; a null slot is not uploaded.
	 */
	private String photoFile1=null;
	private String photoFile2=null;
	private String photoFile3=null;
	
	
	/**
	 * Created on the thread that builds the activity, so every case here can touch views. The what
	 * codes are: 1 category list, 2 update result, 3 category picked, 4 saved details.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String response = msg.getData().getString("response");
				analysisResponse(response);
				break;
			case 2:
				String response2 = msg.getData().getString("response");
				pd.dismiss();
				// Only code 100 closes the screen; otherwise the server's message is shown and the
				// edits stay.
				try {
					JSONObject result = new JSONObject(response2);
					if (result.optInt("code") == 100) {
						finish();
					} else {
						ToastUtil.showShort(UpdateFurnishActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("发布结果：", response2);
				break;
			case 3:
				//将商品类型反馈到EditText显示
				int position = msg.getData().getInt("position");
				try {
					// The position indexes goodTypeArray directly, because the popup's adapter is
					// built from the same array in the same order.
					thfType.setText(goodTypeArray.getJSONObject(position).getString("twName"));
					jjptType = goodTypeArray.getJSONObject(position).getInt("twId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				String response3 = msg.getData().getString("response");
				analysisPublishResponse(response3);
				break;
			}
		}
	};
	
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
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		thfType.setOnClickListener(this);
		publish.setOnClickListener(this);
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// The slots must be in the list before the saved details can arrive, since
		// analysisPublishResponse shows photos by index.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		showOldInfo();
		getGoods_category();
	}
	
	private void showOldInfo() {
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		
		if (tmId == null) {
			ToastUtil.showShort(UpdateFurnishActivity.this, "请登录");
		} else {
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("type", String.valueOf(4));
			// The listing id comes from the launching Intent's thId extra; submit sends the same
			// extra so the update targets this listing.
			params.put("thId", getIntent().getStringExtra("thId"));
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getPublishDetail"), params, myHandler, 4);
		}
		
	}

	private void getGoods_category() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", String.valueOf(1));

		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getGoods_category"), params, myHandler, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.publish:
			submit();
			break;
		case R.id.thfType:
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
			chooicePhoto();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only records which slot to replace; the swap happens in onActivityResult when the picker
	 * returns with request code 17.
	 */
	private void changePhoto(int photoNum){
		theChangePhotoNum = photoNum;
		
		Intent intent = new Intent(Intent.ACTION_PICK,  
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		startActivityForResult(intent, 17);
	}

	/**
	 * The checks run in order, and the first failure shows its toast and sends nothing. For
	 * example, a filled name with no category stops at the category message even if the phone is
	 * also bad.
	 */
	private void submit() {
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		
		if (tmId == null) {
			ToastUtil.showShort(UpdateFurnishActivity.this, "请登录");
		} else {
			String name = thfName.getText().toString();
			String companyName = thfCompanyName.getText().toString();
			String address = thfAddress.getText().toString();
			String personName = thfConctactPerson.getText().toString();
			String phone = thfContactPhone.getText().toString();
			String desp = thfDesp.getText().toString();
			
			if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请输入物品名称");
			} else if (jjptType<0) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请选择商品类型");
			} else if (StringUtil.isEmpty(companyName)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请输入公司名称");
			} else if (StringUtil.isEmpty(address)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请输入公司地址");
			} else if (StringUtil.isEmpty(personName)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请输入联系人姓名");
			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请输入联系电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "手机号码输入错误");
			} else if (StringUtil.isEmpty(desp)) {
				ToastUtil.showShort(UpdateFurnishActivity.this, "请输入公司简介");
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
				

				// New images go out as thfPhoto0 to thfPhoto2, matching slots 1 to 3; slots
				// without a new file send no part.
				try {
					if(photoFile1 !=null){
						params.put("thfPhoto0", new File(photoFile1));
					}
					if(photoFile2 !=null){
						params.put("thfPhoto1", new File(photoFile2));
					}
					if(photoFile3 !=null){
						params.put("thfPhoto2", new File(photoFile3));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				// Skips replaced (null) entries and prefixes every kept URL with a comma. For
				// example, {"a", null, "c"} gives ",a,c".
				String photosUrls = "";
				for(String url : photos){
					if(url != null)
						photosUrls += ","+url;
				}
				params.put("thId", getIntent().getStringExtra("thId"));
				params.put("oldImageUrls", photosUrls);

				// This dialog is dismissed in the what 2 handler, which then closes the screen
				// if the server accepted the update.
				pd = ProgressDialog.show(UpdateFurnishActivity.this, "提交", "正在提交中…");
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("updateFitment"), params, myHandler, 2);
			}
		}
	}

	private void analysisPublishResponse(String response) {
		try {
			// Everything is read from the nested "publish" object; if it is missing, the
			// JSONException leaves the form empty and showPhotoum at 0.
			JSONObject json = new JSONObject(response).getJSONObject("publish");
			Log.e("家具配套的历史信息", json.toString());
			thfName.setText(json.optString("thf_name"));
			thfType.setText(json.optString("tw_name"));
			thfCompanyName.setText(json.optString("thf_conpany_name"));
			jjptType=json.optInt("thf_type");
			thfAddress.setText(json.optString("thf_address"));
			thfConctactPerson.setText(json.optString("thf_conctact_person"));
			thfContactPhone.setText(json.optString("thf_contact_phone"));
			thfDesp.setText(json.optString("thf_desp"));
			Log.e("图片下载地址", json.optString("thf_photo"));
			photos = StringUtil.splitImageUrls(json.optString("thf_photo"));
			// Starting the add counter at the number of saved photos makes new picks fill the next
			// free slot. For example, with two saved photos, slots 0 and 1 show them and the next
			// added image goes to slot index 2, which is photoFile3.
			showPhotoum = photos.length;
			for(int i=0;i<photos.length;i++){
				images.get(i).setVisibility(View.VISIBLE);
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), images.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If parsing fails, goodTypeArray stays null and the category popup never opens.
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
	 * Adds into the next empty slot. Replacing an existing photo goes through changePhoto instead.
	 */
	private void chooicePhoto(){
		//若已经有3张照片，则不再添加。
		if(showPhotoum == 3){
			ToastUtil.showShort(this, "最多添加三张图片");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK,  
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		startActivityForResult(intent, 15);
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // A cancelled pick only logs, so no slot or counter changes.
        if (resultCode == RESULT_OK) {  
            if (data != null) {  
                if (requestCode == 15) {  
                    try {  
                        Uri originalUri = data.getData();  
                        // Resolves the picked content Uri to a file path through the media store's
                        // DATA column before compressing.
                        String[] proj = {MediaStore.Images.Media.DATA}; //图片路径所在的列  
                        Cursor cursor = managedQuery(originalUri, proj, null, null, null);   
                        //获得图片路径所在列的索引值  
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                        //将光标移至开头 ，这个很重要，不小心很容易引起越界  
                        cursor.moveToFirst();   
                        String path = cursor.getString(column_index);   
                        // The slot index is passed to compressFile. The branches then map
                        // showPhotoum 1 to photoFile2, 2 to photoFile3, and 0 (the else branch) to
                        // photoFile1.
                        String newImageUrl = StringUtil.compressFile(path,showPhotoum);     
                        if(showPhotoum ==1){
                        	photoFile2=newImageUrl;
                        }else if(showPhotoum ==2){
                        	photoFile3=newImageUrl;
                        }else{
                        	photoFile1=newImageUrl;
                        }
                        images.get(showPhotoum).setVisibility(View.VISIBLE);
                        FileInputStream  fis = new FileInputStream(newImageUrl);
    					images.get(showPhotoum).setImageBitmap(BitmapFactory.decodeStream(fis));  
    					
    					// The counter moves only after the image is shown; if anything before this
    					// throws IOException, the slot stays free for the next attempt.
    					showPhotoum +=1;
                    } catch (IOException e) {  
                         Log.e("error", e.toString());  
                    }  
                }else if (requestCode == 17) {//17 是改变图片的req参数
                	try {  
                        Uri originalUri = data.getData();  
                        String[] proj = {MediaStore.Images.Media.DATA}; //图片路径所在的列  
                        Cursor cursor = managedQuery(originalUri, proj, null, null, null);   
                        //获得图片路径所在列的索引值  
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                        //将光标移至开头 ，这个很重要，不小心很容易引起越界  
                        cursor.moveToFirst();   
                        String path = cursor.getString(column_index);   
                        String newImageUrl = StringUtil.compressFile(path,theChangePhotoNum - 1); // 0-based slot, as when adding, so no two slots share a file
                        // The else branch catches slot 3. Any file already stored for the slot is
                        // overwritten, so only the latest pick is uploaded.
                        if(theChangePhotoNum ==1){
                        	photoFile1=newImageUrl;
                        }else if(theChangePhotoNum ==2){
                        	photoFile2=newImageUrl;
                        }else{
                        	photoFile3=newImageUrl;
                        }
                        // Only slots that held a saved photo have a URL to drop. For example, with
                        // photos.length 2, replacing slot 2 nulls photos[1] so oldImageUrls no
                        // longer lists it, while replacing slot 3 (a newly added image) skips this
                        // step.
                        if(theChangePhotoNum <=photos.length){
                        	photos[theChangePhotoNum-1]=null;
                        }

                        FileInputStream  fis = new FileInputStream(newImageUrl);
                       
    					// Replacing does not touch showPhotoum, because the slot was already
    					// counted as filled.
    					images.get(theChangePhotoNum-1).setImageBitmap(BitmapFactory.decodeStream(fis));  
                       
                    } catch (IOException e) {  
                         Log.e("error", e.toString());  
                    }
                }  
                
            }  
        } else {  
            //操作错误或没有选择图片  
            Log.e("error", "ActivityResult resultCode error");  
        }  
    } 

	/**
	 * Dims the activity window to alpha 0.6 while the popup is open. The popup is as wide as the
	 * type field and shows 15 pixels below it. A picked row posts code 3 with its position, then
	 * closes the popup, which restores full opacity.
	 */
	public void fbSelectType() {
		if (goodTypeArray != null) {

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.6f;
			getWindow().setAttributes(params);

			View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
			typeList = (ListView) menu.findViewById(R.id.typeList);

			typeSelectWindow = new PopupWindowWrap(this, menu, this, null, thfType.getWidth(),
					WindowManager.LayoutParams.WRAP_CONTENT);

			typeSelectWindow.setOutsideTouchable(false);
			typeSelectWindow.setFocusable(true);

			typeSelectWindow.showAsDropDown(thfType, 0, 15);

			TypeListAdapter adapter = new TypeListAdapter(goodTypeArray, this, 1);
			typeList.setAdapter(adapter);
			typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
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
	
	public void closePopupWindow(PopupWindow popu) {
		// Restores the alpha that fbSelectType lowered before dismissing, so the screen is not
		// left dimmed.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}

}
