/*
 * Edits an existing delivery listing. On start it posts two requests: one for the listing's saved
 * details and one for the cargo categories. Each reply comes back to myHandler under its own
 * message code, and the form is filled from the details reply. The user can pick a goods type from
 * a popup, a start date from a date picker, and add or replace up to three gallery photos. Shared
 * fields track which photo slots hold old server URLs and which hold new local files. submit
 * checks the fields in a fixed order and posts the update with the new files and the surviving old
 * URLs.
 */
package com.calvibex.chaduoduo.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeliveryActivity extends BaseActivity implements View.OnClickListener{

	private ImageView go_back;
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	private TextView thwPhoto;
	private EditText thgName;
	private EditText tghGoodsName;
	private EditText tghGoodsType;
	private EditText thgWeight;
	private EditText thgPrice;
	private TextView thgStartDate;
	private EditText thgConctactPerson;
	private EditText thgContactPhone;
	private EditText thgDesp;
	private EditText thgDistance;
	
	private EditText thgStartAddress;
	private EditText thgEndAddress;
	private Button publish;
	
	private EditText thwAddress;
	
	/**
	 * Filled in initData in slot order, so index i is slot i+1. Both the photo loaders and the add
	 * or replace paths index into this list.
	 */
	private List<ImageView> images=new ArrayList<ImageView>();
	/**
	 * Parses the start-date text in changeDate. The date listener writes month and day without
	 * leading zeros.
	 */
	private SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd"); 
	private ListView typeList;
	private PopupWindow typeSelectWindow;
	/**
	 * Set to the current time when the activity is created, and setDate reads today from it.
	 * changeDate later moves it to the date shown in the field.
	 */
	private Calendar c = Calendar.getInstance();
	/**
	 * Stays at -1 until setDate runs in initData; changeDate only parses the field text when mYear
	 * is positive.
	 */
	private int mYear=-1;
	private int mMonth=-1;
	private int mDay=-1;
	private JSONArray goodTypeArray=null;
	/**
	 * A value of -1 means no type has been chosen, and submit rejects any negative value. It is
	 * set from twId on a popup pick, or from tgh_goods_type when the old entry loads.
	 */
	private int jjptType = -1;
	
	private String tmId=null;
	
	/**
	 * Number of occupied photo slots, which is also the 0-based index of the next free slot. It
	 * starts at the number of old URLs and grows by one on each add; choicePhoto refuses once it
	 * reaches 3.
	 */
	private int showPhotoum=0;
	/**
	 * The 1-based slot picked for replacement, stored before the gallery opens so onActivityResult
	 * knows which slot to overwrite.
	 */
	private int theChangePhotoNum=-1;
	
	/**
	 * Local paths of the compressed new images for slots 1 to 3. A null path means that slot has
	 * no new file to upload.
	 */
	private String photoFile1 = null;
	private String photoFile2 = null;
	private String photoFile3 = null;
	
	/**
	 * Old image URLs from the server, indexed by slot. A replaced slot is set to null so it is
	 * left out of oldImageUrls on submit.
	 */
	private String[] photos=new String[0];
	private ProgressDialog pd;
	
	@Override
	public int getLayout() {
		return R.layout.activity_shxx_publish;
	}

	@Override
	public void initUI() {
		go_back=(ImageView) findViewById(R.id.go_back);
		photo1=(ImageView) findViewById(R.id.photo1);
		photo2=(ImageView) findViewById(R.id.photo2);
		photo3=(ImageView) findViewById(R.id.photo3);
		
		thwPhoto=(TextView) findViewById(R.id.thwPhoto);
		thgName=(EditText) findViewById(R.id.thgName);
		tghGoodsName=(EditText) findViewById(R.id.tghGoodsName);
		tghGoodsType=(EditText) findViewById(R.id.tghGoodsType);
		thgWeight=(EditText) findViewById(R.id.thgWeight);
		thgPrice=(EditText) findViewById(R.id.thgPrice);
		thgStartDate=(TextView) findViewById(R.id.thgStartDate);
		thgConctactPerson=(EditText) findViewById(R.id.thgConctactPerson);
		thgContactPhone=(EditText) findViewById(R.id.thgContactPhone);
		thgDesp=(EditText) findViewById(R.id.thgDesp);
		thgDistance=(EditText) findViewById(R.id.thgDistance);
		
		thgStartAddress=(EditText) findViewById(R.id.thgStartAddress);
		thgEndAddress=(EditText) findViewById(R.id.thgEndAddress);
		publish=(Button) findViewById(R.id.publish);
		
		thwAddress=(EditText) findViewById(R.id.thwAddress);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		thwPhoto.setOnClickListener(this);
		tghGoodsType.setOnClickListener(this);
		publish.setOnClickListener(this);
		thgStartDate.setOnClickListener(this);
		
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
	}

	@Override
	public void initData() {
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		
		showOldInfo();
		
		getCargoCategory();
		
		setDate();
	}
	
	
	/**
	 * Needs a logged-in member id. Without one it shows a toast and returns, and the form stays
	 * empty. The thId intent extra selects the entry, and the reply arrives as handler code 4.
	 */
	private void showOldInfo(){
		tmId=XiaoMianAoApplication.getStringValueByName("tmId");
		if(tmId==null){
			ToastUtil.showShort(UpdateDeliveryActivity.this, "请登录");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("type", String.valueOf(5));
		params.put("thId", getIntent().getStringExtra("thId"));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getPublishDetail"), params, myHandler, 4);
	}
	
	
	public void setDate() {
		  //设置日期为当天
		  mYear = c.get(Calendar.YEAR); 
	      // Months are 0-based here, as both Calendar and DatePickerDialog use them.
	      mMonth = c.get(Calendar.MONTH);
	      mDay = c.get(Calendar.DAY_OF_MONTH);  
    }
	
	private void getCargoCategory(){
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// The reply arrives as code 1 and provides the list the type popup shows.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getCargo_category"), params, myHandler, 1);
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
			case R.id.photo1:
				changePhoto(1);
				break;
			case R.id.photo2:
				changePhoto(2);
				break;
			case R.id.photo3:
				changePhoto(3);
				break;
			case R.id.tghGoodsType:
				fbSelectType();
				break;
			case R.id.thgStartDate:
				changeDate();
				break;
			case R.id.thwPhoto:
				choicePhoto();
				break;
		}
	}
	
	private void changePhoto(int i){
		// Must be set before the gallery opens, because the request-17 result reads it to choose
		// the slot.
		theChangePhotoNum=i;
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 17);
	}

	/**
	 * Seeds the shared calendar from the field text. If the text is empty or cannot be parsed, the
	 * exception is caught and dater keeps the current time. showDialog(1) then shows the picker
	 * built by onCreateDialog, which reads mYear, mMonth and mDay rather than c.
	 */
	public void changeDate(){
		Date dater=new Date();
		
		if(mYear>0){
			String date=thgStartDate.getText().toString();
			try {
				dater = dateformat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		c.setTime(dater);
		showDialog(1);
	}
	
	
private DatePickerDialog.OnDateSetListener mDateSetListener =  new DatePickerDialog.OnDateSetListener() {  
        // Stores the picked date and shows it with the month shifted by one. For example, month
        // index 2 and day 5 are shown with "-3-5" after the year.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
          mYear = year;  
          mMonth = monthOfYear;  
          mDay = dayOfMonth;
          thgStartDate.setText(new StringBuilder().append(mYear).append("-").append(mMonth+1).append("-").append(mDay).toString());
        }  
      };    

	
	/**
	 * Checks login, then each field in a fixed order; the first failing check shows its toast and
	 * nothing is sent. The phone must also pass isMobileNO, and the description is checked last.
	 * The thId extra names the entry being updated.
	 */
	public void submit(){
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(UpdateDeliveryActivity.this, "请登录");
		} else {
			String name=thgName.getText().toString();
			String goodName=tghGoodsName.getText().toString();
			String weight=thgWeight.getText().toString();
			String price=thgPrice.getText().toString();
			String pname=thgConctactPerson.getText().toString();
			String phone=thgContactPhone.getText().toString();
			String desp=thgDesp.getText().toString();
		
			String distance = thgDistance.getText().toString();
			String startAddress = thgStartAddress.getText().toString();
			String endAddress = thgEndAddress.getText().toString();
			String startDate = thgStartDate.getText().toString();
			
			if (StringUtil.isEmpty(name)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入公司名称");
			} else if (jjptType<0) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请选择货物类型");
			} else if (StringUtil.isEmpty(distance)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入运输距离");
			} else if (StringUtil.isEmpty(startAddress)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入始发地址");
			} else if (StringUtil.isEmpty(endAddress)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入发往地址");
			} else if (StringUtil.isEmpty(price)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入运输价格");
			} else if (StringUtil.isEmpty(weight)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入总量");
			} else if (StringUtil.isEmpty(startDate)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入始发时间");
			} else if (StringUtil.isEmpty(goodName)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入货物名称");
			} else if (StringUtil.isEmpty(pname)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入联系人姓名");
			} else if (StringUtil.isEmpty(phone)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入联系电话");
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showShort(UpdateDeliveryActivity.this, "手机号码输入错误");
			} else {
				if (StringUtil.isEmpty(desp)) {
					ToastUtil.showShort(UpdateDeliveryActivity.this, "请输入任务详情");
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
					params.put("thwAddress", thwAddress.getText().toString());
					
					params.put("tghGoodsType", String.valueOf(jjptType));
					// The server receives a date-time: the field text plus " 00:00:00", midnight
					// of the chosen day.
					params.put("thgStartDate", new StringBuilder().append(startDate).append(" 00:00:00").toString());
					
					// Only slots holding a new local file are uploaded, under keys numbered 0 to 2
					// by slot. If a FileNotFoundException is thrown, it is caught and logged, and
					// the request still goes out.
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
					
					// Joins the non-null old URLs, each with a leading comma. For example, {"a",
					// null, "c"} gives ",a,c", and no surviving URLs gives an empty string.
					String photosUrls="";
					for(String url:photos){
						if(url!=null){
							photosUrls+=","+url;
						}
					}
					
					params.put("thId", getIntent().getStringExtra("thId"));
					params.put("oldImageUrls", photosUrls);
					
					// The dialog stays up until the code-2 reply, which closes it and, on success,
					// finishes the activity.
					pd = ProgressDialog.show(UpdateDeliveryActivity.this, "提交", "正在提交中…");
					AsyncHttpClientUtil.postJson(URLConfig.getTransPath("updateDelivery"), params, myHandler, 2);
				}
			}
		}
	}

	
	
	/**
	 * The id is ignored, so every dialog this activity creates is the start-date picker, seeded
	 * from mYear, mMonth and mDay.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {  
        return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);  
    }  
	
	
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper. Replies and
	 * popup picks are therefore handled on the UI thread, and their views can be updated directly.
	 * Codes: 1 is categories, 2 is the update reply, 3 is a type pick, and 4 is the old entry.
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
	            	// Code 2 only arrives after submit, which is where pd is created. Only code 100
	            	// closes the screen; otherwise the server's message is shown and the edits stay.
	            	pd.dismiss();
	            	try {
	            		JSONObject result=new JSONObject(msg.getData().getString("response"));
	            		if(result.optInt("code")==100){
	            			finish();
	            		}else{
	            			ToastUtil.showShort(UpdateDeliveryActivity.this, result.optString("message"));
	            		}
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            	Log.e("发布结果：",msg.getData().getString("response"));
	            	break;
	            case 3:
	            	// Posted by the popup's item click. The position indexes goodTypeArray: twName
	            	// is shown in the field, and twId is kept for submit.
	            	int position=msg.getData().getInt("position");
	            	try {
						tghGoodsType.setText(goodTypeArray.getJSONObject(position).getString("twName"));
						jjptType = goodTypeArray.getJSONObject(position).getInt("twId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            	break;
	            case 4:
	            	analysisPublishResponse(msg.getData().getString("response"));
	            	break;
            }
        }  
    };  
    
    
    
    /**
     * Fills every field from the "publish" object returned for code 4, so the form starts with the
     * entry being edited. A reply without it leaves the form as it is.
     */
    private void analysisPublishResponse(String response){
    	try {
			JSONObject json=new JSONObject(response).getJSONObject("publish");
			Log.e("二手发布的历史信息",json.toString());
			
			thgName.setText(json.optString("thg_name"));
			tghGoodsName.setText(json.optString("tgh_goods_name"));
			
			// optInt returns 0 when the key is missing, so a loaded entry always has a
			// non-negative type and passes submit's type check.
			jjptType =json.optInt("tgh_goods_type");
			tghGoodsType.setText(json.optString("tw_name"));
			
			thgWeight.setText(json.optString("thg_weight"));
			thgPrice.setText(json.optString("thg_price"));
			
			thgConctactPerson.setText(json.optString("thg_conctact_person"));
			thgContactPhone.setText(json.optString("thg_contact_phone"));
			
			thgDesp.setText(json.optString("thg_desp"));
			
			thgDistance.setText(json.optString("thg_distance"));
			
			thgStartAddress.setText(json.optString("thg_start_address"));
			
			thgEndAddress.setText(json.optString("thg_end_address"));
			
			thgStartDate.setText(json.optString("start_date"));
			
			thwAddress.setText(json.optString("th_address"));
			
			Log.e("图片下载地址",json.optString("thg_photo"));
			// Each old URL is shown in its own slot, and the count sets where the next added photo
			// goes. For example, two URLs fill slots 1 and 2, showPhotoum becomes 2, and the next
			// add is stored as photoFile3.
			photos = StringUtil.splitImageUrls(json.optString("thg_photo"));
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
	 * Stores the category array used by fbSelectType. On a JSON error the previous value, null at
	 * first, is kept.
	 */
	private void analysisResponse(String response){
		Log.e("返回类型的结果", response);
		try {
			goodTypeArray=new JSONObject(response).getJSONArray("list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }
	
		   
	private  void choicePhoto() {  
		// Counts old and new photos together, since showPhotoum covers both.
		if(showPhotoum==3){
			ToastUtil.showShort(UpdateDeliveryActivity.this, "最多添加三张图片");
		}else{
			Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request 15 adds a photo to the next free slot; request 17 replaces an existing slot.
			startActivityForResult(intent, 15);	
		}
    }  
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A cancelled pick, or one that returns no data, leaves every slot and path unchanged.
			if (resultCode != RESULT_OK) {
	            Log.e("error", "ActivityResult resultCode error");
	            return;
	        }
	        if(null == data) return;
	        
	        if(requestCode == 15){
	          
	            try {
	            	Uri originalUri = data.getData();  
	            	
	                // Asks the media provider for the DATA column, the file path of the picked
	                // image, so it can be compressed and uploaded as a File.
	                String[] proj = {MediaStore.Images.Media.DATA};
	                //查询所选图片的文件路径
	                Cursor cursor = managedQuery(originalUri, proj, null, null, null);   
	                //获取图片路径所在列的索引
	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
	                //将光标移至开头 ，这个很重要，不小心很容易引起越界  
	                cursor.moveToFirst();   
	               
	                
	                //最后根据索引值获取图片路径  
	                String path = cursor.getString(column_index);  
	                
		            // The compressed copy is keyed by the 0-based index of the slot being filled.
		            // Index 0 maps to photoFile1, 1 to photoFile2 and 2 to photoFile3.
		            String newImageUrl= StringUtil.compressFile(path,showPhotoum);
		            
		            if(showPhotoum==1){
		            	photoFile2=newImageUrl;
		            }else if(showPhotoum==2){
		            	photoFile3=newImageUrl;
		            }else{
		            	photoFile1=newImageUrl;
		            }
		            
		            // The slot is shown and decoded from the compressed file before the count
		            // moves on, so the next add targets the following slot.
		            images.get(showPhotoum).setVisibility(View.VISIBLE);
		            FileInputStream fis = new FileInputStream(newImageUrl);
		            images.get(showPhotoum).setImageBitmap(BitmapFactory.decodeStream(fis));
				    showPhotoum++;
	            	
			    } catch (IOException e) {
				   Log.e("error", e.toString());
			    }
	         }else if(requestCode == 17){
	        	 try {
	            	Uri originalUri = data.getData();  
	            	
	                String[] proj = {MediaStore.Images.Media.DATA};
	                //查询所选图片的文件路径
	                Cursor cursor = managedQuery(originalUri, proj, null, null, null);   
	                //获取图片路径所在列的索引
	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
	                //将光标移至开头 ，这个很重要，不小心很容易引起越界  
	                cursor.moveToFirst();   
	               
	                
	                //最后根据索引值获取图片路径  
	                String path = cursor.getString(column_index);  
	                
		            // Replacement uses the 1-based slot from changePhoto, unlike the add path,
		            // which uses the free-slot count.
		            String newImageUrl= StringUtil.compressFile(path,theChangePhotoNum - 1); // 0-based slot, as when adding, so no two slots share a file
		            
		            if(theChangePhotoNum==1){
		            	photoFile1=newImageUrl;
		            }else if(theChangePhotoNum==2){
		            	photoFile2=newImageUrl;
		            }else{
		            	photoFile3=newImageUrl;
		            }
		            
		            // Only a slot that came with an old URL has one to drop. For example, with one
		            // old URL, replacing slot 1 nulls photos[0], while replacing slot 2 leaves
		            // photos untouched.
		            if(theChangePhotoNum<=photos.length){
		            	photos[theChangePhotoNum - 1]=null;
		            }
		            
		            FileInputStream fis = new FileInputStream(newImageUrl);
		            // A replacement does not change showPhotoum, since no slot is added.
		            images.get(theChangePhotoNum - 1).setImageBitmap(BitmapFactory.decodeStream(fis));
			    } catch (IOException e) {
				   Log.e("error", e.toString());
			    }
	         }
	}
	
	/**
	 * Dims the window to 0.6 alpha and opens a focusable popup under the type field, 15 pixels
	 * down and as wide as the field. The list is backed by goodTypeArray. An item click posts code
	 * 3 to the handler instead of setting the field here, then closes the popup.
	 */
	public void fbSelectType() {
		
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 0.6f;
			getWindow().setAttributes(lp);
			View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
			typeList=(ListView) menu.findViewById(R.id.typeList);
			typeSelectWindow = new PopupWindowWrap(this, menu, this, null, tghGoodsType.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
			typeSelectWindow.setOutsideTouchable(false);
			typeSelectWindow.setFocusable(true);
			typeSelectWindow.showAsDropDown(tghGoodsType, 0, 15);
			
			TypeListAdapter  adapter=new TypeListAdapter(goodTypeArray, UpdateDeliveryActivity.this,1);
			typeList.setAdapter(adapter);
			
			typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					Message message=new Message();
					message.what=3;
					Bundle bundle=new Bundle();
					bundle.putInt("position", position);
					message.setData(bundle);
					myHandler.sendMessage(message);
					closePopupWindow(typeSelectWindow);
				}

			});
		}
	}

	/**
	 * Restores full window alpha before dismissing, undoing the dimming that fbSelectType applies
	 * when it opens the popup.
	 */
	public void closePopupWindow(PopupWindow popu) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popu.dismiss();
	}
	
}
