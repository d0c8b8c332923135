/*
 * Loads one already-published job position from the server, fills the edit form with it, lets the
 * user change fields through selector screens and the photo gallery, then validates the form and
 * posts the update. initData reads the "thId" extra and sends a detail request tagged what=1. The
 * handler passes that reply to analysisPositionDetail, which fills the text fields and the id
 * fields and shows any stored photos. Clicks on picker fields open selector screens, and
 * onActivityResult writes back the chosen names and ids. publishPositionInfo validates the form
 * and posts it tagged what=2, and the handler then closes the screen or shows the server message.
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
import com.calvibex.chaduoduo.util.ImageLoadUtil;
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

/**
 * 修改已发布的职位
 */

public class UpdatePositionPublishActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_company,tv_companyName;
	private EditText tpiPositionName, tpiPositionType, tpiSalaryLevel,
			choiceAddress, workRegion, tpiBoon, tpiExperience,tpiDesp,tpiContactPerson,tpiContactPhone, tpiPersons,tpiAddress,et_tpiOther;
	private Button bt_addImage, publish;
	private ImageView go_back, photo1, photo2, photo3;
	/**
	 * Each id starts at -1, meaning not chosen, and publishPositionInfo rejects any negative one;
	 * analysisPositionDetail overwrites them with optInt, which gives 0 for a missing or
	 * non-numeric key.
	 */
	private int positionId = -1, salaryLevelId = -1,
			tpiProvid = -1, tpiCityid = -1, tpiRegionid = -1,
			tpiExperienceid = -1;
	/**
	 * Set either from the detail response or from the selector result; an empty or blank string
	 * counts as nothing chosen during validation.
	 */
	private String boonIds = "", regionIds = "";
	private JSONObject positionDetail;
	/**
	 * Holds photo1, photo2 and photo3 in that order, so list index i is display slot i+1; initData
	 * fills it before any photo is loaded into it.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	/**
	 * All selector screens share request code 12, and the returned "type" extra tells
	 * onActivityResult which field to update; gallery picks use 15 for adding and 17 for
	 * replacing.
	 */
	private int REQUEST_CODE = 12;
	/**
	 * Server paths of the images already stored, split from "tpi_img"; a replaced entry is set to
	 * null so it is left out of oldPhotoUrls on submit.
	 */
	private String[] photos = null;
	/**
	 * photoNum counts filled slots, from both server images and added ones, and the next added
	 * image goes to index photoNum; choicePhotoNum is the 1-based slot being replaced.
	 */
	private int photoNum = 0,choicePhotoNum=0;
	/**
	 * Local paths of compressed new images, one per slot; null means that slot has no new file to
	 * upload.
	 */
	private String photoFile1 = null, photoFile2 = null, photoFile3 = null;
	/**
	 * Created when the update is submitted and dismissed when the what=2 reply arrives.
	 */
	private ProgressDialog pd;
	/**
	 * Taken from the "thId" extra; it is sent as "tpiId" in the detail request and as "tpId" in
	 * the update.
	 */
	String tpId;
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
		tpiPositionName=(EditText) findViewById(R.id.tpiPositionName);
		tpiDesp=(EditText) findViewById(R.id.tpiDesp);
		tpiContactPerson=(EditText) findViewById(R.id.tpiContactPerson);
		tpiContactPhone=(EditText) findViewById(R.id.tpiContactPhone);
		tpiPersons=(EditText) findViewById(R.id.tpiPersons);
		tpiAddress=(EditText) findViewById(R.id.tpiAddress);
		et_tpiOther=(EditText) findViewById(R.id.et_tpiOther);
		tv_company=(TextView) findViewById(R.id.tv_company);
		tv_companyName=(TextView) findViewById(R.id.tv_companyName);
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
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
		tv_company.setOnClickListener(this);
	}

	@Override
	public void initData() {
		images.add(photo1);
		images.add(photo2);
		images.add(photo3);


		// The launching intent must carry extras; if it has none, getExtras() returns null and
		// this line throws.
		tpId=getIntent().getExtras().getString("thId");
		// The request is asynchronous, so the form stays empty until the handler receives the
		// what=1 reply.
		getPositionDetail(tpId);

		tv_companyName.setText(XiaoMianAoApplication.getStringValueByName("companyName"));
	}

	//修改职位，从服务器获取已发布的信息
	private void getPositionDetail(String thId) {
		RequestParams params=new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tpiId", thId);

		// Tag 1 makes the handler route the reply to analysisPositionDetail.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getPositionDetail"), params, handler, 1);
	}

	@Override
	public void onClick(View v) {
		// Built on every click but used only by the selector branches; the tpiBoon and workRegion
		// branches replace it with an ItemDoubleSelectActivity intent.
		Intent intent =new Intent(this,ItemSelectActivity.class);
		Bundle bundle =new Bundle();
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
			case R.id.publish:
				publishPositionInfo();
				break;
		case R.id.tpiPositionType:
			bundle.putInt("type",1);
			bundle.putInt("dateType", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;

			case R.id.tv_company:
				// The company screen opens only when a "companyObject" value is stored; a null
				// value shows a toast instead.
				if (XiaoMianAoApplication.getStringValueByName("companyObject")==null) {
					ToastUtil.showShort(this, "没有公司信息");
				}else {
					Intent intent2 =new Intent(this,UpdateCompanyDetailInfoActivity.class);
					startActivity(intent2);
				}
				break;

		case R.id.tpiSalaryLevel:
			bundle.putInt("type",1);
			bundle.putInt("dateType", 2);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.tpiExperience:
			bundle.putInt("type",1);
			bundle.putInt("dateType", 6);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.tpiBoon:
			intent =new Intent(this,ItemDoubleSelectActivity.class);
			bundle.putInt("type",1);
			bundle.putInt("dateType", 3);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.choiceAddress:
			bundle.putInt("type",1);
			bundle.putInt("dateType", 4);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.workRegion:
			// The block list is requested for tpiRegionid, so a district must be chosen first; the
			// break skips launching the selector.
			if (tpiRegionid<0) {
				ToastUtil.showShort(this, "请先选择工作区域");
				break;
            }
			intent =new Intent(this,ItemDoubleSelectActivity.class);
			bundle.putInt("type",1);
			bundle.putInt("dateType", 5);
			bundle.putInt("regionId", tpiRegionid);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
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
		case R.id.bt_addImage:
			addDescImage();
			break;
		}
	}

	private void changePhoto(int i) {
		// Stores the 1-based slot so that the request 17 result knows which view and path to
		// replace.
		choicePhotoNum=i;

		Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// 取得相片后返回本画面
        startActivityForResult(intent, 17);
	}

	//发布职位信息
	@SuppressWarnings("deprecation")
	private void publishPositionInfo() {
		String positionName=tpiPositionName.getText().toString().trim();
		String tpt_id = XiaoMianAoApplication.getStringValueByName("tpt_id");//公司id
		String desp=tpiDesp.getText().toString().trim();
		String personName=tpiContactPerson.getText().toString().trim();
		String phone=tpiContactPhone.getText().toString().trim();
		String persons=tpiPersons.getText().toString().trim();
		String address=tpiAddress.getText().toString().trim();
		String tpiOther=et_tpiOther.getText().toString().trim();
		// Checks run in order, and only the first failure shows a toast, so nothing is sent. For
		// example, a valid company id with an empty position name shows only the position-name
		// message.
		if (StringUtil.isEmpty(tpt_id)) {
			ToastUtil.showShort(this, "请完善公司信息");
		}else if (StringUtil.isEmpty(positionName)) {
			ToastUtil.showShort(this, "请输入岗位名称");
		}else if (positionId<0) {
			ToastUtil.showShort(this, "请选择招聘的岗位");
		}else if (salaryLevelId<0) {
			ToastUtil.showShort(this, "请选择薪资水平");
		}else if (tpiExperienceid<0) {
			ToastUtil.showShort(this, "请选择经验要求");
		}else if (boonIds.trim().length()<1) {
			ToastUtil.showShort(this, "请选择公司提供的福利");
		}else if (tpiRegionid<0) {
			ToastUtil.showShort(this, "请选择工作区域");
		}else if (regionIds.trim().length()<1) {
			ToastUtil.showShort(this, "请选择工业区块");
		}else if (StringUtil.isEmpty(personName)) {
			ToastUtil.showShort(this, "请输入联系人姓名");
		}else if (StringUtil.isEmpty(phone)) {
			ToastUtil.showShort(this, "请输入联系电话");
		}else if (!StringUtil.isMobileNO(phone)) {
			ToastUtil.showShort(this, "手机号码输入错误");
		}else if (StringUtil.isEmpty(persons)) {
			ToastUtil.showShort(this, "请输入招聘人数");
		}else if (StringUtil.isEmpty(address)) {
			ToastUtil.showShort(this, "请输入详细地址");
		}else{
			RequestParams params =new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("tpId", tpId);
			params.put("tpiContactPhone", phone);//		联系电话
			params.put("tpiBusinessId", tpt_id);//		5	企业编号
			params.put("tpiContactPerson", personName);//		6	联系人
			params.put("tpiPositionType", String.valueOf(positionId));//		7	职位类型
			params.put("tpiName", positionName);//	职位名称
			params.put("tpiSalaryLevel", String.valueOf(salaryLevelId));//		9	职位薪资水平
			params.put("tpiExperience", String.valueOf(tpiExperienceid));//		10	工作经验要求
			params.put("tpiBoon",boonIds);//	职位福利
			params.put("tpiProvid", String.valueOf(tpiProvid));//		12	所在省份
			params.put("tpiCityid", String.valueOf(tpiCityid));//		13	所在城市
			params.put("tpiRegionid", String.valueOf(tpiRegionid));//		14	所在区
			params.put("tpiWorkRegion", regionIds);//		15	工业区域
			params.put("tpiAddress", address);//		16	地址
			params.put("tpiPersons", persons);//		17	招聘人数
			params.put("tpiOther",tpiOther);//		18	其他
			params.put("tpiDesp", desp);
			// Joins the surviving old paths, each preceded by a comma. For example, photos
			// {"a.jpg", null, "c.jpg"} gives ",a.jpg,c.jpg", and the result is an empty string
			// when photos is null or every entry is null.
			String oldUrls="";
			if (photos!=null) {
				for (int i = 0; i < photos.length; i++) {
					if (photos[i]!=null) {
						oldUrls=oldUrls+","+photos[i];
					}
				}
			}
			params.put("oldPhotoUrls", oldUrls);

			// New files are sent as photo0 to photo2 by slot. A FileNotFoundException is only
			// printed, and the request still goes out without that file.
			if (photoFile1!=null) {
				try {
					params.put("photo0", new File(photoFile1));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			if (photoFile2!=null) {
				try {
					params.put("photo1", new File(photoFile2));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (photoFile3!=null) {
				try {
					params.put("photo2", new File(photoFile3));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The dialog shown here is closed by the handler in case 2.
			pd=ProgressDialog.show(this, "提交", "正在提交中…");
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("positionUpdate"), params, handler, 2);
		}
	}

	// 添加描述图片
	private void addDescImage() {
		// photoNum also counts images loaded from the server, so a position with two stored images
		// allows one more addition.
		if (photoNum >=3) {
			ToastUtil.showShort(this, "最多添加三张图片");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// 取得相片后返回本画面
            startActivityForResult(intent, 15);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        	// A cancelled pick returns null data and is ignored; resultCode is not checked.
        	if (data!=null) {
				if (requestCode==REQUEST_CODE) {
					// Result type 1 is position, 2 salary, 3 benefits, 4 province, city and
					// district, 5 work blocks and 6 experience.
					int type=data.getExtras().getInt("type");
					if (type==1) {
						tpiPositionType.setText(data.getExtras().getString("positionName"));
						positionId=data.getExtras().getInt("positionId");
					}else if (type==2) {
						tpiSalaryLevel.setText(data.getExtras().getString("twName"));
						salaryLevelId=data.getExtras().getInt("twId");
					}else if (type==3) {
						tpiBoon.setText(data.getExtras().getString("boonNames"));
						boonIds=data.getExtras().getString("boonIds");
					}else if (type==4) {
						// Type 4 carries the province, city and district ids together with their
						// names.
						tpiProvid=data.getExtras().getInt("provinceId");
						String tpiProvidName=data.getExtras().getString("provinceName");
						tpiCityid=data.getExtras().getInt("cityId");
						String tpiCityName=data.getExtras().getString("cityName");
						// Picking a new district drops the work blocks chosen for the old one.
						if (tpiRegionid!=data.getExtras().getInt("regionId")) {
							regionIds="";
							workRegion.setText("");
						}
						// For example, if the old district id is 5 and the new one is 7, the
						// blocks are cleared first; picking district 5 again keeps them.
						tpiRegionid=data.getExtras().getInt("regionId");
						String tpiRegionName=data.getExtras().getString("regionName");
						choiceAddress.setText(tpiProvidName+","+tpiCityName+","+tpiRegionName);
					}else if (type==5) {
						regionIds=data.getExtras().getString("regionIds");
						workRegion.setText(data.getExtras().getString("regionNames"));
					}else if (type==6) {
						tpiExperienceid=data.getExtras().getInt("twId");
						tpiExperience.setText(data.getExtras().getString("twName"));
					}
				}else if(requestCode==15){
					// Request 15 puts the picked image into the next free slot, given by photoNum.
					String newImageUrl = "";
					// data是返回的Intent

					try {
					// 从返回的data中得到URI,通过URI准确找到文件位置
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };

					// Queries the picked content URI for the MediaStore DATA column to get the
					// image's file path.
					Cursor actualimagecursor = managedQuery(originalUri, proj, null, null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头
					actualimagecursor.moveToFirst();
					// 根据以上个参数取到的columns得到部分符合条件的结果
					String img_path = actualimagecursor
							.getString(actual_image_column_index);

					// compressFile receives the target slot number and returns the path of the
					// compressed file, which is opened next.
					newImageUrl = StringUtil.compressFile(img_path, photoNum);
						// 打开压缩后的图片文件
						FileInputStream fis = new FileInputStream(newImageUrl);
						// 根据输入流解析成Bitmap对象
						if (photoNum==0) {
							photoFile1=newImageUrl;
							images.get(0).setImageBitmap(
									BitmapFactory.decodeStream(fis));

							images.get(0).setVisibility(View.VISIBLE);
							photoNum++;
						}else if (photoNum==1) {
							photoFile2=newImageUrl;
				        	images.get(1).setImageBitmap(
									BitmapFactory.decodeStream(fis));

							images.get(1).setVisibility(View.VISIBLE);
							photoNum++;
						}else if (photoNum==2) {
							photoFile3=newImageUrl;
							images.get(2).setImageBitmap(
									BitmapFactory.decodeStream(fis));

							images.get(2).setVisibility(View.VISIBLE);
							photoNum++;
						}
					} catch (IOException e) {
						// Any IOException, including a missing compressed file, is logged and
						// leaves the slot and photoNum unchanged.
						Log.e("error", e.toString());
					}
				}else if (requestCode == 17) {
					// data是返回的Intent

					String newImageUrl = "";
					try {
					// 从返回的data中得到URI,通过URI准确找到文件位置
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };

					Cursor actualimagecursor = managedQuery(originalUri, proj, null, null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头
					actualimagecursor.moveToFirst();
					// 根据以上个参数取到的columns得到部分符合条件的结果
					String img_path = actualimagecursor
							.getString(actual_image_column_index);

					// Slot replacement passes choicePhotoNum+10 (11, 12 or 13) to compressFile,
					// while adding passes photoNum (0 to 2), so the two paths never hand it the
					// same number for one pick.
					newImageUrl = StringUtil.compressFile(img_path, choicePhotoNum+10);

						// 打开压缩后的图片文件
						FileInputStream fis = new FileInputStream(newImageUrl);

						// The channel's size gives the compressed file's length in bytes.
						FileChannel fc = fis.getChannel();

						// 图片小于2M时才替换显示
						if (fc.size() >= 2 * 1024 * 1024) {// 2*1024*1024
							ToastUtil.showShort(this, "图片必须要小于2M");
						} else {
							 if(choicePhotoNum==1){
								 images.get(0).setImageBitmap(BitmapFactory.decodeStream(fis));
								 photoFile1=newImageUrl;
							 }else if (choicePhotoNum==2) {
								 images.get(1).setImageBitmap(BitmapFactory.decodeStream(fis));
								 photoFile2=newImageUrl;
							 }
							 else if (choicePhotoNum==3) {
								 images.get(2).setImageBitmap(BitmapFactory.decodeStream(fis));
								 photoFile3=newImageUrl;
							 }
							 // 被替换的旧图片不再作为旧地址提交
							 if(photos!=null && choicePhotoNum<=photos.length){
									if (photos[choicePhotoNum-1]!=null) {
										photos[choicePhotoNum-1]=null;
									}
							 }
						}
					} catch (IOException e) {
						Log.e("error", e.toString());
					}
	        	}
        	}
	}

	// 解析招聘数据后展示
	protected void analysisPositionDetail(Message response) {
		try {
			// The handler puts the raw body under the "response" key; a JSONException is only
			// printed and leaves the form unchanged.
			positionDetail = new JSONObject(response.getData().getString(
					"response")).getJSONObject("positionDetail");
			Log.e("职位详情", positionDetail.toString());
			tpiPositionType.setText(positionDetail.optString("positionName"));
			tpiSalaryLevel.setText(positionDetail.optString("salaryName"));
			tpiBoon.setText(positionDetail.optString("boonNames"));
			// Joins the province, city and district names with commas, the same format that the
			// type 4 result writes.
			choiceAddress.setText(positionDetail.optString("privance")
					+ ","+ positionDetail.optString("city")
					+ ","+ positionDetail.optString("country"));
			workRegion.setText(positionDetail.optString("regionNames"));
			tpiExperience.setText(positionDetail.optString("experName"));
			tpiPositionName.setText(positionDetail.optString("tpiName"));
			tpiDesp.setText(positionDetail.optString("tpiDesp"));
			tpiContactPerson.setText(positionDetail.optString("tpiContactPerson"));
			tpiContactPhone.setText(positionDetail.optString("tpiContactPhone"));
			tpiPersons.setText(positionDetail.optString("tpiPersons"));
			tpiAddress.setText(positionDetail.optString("tpiAddress"));
			et_tpiOther.setText(positionDetail.optString("tpiOther"));
			// The ids read here are the ones sent back on submit unless the user picks again.
			positionId = positionDetail.optInt("tpiPositionType");
			salaryLevelId = positionDetail.optInt("tpiSalaryLevel");
			tpiProvid = positionDetail.optInt("tpiProvid");
			tpiCityid = positionDetail.optInt("tpiCityid");
			tpiRegionid = positionDetail.optInt("tpiRegionid");
			tpiExperienceid = positionDetail.optInt("tpiExperience");
			boonIds = positionDetail.optString("tpiBoon");
			regionIds = positionDetail.optString("tpiWorkRegion");
			//获取职位描述图片
			showImages(positionDetail.optString("tpi_img"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//显示图片数据
	private void showImages(String photoes) {
		if (StringUtil.isNotEmpty(photoes)) {
			// Each stored path is loaded into the view at the same index and counted in photoNum,
			// so later additions continue after the server images.
			photos = StringUtil.splitImageUrls(photoes);
			for (int i = 0; photos!=null && i < photos.length; i++) {
				Log.e("photo", photos[i]);
				photoNum++;
				// getImagePath turns the stored path into the URL that the loader fetches.
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), images.get(i));
				images.get(i).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * what = 1 carries the detail response and what = 2 the save response. On save, the progress
	 * dialog from publishPositionInfo is closed and the screen finishes if the server accepted the
	 * update; otherwise its message is shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisPositionDetail(msg);
				break;
			case 2:
				// pd is only set in publishPositionInfo, which is the only place a what=2 request
				// is sent.
				pd.dismiss();
				try {
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					// Only a code of 100 closes the screen; any other code shows the server's
					// message and keeps the form open.
					if (result.optInt("code") == 100) {
						finish();
					} else {
						ToastUtil.showShort(UpdatePositionPublishActivity.this, result.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Logs the raw body after handling, whether or not parsing succeeded.
				Log.e("发布结果：", msg.getData().getString("response"));
				break;

			default:
				break;
			}
		}
	};





}
