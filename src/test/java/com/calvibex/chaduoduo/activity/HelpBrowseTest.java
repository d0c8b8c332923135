/*
 * Robolectric tests that browse the five kinds of help posts. Each test opens a kind from the help
 * menu, waits for the screen's first page, and checks rows and detail screens against the posts in
 * the test server's store. The static helpers here (openKind, start, posts, rows, firstPage, text)
 * are shared with the publish tests. They find a screen's list or grid, unwrap its adapter and
 * wait for a reload by noticing a new adapter object. Paging and pull-down are driven by calling
 * the pull-to-refresh view's own listener through reflection. Every wait goes through
 * TestServer.idleUntil, whose result is asserted true.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.adapter.WeHelpGridItemAdapter;
import com.calvibex.chaduoduo.adapter.WeHelpListItemAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

/** Issue 9: the five kinds of help posts, listed with their filters and pages, and each detail screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpBrowseTest {
	private StubServer server;

	@Before
	public void setUp() {
		// Runs before every test so each starts with a working server; tests that call
		// TestServer.down() call TestServer.get() again later to make replies succeed once more.
		server = TestServer.get();
		// With no tmId the app treats the user as logged out; photoAndDial depends on this for its
		// first tap.
		XiaoMianAoApplication.setStringValue("tmId", null);
		// Each toast assertion reads the latest toast, so toasts left by an earlier test must not
		// count.
		ShadowToast.reset();
	}

	// ---- the path from the help menu

	/** Taps a kind on the help menu and returns the list or grid screen it starts. */
	static Activity openKind(int viewId) throws Exception {
		// setupActivity takes the menu through create, start and resume, so its click listeners
		// are in place before the tap.
		WeHelpActivity menu = Robolectric.setupActivity(WeHelpActivity.class);
		menu.findViewById(viewId).performClick();
		// The tap only records an intent; start builds the screen that intent names.
		return start(shadowOf(menu).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// The class is looked up by name from the intent's component, so one helper can start any
		// screen the app asks for. setup() runs the whole lifecycle, so the screen may already
		// have sent its first request when this returns.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static PullToRefreshAdapterViewBase<?> posts(Activity screen) {
		View v = screen.findViewById(R.id.help_list);
		// List kinds use help_list and grid kinds use gv_grid. The grid id is tried only when
		// help_list is absent.
		return (PullToRefreshAdapterViewBase<?>) (v != null ? v : screen.findViewById(R.id.gv_grid));
	}

	/** The rows the screen holds now (null before the first page). */
	static List<JSONObject> rows(Activity screen) {
		// A ListView with the pull-to-refresh header wraps its adapter in a HeaderViewListAdapter,
		// so it is unwrapped before the cast. Grids hand back the adapter unwrapped.
		ListAdapter a = (ListAdapter) ((AdapterView<?>) posts(screen).getRefreshableView()).getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		if (a instanceof WeHelpListItemAdapter)
			return ((WeHelpListItemAdapter) a).jsonArray;
		// The adapter's own jsonArray is returned, so changing this list changes what the adapter
		// shows; rowsBindOnTheRecycledEmptyTip depends on that.
		return a == null ? null : ((WeHelpGridItemAdapter) a).jsonArray;
	}

	static Object adapter(Activity screen) {
		// Returns the adapter as set, still wrapped if it is wrapped. Callers compare it by
		// identity to tell that a reload has happened.
		return ((AdapterView<?>) posts(screen).getRefreshableView()).getAdapter();
	}

	/** Waits for a first page newer than the adapter held before. */
	static List<JSONObject> firstPage(Activity screen, Object before) {
		// Succeeds once the screen has set a non-null adapter that is a different object from
		// before. Passing null waits for any first adapter. Screens that refilled an old adapter
		// in place would not be noticed.
		assertTrue(TestServer.idleUntil(() -> adapter(screen) != null && adapter(screen) != before));
		return rows(screen);
	}

	/** The user pulls the list up: the screen's own refresh listener asks for the next page. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void pullUp(Activity screen) throws Exception {
		// The screen's OnRefreshListener2 is kept in a private field of PullToRefreshBase. Reading
		// it lets the test call onPullUpToRefresh directly, with no touch gestures to simulate.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase view = posts(screen);
		((PullToRefreshBase.OnRefreshListener2) f.get(view)).onPullUpToRefresh(view);
	}

	/** Taps a filter header, then a choice in the popup: a view id, or a row of the category list. */
	static void choose(Activity screen, int header, int choiceId, int row) {
		// Read before the tap, so the wait at the end looks for the reload this choice causes and
		// not the one already shown.
		Object before = adapter(screen);
		screen.findViewById(header).performClick();
		// The popup is found as the latest one the application showed, which is the one the header
		// tap just opened.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// choiceId 0 means the choice is a row of the popup's typeList instead of a view id.
		if (choiceId != 0) {
			popup.findViewById(choiceId).performClick();
		} else {
			ListView list = (ListView) popup.findViewById(R.id.typeList);
			// Fails at once if the category list has not got enough rows to pick the requested
			// one.
			assertTrue(list.getAdapter().getCount() > row);
			// The row index is passed as both position and id. The view argument is null because
			// the screen's item listener is expected to use only the position.
			list.performItemClick(null, row, row);
		}
		firstPage(screen, before);
	}

	static JSONObject post(String id) {
		// Every help post is looked up in the store's "2" collection by its id.
		return TestServer.get().store().item("2", id);
	}

	static String date(JSONObject post) {
		// Formats the epoch milliseconds in addTime as a year-month-day string in the default time
		// zone, matching how the list rows and detail screens show a post's date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(post.optLong("addTime")));
	}

	/** The twName of twId in a seeded lookup table (the file the stand-in serves them from). */
	static String seedName(String table, String twId) throws Exception {
		// Reads the seed file relative to the working directory, parses it as JSON and walks the
		// named array. It returns the twName of the first row whose twId matches.
		JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getJSONArray(table);
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString("twId").equals(twId))
				return rows.getJSONObject(i).getString("twName");
		// Returns null when no row has that twId; the assertions then compare against the text
		// "null".
		return null;
	}

	private static long threeMonthsAgo() {
		// Calendar.add with MONTH keeps the time of day and, where the target month is shorter,
		// moves the day back to that month's last day.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -3);
		return c.getTimeInMillis();
	}

	/**
	 * One predicate per kind for the filter under test. It may throw because the JSONObject
	 * getters throw on missing keys.
	 */
	private interface RowCheck {
		boolean holds(JSONObject post) throws Exception;
	}

	/**
	 * Opens a kind from the menu, picks a filter that leaves more than a page, reads page 2 (the
	 * filter kept), checks every row against its post, then narrows by a category too.
	 */
	private Activity filteredTwoPages(int menuItem, String idKey, int kind, int header, int choice, int row,
			RowCheck filter, String typeField) throws Exception {
		Activity screen = openKind(menuItem);
		// Unfiltered, the first page holds exactly ten rows, which is the page size all the paging
		// checks here rely on.
		assertEquals(10, firstPage(screen, null).size());
		choose(screen, header, choice, row);
		// Copied because rows() returns the adapter's live list, which the next page may grow.
		List<JSONObject> page1 = new ArrayList<JSONObject>(rows(screen));
		assertEquals(10, page1.size());
		pullUp(screen);
		// Waits until the second page has been added, so the list holds more than the ten rows of
		// page one.
		assertTrue(TestServer.idleUntil(() -> rows(screen).size() > 10));
		Set<String> ids = new HashSet<String>();
		// Each row is checked against its own post: the kind, the filter chosen before paging, and
		// a set of ids that fails on any row shown twice.
		for (JSONObject r : rows(screen)) {
			JSONObject post = post(r.getString(idKey));
			assertEquals(kind, post.getInt("kind"));
			assertTrue(r.toString(), filter.holds(post));
			assertTrue("no row twice", ids.add(r.getString(idKey)));
		}
		// the category list (leftParameter) narrows the same list, the first filter still on
		int location = R.id.tv_location;
		// Row 1 of the tv_location category list is picked, and choose waits for the new first
		// page.
		choose(screen, location, 0, 1);
		String category = null;
		for (JSONObject r : rows(screen)) {
			JSONObject post = post(r.getString(idKey));
			// The first row's category is taken as the expected value. Every row must then share
			// it and still pass the first filter.
			if (category == null)
				category = post.getString(typeField);
			assertEquals(category, post.getString(typeField));
			assertTrue(filter.holds(post));
		}
		return screen;
	}

	/**
	 * The bound is computed again for each post, at the moment it is checked.
	 */
	private static final RowCheck WITHIN_THREE_MONTHS = post -> post.getLong("addTime") >= threeMonthsAgo();

	// ---- lists, one per kind

	@Test
	public void temporaryWorkListedWithinThreeMonthsOverTwoPages() throws Exception {
		// 三个月内 had no listener on this list (fault mended): picking it must reload with code 5
		Activity screen = filteredTwoPages(R.id.tv_lsg, "thwId", 1, R.id.tv_position, R.id.fb_three_month, 0,
				WITHIN_THREE_MONTHS, "thwTimeLong");
		// Only the temporary work screen and the second-hand screen have their title checked.
		assertEquals("临时工", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		JSONObject r = rows(screen).get(0);
		JSONObject post = post(r.getString("thwId"));
		// getView is called with a null convertView, so the row is built fresh and does not depend
		// on layout having run.
		View row = ((WeHelpListItemAdapter) ((HeaderViewListAdapter) adapter(screen)).getWrappedAdapter()).getView(0,
				null, (ListView) posts(screen).getRefreshableView());
		assertEquals(post.getString("thwName"), text(row, R.id.name));
		// The duration field holds a twId; the row shows that id's seed name in parentheses.
		assertEquals("(" + seedName("helpWorkTimes", post.getString("thwTimeLong")) + ")", text(row, R.id.dates));
		assertEquals(post.getString("thwUnitName"), text(row, R.id.companyName));
		assertEquals(seedName("helpSalaries", post.getString("thwSalary")), text(row, R.id.price));
		assertEquals(date(post), text(row, R.id.thwAddDate));
	}

	@Test
	public void deliveryListedWithinThreeMonthsOverTwoPages() throws Exception {
		// the delivery list's time menu (发送时间) lacked the 三个月内 listener too
		Activity screen = filteredTwoPages(R.id.tv_shxx, "thgId", 2, R.id.tv_position, R.id.fb_three_month, 0,
				WITHIN_THREE_MONTHS, "tghGoodsType");
		JSONObject post = post(rows(screen).get(0).getString("thgId"));
		View row = ((WeHelpListItemAdapter) ((HeaderViewListAdapter) adapter(screen)).getWrappedAdapter()).getView(0,
				null, (ListView) posts(screen).getRefreshableView());
		// cut keeps the first five characters of each address, so a seven-character start address
		// shows as its first five, then a dash, then the end address cut the same way.
		assertEquals(cut(post.getString("thgStartAddress")) + "-" + cut(post.getString("thgEndAddress")), text(row, R.id.name));
		assertEquals("运送货物：" + post.getString("tghGoodsName"), text(row, R.id.goodName));
		assertEquals("公司名称:" + post.getString("thgName"), text(row, R.id.companyName));
		assertEquals("距离" + post.getString("thgDistance") + "km", text(row, R.id.tv_distance));
	}

	@Test
	public void roomRentListedWithinThreeMonthsOverTwoPagesThenThisWeek() throws Exception {
		Activity screen = filteredTwoPages(R.id.tv_cfcz, "thrId", 4, R.id.tv_position, R.id.fb_three_month, 0,
				WITHIN_THREE_MONTHS, "thrRoomType");
		JSONObject post = post(rows(screen).get(0).getString("thrId"));
		View row = ((WeHelpListItemAdapter) ((HeaderViewListAdapter) adapter(screen)).getWrappedAdapter()).getView(0,
				null, (ListView) posts(screen).getRefreshableView());
		assertEquals(post.getString("thrTitile"), text(row, R.id.name));
		assertEquals(post.getString("thrAddress"), text(row, R.id.address));
		assertEquals(post.getString("thrPrice") + "/元/M/天", text(row, R.id.price));
		assertEquals(date(post), text(row, R.id.thrAddDate));
		// a narrower time code: within a week
		choose(screen, R.id.tv_position, R.id.fb_week, 0);
		for (JSONObject r : rows(screen))
			assertTrue(post(r.getString("thrId")).getLong("addTime") >= System.currentTimeMillis() - 7 * 86400000L);
	}

	@Test
	public void secondHandGridByPriceBandOverTwoPages() throws Exception {
		// tv_price_one is the lowest price band; the predicate expects every post in it to cost
		// under 500.
		Activity screen = filteredTwoPages(R.id.tv_estj, "thsId", 3, R.id.tv_position, R.id.tv_price_one, 0,
				post -> Double.parseDouble(post.getString("thsPrice")) < 500, "thsType");
		assertEquals("二手推荐", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		JSONObject post = post(rows(screen).get(0).getString("thsId"));
		// The grid's adapter is not wrapped, so it is cast straight to WeHelpGridItemAdapter.
		View cell = ((WeHelpGridItemAdapter) adapter(screen)).getView(0, null, (AdapterView<?>) posts(screen).getRefreshableView());
		assertEquals(post.getString("thsName"), text(cell, R.id.tv_name));
		assertEquals(post.getString("thsPrice") + "元", text(cell, R.id.left_price));
		assertEquals(post.getString("thsAddress"), text(cell, R.id.left_address));
	}

	@Test
	public void furnishingGridWithinThreeMonthsOverTwoPages() throws Exception {
		Activity screen = filteredTwoPages(R.id.tv_jjpt, "thfId", 5, R.id.tv_position, R.id.fb_three_month, 0,
				WITHIN_THREE_MONTHS, "thfType");
		JSONObject post = post(rows(screen).get(0).getString("thfId"));
		View cell = ((WeHelpGridItemAdapter) adapter(screen)).getView(0, null, (AdapterView<?>) posts(screen).getRefreshableView());
		assertEquals(post.getString("thfName"), text(cell, R.id.tv_name));
	}

	@Test
	public void filtersLeftOutWhenUnsetListEveryPostToTheLastPage() throws Exception {
		Activity screen = openKind(R.id.tv_cfcz);
		firstPage(screen, null);
		int before;
		// Keeps pulling up. Each wait ends either when rows were added or when the screen reports
		// its request finished. The loop stops after a pull that added nothing, which is the last
		// page.
		do {
			before = rows(screen).size();
			pullUp(screen);
			final int size = before;
			assertTrue(TestServer.idleUntil(() -> rows(screen).size() > size || !isLoading(screen)));
		} while (rows(screen).size() > before);
		boolean older = false;
		for (JSONObject r : rows(screen))
			older |= post(r.getString("thrId")).getLong("addTime") < threeMonthsAgo();
		assertTrue("a post older than any time window is listed", older);
		// A pull after the last page sends no request and shows the last-page toast instead.
		pullUp(screen);
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
	}

	private static boolean isLoading(Activity screen) {
		try {
			// isRequestFinish is a private field of WeHelpChildListActivity; the screen is loading
			// while it is false.
			Field f = WeHelpChildListActivity.class.getDeclaredField("isRequestFinish");
			f.setAccessible(true);
			return !f.getBoolean(screen);
		} catch (ReflectiveOperationException e) {
			// A missing field is reported as a test failure, not as a checked exception for
			// callers.
			throw new AssertionError(e);
		}
	}

	// ---- detail screens, one per kind

	/** Taps the first row: the visit is counted, and the detail screen of its kind opens with its id. */
	private Activity openFirst(Activity screen, String idKey, Class<?> detail, String kind) throws Exception {
		JSONObject post = post(rows(screen).get(0).getString(idKey));
		// Read before the tap so the wait below can check that the count grew by exactly one.
		int visits = post.optInt("visits");
		AdapterView<?> view = (AdapterView<?>) posts(screen).getRefreshableView();
		int position = view instanceof ListView ? 1 : 0; // the list's row 0 is the pull-to-refresh header
		view.performItemClick(null, position, position);
		// The detail screen is not started yet. Its intent is checked for the class, the post's id
		// and the kind's type code, and then started with start.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(detail.getName(), next.getComponent().getClassName());
		assertEquals(post.getString("id"), next.getExtras().getString("id"));
		assertEquals(kind, next.getExtras().getString("type"));
		// Polls visits on the object the store handed out, so it passes once that value equals the
		// count read before plus one.
		assertTrue("addHelpVisitor counts the visit", TestServer.idleUntil(() -> post.optInt("visits") == visits + 1));
		return start(next);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String cut(String s) {
		// Strings longer than five characters are cut to their first five; shorter ones are
		// returned as they are.
		return s.length() > 5 ? s.substring(0, 5) : s;
	}

	/** Waits for the detail, its first photo from the server, then dials after a log-in prompt. */
	private void photoAndDial(Activity detail, JSONObject post, String phone) {
		ImageView photo = (ImageView) detail.findViewById(R.id.iv_photo1);
		// The first photo is fetched from the server, so the wait lasts until its ImageView has a
		// drawable.
		assertTrue("the first photo loads", TestServer.idleUntil(() -> photo.getDrawable() != null));
		detail.findViewById(R.id.yjbh).performClick();
		// With tmId unset, the dial button shows the log-in toast and starts nothing.
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		// Setting tmId is enough for the screen to treat the user as logged in on the next tap.
		XiaoMianAoApplication.setStringValue("tmId", "1");
		detail.findViewById(R.id.yjbh).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the post's contact phone as a tel: URI.
		assertEquals("tel:" + phone, dial.getDataString());
	}

	@Test
	public void temporaryWorkDetail() throws Exception {
		Activity list = openKind(R.id.tv_lsg);
		firstPage(list, null);
		Activity d = openFirst(list, "thwId", TemporaryActivity.class, "1");
		JSONObject post = post(d.getIntent().getExtras().getString("id"));
		// The detail screen loads its post by id, so every field is compared only after the title
		// has arrived.
		assertTrue(TestServer.idleUntil(() -> text(d, R.id.tempTitle).equals(post.optString("thwName"))));
		assertEquals(seedName("helpSalaries", post.getString("thwSalary")), text(d, R.id.tempPrice));
		assertEquals(post.getString("thwUnitName"), text(d, R.id.tempHotilName));
		assertEquals("发布时间：" + date(post), text(d, R.id.tempTime));
		assertEquals(post.getString("thwAddress"), text(d, R.id.tempAddress));
		assertEquals(post.getString("thwDesp"), text(d, R.id.tv_desp));
		// The shown count includes the visit openFirst just added, because visits is read after
		// that wait.
		assertEquals("已有" + post.getInt("visits") + "人浏览", text(d, R.id.tv_viewCount));
		assertEquals("客户姓名:" + post.getString("thwConctactPerson") + "  电话:" + post.getString("thwContactPhone"),
				text(d, R.id.yjdh));
		photoAndDial(d, post, post.getString("thwContactPhone"));
	}

	@Test
	public void deliveryDetail() throws Exception {
		Activity list = openKind(R.id.tv_shxx);
		firstPage(list, null);
		Activity d = openFirst(list, "thgId", DeliveryActivity.class, "2");
		JSONObject post = post(d.getIntent().getExtras().getString("id"));
		assertTrue(TestServer.idleUntil(() -> text(d, R.id.companyName).equals(post.optString("thgName"))));
		// The delivery detail shows thgStartDate as its publish time, where the other kinds use
		// addTime.
		assertEquals("发布时间:" + post.getString("thgStartDate"), text(d, R.id.fh_time));
		assertEquals("发往地址：" + post.getString("thgStartAddress") + "-" + post.getString("thgEndAddress"), text(d, R.id.fh_address));
		assertEquals(seedName("helpCargoTypes", post.getString("tghGoodsType")), text(d, R.id.name));
		assertEquals(post.getString("tghGoodsName"), text(d, R.id.type));
		assertEquals(post.getString("thgWeight"), text(d, R.id.weight));
		assertEquals(post.getString("thgPrice") + "元", text(d, R.id.fh_price));
		assertEquals(post.getString("thgStartDate"), text(d, R.id.fh_date));
		assertEquals(post.getString("thgDesp"), text(d, R.id.companyDetail));
		photoAndDial(d, post, post.getString("thgContactPhone"));
	}

	@Test
	public void secondHandDetail() throws Exception {
		Activity grid = openKind(R.id.tv_estj);
		firstPage(grid, null);
		Activity d = openFirst(grid, "thsId", SecondHandActivity.class, "3");
		JSONObject post = post(d.getIntent().getExtras().getString("id"));
		assertTrue(TestServer.idleUntil(() -> text(d, R.id.secondName).equals(post.optString("thsName"))));
		assertEquals(post.getString("thsPrice") + "元", text(d, R.id.secondPrice));
		assertEquals(seedName("helpSecondTypes", post.getString("thsType")), text(d, R.id.secondType));
		assertEquals("发布时间:" + date(post), text(d, R.id.secondTime));
		assertEquals(post.getString("thsAddress"), text(d, R.id.secondAddress));
		assertEquals("(" + post.getString("thsOld") + ")", text(d, R.id.tv_old));
		assertEquals(post.getString("thsDesp"), text(d, R.id.tv_desp));
		assertEquals("已有" + post.getInt("visits") + "人浏览", text(d, R.id.tv_viewCount));
		photoAndDial(d, post, post.getString("thsContactPhone"));
	}

	@Test
	public void roomRentDetail() throws Exception {
		Activity list = openKind(R.id.tv_cfcz);
		firstPage(list, null);
		Activity d = openFirst(list, "thrId", RoomRentActivity.class, "4");
		JSONObject post = post(d.getIntent().getExtras().getString("id"));
		assertTrue(TestServer.idleUntil(() -> text(d, R.id.rentName).equals(post.optString("thrTitile"))));
		assertEquals("类型:(" + seedName("helpRoomTypes", post.getString("thrRoomType")) + ")", text(d, R.id.rentType));
		assertEquals(post.getString("thrPrice") + "/元/M/天", text(d, R.id.rentPrice));
		assertEquals("发布时间:" + date(post), text(d, R.id.rentTime));
		assertEquals(post.getString("thrAddress"), text(d, R.id.rentAddress));
		assertEquals(post.getString("thrDesp"), text(d, R.id.rentDescrip));
		assertEquals("已有" + post.getInt("visits") + "人浏览", text(d, R.id.tv_viewCount));
		photoAndDial(d, post, post.getString("thrContactPhone"));
	}

	@Test
	public void furnishingDetail() throws Exception {
		Activity grid = openKind(R.id.tv_jjpt);
		firstPage(grid, null);
		Activity d = openFirst(grid, "thfId", FurnishActivity.class, "5");
		JSONObject post = post(d.getIntent().getExtras().getString("id"));
		assertTrue(TestServer.idleUntil(() -> text(d, R.id.furnish_name).equals(post.optString("thfName"))));
		assertEquals(post.getString("thfCompanyName"), text(d, R.id.furnish_compName));
		assertEquals(date(post), text(d, R.id.furnish_time));
		assertEquals(post.getString("thfAddress"), text(d, R.id.furnish_address));
		assertEquals(post.getString("thfDesp"), text(d, R.id.tv_desp));
		photoAndDial(d, post, post.getString("thfContactPhone"));
	}

	// ---- failed and empty replies

	/** Starts the screen of the intent and waits until its handler has taken the reply to its request. */
	@SuppressWarnings("unchecked")
	private static Activity startAndTakeReply(Intent intent) throws Exception {
		// Resolves the class from the intent, as start does, but keeps the controller so the
		// screen can be changed before its lifecycle runs.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
		// The screen's private handler field is read from the constructed instance before setup,
		// that is, before onCreate sends the request.
		Field f = c.getDeclaredField("handler");
		f.setAccessible(true);
		Handler own = (Handler) f.get(controller.get());
		// A one-element array, so the anonymous handler can set a flag that the lambda below
		// reads.
		boolean[] taken = { false };
		// The wrapping handler runs on the main looper, passes each message to the screen's own
		// handler and only then marks the reply as taken.
		f.set(controller.get(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				own.handleMessage(msg);
				taken[0] = true;
			}
		});
		controller.setup();
		// Waits until the first reply has been fully handled, so an exception from the screen's
		// handler would fail the test here.
		assertTrue(TestServer.idleUntil(() -> taken[0]));
		return controller.get();
	}

	@Test
	public void detailOfAPostNotThereStaysOpen() throws Exception {
		// the reply to an unknown id has no "list": read as a failed reply, not a crash
		Class<?>[] screens = { TemporaryActivity.class, SecondHandActivity.class, FurnishActivity.class };
		String[] kinds = { "1", "3", "5" };
		for (int i = 0; i < screens.length; i++) {
			// Id "0" names no post, so the server answers without a list.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens[i]).putExtra("id", "0")
					.putExtra("type", kinds[i]);
			// After handling the empty reply the screen must not be finishing.
			assertFalse(startAndTakeReply(intent).isFinishing());
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void pullingUpAfterAFailedFirstPageLoadsTheFirstPage() throws Exception {
		// One grid kind and one list kind, each opened while the server is down, so its first page
		// fails.
		for (int kind : new int[] { R.id.tv_jjpt, R.id.tv_cfcz }) {
			TestServer.down();
			Activity screen = openKind(kind);
			// a pull-down that fails as well ends its spinner, so the list can be pulled again
			PullToRefreshBase<?> view = posts(screen);
			view.setRefreshing(false); // the state a released pull-down leaves, then its listener
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener2) f.get(view)).onPullDownToRefresh(view);
			// Waits until the failed pull-down has ended its refreshing state.
			assertTrue(TestServer.idleUntil(() -> !posts(screen).isRefreshing()));
			// Brings the server back, so the next request succeeds.
			TestServer.get();
			pullUp(screen);
			// The first pull-up after a failed first page must bring ten rows, as a first page
			// does, and not an empty later page.
			assertEquals(10, firstPage(screen, null).size());
		}
	}

	@Test
	public void rowsBindOnTheRecycledEmptyTip() throws Exception {
		// the empty tip a list showed comes back as the first row's convertView once rows arrive
		for (int kind : new int[] { R.id.tv_cfcz, R.id.tv_jjpt }) {
			Activity screen = openKind(kind);
			List<JSONObject> rows = firstPage(screen, null);
			// A copy, because clearing rows below empties the adapter's own list.
			List<JSONObject> kept = new ArrayList<JSONObject>(rows);
			Object a = adapter(screen);
			// Room rent is a list, wrapped with its header; furnishing is a grid, unwrapped.
			ListAdapter inner = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : (ListAdapter) a;
			ViewGroup parent = (ViewGroup) posts(screen).getRefreshableView();
			rows.clear();
			// With the list emptied, position 0 gives the empty tip view.
			View tip = inner.getView(0, null, parent);
			rows.addAll(kept);
			// The tip is handed back as convertView once the rows are back. The adapter must build
			// or bind a proper row, and the title check proves which.
			View row = inner.getView(0, tip, parent);
			if (kind == R.id.tv_cfcz)
				assertEquals(kept.get(0).getString("thrTitile"), text(row, R.id.name));
			else
				assertEquals(kept.get(0).getString("thfName"), text(row, R.id.tv_name));
		}
	}
}
