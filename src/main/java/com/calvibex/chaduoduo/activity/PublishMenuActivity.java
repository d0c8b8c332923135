/*
 * Menu for picking which kind of information to publish. It uses the activity_wehelp layout, and
 * initData hides the publish icon and tip row, shows the "my publish" text and sets the title.
 * Each type label opens its own publish screen with no extras. The "my publish" text opens
 * MyPublishActivity with ptype 1.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.util.ToastUtil;

/**我的发布菜单选择*/
public class PublishMenuActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * publish and relative_tip come from the layout and are hidden in initData. Only go_back,
	 * mypublish and the five type labels get listeners.
	 */
	private ImageView go_back,publish;
	private TextView mypublish;
	private TextView title;
	private RelativeLayout relative_tip;
	private TextView tv_lsg; //临时工
	private TextView tv_shxx; //送货信息
	private TextView tv_estj; //二手交易
	private TextView tv_cfcz; //厂房出租
	private TextView tv_jjpt; //家居配套
	@Override
	public int getLayout() {	
		return R.layout.activity_wehelp;	
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		publish = (ImageView) findViewById(R.id.publish);
		mypublish = (TextView) findViewById(R.id.mypublish);
		title = (TextView) findViewById(R.id.title);
		tv_lsg = (TextView) findViewById(R.id.tv_lsg);
		tv_shxx = (TextView) findViewById(R.id.tv_shxx);
		tv_estj= (TextView) findViewById(R.id.tv_estj);
		tv_cfcz = (TextView) findViewById(R.id.tv_cfcz);
		tv_jjpt = (TextView) findViewById(R.id.tv_jjpt);
		
		relative_tip = (RelativeLayout) findViewById(R.id.relative_tip);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		mypublish.setOnClickListener(this);
		tv_lsg.setOnClickListener(this);
		tv_shxx.setOnClickListener(this);
		tv_estj.setOnClickListener(this);
		tv_cfcz.setOnClickListener(this);
		tv_jjpt.setOnClickListener(this);
		
	}

	@Override
	public void initData() {
		// Relies on initUI having found these views first.
		publish.setVisibility(View.GONE);
		relative_tip.setVisibility(View.GONE);
		mypublish.setVisibility(View.VISIBLE);
		title.setText("选择发布类型");
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.publish:
			ToastUtil.showShort(this, "发布新信息");
			break;
		case R.id.mypublish:

			Intent intent2= new Intent(this, MyPublishActivity.class);
			Bundle b2= new Bundle();
			// The list screen gets the type through the Bundle key "ptype"; this menu only ever
			// sends 1.
			b2.putInt("ptype", 1);
			intent2.putExtras(b2);
			startActivity(intent2);
			break;
		// Each publish-type case opens its screen and leaves this menu on the back stack, so
		// pressing back returns here.
		case R.id.tv_lsg: //临时工
			Intent intent= new Intent(this,TemporaryPublishActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_shxx: //送货信息
			Intent intent1= new Intent(this,DeliveryPublishActivity.class);
			startActivity(intent1);
			break;
		case R.id.tv_estj: //二手交易
			Intent intent3= new Intent(this,SecondHandPublishActivity.class);
			startActivity(intent3);
			break;
		case R.id.tv_cfcz://厂房出租
			Intent intent4= new Intent(this,RoomRentPublishActivity.class);
			startActivity(intent4);
			break;
		case R.id.tv_jjpt://家居配套
			Intent intent5= new Intent(this,FurnishPublishActivity.class);
			startActivity(intent5);
			break;

		default:
			break;
		}
	}

}
