/*
 * Lets a member edit their company profile and send it back in one multipart post. initData fills
 * the form from the cached "companyObject" JSON, including existing photo and license URLs. It
 * also starts two async requests whose replies fill the type and scale lists that the popup
 * pickers need. Gallery picks return through onActivityResult, which compresses each image and
 * records its local path in a photo slot or the license field. Network replies and list picks all
 * arrive on myhandler, keyed by the number passed to postJson or set on the message. submit then
 * merges the kept old URLs with the new files.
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
 * The activity registers itself as listener in initAction, so clicks on every interactive view go
 * through the single onClick switch.
 */
public class UpdateCompanyDetailInfoActivity extends BaseActivity implements View.OnClickListener{


	private ImageView go_back;
	private TextView thwPhoto;
	private EditText et_companyType;
	private EditText thfName;
	private EditText et_address;
	private EditText thfContactPerson;
	private EditText thfContactPhone;
	private EditText thfDesp;
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	private ImageView iv_yyzz;
	private Button bt_choice;
	private Button bt_publish;
	
    /**
     * Local paths of compressed images picked for slots 1 to 3; submit uploads each non-null one
     * as photo0, photo1 or photo2.
     */
    private String photoFile1 = null;
    private String photoFile2 = null;
    private String photoFile3 = null;
    /**
     * The slot picked by changePhoto, 1 to 3, read back when request 17 returns; it is 0 until the
     * first change.
     */
    private int choicePhotoNum = 0 ;
    /**
     * Compressed license image path, set on request 16 and sent as tbYyzz when not null.
     */
    private String yyzzImageFile=null;
    /**
     * Holds photo1, photo2 and photo3 in that order, so slot n is index n-1.
     */
    private List<ImageView> images = new ArrayList<ImageView>();
    
    /**
     * A single popup field shared by both pickers; handler cases 3 and 5 dismiss whichever one was
     * opened last.
     */
    private PopupWindow typeSelectWindow;
    private ListView typeList;
    /**
     * Property types from the companyProp reply; while this is null, fbSelectType returns without
     * opening.
     */
    private JSONArray goodTypeArray;
    /**
     * Scale types from the companyScale reply; while this is null, fbSelectScaleType returns
     * early.
     */
    private JSONArray companyScale_type;
    /**
     * Selected property id; -1 means none, and submit sends tbProperty only when it is above 0.
     */
    private int companyType = -1;
    /**
     * Selected scale id; submit refuses while it is below 0.
     */
    private int et_Scale_type = -1;
    /**
     * Count of filled photo slots, raised for server photos on load and for gallery picks on
     * request 15; it also chooses the slot that request 15 fills.
     */
    private int photoNum=0;
    /**
     * Set to 1 when the cached company already has a license image, which makes uploadYyzz refuse.
     */
    private int yyzzNum = 0;
    /**
     * Shown by submit and dismissed when the update reply arrives in case 2.
     */
    private ProgressDialog pd;
    private EditText et_Scale;
    /**
     * Existing photo URLs from tb_photo, with each index matching its slot; a replaced slot's
     * entry becomes null and is left out of oldPhotoUrls.
     */
    private String[] photos=null;
    
    /**
     * Built with the no-argument Handler constructor during field initialisation, so it runs on
     * the looper of the thread that creates the activity, and the view updates in each case happen
     * there.
     */
    private Handler myhandler=new Handler(){

    	
		@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		// Case 1 carries the companyProp reply requested by getCompanyProp.
    		case 1:
    			String resposne=msg.getData().getString("response");
    			analysisResponse(resposne);
    			break;
    		case 2:
    			pd.dismiss();
    			// Only code 100 closes the screen; a refusal or a failed request shows its message.
    			try {
    				JSONObject json = new JSONObject(msg.getData().getString("response"));
    				if (json.optInt("code") == 100) {
    					finish();
    				} else {
    					ToastUtil.showShort(UpdateCompanyDetailInfoActivity.this, json.optString("message"));
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			break;
    		// Case 3 is posted by the property list's item click, and its position is used
    		// directly as an index into goodTypeArray, the array the adapter was built from.
    		case 3:
    			int position=msg.getData().getInt("position");
    			try {
					et_companyType.setText(goodTypeArray.getJSONObject(position).getString("twName"));
					// The name is read before the id, so a missing twName changes nothing, while a
					// missing twId leaves the new name shown with the old companyType.
					companyType=goodTypeArray.getJSONObject(position).getInt("twId");
	    			
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			
    			// The popup is dismissed even when parsing fails, so it never stays open after a
    			// pick.
    			typeSelectWindow.dismiss();
    			break;
    			
    		// Case 4 carries the companyScale reply requested by getCompanyScale.
    		case 4:
    			final String result = msg.getData().getString("response");
    	    	analysisCompanySale(result);
    	    	break;
    	    case 5:
    	    	int pos = msg.getData().getInt("position");
    			// These use opt getters, unlike case 3, so a missing twId gives 0, and 0 passes
    			// the scale check in submit.
    			et_Scale_type = companyScale_type.optJSONObject(pos).optInt("twId");
    			et_Scale.setText(companyScale_type.optJSONObject(pos).optString("twName"));
    			typeSelectWindow.dismiss();
    		
    			break;
    		}
    	}
		
    };
	@Override
	public int getLayout() {
		return R.layout.activity_perfact_company_detail;
	}

	
	

	/* (non-Javadoc)
	 * @see com.calvibex.chaduoduo.activity.BaseActivity#initUI()
	 */
	@Override
	public void initUI() {
		// Every view used later must be bound here, because initAction and initData dereference
		// these fields directly.
		this.go_back=(ImageView) this.findViewById(R.id.go_back);  
		this.photo1=(ImageView) this.findViewById(R.id.photo1);
		this.photo2=(ImageView) this.findViewById(R.id.photo2);
		this.photo3=(ImageView) this.findViewById(R.id.photo3);
		this.thwPhoto=(TextView) this.findViewById(R.id.thwPhoto);
		this.iv_yyzz=(ImageView) this.findViewById(R.id.iv_yyzz);
		this.et_companyType=(EditText) findViewById(R.id.et_companyType);
		this.bt_choice=(Button) findViewById(R.id.bt_choice);
		this.thfName=(EditText) findViewById(R.id.thfName);
		this.et_address=(EditText)findViewById(R.id.et_address);
		this.et_Scale=(EditText) findViewById(R.id.et_Scale);
		this.thfContactPerson=(EditText) findViewById(R.id.thfContactPerson);
		this.thfContactPhone=(EditText) findViewById(R.id.thfContactPhone);
		this.thfDesp=(EditText) findViewById(R.id.thfDesp);
		this.bt_publish=(Button) findViewById(R.id.bt_publish);
		
	}

	/* (non-Javadoc)
	 * @see com.calvibex.chaduoduo.activity.BaseActivity#initAction()
	 */
	@Override
	public void initAction() {
		this.go_back.setOnClickListener(this);
		this.thwPhoto.setOnClickListener(this);
		this.et_companyType.setOnClickListener(this);
		this.bt_choice.setOnClickListener(this);
		this.bt_publish.setOnClickListener(this);
		this.photo1.setOnClickListener(this);
		this.photo2.setOnClickListener(this);
		this.photo3.setOnClickListener(this);
		this.iv_yyzz.setOnClickListener(this);
		this.et_Scale.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see com.calvibex.chaduoduo.activity.BaseActivity#initData()
	 */
	@Override
	public void initData() {
		// The slots must be listed before fillInCompanyDetail runs, since it shows loaded photos
		// by indexing this list.
		this.images.add(photo1);
		this.images.add(photo2);
		this.images.add(photo3);
		
		
		fillInCompanyDetail();
	    // Both requests are asynchronous; until their replies reach cases 1 and 4, tapping the
	    // type or scale field does nothing.
	    getCompanyProp();
	    getCompanyScale();
	    
		thwPhoto.setText("添加Logo");
	}
	
	/**
	 * Posts only key and code; the scale list comes back on handler case 4.
	 */
	private void getCompanyScale(){
		
		RequestParams params = new RequestParams();	
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("companyScale"), params, myhandler, 4);
	}
	
	/**
	 * Copies each field of the company cached under companyObject into the form and the selection
	 * ids. If the string is not valid JSON, the JSONException stops the copy and the fields set so
	 * far stay as they are.
	 */
	private void fillInCompanyDetail(){
		
		try {
			
			JSONObject company = new JSONObject(XiaoMianAoApplication.getStringValueByName("companyObject"));
			
			thfName.setText(company.optString("tpt_name"));
			et_address.setText(company.optString("tb_address"));
			// optInt gives 0 for a missing tb_scale, so the -1 marker for "none chosen" is
			// replaced even then.
			et_Scale_type = company.optInt("tb_scale");
			et_Scale.setText(company.optString("saleName"));
			thfContactPerson.setText(company.optString("tb_contact_person"));
			
			//联系电话
			thfContactPhone.setText(company.optString("tb_contact_phone"));
			//公司描述
            thfDesp.setText(company.optString("tb_desp"));
			et_companyType.setText(company.optString("twName"));
			companyType =  company.optInt("tb_property");
			// tb_photo is split into URLs, and URL i goes to slot i and raises photoNum; two URLs
			// fill photo1 and photo2, leave photoNum at 2 and hide the logo label.
			if(StringUtil.isNotEmpty(company.optString("tb_photo"))){
				
				photos =  StringUtil.splitImageUrls(company.optString("tb_photo"));
				
				for(int i = 0 ; photos != null && i<photos.length ; i++){
					Log.e("photo", photos[i]);
					photoNum++;
					thwPhoto.setVisibility(View.GONE);
					ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), images.get(i));
					images.get(i).setVisibility(View.VISIBLE);
				}
				
			}
			
			if(StringUtil.isNotEmpty(company.optString("tb_yyzz"))){
				
				String[] yyzzPhoto =  StringUtil.splitImageUrls(company.optString("tb_yyzz"));
				// Only the first license URL is shown; yyzzNum becomes 1, after which uploadYyzz
				// refuses, but tapping the image still replaces it.
				if(yyzzPhoto != null && yyzzPhoto.length>0){
					yyzzNum++;
					Log.e("yyzz", yyzzPhoto[0]);
					ImageLoadUtil.loadImageB(URLConfig.getImagePath(yyzzPhoto[0]), iv_yyzz);
					iv_yyzz.setVisibility(View.VISIBLE);
					
				}
				
			}
						
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

	}
	
	/**
	 * The reply arrives on handler case 1 and is parsed by analysisResponse.
	 */
	private void getCompanyProp(){
		
		RequestParams params = new RequestParams();	
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("companyProp"), params, myhandler, 1);
 	}

	@Override
	public void onClick(View v) {
		// The three photo views map to slots 1 to 3 of changePhoto, while the logo label adds
		// through chooicePhoto. The license button and the license image share request 16, but
		// only the button checks for an existing license.
		switch(v.getId()){
		case R.id.go_back:
			finish();
			break;
		case R.id.et_companyType:
			fbSelectType();
			break;
		case R.id.et_Scale:
			fbSelectScaleType();
			break;
		case R.id.iv_yyzz:
			changeYyzz();
			break;
		case R.id.bt_choice:
			uploadYyzz();
			break;
		case R.id.bt_publish:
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
		case R.id.thwPhoto:
			chooicePhoto();
			break;
		}
	}
	
	/**
	 * Opens the scale list under et_Scale, sized to et_companyType's width; a pick posts case 5
	 * with the row position.
	 */
	public void fbSelectScaleType(){
		if(companyScale_type == null)
			return ;
		WindowManager.LayoutParams params=getWindow().getAttributes();
	    
		// The window is dimmed behind the popup, which sets alpha back when it closes.
		params.alpha=0.6f;
		getWindow().setAttributes(params);
		 
	    View menu =getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
	    typeList=(ListView)menu.findViewById(R.id.typeList);
	    
	    typeSelectWindow=new PopupWindowWrap(this, menu, this, myhandler, et_companyType.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
	    
	    typeSelectWindow.showAsDropDown(et_Scale, 0,15);
	    final TypeListAdapter adapter=new TypeListAdapter(this.companyScale_type,this,1);
	    typeList.setAdapter(adapter);
	    
	    typeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pick is handed to myhandler instead of being applied here, so case 5 reads
				// companyScale_type and dismisses the popup.
				Message message=new Message();
				message.what=5;
				Bundle date=new Bundle();
				date.putInt("position", position);
				message.setData(date);
				myhandler.sendMessage(message);
				
			}
	    	
	    });
	}
	
	
	/**
	 * Checks the fields in order and shows a toast for the first failure only, sending nothing in
	 * that case. The phone must also pass StringUtil.isMobileNO, the description may be empty, and
	 * the property is sent only when chosen.
	 */
	public void submit(){
		// The member id comes from the application store, not from the form.
		String tbMemberId = XiaoMianAoApplication.getStringValueByName("tmId");
		
		String tbName = this.thfName.getText().toString().trim();
		
		String tbAddress = this.et_address.getText().toString().trim();
		
		String tbContactPerson = this.thfContactPerson.getText().toString().trim();
		String tbContactPhone = this.thfContactPhone.getText().toString().trim();
		
		String tbDesp = this.thfDesp.getText().toString().trim();
		

		if(StringUtil.isEmpty(tbName)){
			ToastUtil.showShort(this, "请输入公司名称");
		}else if(et_Scale_type < 0){
			ToastUtil.showShort(this, "请选择公司规模");
		}else if(StringUtil.isEmpty(tbAddress)){
			ToastUtil.showShort(this, "请输入公司地址");
		}else if(StringUtil.isEmpty(tbContactPerson)){
			ToastUtil.showShort(this, "请输入联系人");
		}else if(StringUtil.isEmpty(tbContactPhone)){
			ToastUtil.showShort(this, "请输入联系电话");
		}else if(!StringUtil.isMobileNO(tbContactPhone)){
			ToastUtil.showShort(this, "手机号码输入错误");
		}else{
			
			RequestParams params = new RequestParams();	
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			
			params.put("tbMemberId",tbMemberId); 
			params.put("tbName",tbName); 
			params.put("tbAddress",tbAddress); 
			params.put("tbScale", String.valueOf(et_Scale_type)); 
			params.put("tbContactPerson", tbContactPerson); 
			params.put("tbContactPhone",tbContactPhone); 
			params.put("tbDesp",tbDesp); 
			if(companyType>0)
			    params.put("tbProperty", String.valueOf(companyType)); 
			
			// Each kept server photo is added with a leading comma. With photos {a, null, c} after
			// slot 2 was replaced, oldPhotoUrls is ",a,c"; with no server photos it is an empty
			// string.
			String oldUrls = "";
			
			if(photos != null){
				for(int i = 0 ; i< photos.length ; i++){
					if(photos[i] != null){
						oldUrls += ","+photos[i];
					}
				}
				
			}
			
			params.put("oldPhotoUrls", oldUrls);
			
			// A missing file throws FileNotFoundException, which only skips that part; the request
			// is still sent without it.
			if(photoFile1 != null){
				
				try {
					params.put("photo0", new File(photoFile1));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
            if(photoFile2 != null){
				
				try {
					params.put("photo1", new File(photoFile2));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
            
            if(photoFile3 != null){
				
				try {
					params.put("photo2", new File(photoFile3));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
            if(yyzzImageFile != null){
				
				try {
					params.put("tbYyzz", new File(yyzzImageFile));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// The dialog stays up until handler case 2 dismisses it.
			pd = ProgressDialog.show(UpdateCompanyDetailInfoActivity.this, "提交", "正在提交中…");
            
		    AsyncHttpClientUtil.postJson(URLConfig.getTransPath("updateCompany"), params, myhandler, 2);
		    
		}
		
	}
	
	/**
	 * Opens the gallery for a license only when none came from the server; a license picked here
	 * does not raise yyzzNum.
	 */
	private void uploadYyzz(){
		if(yyzzNum >= 1){
			ToastUtil.showShort(this, "已添加营业执照");
		}else{
			Intent intent=new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		     
		    startActivityForResult(intent, 16);
		}
	}
	/**
	 * Always opens the gallery under request 16, so the result overwrites yyzzImageFile.
	 */
	private void changeYyzz(){
	
			Intent intent=new Intent(Intent.ACTION_PICK,
			android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	     
	    startActivityForResult(intent, 16);
	}
	
	 /**
	  * Same popup flow as fbSelectScaleType but over goodTypeArray and anchored to et_companyType,
	  * with picks posted as case 3.
	  */
	 public void fbSelectType(){
		 if(goodTypeArray==null)
			 return ;
		    WindowManager.LayoutParams params=getWindow().getAttributes();
		    
			params.alpha=0.6f;
			getWindow().setAttributes(params);
			
		    View menu =getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
		    typeList=(ListView)menu.findViewById(R.id.typeList);
		    
		    typeSelectWindow=new PopupWindowWrap(this, menu, this, myhandler, et_companyType.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
		    
		    typeSelectWindow.showAsDropDown(et_companyType, 0,15);
		    final TypeListAdapter adapter=new TypeListAdapter(this.goodTypeArray,this,1);
		    typeList.setAdapter(adapter);
		    
		    typeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Message message=new Message();
					message.what=3;
					Bundle date=new Bundle();
					date.putInt("position", position);
					message.setData(date);
					myhandler.sendMessage(message);
					
				}
		    	
		    });
		    
		    
		}

	 /**
	  * Refuses once any slot is filled, so through here request 15 returns only with photoNum 0
	  * and fills slot 1.
	  */
	 private void chooicePhoto(){
			
			if(photoNum >= 1 ){
				ToastUtil.showShort(this, "已添加公司log");
				return;
			}
	     
		    Intent intent=new Intent(Intent.ACTION_PICK,
		            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		     
		    startActivityForResult(intent, 15);
		
		}
	 /**
	  * Records which slot, 1 to 3, the gallery result should replace; request 17 reads it back.
	  */
	 private void changePhoto(int i){
			
		    choicePhotoNum=i;
			
			
			Intent intent=new Intent(Intent.ACTION_PICK,
	            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	     
		    startActivityForResult(intent, 17);
		
		}
	 
	 /**
	  * getJSONArray throws when list is missing, which leaves goodTypeArray null, so the type
	  * picker stays closed.
	  */
	 protected  void analysisResponse(String response){
		 
		 
		 try {
			JSONObject data=new JSONObject(response);
			
			this.goodTypeArray=data.getJSONArray("list");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		 
	 }
	 
	 /**
	  * optJSONArray returns null for a missing or non-array list, which has the same effect on the
	  * scale picker.
	  */
	 protected  void analysisCompanySale(String response){
		 try {
				JSONObject data=new JSONObject(response);
				
				this.companyScale_type=data.optJSONArray("list");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	 }

	 /**
	  * For each request code, looks up the picked image's file path through the DATA column,
	  * compresses it with StringUtil.compressFile and decodes the result into the matching view. A
	  * result other than RESULT_OK only logs, so a cancelled pick keeps the earlier state.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     if (resultCode == RESULT_OK) {
	         if (data != null) {
	        	 if(requestCode == 15 ){
	        		 try {
	        			 	Uri originalUri = data.getData(); 
				            String[] proj = {MediaStore.Images.Media.DATA}; 
				             
				            // managedQuery ties the cursor to the activity's lifecycle, and
				            // moveToFirst must run before getString can read the row.
				            Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
				             
				            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				            
				            cursor.moveToFirst(); 
				            
				            String path = cursor.getString(column_index); 
				            
				            String newImageUrl=StringUtil.compressFile(path, photoNum);
					     	     
				     		FileInputStream fis = new FileInputStream(newImageUrl);
				     		
				     		// photoNum selects the next empty slot and is then raised, so the next
				     		// add goes to the following slot.
				     		if(photoNum == 0){
				     			 photoFile1 = newImageUrl;
				     			 this.images.get(0).setImageBitmap(BitmapFactory.decodeStream(fis));
				     			 photoNum++;
				     		}
				     		
				     		
				     		else if(photoNum == 1){
				     			 photoFile2 = newImageUrl;
				     			 this.images.get(1).setImageBitmap(BitmapFactory.decodeStream(fis));
				     			 photoNum++;
				     		}
				     		else if(photoNum == 2){
				     			 photoFile3 = newImageUrl;
				     			 this.images.get(2).setImageBitmap(BitmapFactory.decodeStream(fis));
				     			 photoNum++;
				     		}
				     		         			 
		     			 
	        		} catch (IOException e) {
	        			 Log.e("error", e.toString());
	        		}
	        	 }else if(requestCode == 16){
	        		 try { 
	        			 	Uri originalUri = data.getData(); 
				            String[] proj = {MediaStore.Images.Media.DATA}; 
				             
				            Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
				             
				            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				            
				            cursor.moveToFirst(); 
				            
				            String path = cursor.getString(column_index); 
				            
		        			// The compressed path replaces any earlier license pick and is what
		        			// submit uploads.
		        			String newImageUrl=StringUtil.compressFile(path, 6);
		        			yyzzImageFile = newImageUrl;
		        			FileInputStream fis = new FileInputStream(newImageUrl);
		        			this.iv_yyzz.setImageBitmap(BitmapFactory.decodeStream(fis));
		        			iv_yyzz.setVisibility(View.VISIBLE);
		         			 
		     			 
	        		} catch (IOException e) {
	        			 Log.e("error", e.toString());
	        		}
	        	 }else if(requestCode == 17){
	        		 try {
	        			 		
	        			 	Uri originalUri = data.getData(); 
				            String[] proj = {MediaStore.Images.Media.DATA}; 
				             
				            Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
				             
				            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				            
				            cursor.moveToFirst(); 
				            
				            String path = cursor.getString(column_index); 
	        			 
				            
				     		String newImageUrl=StringUtil.compressFile(path, choicePhotoNum);
					     	     
				     		FileInputStream fis = new FileInputStream(newImageUrl);
				     		
				     		// choicePhotoNum n maps to images index n-1 and to photoFilen; for
				     		// example, 2 updates photo2 and photoFile2. photoNum is left unchanged
				     		// here.
				     		if(choicePhotoNum == 1){
				     			 this.images.get(0).setImageBitmap(BitmapFactory.decodeStream(fis));
				     			 photoFile1 = newImageUrl;
				     		}
				     		if(choicePhotoNum == 2){
				     			 this.images.get(1).setImageBitmap(BitmapFactory.decodeStream(fis));
				     			 photoFile2 = newImageUrl;
				     		}
				     		if(choicePhotoNum == 3){
				     			 this.images.get(2).setImageBitmap(BitmapFactory.decodeStream(fis));
				     			 photoFile3 = newImageUrl;
				     		}
				     		
				     		// the replaced server photo is no longer sent as an old URL
				     		if(photos != null && choicePhotoNum-1 < photos.length && photos[choicePhotoNum-1] != null){
				     			photos[choicePhotoNum-1] = null;
				     		}
			     		
				         
	        		} catch (IOException e) {
	        			 Log.e("error", e.toString());
	        		}
	        	 }
	         }
	     } else {
	         Log.e("error", "ActivityResult resultCode error");
	     }
	 }
	
}
