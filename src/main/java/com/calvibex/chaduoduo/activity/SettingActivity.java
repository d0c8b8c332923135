/*
 * Runs the settings screen: going back, opening about, opening feedback only while a "tmId" value
 * is stored, logging out, and an in-app update. Tapping rl_update dims the window and shows a
 * popup, and its "update now" button posts the installed versionCode to "checkVersion". The reply
 * comes back through the handler to analysisResult, which may build a DownloadManager request and
 * enqueue a download to a fixed file in the public Downloads folder. The receiver registered in
 * onResume then calls startUpdate, which opens the system installer only for an archive whose
 * package name and signatures match this app. popuWindow is created in initData, and onResume and
 * the click paths rely on it already existing.
 */
package com.calvibex.chaduoduo.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageView go_back;
	private RelativeLayout rl_aboutUs;
	private RelativeLayout rl_update;
	private RelativeLayout rl_yjfk;
	
	private Button bt_out;
	
	private View view;
	private PopupWindow popuWindow;
	public DownloadManager downloadManager;
    public DownloadManager.Request request;
    private CompleteReceiver completeReceiver;

	/**
	 * Replies from AsyncHttpClientUtil.postJson arrive here, and what 1 is the tag isNeedUpdateApp
	 * passes, so only the version check reply is parsed and other tags are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				analysisResult(msg);
				break;
			}
		}

	};

	@Override
	public int getLayout() {
		return R.layout.activity_setting;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		rl_aboutUs = (RelativeLayout) findViewById(R.id.rl_aboutUs);
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
		rl_yjfk = (RelativeLayout) findViewById(R.id.rl_yjfk);
		bt_out = (Button) findViewById(R.id.bt_out);
		view = findViewById(R.id.view);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		rl_aboutUs.setOnClickListener(this);
		rl_update.setOnClickListener(this);
		rl_yjfk.setOnClickListener(this);
		bt_out.setOnClickListener(this);
		
	}

	@Override
	public void initData() {
		
		init_popuwindow();
		downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
	}

	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.rl_aboutUs:
			intent = new Intent(SettingActivity.this, AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_update:
			to_updateApp();
			break;

		case R.id.rl_yjfk:
			// do_exit stores null under "tmId", so a null value is treated as logged out and only
			// a toast is shown.
			if (XiaoMianAoApplication.getStringValueByName("tmId")==null) {
				ToastUtil.showShort(SettingActivity.this, "请登录");
			}else {
				intent = new Intent(SettingActivity.this, FeedBackActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.bt_out:
			do_exit();
			break;
		// update_later and update_now live in the popup view and reach this switch because
		// init_popuwindow registers this activity as their click listener.
		case R.id.update_later:
			closePopuwindow();
			break;
		case R.id.update_now:
			isNeedUpdateApp();
			break;
		}

	}
	
	/**
	 * Clears the four stored account values to null before finishing, so screens that test "tmId"
	 * for null then see the user as logged out.
	 */
	private void do_exit() {
		XiaoMianAoApplication.setStringValue("tmId", null);
		XiaoMianAoApplication.setStringValue("tmImage", null);
		XiaoMianAoApplication.setStringValue("tmName", null);
		XiaoMianAoApplication.setStringValue("accountFX", null);
		
		//关闭信鸽推送
		XGPushManager.registerPush(getApplicationContext(), "*");
		
		finish();

	}

	/**
	 * The popup is closed and the dim undone before the request goes out; the versionCode is sent
	 * as text, e.g. 12 becomes "12", and if the package lookup fails no request is sent at all.
	 */
	private void isNeedUpdateApp() {
		closePopuwindow();
		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);

			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("versionId", String.valueOf(info.versionCode));

			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkVersion"),
					params, handler, 1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void init_popuwindow() {
		View updateView = getLayoutInflater().inflate(
				R.layout.layout_updateapp, null);
		WindowManager w = getWindowManager();
		@SuppressWarnings("deprecation")
		int windowHeight = w.getDefaultDisplay().getHeight();
		@SuppressWarnings("deprecation")
		int windowWidth = w.getDefaultDisplay().getWidth();

		// The popup is sized from the screen, e.g. 1080x1920 gives 1080*3/4 = 810 wide and
		// 1920*2/5 = 768 high.
		popuWindow = new PopupWindow(updateView, windowWidth * 3 / 4,
				windowHeight * 2 / 5);

		popuWindow.setOutsideTouchable(false);
		popuWindow.setFocusable(true);

		Button update_later = (Button) updateView
				.findViewById(R.id.update_later);
		Button update_now = (Button) updateView.findViewById(R.id.update_now);

		update_later.setOnClickListener(this);
		update_now.setOnClickListener(this);

	}
	
	private void to_updateApp() {
		// Dims the window to 0.6 alpha while the popup shows; closePopuwindow restores 1f, and
		// every path that hides the popup goes through it so the screen does not stay dim.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		popuWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	private void closePopuwindow() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
		popuWindow.dismiss();
	}

	@SuppressLint("NewApi") private void analysisResult(Message msg) {
		JSONObject json;
		try {
			// The reply body is read from the "response" key; only code 103 starts a download, and
			// any other value, including 0 when "code" is absent, shows the already-latest toast.
			json = new JSONObject(msg.getData().getString("response"));
			int code = json.optInt("code");
			if (code == 103) {
				String updateUrl = json.optString("url");
				
				// The request is kept in a field because downloadNewApp reads it, so it must be
				// assigned before that call.
				request = new DownloadManager.Request(Uri.parse(updateUrl));
				
				downloadNewApp();
				
			} else {
				ToastUtil.showShort(SettingActivity.this ,"当前已为最新版本，无需更新");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi") @TargetApi(9) private void downloadNewApp() {
		// 删除旧的安装包后重新下载
		File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/xiaomianao.apk"); 
		if(f.isFile()){
			f.delete();
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "xiaomianao.apk"); // a public folder must be a standard one since Android 10
	    downloadManager.enqueue(request);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// A popup left open when the screen paused is closed on return, which also restores full
		// alpha.
		if (popuWindow.isShowing()) {
			closePopuwindow();
		}
		
		// One receiver for the screen's life, registered on the first resume and released at
		// destroy; it reacts to any finished download.
		if (completeReceiver == null) {
		completeReceiver = new CompleteReceiver();
        /** register download success broadcast **/
        registerReceiver(completeReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only after a first onResume, so it is unregistered only when it was
		// registered.
		if (completeReceiver != null) {
			unregisterReceiver(completeReceiver);
		}
	}
	
	
	/**
	 * 当下载成功后，使用系统程序安装下载的程序
	 */
	public void startUpdate() {
		// The installer is opened only when isSignedLikeThisApp accepts the file at this fixed
		// path.
		File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/xiaomianao.apk");
		String fileName = "xiaomianao.apk";
		if (fileName.endsWith("ao.apk") && isSignedLikeThisApp(f)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	/**
	 * Returns true only when the file parses as an archive with at least one signature, declares
	 * this app's package name, and its signature array equals the installed one element by
	 * element; a missing or unreadable file gives a null archive and false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Whether anything installs after a completion broadcast is left to the file checks in
            // startUpdate.
            startUpdate();
        }

    }
}
