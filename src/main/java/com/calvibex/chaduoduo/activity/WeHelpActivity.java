/*
 * A hub screen with a back button, a login-gated publish button, a dismissible tip banner and five
 * category entries. Categories 1, 2 and 4 open WeHelpChildListActivity, and 3 and 5 open
 * WeHelpChildLayoutActivity, each passing its number as the int extra "type". Hiding the tip only
 * changes view visibility, so a new instance of the activity shows it again.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.util.ToastUtil;

public class WeHelpActivity extends BaseActivity implements View.OnClickListener{
    private ImageView go_back;
    
    /** 发布 */
	private ImageView publish;
	
	private ImageView icon_cancel;
	private RelativeLayout relative_tip;

	private TextView tv_lsg;
	private TextView tv_shxx;
	private TextView tv_estj;
	private TextView tv_cfcz;
	private TextView tv_jjpt; 
	@Override
	public int getLayout() {
		return R.layout.activity_wehelp;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		
		/** 发布 */
		publish = (ImageView) findViewById(R.id.publish);
		
		icon_cancel = (ImageView) findViewById(R.id.icon_cancel);
		tv_lsg = (TextView) findViewById(R.id.tv_lsg);
		tv_shxx = (TextView) findViewById(R.id.tv_shxx);
		tv_estj = (TextView) findViewById(R.id.tv_estj);
		tv_cfcz = (TextView) findViewById(R.id.tv_cfcz);
		tv_jjpt = (TextView) findViewById(R.id.tv_jjpt);
		
		relative_tip = (RelativeLayout) findViewById(R.id.relative_tip);
		
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		
		/** 发布 */
		publish.setOnClickListener(this);
		
		icon_cancel.setOnClickListener(this);
		tv_lsg.setOnClickListener(this);
		tv_shxx.setOnClickListener(this);
		tv_estj.setOnClickListener(this);
		tv_cfcz.setOnClickListener(this);
		tv_jjpt.setOnClickListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		 case R.id.publish:{
            
        	// A null "tmId" means logged out, so the publish menu opens only for a stored member.
        	if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
				ToastUtil.showShort(this, "请登录");
			} else {
			Intent intent = new Intent(this, PublishMenuActivity.class);
			startActivity(intent);
			}
        }
            break;
            
		case R.id.icon_cancel:
			// The banner stays hidden only while this instance lives, because nothing records the
			// choice.
			relative_tip.setVisibility(View.GONE);
			break;
		//楼上购
		case R.id.tv_lsg:
			go_childList(1);
			break;
		case R.id.tv_shxx:
			go_childList(2);
			break;
		//二手特价
		case R.id.tv_estj:
			go_childLayout(3);
			break;
		case R.id.tv_cfcz:
			go_childList(4);
			break;
		//集结拍团
		case R.id.tv_jjpt:
			go_childLayout(5);
			break;
		}
	}
	/**
	 * Starts the list screen with the category number in the extra "type", e.g. tv_shxx passes 2.
	 */
	public void go_childList(int type){
		Intent intent=new Intent(this,WeHelpChildListActivity.class);
		Bundle bundle=new Bundle();
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * Like go_childList but opens the layout screen, used for categories 3 and 5.
	 */
	public void go_childLayout(int type){
		Intent intent=new Intent(this,WeHelpChildLayoutActivity.class);
		Bundle bundle=new Bundle();
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
