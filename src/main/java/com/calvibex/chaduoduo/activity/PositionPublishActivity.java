/*
 * Form for publishing a job position for the user's company. Each choice field opens a picker
 * screen with a dateType from 1 to 6, all under REQUEST_CODE, and onActivityResult stores the
 * returned id and label by the "type" extra, whose values match those dateTypes. Gallery images
 * come back under request 15; they are compressed, size-checked and added to imageFiles and the
 * previews. publishPositionInfo checks the form, then posts the stored ids and image files to
 * jobPub, and handler closes the screen when the reply code is 100. The work-block choice depends
 * on the district chosen first, and choosing a new district clears it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageFileUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**企业招聘-发布信息**/
public class PositionPublishActivity extends BaseActivity implements View.OnClickListener {

	private ImageView go_back;
	private EditText tpiPositionType,choiceAddress,workRegion,tpiBoon,tpiSalaryLevel,tpiExperience,
			tpiPositionName,tpiDesp,tpiContactPerson,tpiContactPhone,tpiPersons,tpiAddress;
	private Button bt_addImage,publish;
	private ImageView photo1,photo2,photo3; //拍照图片
	private TextView tv_company,tv_companyName;
	private EditText et_tpiOther;
	private ProgressDialog pd;
	
	/**
	 * -1 marks a choice not made yet. Publish rejects a negative position, salary, experience or
	 * district id, while province and city are only ever set together with the district.
	 */
	private int positionId=-1,salaryLevelId=-1,tpiProvid=-1,tpiCityid=-1,tpiRegionid=-1,tpiExperienceid=-1;
	/**
	 * Id strings passed back by the double-select screens and sent as they are; empty means
	 * nothing chosen.
	 */
	private String boonIds="",regionIds="";
	/**
	 * Paths of the compressed images in the order they were added; the path at index i is sent as
	 * thfPhoto plus i, e.g. thfPhoto0.
	 */
	private List<String> imageFiles= new ArrayList<String>(); //上传的图片集合
	private List<ImageView> images= new ArrayList<ImageView>();
	
	
	/**
	 * One code (12) serves every picker, and results are told apart by their "type" extra. It must
	 * stay different from 15, which marks gallery results.
	 */
	private int REQUEST_CODE=0x0c;
	
	@Override
	public int getLayout() {
		return R.layout.activity_position_publish;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		tpiPositionType = (EditText) findViewById(R.id.tpiPositionType);
		tpiSalaryLevel = (EditText) findViewById(R.id.tpiSalaryLevel);
		choiceAddress = (EditText) findViewById(R.id.choiceAddress);
		workRegion = (EditText) findViewById(R.id.workRegion);
		tpiBoon = (EditText) findViewById(R.id.tpiBoon);
		bt_addImage = (Button) findViewById(R.id.bt_addImage);
		photo1 = (ImageView) findViewById(R.id.photo1);
		photo2 = (ImageView) findViewById(R.id.photo2);
		photo3 = (ImageView) findViewById(R.id.photo3);
		tpiExperience = (EditText) findViewById(R.id.tpiExperience);
		publish = (Button) findViewById(R.id.publish);
		tpiPositionName = (EditText) findViewById(R.id.tpiPositionName);
		tpiDesp = (EditText) findViewById(R.id.tpiDesp);
		tpiContactPerson = (EditText) findViewById(R.id.tpiContactPerson);
		tpiContactPhone = (EditText) findViewById(R.id.tpiContactPhone);
		tpiPersons = (EditText) findViewById(R.id.tpiPersons);
		tpiAddress = (EditText) findViewById(R.id.tpiAddress);
		et_tpiOther = (EditText) findViewById(R.id.et_tpiOther);
		tv_company = (TextView) findViewById(R.id.tv_company);
		tv_companyName = (TextView) findViewById(R.id.tv_companyName);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		tpiPositionType.setOnClickListener(this);
		tpiSalaryLevel.setOnClickListener(this);
		choiceAddress.setOnClickListener(this);
		workRegion.setOnClickListener(this);
		tpiBoon.setOnClickListener(this);
		bt_addImage.setOnClickListener(this);
		tpiExperience.setOnClickListener(this);
		publish.setOnClickListener(this);
		tv_company.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Three preview slots in order. They must already have been found by initUI, and the
		// three-image limit in addDescImage matches this count.
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);
		tv_companyName.setText(XiaoMianAoApplication.getStringValueByName("companyName"));
	}

	@Override
	public void onClick(View v) {
		// Built on every click, but only the picker cases fill and use them; welfare and work
		// blocks open ItemDoubleSelectActivity instead.
		Intent intent= new Intent(PositionPublishActivity.this,ItemSelectActivity.class);
		Bundle bundle= new Bundle();
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.publish:
			publishPositionInfo();
			
			break;
		case R.id.tpiPositionType:
			bundle.putInt("type", 1);
			bundle.putInt("dateType", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			
			break;
		case R.id.tv_company: //公司信息
			// Without stored company data a toast is shown and the edit screen is not opened.
			if(XiaoMianAoApplication.getStringValueByName("companyObject")==null){
				ToastUtil.showShort(this, "没有公司信息");
				return;
			}
			Intent updateCompany= new Intent(this, UpdateCompanyDetailInfoActivity.class);
			startActivity(updateCompany);
			break;
		case R.id.tpiSalaryLevel:
			bundle.putInt("type", 1);
			bundle.putInt("dateType", 2);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			
			break;
		case R.id.tpiExperience:
			bundle.putInt("type", 1);
			bundle.putInt("dateType", 6);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			
			break;
		case R.id.tpiBoon:
			Intent intent2= new Intent(PositionPublishActivity.this,ItemDoubleSelectActivity.class);
			bundle.putInt("type", 1);
			bundle.putInt("dateType", 3);
			intent2.putExtras(bundle);
			startActivityForResult(intent2, REQUEST_CODE);
			
			break;
		case R.id.choiceAddress: //公司地址
			bundle.putInt("type", 1);
			bundle.putInt("dateType", 4);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			
			break;
		case R.id.workRegion: //工业区
			// Work blocks belong to a district, so one must be picked through the address picker
			// first; its id goes to the picker as regionId.
			if(tpiRegionid<0){
				ToastUtil.showShort(PositionPublishActivity.this, "请先选择工作区域");
				return;
			}
			Intent intent3= new Intent(PositionPublishActivity.this,ItemDoubleSelectActivity.class);
			bundle.putInt("type", 1);
			bundle.putInt("dateType", 5);
			bundle.putInt("regionId", tpiRegionid);
			intent3.putExtras(bundle);
			startActivityForResult(intent3, REQUEST_CODE);
			
			break;
		case R.id.bt_addImage:
			addDescImage();
			break;
		default:
			break;
		}
		
	}
	/**发布职位信息*/
	private void publishPositionInfo() {
		
		// The checks below run in order and stop at the first failure with a single toast, so the
		// user sees one message per tap.
		String tpiName= tpiPositionName.getText().toString().trim();
		String tpiBusinessId=XiaoMianAoApplication.getStringValueByName("tpt_id");
		String tpiDesp=this.tpiDesp.getText().toString().trim();
		String tpiContactPerson=this.tpiContactPerson.getText().toString().trim();
		String tpiContactPhone= this.tpiContactPhone.getText().toString().trim();
		String tpiPersons=this.tpiPersons.getText().toString().trim();
		String tpiAddress=this.tpiAddress.getText().toString().trim();
		String tpiOther=et_tpiOther.getText().toString().trim();
		
		// The company id comes from stored app values; without it, nothing else is checked.
		if(StringUtil.isEmpty(tpiBusinessId)){
			ToastUtil.showShort(this, "请完善公司信息");
			return;
		}
		if(StringUtil.isEmpty(tpiName)){
			ToastUtil.showShort(PositionPublishActivity.this, "请输入岗位名称");
			return;
		}
		if(positionId<0){
			ToastUtil.showShort(PositionPublishActivity.this, "请选择招聘的岗位");
			return;
		}
		if(salaryLevelId<0){
			ToastUtil.showShort(PositionPublishActivity.this, "请选择薪资水平");
			return;
		}
		if(tpiExperienceid<0){
			ToastUtil.showShort(PositionPublishActivity.this, "请选择经验要求");
			return;
		}
		// Trimmed first, so text made only of spaces counts as no choice.
		if(boonIds.trim().length()<1){
			ToastUtil.showShort(PositionPublishActivity.this, "请选择公司提供的福利");
			return;
		}
		if(tpiRegionid<0){
			ToastUtil.showShort(PositionPublishActivity.this, "请选择工作区域");
			return;
		}if(regionIds.trim().length()<1){
			ToastUtil.showShort(PositionPublishActivity.this, "请选择工业区块");
			return;
		}if(StringUtil.isEmpty(tpiContactPerson)){
			ToastUtil.showShort(PositionPublishActivity.this, "请输入联系人姓名");
			return;
		}if(StringUtil.isEmpty(tpiContactPhone)){
			ToastUtil.showShort(PositionPublishActivity.this, "请输入联系电话");
			return;
		}
		// Runs after the empty check, so an empty number gets the earlier message instead.
		if(!StringUtil.isMobileNO(tpiContactPhone)){
			ToastUtil.showShort(this, "手机号码输入错误");
			return;
		}
		if(StringUtil.isEmpty(tpiPersons)){
			ToastUtil.showShort(PositionPublishActivity.this, "请输入招聘人数");
			return;
		}
		if(StringUtil.isEmpty(tpiAddress)){
			ToastUtil.showShort(this, "请输入详细地址");
			return;
		}
		
		RequestParams params= new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tpiContactPhone", tpiContactPhone);  //联系电话
		params.put("tpiBusinessId", tpiBusinessId); //公司 id
		params.put("tpiContactPerson", tpiContactPerson); //联系人
		// Ids picked in the picker screens are sent as decimal text.
		params.put("tpiPositionType", String.valueOf(positionId));
		params.put("tpiName", tpiName); //职业名称
		params.put("tpiSalaryLevel", String.valueOf(salaryLevelId)); //薪资待遇
		params.put("tpiExperience", String.valueOf(tpiExperienceid)); //经验要求
		params.put("tpiBoon", boonIds); 
		params.put("tpiProvid", String.valueOf(tpiProvid));
		params.put("tpiCityid", String.valueOf(tpiCityid)); 
		params.put("tpiRegionid",String.valueOf(tpiRegionid)); 
		params.put("tpiWorkRegion", regionIds); 
		params.put("tpiAddress", tpiAddress); 
		params.put("tpiPersons",tpiPersons); 
		// Other notes and the description are not checked and are sent even when empty.
		params.put("tpiOther",tpiOther); 
		params.put("tpiDesp", tpiDesp); //具体描述
		
		// A file that can no longer be opened is printed and skipped, while the rest are still
		// sent. The keys keep their index, so skipping the second of three sends thfPhoto0 and
		// thfPhoto2.
		for (int i = 0; i < imageFiles.size(); i++) {
			try {
				params.put("thfPhoto"+i, new File(imageFiles.get(i)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		pd= ProgressDialog.show(this, "提交", "正在提交中…");
		// The result arrives on handler with what = 2, which closes the dialog, and the screen
		// only when the server accepted the position.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobPub"), params, handler, 2);
		
		
	}
	private Handler handler= new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 2: //结果
				pd.dismiss();
				try {
					JSONObject result= new JSONObject(msg.getData().getString("response"));
					// Only code 100 closes the form. Any other code shows the server's message and
					// keeps the entries for another try.
					if(result.optInt("code")==100){
						finish();
					}else{
						ToastUtil.showShort(PositionPublishActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Logs the raw reply on success, on failure and for unparsable text alike.
				Log.e("发布结果：", msg.getData().getString("response"));
				break;
			}
		}
	}; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns no data, so every stored choice stays as it was.
		if(data== null){
			return ;
		}
		if(requestCode==REQUEST_CODE){
			// Picker results are read by "type": ints for position, salary, experience and the
			// address parts, and id strings for welfare and work blocks.
			int type=data.getExtras().getInt("type");
			if(type==1){
				tpiPositionType.setText(data.getExtras().getString("positionName"));
				positionId= data.getExtras().getInt("positionId");
			}else if(type==2){
				tpiSalaryLevel.setText(data.getExtras().getString("twName"));
				salaryLevelId= data.getExtras().getInt("twId");
			}else if(type==3){
				tpiBoon.setText(data.getExtras().getString("boonNames"));
				boonIds= data.getExtras().getString("boonIds");
			}else if(type==4){//城市
				tpiProvid= data.getExtras().getInt("provinceId");
				String tpiProvidName= data.getExtras().getString("provinceName");
				
				tpiCityid= data.getExtras().getInt("cityId");
				String tpiCityName= data.getExtras().getString("cityName");
				
				// Picking a new district drops the work blocks chosen for the old one.
				if(tpiRegionid!= data.getExtras().getInt("regionId")){
					regionIds="";
					workRegion.setText("");
				}
				tpiRegionid= data.getExtras().getInt("regionId");
				String tpiRegionName= data.getExtras().getString("regionName");
				// Only this label keeps the names; the ids are held in the fields.
				choiceAddress.setText(tpiProvidName+","+tpiCityName+","+tpiRegionName);
			}else if(type== 5){
				regionIds= data.getExtras().getString("regionIds");
				workRegion.setText(data.getExtras().getString("regionNames"));
			}else if(type== 6){//经验要求
				tpiExperienceid= data.getExtras().getInt("twId");
				tpiExperience.setText(data.getExtras().getString("twName"));
			}
			
		}else if(requestCode==15){
			try {
				 //从相册中选择时的的返回
	            Uri originalUri = data.getData();        //获得图片的uri 
	            String[] proj = { MediaStore.Images.Media.DATA }; 
	            // The gallery Uri is resolved to a file path through the MediaStore DATA column of
	            // the first row.
	            Cursor cursor = managedQuery(originalUri, proj, null, null, null);
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            cursor.moveToFirst(); 
	            String path = cursor.getString(column_index);              //image的绝对路径
	            
				// The compressed file's path is what gets size-checked, shown and uploaded; the
				// current image count is passed as the second argument.
				String newImageUrl= StringUtil.compressFile(path,imageFiles.size());
				FileInputStream fis = new FileInputStream(newImageUrl);
				FileChannel fc = fis.getChannel();
				// The limit is 2 × 1024 × 1024 = 2,097,152 bytes; a file at or over it is refused
				// and not added.
				if(fc.size()>=(1024*1024*2)){
					ToastUtil.showShort(this, "图片必须要小于2M");
				}else{
					// Reading the channel size does not move the stream, so decoding starts at the
					// file's first byte.
					ImageFileUtil.addPhote(BitmapFactory.decodeStream(fis),newImageUrl, images, imageFiles);
				}
			} catch (IOException e) {
				Log.e("error", e.toString());
			}
			
		}
	}

	
	/**添加详情图片*/
	private void addDescImage() {
		// With three paths stored, the gallery is not opened.
		if(imageFiles.size()==3){
			ToastUtil.showShort(this, "最多添加三张图片");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 15);
	}
	


	
}
