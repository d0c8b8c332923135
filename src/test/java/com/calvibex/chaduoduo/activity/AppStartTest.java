/*
 * Drives the app's launch under Robolectric against the shared StubServer from TestServer. The
 * splash runs until it starts MainActivity, and each tab's screen is then built from the intent
 * its TabHost spec holds and parented to the main activity. The shadow geocoder resolves only the
 * test's own coordinates, which is how the home tab gets a city and street. Every controller
 * openTab builds is kept in a static list, and closeTabs destroys them after each test, which
 * stops the home tab's banner thread. Waits poll TestServer.idleUntil, and the local idleUntil
 * repeats that poll until a wall-clock deadline.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.adapter.NewsAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/**
 * The app's start as a user meets it: the splash, the main tabs, the home tab (banners, located
 * city and street, its entries, back twice), and login and logout as the messages tab and my page
 * show them. Run alone it starts the app: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.ShadowPlaceGeocoder.class)
public class AppStartTest {
	/**
	 * This is the member the login screen logs in, and whose id other tests set as tmId; the
	 * messages tab is expected to list 15 of its seeded messages as its first page.
	 */
	private static final String PHONE = "13800000020"; // seeded with 20 messages
	/**
	 * These are compared with != in the geocoder, so the simulated fix must carry exactly these
	 * values; they also come back from the app's stored strings as String.valueOf, e.g. "31.2304".
	 */
	private static final double LAT = 31.2304;
	private static final double LNG = 121.4737;

	/** The platform's geocoder, answering for the one point the test gives the device. */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Any other coordinate yields an empty list, so no place is resolved for it.
			if (latitude != LAT || longitude != LNG) {
				return Collections.emptyList();
			}
			// The assertions read back only locality and thoroughfare, as the home tab's city and
			// street fields.
			Address address = new Address(Locale.CHINA);
			address.setLocality("上海市");
			address.setThoroughfare("南京东路");
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return Collections.singletonList(address);
		}
	}

	private StubServer server;

	@Before
	public void setUp() {
		// Fetched before every test; its store maps a phone to the member id that is used as tmId.
		server = TestServer.get();
	}

	/**
	 * The found view is cast, so an id that is not a TextView throws ClassCastException and a
	 * missing id throws NullPointerException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The main tabs as WelcomActivity opens them. */
	private static MainActivity startMain() {
		// setup() takes the activity through create, start, postCreate, resume and visible, which
		// also fills MainActivity.tabHost that openTab reads.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Static because openTab is static; the list is emptied after each test so one test's tabs are
	 * never destroyed by another.
	 */
	private static final List<ActivityController<?>> tabs = new ArrayList<ActivityController<?>>();

	/** The screen of a tab ("home", "news", "usercenter"), built from the tab's own intent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> openTab(MainActivity main, String tag) {
		// MainActivity must be set up first, since the spec is looked up on its static tabHost;
		// the tab gets the very intent, extras included, that the TabHost would launch.
		Intent intent = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> tab = (ActivityController<T>) Robolectric.buildActivity(activityClass(intent), intent).setup();
		// With main as parent, finishing the tab also reaches main, which backTwiceLeavesTheApp
		// relies on.
		shadowOf(tab.get()).setParent(main);
		tabs.add(tab);
		return tab;
	}

	/** Destroys the tab screens, which stops the home tab's banner thread. */
	@After
	public void closeTabs() {
		// A tab a test has already destroyed must be removed from the list before this runs, as
		// closedHomeTabTurnsItsBannerNoFurther does, so it is not destroyed twice.
		for (ActivityController<?> tab : tabs) {
			tab.destroy();
		}
		tabs.clear();
	}

	/** The message rows the tab's list shows (its adapter), past the pull-to-refresh header. */
	private static NewsAdapter rows(NewsCenterActivity news) {
		// getRefreshableView returns the inner ListView; the pull-to-refresh header makes its
		// adapter a HeaderViewListAdapter, so the cast holds only while a header is present.
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.lv_newsList)).getRefreshableView();
		return (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** True when the list shows its one empty-view row. */
	private static boolean showsEmptyView(NewsCenterActivity news) {
		NewsAdapter rows = rows(news);
		// The row is built as a fresh view, not taken from the screen, and it is built before the
		// count is checked.
		View row = rows.getView(0, null, null);
		return rows.getCount() == 1 && row instanceof TextView
				&& "暂无数据".equals(((TextView) row).getText().toString());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The checked exception is rethrown unchecked so the helper can sit inside an
			// expression such as buildActivity's argument.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call sees only what was
		// started since the previous call, and returns null when nothing was.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void pressBack(Activity activity) {
		// Only the key-down is sent; the screens react to it, as the toast after a single call
		// shows.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startShowsSplashThenTabsWithBannersAndLocatedPlace() {
		// the device knows where it is
		Application app = RuntimeEnvironment.getApplication();
		// The permission, the location switch and the GPS provider are all set before the home tab
		// exists, so its request for updates can succeed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		final ImageView splash = (ImageView) welcome.findViewById(R.id.iv_bg);
		// The alpha is read right after setup; waiting for it to rise shows the fade is running
		// before the longer wait starts.
		final int alpha = splash.getImageAlpha();
		assertTrue(TestServer.idleUntil(() -> splash.getImageAlpha() > alpha)); // fading in
		// 33 ticks of 200 ms, then the main tabs
		assertTrue(idleUntil(welcome::isFinishing, 12000));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Built from the intent the splash started, so MainActivity gets whatever extras the
		// splash added.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		HomeActivity home = AppStartTest.<HomeActivity>openTab(main, "home").get();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		final ViewGroup dots = (ViewGroup) home.findViewById(R.id.viewGroup);
		// The adapter is set only once the banner list has come from the server.
		assertTrue(TestServer.idleUntil(() -> pager.getAdapter() != null));
		// There is one dot per banner, so three banners give three dots.
		assertEquals(3, dots.getChildCount());
		assertEquals(300, pager.getCurrentItem()); // banner 0 of 3
		// Images load after the adapter is set, so the first page's drawable is awaited
		// separately.
		assertTrue(TestServer.idleUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(here);
		// Running what the simulated fix posted to the main looper fills the place fields before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("上海市", text(home, R.id.city));
		assertEquals("南京东路", text(home, R.id.stress));
		// The located place is also kept in the application's string store, next to the
		// coordinates.
		assertEquals("上海市", XiaoMianAoApplication.getStringValueByName("city"));
		assertEquals(String.valueOf(LAT), XiaoMianAoApplication.getStringValueByName("latitude"));
		assertEquals(String.valueOf(LNG), XiaoMianAoApplication.getStringValueByName("longitude"));

		// five seconds later the next banner, with its dot
		assertTrue(idleUntil(() -> pager.getCurrentItem() == 301, 8000));
		// The current dot takes acle1 and the others take acle, so dot 1 and dot 0 swap after one
		// turn.
		assertEquals(R.drawable.acle1, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.acle, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

		// The entry labels only feed the printed summary and are not asserted.
		List<String> entries = new ArrayList<String>();
		for (int id : new int[] { R.id.tv_zgz, R.id.tv_qsf, R.id.tv_lsh, R.id.tv_hyzx, R.id.tv_djb, R.id.tv_jqqd }) {
			entries.add(text(home, id));
		}
		System.out.println("首页: " + dots.getChildCount() + " 张轮播图, 城市 " + text(home, R.id.city)
				+ ", 街道 " + text(home, R.id.stress) + ", 入口 " + entries + ", " + text(home, R.id.nearby_work));
	}

	@Test
	public void backOnTheSplashOpensNoMainScreenLater() {
		ActivityController<WelcomActivity> splash = Robolectric.buildActivity(WelcomActivity.class).setup();
		pressBack(splash.get());
		// The key-up completes the press; finishing is checked before the controller goes through
		// pause, stop and destroy.
		splash.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		// 8 s exceeds the 6.6 s fade, so any delayed start of MainActivity would have been queued
		// by the end of the wait.
		long until = System.currentTimeMillis() + 8000; // longer than the whole fade
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
		// A null here shows the splash started nothing after being closed.
		assertNull(nextStarted(splash.get()));
	}

	@Test
	public void closedHomeTabTurnsItsBannerNoFurther() throws InterruptedException {
		// a step after the close reached whatever ran next on the main looper
		ActivityController<HomeActivity> tab = openTab(startMain(), "home");
		HomeActivity home = tab.get();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		assertTrue(TestServer.idleUntil(() -> pager.getAdapter() != null)); // the banners turn
		// The tab is destroyed here and dropped from the list, so closeTabs does not destroy it a
		// second time.
		tab.destroy();
		tabs.remove(tab);
		home.myImageSplash.interrupt(); // ends its sleep now
		// This waits up to 2 s for the thread to end, so anything it posted is already queued
		// before the looper is idled.
		home.myImageSplash.join(2000);
		shadowOf(Looper.getMainLooper()).idle();
		// Still 300, banner 0: no turn happened after the close.
		assertEquals(300, pager.getCurrentItem());
	}

	@Test
	public void homeEntriesOpenTheirScreens() {
		// A null tmId counts as logged out, which makes the company entry refuse with a login
		// toast.
		XiaoMianAoApplication.setStringValue("tmId", null);
		HomeActivity home = AppStartTest.<HomeActivity>openTab(startMain(), "home").get();
		home.findViewById(R.id.tv_zgz).performClick();
		assertEquals(FindJobActivity.class.getName(), nextStarted(home));
		home.findViewById(R.id.tv_lsh).performClick();
		assertEquals(GetSubstantialActivity.class.getName(), nextStarted(home));
		home.findViewById(R.id.tv_hyzx).performClick();
		assertEquals(IndustryNewsActivity.class.getName(), nextStarted(home));
		home.findViewById(R.id.tv_djb).performClick();
		assertEquals(WeHelpActivity.class.getName(), nextStarted(home));
		home.findViewById(R.id.tv_jqqd).performClick();
		// This entry only shows a toast and starts nothing.
		assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(home));

		// the company page only for a member
		home.findViewById(R.id.tv_qsf).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(home));
		// Setting the member's id as tmId logs in without the login screen.
		XiaoMianAoApplication.setStringValue("tmId", server.store().memberByPhone(PHONE).id());
		home.findViewById(R.id.tv_qsf).performClick();
		assertEquals(PerfectCompanyInfoActivity.class.getName(), nextStarted(home));
	}

	@Test
	public void backTwiceLeavesTheApp() {
		MainActivity main = startMain();
		HomeActivity home = AppStartTest.<HomeActivity>openTab(main, "home").get();
		pressBack(home);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// a second press after more than two seconds only warns again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The reset clears the first toast, so the next assertion proves a new warning was shown.
		ShadowToast.reset();
		pressBack(home);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// Within two seconds of the previous press, this press finishes the home tab and its
		// parent.
		pressBack(home);
		assertTrue(home.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void loginAndLogoutShowOnMyPageAndMessagesTab() {
		// The test starts logged out so both tabs show their logged-out state first.
		XiaoMianAoApplication.setStringValue("tmId", null);
		MainActivity main = startMain();
		ActivityController<UserCenterActivity> meTab = openTab(main, "usercenter");
		ActivityController<NewsCenterActivity> newsTab = openTab(main, "news");
		UserCenterActivity me = meTab.get();
		final NewsCenterActivity news = newsTab.get();

		// logged out: the login prompt and the empty view
		assertEquals("点击头像登陆", text(me, R.id.tv_balance));
		assertEquals(View.GONE, me.findViewById(R.id.go_out).getVisibility());
		assertTrue(showsEmptyView(news));
		assertEquals(View.GONE, news.findViewById(R.id.cleanAll).getVisibility());
		me.findViewById(R.id.userIcon).performClick();
		// Tapping the avatar while logged out opens the login screen.
		Intent login = shadowOf(me).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// log in on the login screen my page opened
		final LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((TextView) loginScreen.findViewById(R.id.tv_phone)).setText(PHONE);
		((TextView) loginScreen.findViewById(R.id.et_pass)).setText("123456");
		loginScreen.findViewById(R.id.bt_login).performClick();
		// The login screen finishes only after the server has accepted the password.
		assertTrue(TestServer.idleUntil(loginScreen::isFinishing));

		// back on the tabs: my page shows the member, the messages tab the first page
		meTab.pause().resume();
		// The pause and resume above make my page read the member again now that tmId is set.
		final TextView name = (TextView) me.findViewById(R.id.tv_userName);
		assertTrue(TestServer.idleUntil(() -> "李明".equals(name.getText().toString())));
		// The completion must be a positive percent with no leading zero.
		assertTrue(text(me, R.id.tv_complete).matches("完成度[1-9][0-9]*%"));
		assertEquals("普通会员", text(me, R.id.tv_type_name));
		assertEquals(View.VISIBLE, me.findViewById(R.id.go_out).getVisibility());
		// While logged in, the avatar no longer opens the login screen.
		assertFalse(me.findViewById(R.id.userIcon).isClickable());
		final ImageView avatar = (ImageView) me.findViewById(R.id.userIcon);
		// This waits until the avatar is a bitmap not made from the tx placeholder, meaning the
		// member's picture has loaded.
		assertTrue(TestServer.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.tx));

		newsTab.pause().resume();
		// 15 rows is one page of the 20 seeded messages.
		assertTrue(TestServer.idleUntil(() -> rows(news).getCount() == 15));
		assertEquals(View.VISIBLE, news.findViewById(R.id.cleanAll).getVisibility());

		// log out from my page: yes in its confirm popup
		me.findViewById(R.id.go_out).performClick();
		// The confirm dialog is a PopupWindow, found as the application's latest one.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("您确定要退出吗", ((TextView) popup.findViewById(R.id.confirm_tip)).getText().toString());
		popup.findViewById(R.id.yes).performClick();
		// Confirming clears tmId at once, with no server reply awaited.
		assertNull(XiaoMianAoApplication.getStringValueByName("tmId"));
		assertEquals("点击头像登陆", text(me, R.id.tv_balance));
		assertEquals("", text(me, R.id.tv_userName));
		assertEquals(View.GONE, me.findViewById(R.id.go_out).getVisibility());
		assertTrue(me.findViewById(R.id.userIcon).isClickable());

		// Resuming the tab after logout empties its list back to the one empty-view row.
		newsTab.pause().resume();
		assertTrue(showsEmptyView(news));
		assertEquals(View.GONE, news.findViewById(R.id.cleanAll).getVisibility());
	}

	/**
	 * Each TestServer.idleUntil call is retried until the wall-clock deadline; the result is false
	 * only when no call saw the condition true before millis ran out.
	 */
	private static boolean idleUntil(TestServer.Condition condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			if (TestServer.idleUntil(condition)) {
				return true;
			}
		}
		return false;
	}
}
