/*
 * Runs a pick-list screen that reaches nested choices by starting itself again. type is the
 * nesting level, and dateType is the list kind: job category (1, then position), salary (2), work
 * area (4: province, then city, then county) and experience (6). Top-level lists are posted
 * through AsyncHttpClientUtil and come back on handler, which uses the message code to pick a
 * parser. The parser stores the array in dates and binds an ItemSelectAdapter. A tap on a final
 * item returns its id and name with setResult, and each parent layer adds its own choice in
 * onActivityResult before passing the result up.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.ItemSelectAdapter;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe  该界面用作选择界面，有不同的分支。
 */
public class ItemSelectActivity extends BaseActivity implements View.OnClickListener {

	private ImageView go_back;
	private TextView title;
	private ListView lv_date_list;
	private ItemSelectAdapter itemSelectAdapter;
	/**
	 * Nesting level: 1 for the first screen, 2 and 3 for screens this activity starts itself; it
	 * stays -1 until initData reads the extra.
	 */
	private int type = -1;
	private int dateType = -1;
	/**
	 * Holds the rows shown, and item clicks index it by list position, so it must be the same
	 * array given to the adapter; it stays null until a response or the "date" extra fills it.
	 */
	private JSONArray dates = null;
	/**
	 * Used both as the request code for child screens and as the result code this screen returns.
	 */
	private int REQUEST_CODE = 12;
	//选择城市搞的鬼
	private int provinceId=-1;
	/**
	 * Set when a province or city row is tapped, so onActivityResult can add them to the result
	 * that comes back from the deeper screen.
	 */
	private String provinceName;
	private int cityId=-1;
	private String cityName;
	private int regionId=-1;
	private String regionName;

	@Override
	public int getLayout() {
		return R.layout.activity_item_select;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		title = (TextView) findViewById(R.id.title);
		lv_date_list = (ListView) findViewById(R.id.lv_date_list);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		// getInt yields 0 when a key is missing, which matches none of the branches below, so the
		// screen then shows no list.
		type = intent.getExtras().getInt("type");
		dateType = intent.getExtras().getInt("dateType");
		// Sets the title and starts loading before the click listener is attached.
		doAdjust(intent);
		// 设置监听事件
		lv_date_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (type == 1) {

					try {
						// The position maps straight into dates, so the adapter's row order must
						// match the array.
						final JSONObject object = dates.getJSONObject(position);
						if (dateType == 1) {
							Intent intent = new Intent(ItemSelectActivity.this,ItemSelectActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("type", 2);
							bundle.putInt("dateType", 1);
							bundle.putString("date", object.getJSONArray("children").toString());
							// An empty children array shows a toast and returns before the child
							// screen starts, even though the bundle is already filled.
							if(object.getJSONArray("children").length()<1)
							{
								ToastUtil.showShort(ItemSelectActivity.this, "没有职位可以选择");
								return;
							}
							intent.putExtras(bundle);
							startActivityForResult(intent, REQUEST_CODE);
						}
						// These are separate if statements rather than else-if, but dateType holds
						// one value, so only one of them runs.
						if (dateType == 2) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("type",2);
							bundle.putInt("twId", object.getInt("twId"));
							bundle.putString("twName",object.getString("twName"));
							intent.putExtras(bundle);
							setResult(REQUEST_CODE, intent);
							finish();						
						}
						if (dateType == 4) {
							Intent intent = new Intent(ItemSelectActivity.this,ItemSelectActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("type", 2);
							bundle.putInt("dateType", 4);
							// optInt yields 0 when "pid" is absent, so the child screen would then
							// ask for cities of province 0.
							bundle.putInt("pid", object.optInt("pid"));
							provinceId=object.optInt("pid");
							provinceName=object.optString("pname");
							intent.putExtras(bundle);
							startActivityForResult(intent, REQUEST_CODE);
						}
						// Experience rows reuse the twId and twName keys of the salary rows but
						// return type 6, so the caller can tell the two apart.
						if(dateType==6){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("type",6);
							bundle.putInt("twId", object.getInt("twId"));
							bundle.putString("twName",object.getString("twName"));
							intent.putExtras(bundle);
							setResult(REQUEST_CODE, intent);
							finish();	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (type == 2) {
					try {
						JSONObject object = dates.getJSONObject(position);
						
						// This is the second level of the job list: a position tap ends the chain
						// and returns tptId and tptName as positionId and positionName.
						if(dateType==1){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("type",1);
							bundle.putInt("positionId", object.getInt("tptId"));
							bundle.putString("positionName",object.getString("tptName"));
							intent.putExtras(bundle);
							setResult(REQUEST_CODE, intent);
							finish();
						}
						// A city tap opens the third level with the city id in the "cid" extra,
						// and keeps the id and name for onActivityResult.
						if (dateType == 4) {
							Intent intent = new Intent(ItemSelectActivity.this,ItemSelectActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("type", 3);
							bundle.putInt("dateType", 4);
							bundle.putInt("cid", object.optInt("cid"));
							cityId=object.optInt("cid");
							cityName=object.optString("cname");
							intent.putExtras(bundle);
							startActivityForResult(intent, REQUEST_CODE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (type == 3) {
					try {
						JSONObject object = dates.getJSONObject(position);
						// A county tap ends the work-area chain. The city and province are added
						// as the result passes back through the parent screens.
						if(dateType==4){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("type",4);
							bundle.putInt("regionId", object.getInt("oid"));
							bundle.putString("regionName",object.getString("oname"));
							intent.putExtras(bundle);
							setResult(REQUEST_CODE, intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Maps each (type, dateType) pair to a title and a data source. Only first-level lists and the
	 * area levels use the network; the second job level reads its rows from the "date" extra.
	 */
	private void doAdjust(Intent intent) {
		if (type == 1) {
			if (dateType == 1) {
				title.setText("选择岗位");
				gettpiPositionTypeDate();
			}
			if (dateType == 2) {
				title.setText("选择薪资水平");
				gettpiSalaryLevel();
			}
			if (dateType == 4) {
				title.setText("选择工作区域");
				getWorkAddress();
			}
			if(dateType==6){
				title.setText("选择工作经验");
				getExperience();
			}
		} else {
			if (type == 2) {
				if (dateType == 1) {
					title.setText("选择岗位");
					String djson = intent.getExtras().getString("date");
					try {
						// The string here is the children array that the parent screen serialized,
						// so no request is needed.
						dates = new JSONArray(djson);
						itemSelectAdapter = new ItemSelectAdapter(dates, 1,ItemSelectActivity.this);
						lv_date_list.setAdapter(itemSelectAdapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (dateType == 4) {
					title.setText("选择工作区域");
					int pId=intent.getExtras().getInt("pid");
					getCityIds(pId);
				}
			} else if (type == 3) {
				if(dateType==4){
					title.setText("选择工作区域");
					int cid=intent.getExtras().getInt("cid");
					getRegions(cid);
				}
			}
		}
	}
    
	private void getExperience(){
		RequestParams params=new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// The last argument is the message code that handler switches on; 7 sends the reply to
		// analysisExperience.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getExperience"), params, handler, 7);
	}
	
	private void getRegions(int cityId) {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// The city id is sent as a string form parameter; the reply comes back with code 6.
		params.put("cid", String.valueOf(cityId));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getCounty"),params, handler, 6);
	}

	private void getCityIds(int privinceId) {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("pid", String.valueOf(privinceId));
		// The reply comes back with code 5 and fills the city list.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getCity"), params, handler, 5);
	}

	private void getWorkAddress() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Code 4 routes the province list to analysisPrivance.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getProvince"), params, handler, 4);		
	}

	private void gettpiSalaryLevel() {	
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Code 2 routes the reply to analysisSalaryDate.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getSalary"), params, handler, 2);	
	}

	/**
	 * 获取岗位类别信息
	 */
	private void gettpiPositionTypeDate() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// Code 1 routes the reply to analysisPositionTypeDate.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobCategory"), params, handler, 1);	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the raw body from the message's "response" entry and takes its "list" array.
	 * getJSONArray throws when the key is missing; the exception is only printed, and the list
	 * stays unchanged.
	 */
	protected void analysisPositionTypeDate(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("response"));
			dates = json.getJSONArray("list");
			itemSelectAdapter = new ItemSelectAdapter(dates, 1,
					ItemSelectActivity.this);
			lv_date_list.setAdapter(itemSelectAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void analysisExperience(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("response"));
			dates = json.getJSONArray("list");
			// The adapter mode number matches the message code (7 here), so the adapter can pick
			// the right fields for this list.
			itemSelectAdapter = new ItemSelectAdapter(dates, 7,
					ItemSelectActivity.this);
			lv_date_list.setAdapter(itemSelectAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	protected void analysisRegion(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("response"));
			// optJSONArray returns null instead of throwing when "list" is absent, and that value
			// goes to the adapter unchanged.
			dates = json.optJSONArray("list");
			itemSelectAdapter = new ItemSelectAdapter(dates, 6,
					ItemSelectActivity.this);
			lv_date_list.setAdapter(itemSelectAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void analysisCity(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("response"));
			// The city list is built with adapter mode 5, the same as its message code.
			dates = json.optJSONArray("list");
			itemSelectAdapter = new ItemSelectAdapter(dates, 5,
					ItemSelectActivity.this);
			lv_date_list.setAdapter(itemSelectAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	protected void analysisPrivance(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("response"));
			
			// The province list is built with adapter mode 4; a later row tap reads pid and pname
			// from these objects.
			dates = json.optJSONArray("list");
			itemSelectAdapter = new ItemSelectAdapter(dates, 4,
					ItemSelectActivity.this);
			lv_date_list.setAdapter(itemSelectAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	

	protected void analysisSalaryDate(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("response"));
			dates = json.getJSONArray("list");
			// The salary list is built with adapter mode 2; a row tap reads twId and twName.
			itemSelectAdapter = new ItemSelectAdapter(dates, 2,ItemSelectActivity.this);
			lv_date_list.setAdapter(itemSelectAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity and
	 * runs the parsers on that thread. Code 3 has no case and is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisPositionTypeDate(msg);
				break;
			case 2:
				analysisSalaryDate(msg);
				break;
			case 4:
				analysisPrivance(msg);
				break;
			case 5:
				analysisCity(msg);
				break;
			case 6:
				analysisRegion(msg);
				break;
			case 7:
				analysisExperience(msg);
				break;
			default:
				break;
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择完工作区域
		super.onActivityResult(requestCode, resultCode, data);	
		// data is null when the child screen closes through go_back without setting a result, so
		// nothing is passed up in that case.
		if(requestCode==REQUEST_CODE&&data!=null){
			Bundle bundle=data.getExtras();		
			// Example: a county tap on level 3 returns regionId. Level 2 adds cityId and cityName
			// and finishes, then level 1 adds provinceId and provinceName and finishes, so the
			// first caller gets all three levels.
			if(dateType==4){
			if(type==2){		
			bundle.putInt("cityId", cityId);
			bundle.putString("cityName", cityName);
			data.putExtras(bundle);
			setResult(REQUEST_CODE, data);
			finish();
			}else if(type==1){
				bundle.putInt("provinceId", provinceId);
				bundle.putString("provinceName", provinceName);
				data.putExtras(bundle);
				setResult(REQUEST_CODE, data);
				finish();
			}
			}else{
				// For lists other than work area, such as the job position, the child's result is
				// passed up unchanged.
				setResult(REQUEST_CODE, data);
				finish();
			}
		}
	}
}
