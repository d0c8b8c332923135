/*
 * Home screen: six feature entries and a nearby-work entry open other screens or show a notice,
 * and a location helper is given the city and stress views. initData requests the ad list, and
 * setViewPagerHandler parses its "list" array and passes it to setViewPage. setViewPage builds one
 * dot and one image per entry, gives the images to the pager and starts the timer thread. That
 * thread posts to handler every 5 seconds, and handler advances the pager one page; onPageSelected
 * keeps the highlighted dot in step. onDestroy clears flage to end the timer and stops the
 * location helper.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.MyViewPageAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.BaiduLocationClientUtil;
import com.calvibex.chaduoduo.util.ExitTool;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private TextView tv_zgz;
	private TextView tv_qsf;
	private TextView tv_lsh;
	private TextView tv_hyzx;
	private TextView tv_djb;
	private TextView tv_jqqd;
	private ViewPager viewPager;
	private ViewGroup group;
	private MyViewPageAdapter myadapter;
	private ImageView[] mImageViews;
	private ImageView[] tips;
	private TextView city;
	private TextView stress;
	private ImageView nearby_icon;
	private TextView nearby_work;
	private BaiduLocationClientUtil baiduLocation;

	@Override
	public int getLayout() {
		return R.layout.activity_home;
	}

	@Override
	public void initUI() {
		tv_zgz = (TextView) findViewById(R.id.tv_zgz);
		tv_qsf = (TextView) findViewById(R.id.tv_qsf);
		tv_lsh = (TextView) findViewById(R.id.tv_lsh);
		tv_hyzx = (TextView) findViewById(R.id.tv_hyzx);
		tv_djb = (TextView) findViewById(R.id.tv_djb);
		tv_jqqd = (TextView) findViewById(R.id.tv_jqqd);
		group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		city=(TextView)findViewById(R.id.city);
		stress=(TextView)findViewById(R.id.stress);
		nearby_icon=(ImageView)findViewById(R.id.nearby_icon);
		nearby_work=(TextView)findViewById(R.id.nearby_work);
	}

	@Override
	public void initAction() {
		tv_zgz.setOnClickListener(myClickListener);
		tv_qsf.setOnClickListener(myClickListener);
		tv_lsh.setOnClickListener(myClickListener);
		tv_hyzx.setOnClickListener(myClickListener);
		tv_djb.setOnClickListener(myClickListener);
		tv_jqqd.setOnClickListener(myClickListener);
		nearby_work.setOnClickListener(myClickListener);
		// The helper receives the city and stress text views and the application context;
		// onDestroy stops it.
		baiduLocation=new BaiduLocationClientUtil(city, stress,getApplicationContext());
	}

	@Override
	public void initData() {
		// 轮播图
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tacCataId", String.valueOf(1));
		// The reply reaches setViewPagerHandler as a message with what set to 1.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("adList"),				
				params, setViewPagerHandler, 1);
		
	}

	
	/**
	 * Every 5 seconds this moves the banner forward one page. Once onDestroy clears flage it ends
	 * after the current sleep, without a further step.
	 */
	Thread  myImageSplash =new Thread(new Runnable() {
		@Override
		public void run() {
			while(flage){
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (flage) handler.sendEmptyMessage(0);
			}
		}
	});
	
	/**
	 * Written on the main thread and read by the timer thread.
	 */
	private volatile boolean flage=true;
	/**
	 * Created with the activity, so it runs on the main thread. The timer thread cannot move the
	 * ViewPager itself, so it posts here, and each message moves the pager forward exactly one
	 * page.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
		}
	};
	
	/**
	 * Bad JSON or a missing "list" array is printed and skipped. In that case no banner is built
	 * and the timer thread is never started.
	 */
	private Handler setViewPagerHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("response");
			JSONArray jsonArray;
			try {
				jsonArray = new JSONObject(result).getJSONArray("list");
				setViewPage(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A single listener serves seven views and switches on the view id; tv_jqqd only shows a short
	 * toast.
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.nearby_work:
				Intent intent=new Intent(HomeActivity.this, NearbyWorkActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_zgz:// 找工作
				Intent intent1 = new Intent(HomeActivity.this,
						FindJobActivity.class);
				startActivity(intent1);
				break;
			case R.id.tv_qsf:
				ask_sf();
				break;
			case R.id.tv_lsh:// 了解实惠
				Intent intent4 = new Intent(HomeActivity.this,
						GetSubstantialActivity.class);
				startActivity(intent4);
				break;
			case R.id.tv_hyzx://行业资讯
				Intent intent5 = new Intent(HomeActivity.this,
						IndustryNewsActivity.class);
				startActivity(intent5);
				break;
			case R.id.tv_djb:// 等价币
				Intent intent6 = new Intent(HomeActivity.this,
						WeHelpActivity.class);
				startActivity(intent6);
				break;
			case R.id.tv_jqqd://机器清单
				ToastUtil.showShort(HomeActivity.this, "敬请期待");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	@Override
	public void onPageSelected(int position) {
		// Pages keep counting up, so the position is reduced modulo the number of images to pick a
		// dot. For example, with 3 images, page 301 selects dot 2.
		setImageBackground(position % mImageViews.length);

	}

	// 显示小圆点
	private void setImageBackground(int selectItems) {

		// Exactly one dot, the one at selectItems, gets acle1; every other dot gets acle.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.acle1);
			} else {
				tips[i].setBackgroundResource(R.drawable.acle);
			}
		}
	}
	/**
	 * Builds one dot per entry, with the first one selected, and then one image per entry, so tips
	 * and mImageViews have the same length and the modulo in onPageSelected also fits tips.
	 */
	public void setViewPage(JSONArray jsonArray){
		try {
					
				// 存放小圆点
				tips = new ImageView[jsonArray.length()];
				for (int i = 0; i < tips.length; i++) {
					// 存放小圆点
					ImageView imageView = new ImageView(HomeActivity.this);
					imageView.setLayoutParams(new FrameLayout.LayoutParams(10,10));
					tips[i] = imageView;
					if (i == 0) {
						tips[i].setBackgroundResource(R.drawable.acle1);
					} else {
						tips[i].setBackgroundResource(R.drawable.acle);
					}

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
					layoutParams.leftMargin = 5;
					layoutParams.rightMargin = 5;
					layoutParams.bottomMargin=10;
					group.addView(imageView, layoutParams);
				}
				mImageViews = new ImageView[jsonArray.length()];
				for (int i = 0; i < mImageViews.length; i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					ImageView imageView = new ImageView(HomeActivity.this);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					mImageViews[i] = imageView;
					// The image URL is WEB_ROOT followed by the entry's tacPhoneImage. An entry
					// without that field throws JSONException here, before the adapter is set, and
					// the timer is never started.
					ImageLoadUtil.loadImage(URLConfig.WEB_ROOT+jsonObject.get("tacPhoneImage").toString(), imageView);
				}
				myadapter = new MyViewPageAdapter(mImageViews);
				viewPager.setAdapter(myadapter);			
				viewPager.setOnPageChangeListener(this);
				viewPager.setCurrentItem(mImageViews.length * 300);
				// The pager ends at a multiple of the image count, so the first shown page maps to
				// image 0 and dot 0, which is already selected. For example, 4 images give page
				// 400, and 400 % 4 = 0.
				viewPager.setCurrentItem(mImageViews.length * 100);
				// A Java Thread can be started only once, so a second call to setViewPage on the
				// same activity would throw IllegalThreadStateException here.
				myImageSplash.start();//5秒换一张
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets the timer thread exit after its current sleep.
		flage=false;
		baiduLocation.stop();
	}
	
	
	/**
	 * Opens PerfectCompanyInfoActivity only when a tmId is stored; otherwise it shows the "请登录"
	 * toast and stays on this screen.
	 */
	protected void ask_sf() {
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(HomeActivity.this, "请登录");

		} else {
			Intent intent = new Intent(HomeActivity.this,
					PerfectCompanyInfoActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Back goes to ExitTool.exit instead of super.onKeyDown, so the activity's default back
		// handling does not start here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitTool.exit(HomeActivity.this);
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
