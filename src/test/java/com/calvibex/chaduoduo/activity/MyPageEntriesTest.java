/*
 * Checks the entries on my page and on the settings screen under Robolectric: the QR code picture,
 * the about-us text, the download receiver's life cycle, logout, feedback, the version check and
 * sharing. openMyPage builds my page from the intent held by MainActivity's "usercenter" tab and
 * makes MainActivity its parent. Deeper screens are reached by clicking an entry and building the
 * activity it started, through NewsAndOffersTest.open. Login state is the "tmId" value in
 * XiaoMianAoApplication, which tests set or clear before opening a screen. Tests that need a
 * failed request call TestServer.down and then wait a fixed time, because there is no view change
 * to wait for.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** My page's entries (QR code, settings, version check, feedback, about us, share), each reached from my page's tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyPageEntriesTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** My page, built from the intent the main tabs give it. */
	static UserCenterActivity openMyPage() {
		// setupActivity runs MainActivity through create, start and resume, which fills the static
		// MainActivity.tabHost read on the next line.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost.TabSpec spec = shadowOf(MainActivity.tabHost).getSpecByTag("usercenter");
		Intent intent = shadowOf(spec).getContentAsIntent();
		UserCenterActivity me = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
		// Making main the parent mirrors the tab host hosting my page, for code that calls
		// getParent.
		shadowOf(me).setParent(main);
		return me;
	}

	private static SettingActivity openSettings() {
		return NewsAndOffersTest.open(openMyPage(), R.id.rl_setting, SettingActivity.class);
	}

	@Test
	public void qrCodeShowsThePicture() {
		EWMActivity ewm = NewsAndOffersTest.open(openMyPage(), R.id.rl_ewm, EWMActivity.class);
		ImageView qr = (ImageView) ewm.findViewById(R.id.iv_ewm);
		// The QR image loads asynchronously; the wait ends once the view shows the bitmap the
		// image loader cached for that URL.
		assertTrue(TestServer.idleUntil(() -> NewsAndOffersTest.showsPicture(qr, URLConfig.getImagePath("ewm/android.png"))));
	}

	@Test
	public void aboutUsShowsTheText() {
		AboutUsActivity about = NewsAndOffersTest.open(openSettings(), R.id.rl_aboutUs, AboutUsActivity.class);
		TextView text = (TextView) about.findViewById(R.id.tv_aboutUs);
		assertTrue(TestServer.idleUntil(() -> text.getText().toString().startsWith("本应用是面向工业园区的本地招聘与生活信息平台。")));
	}

	@Test
	public void aboutUsAnswersAFailedRequestWithoutCrashing() {
		SettingActivity setting = openSettings();
		// From here on requests fail, so opening about-us gets a failed reply instead of the text.
		TestServer.down();
		AboutUsActivity about = NewsAndOffersTest.open(setting, R.id.rl_aboutUs, AboutUsActivity.class);
		long until = System.currentTimeMillis() + 1000; // the failed reply comes meanwhile
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
		assertFalse(about.isFinishing());
	}

	@Test
	public void settingsKeepsOneDownloadReceiverAndReleasesItWhenClosed() {
		// Two pause and resume rounds must still leave exactly one receiver for the
		// download-complete broadcast, and destroying the screen must leave none.
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		settings.pause().resume().pause().resume();
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(1, shadowOf(app).getReceiversForIntent(done).size());
		settings.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(done).size());
	}

	@Test
	public void memberDetailArrivingAfterLogoutLeavesTheMemberLoggedOut() {
		XiaoMianAoApplication.setStringValue("tmId", "1");
		UserCenterActivity me = openMyPage();
		TextView balance = (TextView) me.findViewById(R.id.tv_balance);
		// Member id 1 makes my page fetch the member detail; the balance label appearing shows
		// that the first reply has arrived.
		assertTrue(TestServer.idleUntil(() -> balance.getText().toString().startsWith("账户余额")));
		Instrumentation back = ShadowInstrumentation.getInstrumentation();
		// Pausing and resuming through Instrumentation, as coming back to the screen does, puts a
		// second detail request in flight just before logout.
		back.callActivityOnPause(me);
		back.callActivityOnResume(me); // back in front: the member detail is asked for again
		me.findViewById(R.id.go_out).performClick();
		// Confirms the logout through the popup's yes button.
		shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yes).performClick();
		long until = System.currentTimeMillis() + 1000; // the reply comes meanwhile
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
		// The late detail reply must not restore the member: tmId stays null and the balance shows
		// the login prompt again.
		assertNull(XiaoMianAoApplication.getStringValueByName("tmId"));
		assertEquals("点击头像登陆", balance.getText().toString());
	}

	@Test
	public void feedbackNeedsLoginThenIsStored() throws Exception {
		XiaoMianAoApplication.setStringValue("tmId", null);
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.rl_yjfk).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		// Without a member the feedback entry only shows a toast and starts no activity.
		assertNull(shadowOf(setting).getNextStartedActivity());

		XiaoMianAoApplication.setStringValue("tmId", "1");
		FeedBackActivity feedback = NewsAndOffersTest.open(setting, R.id.rl_yjfk, FeedBackActivity.class);
		// The content is typed with surrounding spaces; the stored tfContent below has them
		// trimmed.
		type(feedback, R.id.et_content, "  希望增加夜班岗位的筛选  ");
		type(feedback, R.id.et_phone, "13912345678");
		type(feedback, R.id.et_email, "me@example.com");
		feedback.findViewById(R.id.bt_submit).performClick();
		assertTrue(TestServer.idleUntil(feedback::isFinishing));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		List<JSONObject> stored = server.store().feedback();
		// Reads the last stored feedback entry, which the test takes to be the one just submitted.
		JSONObject last = stored.get(stored.size() - 1);
		assertEquals("1", last.getString("tmId"));
		assertEquals("希望增加夜班岗位的筛选", last.getString("tfContent"));
		assertEquals("13912345678", last.getString("tfPhone"));
		assertEquals("me@example.com", last.getString("tfEmail"));
	}

	/** Asks for the version check through the settings screen's popup. */
	private SettingActivity checkVersion() {
		SettingActivity setting = openSettings();
		// The update entry shows a popup, and its update-now button starts the version request;
		// each caller waits for that request's outcome itself.
		setting.findViewById(R.id.rl_update).performClick();
		PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.update_now).performClick();
		return setting;
	}

	@Test
	public void versionCheckSaysLatestWhenInstalledBuildIsCurrent() {
		SettingActivity setting = checkVersion();
		assertTrue(TestServer.idleUntil(() -> "当前已为最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast())));
		DownloadManager downloads = (DownloadManager) setting.getSystemService(Context.DOWNLOAD_SERVICE);
		// The installed build counts as current, so only a toast appears and no download is
		// queued.
		assertEquals(0, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void versionCheckDownloadsTheNewBuildForAnOlderOne() {
		Context app = RuntimeEnvironment.getApplication();
		// Setting the installed versionCode to 0 makes the server's build newer, so the screen
		// queues exactly one download.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		SettingActivity setting = checkVersion();
		DownloadManager downloads = (DownloadManager) setting.getSystemService(Context.DOWNLOAD_SERVICE);
		assertTrue(TestServer.idleUntil(() -> shadowOf(downloads).getRequestCount() == 1));
		// setting.request is the DownloadManager request the screen built; it must point at the
		// apk under the web root.
		assertEquals(URLConfig.WEB_ROOT + "apk/app.apk", shadowOf(setting.request).getUri().toString());
	}

	@Test
	public void logoutForgetsTheMember() {
		XiaoMianAoApplication.setStringValue("tmId", "1");
		XiaoMianAoApplication.setStringValue("tmName", "张三");
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.bt_out).performClick();
		// Logging out finishes the settings screen at once and clears both stored values.
		assertTrue(setting.isFinishing());
		assertNull(XiaoMianAoApplication.getStringValueByName("tmId"));
		assertNull(XiaoMianAoApplication.getStringValueByName("tmName"));
	}

	@Test
	public void myPageSharesTheAppLink() {
		// Sharing is also tested while logged out, so it must not depend on a member.
		XiaoMianAoApplication.setStringValue("tmId", null);
		UserCenterActivity me = openMyPage();
		me.findViewById(R.id.rl_share).performClick();
		Intent chooser = shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent in EXTRA_INTENT; its text must end with the
		// app's store link.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"http://android.myapp.com/myapp/detail.htm?apkName=com.calvibex.chaduoduo"));
	}
}
