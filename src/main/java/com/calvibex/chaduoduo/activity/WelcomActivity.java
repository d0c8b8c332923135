package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.calvibex.chaduoduo.R;

public class WelcomActivity extends BaseActivity implements View.OnClickListener{

	//定义布局中的控件
	private ImageView iv_bg;//背景图片
	Handler mHandler;
	
	int image_alpha = 20;
	
	volatile boolean isrung = false;

	@Override
	public int getLayout() {
		return R.layout.activity_wecome;
	}

	@Override
	public void initUI() {
		//引用布局文件中的控件
		iv_bg = (ImageView) findViewById(R.id.iv_bg);
	}

	@Override
	public void initAction() {
		
	}

	@Override
	public void initData() {
		isrung = true;
		iv_bg.setAlpha(image_alpha);
		//循环更新界面背景图片的透明度
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop keeps ticking until updateAlpha clears isrung after the alpha would
				// pass 255, or onDestroy clears it; each tick sleeps 200 ms first.
				while(isrung){
					try {
						Thread.sleep(200);
						if (isrung) updateAlpha();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		// Created after the worker thread starts; the first updateAlpha call comes 200 ms later
		// and uses this field.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				//用以更新界面背景图片透明度
				iv_bg.setAlpha(image_alpha);
				iv_bg.invalidate();//刷新界面背景图片的显示
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:	
			break;
		}
	}
	
	/**
	 * Runs on the worker thread, so the UI is touched only through mHandler. From 20 in steps of 7
	 * it reaches 251 after 33 ticks (about 6.6 s); the next tick opens MainActivity.
	 */
	public void updateAlpha(){
		if (image_alpha+7<=255) {
			image_alpha = image_alpha+7;
		}else{
			image_alpha = 0;
			isrung = false;
			Intent intent = new Intent(WelcomActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
		}
		// The message is posted even on the final tick, so the handler sets alpha 0 while
		// finishing.
		mHandler.sendMessage(mHandler.obtainMessage());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left before the fade ends: the worker stops and opens no main screen.
		isrung = false;
	}
}
