/*
 * Robolectric tests that drive the job-search screens against a seeded test server, from a
 * category's results through paging, type, date and place filters, visits, collecting, a job's
 * detail (apply, navigate, dial) and the member's own collection and application lists. Helpers
 * register and log in a member through the register screen, find started activities through
 * shadows, fire the pull-to-refresh listener by reflection, and wait for asynchronous replies with
 * TestServer.idleUntil while the main looper runs. Tests share the Store from setUp, values kept
 * in XiaoMianAoApplication (tmId, city, latitude, longitude, complete), and
 * TestServer.down()/get(), which switch whether replies succeed. Each test that registers uses its
 * own phone number.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.adapter.FindResultListAdapter;
import com.calvibex.chaduoduo.adapter.MyApplyAdapter;
import com.calvibex.chaduoduo.adapter.MyCollectionAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.Store;

/**
 * Finding work against the seeded jobs: 操作工 (tptId 101) has ten seeded positions, seven of them
 * from the last week, one 20, one 60 and one 200 days old; the results come five to a page.
 */
@RunWith(RobolectricTestRunner.class)
public class FindWorkActivitiesTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The 24L keeps the product a long, so
	 * 7 * DAY = 604,800,000 is computed without int overflow.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Store store;

	@Before
	public void setUp() {
		// The store is what the server answers from, so tests read seeded jobs from it and see
		// changes the app caused, such as a sent code or a raised viewCount.
		store = TestServer.get().store();
	}

	// ---- helpers

	private static String text(View view, int id) {
		// Throws if the id is missing (null) or names a view that is not a TextView, so a wrong id
		// fails the test loudly.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Registers phone through the register screen and logs the new member in; returns its tmId. */
	private String registerAndLogIn(String phone) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		((EditText) register.findViewById(R.id.phone)).setText(phone);
		// Asking for a code goes to the server; the button shows the "59s后重新获取" countdown after
		// that request is made, so waiting for that text comes before the code is read from the
		// store.
		register.findViewById(R.id.setVode).performClick();
		assertTrue(TestServer.idleUntil(() -> "59s后重新获取".equals(text(register.getWindow().getDecorView(), R.id.setVode))));
		((EditText) register.findViewById(R.id.vode)).setText(store.sentCode(phone, "1"));
		((EditText) register.findViewById(R.id.pass)).setText("secret1");
		// On success the register screen finishes itself, so isFinishing is the signal that the
		// member exists and memberByPhone can find it.
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(TestServer.idleUntil(register::isFinishing));
		String tmId = store.memberByPhone(phone).id();
		// Later screens read tmId from these stored values, which is what makes them act as this
		// member.
		XiaoMianAoApplication.setStringValue("tmId", tmId);
		return tmId;
	}

	private static Intent nextStarted(Activity activity, Class<?> expected) {
		// The shadow hands each started intent out once, so two calls for a single start leave the
		// second one null and fail here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs the activity up to resumed, so the requests it sends on creation are
		// already on their way when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The adapter behind a pull-to-refresh list, past its header. */
	private static ListAdapter adapter(PullToRefreshListView list) {
		ListAdapter a = list.getRefreshableView().getAdapter();
		// Pull-to-refresh lists carry a header, so getAdapter returns a HeaderViewListAdapter;
		// unwrapping it gives the app's own adapter, which the tests cast to FindResultListAdapter
		// and the like. An unwrapped adapter comes back as it is.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** What the user's drag does once released: the list's refresh listener runs. */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshListView list, boolean up) throws Exception {
		// Reads the library's private two-way listener field. If a screen registered only a
		// one-way listener this field would be null and the call would fail. Pulling up asks for
		// the next page; pulling down reloads from the first page.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
		if (up)
			listener.onPullUpToRefresh(list);
		else
			listener.onPullDownToRefresh(list);
	}

	/** Taps data row i (the list's header takes position 0). */
	private static void tapRow(PullToRefreshListView list, int i) {
		// Position and id are both shifted by one for the header, e.g. tapRow(list, 1) clicks
		// position 2, the second data row.
		list.getRefreshableView().performItemClick(null, i + 1, i + 1);
	}

	private static PopupWindow latestPopup() {
		// The latest popup created anywhere in the app, or null when none has been made. Tests use
		// the null case to show that a popup was never built.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The job categories screen, opened from the home tab, then the results of 操作工. */
	private FindResultActivity openResults() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The home tab's content intent comes from the tab host's spec, so HomeActivity is built
		// the way the tab would build it.
		Intent tab = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("home")).getContentAsIntent();
		ActivityController<HomeActivity> homeTab = Robolectric.buildActivity(HomeActivity.class, tab).setup();
		HomeActivity home = homeTab.get();
		// With main as parent, the home screen's startActivity calls are still recorded on the
		// home shadow, where nextStarted looks for them.
		shadowOf(home).setParent(main);
		home.findViewById(R.id.tv_zgz).performClick();
		FindJobActivity categories = open(FindJobActivity.class, nextStarted(home, FindJobActivity.class));
		// Destroying the home tab here stops its banner thread from running on into later waits.
		homeTab.destroy(); // ends its banner thread
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		// The categories arrive asynchronously, and the adapter is only set once they do.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter() != null));
		int row = -1;
		// Each adapter item is a JSONObject[] and slot 1 may be null, hence the check. The last
		// row whose slot 1 is 操作工 wins, and row stays -1 if none matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			JSONObject[] item = (JSONObject[]) list.getAdapter().getItem(i);
			if (item[1] != null && "操作工".equals(item[1].optString("tptName")))
				row = i;
		}
		list.performItemClick(null, row, row);
		FindResultActivity results = open(FindResultActivity.class, nextStarted(categories, FindResultActivity.class));
		// The title confirms that the category tap passed 操作工 through to the results screen.
		assertEquals("操作工", text(results.getWindow().getDecorView(), R.id.title));
		return results;
	}

	private static PullToRefreshListView resultList(Activity results) {
		return (PullToRefreshListView) results.findViewById(R.id.resultList);
	}

	/** The rows the results list holds once it holds count of them. */
	private static List<JSONObject> rows(Activity results, int count) {
		PullToRefreshListView list = resultList(results);
		// Waits for exactly count rows, e.g. 5 after the first page and 10 after one pull-up. The
		// copy keeps the returned list fixed while later pages append to jsonArray, but it holds
		// the same JSONObject instances the adapter shows.
		assertTrue("rows: " + count, TestServer.idleUntil(() -> adapter(list) instanceof FindResultListAdapter
				&& ((FindResultListAdapter) adapter(list)).jsonArray.size() == count));
		return new ArrayList<JSONObject>(((FindResultListAdapter) adapter(list)).jsonArray);
	}

	/** Lets replies still on their way arrive (the main looper runs meanwhile). */
	private static void settle() {
		// Half a second of wall time while the looper keeps running. It is used where nothing
		// visible marks the reply's arrival, such as a request that should change nothing.
		long until = System.currentTimeMillis() + 500;
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
	}

	private JSONObject job(JSONObject row) {
		// Maps a result row to its stored job through tpiId, so assertions check the server's data
		// rather than only what the row shows.
		return store.item("1", row.optString("tpiId"));
	}

	private Set<String> names(List<JSONObject> rows) {
		// A set, so repeated names collapse; ten distinct names means ten different positions.
		Set<String> names = new HashSet<String>();
		for (JSONObject row : rows)
			names.add(row.optString("tptName"));
		return names;
	}

	/** Picks a publish-date option (its view id) from the 发布时间 drop-down. */
	/** Picks a date option and waits for its first page (each first page sets the list's adapter anew). */
	private static void pickDate(FindResultActivity results, int option) {
		final ListView list = resultList(results).getRefreshableView();
		// Each first page sets a fresh adapter, so waiting for an adapter other than this one
		// ensures the filtered page has arrived and the old unfiltered rows are not read.
		final ListAdapter before = list.getAdapter();
		results.findViewById(R.id.tv_published).performClick();
		latestPopup().getContentView().findViewById(option).performClick();
		assertTrue(TestServer.idleUntil(() -> list.getAdapter() != before));
	}

	// ---- finding work

	@Test
	public void positionTypeOpensItsResultsPullUpAddsAPageAndASiblingTypeIsSearched() throws Exception {
		FindResultActivity results = openResults();
		List<JSONObject> first = rows(results, 5);
		// Pull-up requests page two; rows(results, 10) then waits until it has been appended.
		pull(resultList(results), true);
		List<JSONObject> all = rows(results, 10);
		// JSONObject does not override equals, so this checks that the first five are the very
		// same objects: the page was appended, not replaced.
		assertEquals(first, all.subList(0, 5));
		for (JSONObject row : all)
			assertEquals(101, job(row).optInt("tpiPositionType"));
		// Ten distinct names match the ten seeded 操作工 positions, so no position repeats across the
		// two pages.
		assertEquals(10, names(all).size());
		// newest first: the second page holds the older ones
		assertTrue(job(all.get(4)).optLong("addTime") >= job(all.get(5)).optLong("addTime"));
		// The toast is checked after a second pull, once the first pull's empty reply has settled.
		pull(resultList(results), true); // past the end: nothing more
		settle();
		pull(resultList(results), true);
		assertEquals("没有更多数据...", ShadowToast.getTextOfLatestToast());
		// Pulling past the end leaves the ten rows untouched.
		assertEquals(10, ((FindResultListAdapter) adapter(resultList(results))).jsonArray.size());

		// the types popup: 包装工 instead of 操作工, then yes searches again
		results.findViewById(R.id.tv_position).performClick();
		View menu = latestPopup().getContentView();
		GridView grid = (GridView) menu.findViewById(R.id.type_select);
		// Tapping cell 1 switches on 包装工 and tapping cell 0 switches off the preselected 操作工.
		// selectItem lists each selected name followed by a comma, hence "包装工,".
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("包装工,", text(menu, R.id.selectItem));
		menu.findViewById(R.id.yes).performClick();
		// The search with only type 102 returns a single row.
		JSONObject packer = rows(results, 1).get(0);
		assertEquals("成品包装工", packer.optString("tptName"));
		assertEquals(102, job(packer).optInt("tpiPositionType"));
	}

	@Test
	public void dateFilterHoldsOnLaterPages() throws Exception {
		FindResultActivity results = openResults();
		// The unfiltered first page is awaited first, so pickDate's "before" adapter is the
		// unfiltered one.
		rows(results, 5);
		pickDate(results, R.id.fb_week);
		rows(results, 5);
		pull(resultList(results), true);
		// Seven rows after a pull-up shows that page two still carried the week filter; without it
		// the list would reach ten.
		List<JSONObject> week = rows(results, 7);
		for (JSONObject row : week)
			assertTrue(row.optString("tptName"), job(row).optLong("addTime") > System.currentTimeMillis() - 7 * DAY);
	}

	@Test
	public void threeMonthOptionFiltersByNinetyDays() throws Exception {
		FindResultActivity results = openResults();
		rows(results, 5);
		pickDate(results, R.id.fb_today);
		rows(results, 1);
		// Three months gives 9 rows: the 7 from the last week plus the 20- and 60-day-old ones,
		// while the 200-day-old one is left out.
		pickDate(results, R.id.fb_three_month);
		rows(results, 5);
		pull(resultList(results), true);
		Set<String> threeMonths = names(rows(results, 9));
		assertTrue(threeMonths.contains("冲压操作工")); // 60 days old
		assertFalse(threeMonths.contains("车间操作工(长白班)")); // 200 days old
	}

	@Test
	public void placeFilterShowsTheCitysCountiesAndFiltersByTheTickedStreets() throws Exception {
		// The city is stored before the screen opens because the screen requests that city's
		// counties when it opens.
		XiaoMianAoApplication.setStringValue("city", "苏州市");
		FindResultActivity results = openResults();
		rows(results, 5);
		// The popupWindow_tip field is read by reflection because it is private; it stays null
		// until the place data has loaded.
		Field built = FindResultActivity.class.getDeclaredField("popupWindow_tip");
		built.setAccessible(true);
		assertTrue(TestServer.idleUntil(() -> {
			try {
				// The lambda cannot throw the checked IllegalAccessException, so it is rethrown as
				// an AssertionError.
				return built.get(results) != null; // counties and the first county's streets are in
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}));
		results.findViewById(R.id.tv_location).performClick();
		View place = latestPopup().getContentView();
		ViewGroup counties = (ViewGroup) place.findViewById(R.id.ll_countrylist);
		// Three counties are shown, the third being 昆山市; the street list starts with the first
		// county's streets.
		assertEquals(3, counties.getChildCount());
		assertEquals("昆山市", text(counties.getChildAt(2), R.id.tv_county));
		ListView streets = (ListView) place.findViewById(R.id.lv_regionlist);
		assertEquals("浒墅关开发区", text(streets.getAdapter().getView(0, null, streets), R.id.tv_region));

		counties.getChildAt(2).performClick();
		// Clicking a county loads its streets asynchronously, so the wait is for both the new
		// count and the new first street.
		assertTrue(TestServer.idleUntil(() -> streets.getAdapter().getCount() == 3
				&& "昆山开发区".equals(text(streets.getAdapter().getView(0, null, streets), R.id.tv_region))));
		// This plain ListView has no header, so position 1 is the second street.
		streets.performItemClick(null, 1, 1); // 花桥经济开发区
		// Runs the main looper so the posted update of the "已选择:" label happens before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("已选择:花桥经济开发区", text(place, R.id.tv_selectRegionNames));
		place.findViewById(R.id.bt_sure).performClick();
		List<JSONObject> inHuaqiao = rows(results, 3);
		assertEquals(new HashSet<String>(java.util.Arrays.asList("机加工操作工", "数控车床操作工", "车间操作工(长白班)")),
				names(inHuaqiao));
		for (JSONObject row : inHuaqiao)
			assertTrue(("," + job(row).optString("tpiWorkRegion") + ",").contains(",10,"));
	}

	@Test
	public void placeTabCopesWithFailedCountiesAndStreets() throws Exception {
		XiaoMianAoApplication.setStringValue("city", "苏州市");
		// The screen is opened straight from these extras (title, tptId, and the parent type's
		// JSON with its children), skipping the category screens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindResultActivity.class);
		intent.putExtra("title", "操作工");
		intent.putExtra("tptId", "101");
		intent.putExtra("json", "{\"tptId\":1,\"children\":[{\"tptId\":101,\"tptName\":\"操作工\"}]}");
		// Taken down before opening, so the county request fails and the place tab has nothing to
		// show.
		TestServer.down(); // no counties: the place popup is never built
		FindResultActivity failed = open(FindResultActivity.class, intent);
		settle();
		failed.findViewById(R.id.tv_location).performClick();
		assertNull(latestPopup());

		// Replies succeed again from here on.
		TestServer.get();
		FindResultActivity results = open(FindResultActivity.class, intent);
		rows(results, 5);
		settle(); // counties and the first county's streets
		results.findViewById(R.id.tv_location).performClick();
		View place = latestPopup().getContentView();
		ViewGroup counties = (ViewGroup) place.findViewById(R.id.ll_countrylist);
		ListView streets = (ListView) place.findViewById(R.id.lv_regionlist);
		// Only the street request for 昆山市 fails, and the list then shows a single tip row without
		// a tv_region.
		TestServer.down(); // 昆山市's streets fail: none shown
		counties.getChildAt(2).performClick();
		assertTrue(TestServer.idleUntil(() -> streets.getAdapter().getCount() == 1
				&& streets.getAdapter().getView(0, null, streets).findViewById(R.id.tv_region) == null));
		// The tip view is kept and later passed as convertView, checking that a recycled tip view
		// still becomes a real street row.
		View tip = streets.getAdapter().getView(0, null, streets);
		TestServer.get();
		counties.getChildAt(2).performClick();
		assertTrue(TestServer.idleUntil(() -> streets.getAdapter().getCount() == 3));
		assertEquals("昆山开发区", text(streets.getAdapter().getView(0, tip, streets), R.id.tv_region));
	}

	@Test
	public void positionTypesToggleByWholeIds() {
		// sibling types 2 and 12: "2" must not be found inside "12,"
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindResultActivity.class);
		intent.putExtra("title", "焊工");
		intent.putExtra("tptId", "12");
		intent.putExtra("json", "{\"tptId\":9,\"tptName\":\"焊工\",\"children\":[{\"tptId\":2,\"tptName\":\"电焊\"},"
				+ "{\"tptId\":12,\"tptName\":\"氩弧焊\"}]}");
		FindResultActivity results = open(FindResultActivity.class, intent);
		results.findViewById(R.id.tv_position).performClick();
		View menu = latestPopup().getContentView();
		GridView grid = (GridView) menu.findViewById(R.id.type_select);
		// The type passed in (12, 氩弧焊) starts out selected.
		assertEquals("氩弧焊,", text(menu, R.id.selectItem));

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // 电焊 on
		assertEquals("氩弧焊,电焊,", text(menu, R.id.selectItem));
		assertTrue(highlighted(grid, 0));
		assertTrue(highlighted(grid, 1));

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // 电焊 off again
		assertEquals("氩弧焊,", text(menu, R.id.selectItem));
		assertFalse(highlighted(grid, 0));
		assertTrue(highlighted(grid, 1));
	}

	private static boolean highlighted(GridView grid, int i) {
		View cell = grid.getAdapter().getView(i, null, grid);
		// A cell counts as selected when its background was created from green_back.
		return shadowOf(cell.getBackground()).getCreatedFromResId() == R.drawable.green_back;
	}

	@Test
	public void openingARowCountsAVisit() throws Exception {
		FindResultActivity results = openResults();
		// The second data row is used; tapRow(…, 1) below taps that same row.
		JSONObject row = rows(results, 5).get(1);
		int before = job(row).optInt("viewCount");
		tapRow(resultList(results), 1);
		Intent detail = nextStarted(results, WorkDetailActivity.class);
		assertEquals(row.optString("tpiId"), detail.getStringExtra("tpiId"));
		// The adapter holds the same JSONObject as row, so the raised count shows on the row at
		// once, before the server has counted it.
		assertEquals(before + 1, row.optInt("viewCount")); // the row shows it at once
		// The store's own count catches up once the visit request has been handled.
		assertTrue(TestServer.idleUntil(() -> job(row).optInt("viewCount") == before + 1));
	}

	@Test
	public void nearbyListsTheNearestFirstAndCollectsPerRow() throws Exception {
		registerAndLogIn("13778000001");
		// The coordinates are stored before the nearby screen opens because the screen sends them
		// with its request.
		XiaoMianAoApplication.setStringValue("latitude", "31.27"); // 苏州吴中
		XiaoMianAoApplication.setStringValue("longitude", "120.62");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ActivityController<HomeActivity> homeTab = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("home")).getContentAsIntent()).setup();
		HomeActivity home = homeTab.get();
		shadowOf(home).setParent(main);
		home.findViewById(R.id.nearby_work).performClick();
		NearbyWorkActivity nearby = open(NearbyWorkActivity.class, nextStarted(home, NearbyWorkActivity.class));
		homeTab.destroy(); // ends its banner thread
		PullToRefreshListView list = (PullToRefreshListView) nearby.findViewById(R.id.worksList);
		// The wait is for more than one row, so a single tip row does not count as loaded.
		assertTrue(TestServer.idleUntil(() -> adapter(list) != null && adapter(list).getCount() > 1));
		ListAdapter rows = adapter(list);
		List<String> order = java.util.Arrays.asList("苏州精工电子有限公司", "昆山恒通机械有限公司", "深圳宝安华星科技有限公司");
		int last = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			int company = order.indexOf(text(rows.getView(i, null, list.getRefreshableView()), R.id.tbName));
			// The seeded companies must appear in order of distance, so each index found must be
			// at least the previous one; last ending at 2 shows the farthest one was reached.
			if (company >= 0) { // seeded companies; positions other tests publish have no place
				assertTrue("row " + i, company >= last);
				last = company;
			}
		}
		assertEquals(2, last);

		View first = rows.getView(0, null, list.getRefreshableView());
		String title = text(first, R.id.tptName);
		// The toast is reset so the wait below cannot be met by an earlier "收藏成功".
		ShadowToast.reset();
		first.findViewById(R.id.tpiIsCollected).performClick();
		assertTrue(TestServer.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		pull(list, false);
		// Pulling down reloads the list into a new adapter, so the collected state checked next
		// comes from the server's reply.
		assertTrue(TestServer.idleUntil(() -> adapter(list) != rows));
		View again = adapter(list).getView(0, null, list.getRefreshableView());
		assertEquals(title, text(again, R.id.tptName));
		// The sc drawable is the collected icon.
		assertEquals(R.drawable.sc, shadowOf(again.findViewById(R.id.tpiIsCollected).getBackground()).getCreatedFromResId());
		// The tap toggles the collection off again, with the toast "取消收藏".
		again.findViewById(R.id.tpiIsCollected).performClick();
		assertTrue(TestServer.idleUntil(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast())));

		tapRow(list, 0);
		String tpiId = nextStarted(nearby, WorkDetailActivity.class).getStringExtra("tpiId");
		// The row's tptName and the stored job's tpiName are the same title, so the tapped row and
		// the opened job agree.
		assertEquals(title, store.item("1", tpiId).optString("tpiName"));
	}

	/** Collects row 0 of the list, then binds row 0 again into row 1's view, as scrolling back does. */
	private static void collectedRowStaysCollectedWhenRebound(ListAdapter rows, ListView list) {
		ShadowToast.reset();
		rows.getView(0, null, list).findViewById(R.id.tpiIsCollected).performClick();
		assertTrue(TestServer.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		// Binding row 0 into row 1's view copies how a list recycles views; the icon must follow
		// row 0's data, not the view's old state.
		View icon = rows.getView(0, rows.getView(1, null, list), list).findViewById(R.id.tpiIsCollected);
		assertEquals(R.drawable.sc, shadowOf(icon.getBackground()).getCreatedFromResId());
		icon.performClick();
		assertTrue(TestServer.idleUntil(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void collectedRowsStayCollectedWhenScrolledBack() throws Exception {
		registerAndLogIn("13778002101");
		XiaoMianAoApplication.setStringValue("latitude", "31.27");
		XiaoMianAoApplication.setStringValue("longitude", "120.62");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ActivityController<HomeActivity> homeTab = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("home")).getContentAsIntent()).setup();
		shadowOf(homeTab.get()).setParent(main);
		homeTab.get().findViewById(R.id.nearby_work).performClick();
		NearbyWorkActivity nearby = open(NearbyWorkActivity.class, nextStarted(homeTab.get(), NearbyWorkActivity.class));
		homeTab.destroy(); // ends its banner thread
		PullToRefreshListView list = (PullToRefreshListView) nearby.findViewById(R.id.worksList);
		assertTrue(TestServer.idleUntil(() -> adapter(list) != null && adapter(list).getCount() > 1));
		// The same check is run on the nearby list and then on the results list.
		collectedRowStaysCollectedWhenRebound(adapter(list), list.getRefreshableView());

		FindResultActivity results = openResults();
		rows(results, 5);
		collectedRowStaysCollectedWhenRebound(adapter(resultList(results)), resultList(results).getRefreshableView());
	}

	// ---- a job's detail

	/** The detail of the second newest 操作工, opened from the results. */
	private WorkDetailActivity openDetail() throws Exception {
		FindResultActivity results = openResults();
		rows(results, 5);
		tapRow(resultList(results), 1);
		WorkDetailActivity detail = open(WorkDetailActivity.class, nextStarted(results, WorkDetailActivity.class));
		// The company name is filled in from the detail reply, so a non-empty tbName marks its
		// arrival.
		assertTrue(TestServer.idleUntil(() -> text(detail.getWindow().getDecorView(), R.id.tbName).length() > 0));
		return detail;
	}

	@Test
	public void detailShowsTheJobAndTheCompanyTabs() throws Exception {
		WorkDetailActivity detail = openDetail();
		View page = detail.getWindow().getDecorView();
		assertEquals("机加工操作工", text(page, R.id.tptName));
		assertEquals("5000-6000元", text(page, R.id.tpiSalaryLevel));
		assertEquals("15人", text(page, R.id.tpiPersons));
		assertEquals("花桥经济开发区", text(page, R.id.tpiRegionName));
		assertEquals("暂无", text(page, R.id.tv_positionDesp));
		// Three benefit cells (包吃, 包住, 班车接送).
		assertEquals(3, ((GridView) detail.findViewById(R.id.tpiBoon)).getAdapter().getCount()); // 包吃,包住,班车接送
		assertEquals(View.VISIBLE, detail.findViewById(R.id.zzxq).getVisibility());

		// The company tab hides the job section and shows the company section; tapping tv_zwxq
		// switches back.
		detail.findViewById(R.id.tv_gsxx).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.zzxq).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.gsxx).getVisibility());
		assertEquals("昆山恒通机械有限公司", text(page, R.id.tv_companyName));
		assertEquals("外资企业", text(page, R.id.tv_companyProperty));
		assertEquals("500-999人", text(page, R.id.tv_companySize));
		detail.findViewById(R.id.tv_zwxq).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.zzxq).getVisibility());
	}

	@Test
	public void applyIsAcceptedOnceAndRefusedTheSecondTime() throws Exception {
		registerAndLogIn("13778000002");
		// A complete value of 100 passes the profile check that comes before applying.
		XiaoMianAoApplication.setStringValue("complete", "100");
		WorkDetailActivity detail = openDetail();
		detail.findViewById(R.id.sqzw).performClick();
		assertTrue(TestServer.idleUntil(() -> latestPopup() != null && latestPopup().isShowing()));
		PopupWindow success = latestPopup();
		// The success popup has a tv_goon button, which the refusal popup lacks; tapping it
		// dismisses the popup.
		assertNotNull(success.getContentView().findViewById(R.id.tv_goon));
		success.getContentView().findViewById(R.id.tv_goon).performClick();
		assertFalse(success.isShowing());

		detail.findViewById(R.id.sqzw).performClick(); // applied already: the server refuses
		// latestPopup() != success ensures a new popup was built for the refusal rather than the
		// old one being read.
		assertTrue(TestServer.idleUntil(() -> latestPopup() != success && latestPopup().isShowing()));
		assertNull(latestPopup().getContentView().findViewById(R.id.tv_goon));
	}

	@Test
	public void applyIsRefusedBelowNinetyPercentProfile() throws Exception {
		registerAndLogIn("13778000003");
		XiaoMianAoApplication.setStringValue("complete", "50");
		WorkDetailActivity detail = openDetail();
		detail.findViewById(R.id.sqzw).performClick();
		// Below 90 the toast appears at once and no request is made, so after settling there is
		// still no popup.
		assertEquals("请先完善个人资料", ShadowToast.getTextOfLatestToast());
		settle();
		assertNull(latestPopup());

		// 90 is accepted, so the threshold includes 90.
		XiaoMianAoApplication.setStringValue("complete", "90");
		detail.findViewById(R.id.sqzw).performClick();
		assertTrue(TestServer.idleUntil(() -> latestPopup() != null && latestPopup().isShowing()));
		assertNotNull(latestPopup().getContentView().findViewById(R.id.tv_goon));
	}

	@Test
	public void navigationStartsAtTheStoredPlaceAndEndsAtTheCompany() throws Exception {
		registerAndLogIn("13778000004");
		XiaoMianAoApplication.setStringValue("latitude", "31.30");
		XiaoMianAoApplication.setStringValue("longitude", "120.60");
		WorkDetailActivity detail = openDetail();
		detail.findViewById(R.id.yjdh).performClick();
		Intent route = nextStarted(detail, BNavigatorActivity.class);
		// The route starts at the stored coordinates and ends at the company's; the 1e-9 tolerance
		// allows for parsing doubles.
		assertEquals(31.30, route.getDoubleExtra("startLat", 0), 1e-9);
		assertEquals(120.60, route.getDoubleExtra("startLng", 0), 1e-9);
		assertEquals(31.3853, route.getDoubleExtra("endLat", 0), 1e-9); // 昆山恒通
		assertEquals(120.9808, route.getDoubleExtra("endLng", 0), 1e-9);
		// The navigator screen must accept the route extras without finishing itself.
		BNavigatorActivity navigator = open(BNavigatorActivity.class, route);
		assertFalse(navigator.isFinishing());

		detail.findViewById(R.id.yjbh).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		// Dialling uses ACTION_DIAL with a tel: URI of the company's number, so no call is placed.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:13912340002"), dial.getData());
	}

	@Test
	public void detailCopesWithMissingRepliesAndAMissingPlace() throws Exception {
		registerAndLogIn("13778002102");
		// With no stored place, navigation is refused with a toast and nothing is started.
		XiaoMianAoApplication.setStringValue("latitude", null);
		XiaoMianAoApplication.setStringValue("longitude", null);
		WorkDetailActivity detail = openDetail(); // no stored place
		ShadowToast.reset();
		detail.findViewById(R.id.yjdh).performClick();
		assertEquals("信息不全无法导航", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());

		XiaoMianAoApplication.setStringValue("latitude", "31.30");
		XiaoMianAoApplication.setStringValue("longitude", "120.60");
		// The server is down, so this detail screen gets no job or company.
		TestServer.down(); // the reply has neither job nor company
		WorkDetailActivity failed = open(WorkDetailActivity.class, detail.getIntent());
		// Both taps come before any reply and must be refused with toasts instead of failing.
		failed.findViewById(R.id.yjbh).performClick(); // before any reply
		assertEquals("信息不全无法拨号", ShadowToast.getTextOfLatestToast());
		failed.findViewById(R.id.yjdh).performClick();
		assertEquals("信息不全无法导航", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("", text(failed.getWindow().getDecorView(), R.id.tbName));

		TestServer.get(); // an unknown job: the reply has empty objects
		// An id with no stored job; the reply carries empty objects, and the place field stays
		// empty.
		WorkDetailActivity unknown = open(WorkDetailActivity.class, new Intent().putExtra("tpiId", "999999"));
		settle();
		assertEquals("", text(unknown.getWindow().getDecorView(), R.id.tpiRegionName));
	}

	// ---- my collections and applications

	private UserCenterActivity openMyPage() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The user-centre tab intent, given main as parent so that its starts are recorded on its
		// shadow.
		Intent tab = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("usercenter")).getContentAsIntent();
		UserCenterActivity me = open(UserCenterActivity.class, tab);
		shadowOf(me).setParent(main);
		return me;
	}

	@Test
	public void myCollectionsListWhatWasCollectedAndUncollect() throws Exception {
		registerAndLogIn("13778000005");
		FindResultActivity results = openResults();
		PullToRefreshListView list = resultList(results);
		rows(results, 5);
		// Rows 0 and 2 are collected in that order, so row 2's job is the newest collection.
		for (int i : new int[] { 0, 2 }) { // SMT操作工, then 流水线操作工
			ShadowToast.reset();
			adapter(list).getView(i, null, list.getRefreshableView()).findViewById(R.id.tpiIsCollected).performClick();
			assertTrue(TestServer.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		}

		UserCenterActivity me = openMyPage();
		me.findViewById(R.id.rl_collection).performClick();
		MyCollectionActivity mine = open(MyCollectionActivity.class, nextStarted(me, MyCollectionActivity.class));
		PullToRefreshListView collected = (PullToRefreshListView) mine.findViewById(R.id.myCollectionList);
		assertTrue(TestServer.idleUntil(() -> adapter(collected) instanceof MyCollectionAdapter));
		MyCollectionAdapter rows = (MyCollectionAdapter) adapter(collected);
		assertEquals(2, rows.myCollections.length());
		View newest = rows.getView(0, null, collected.getRefreshableView());
		// Collections come newest first, so row 0 is the one collected last.
		assertEquals("流水线操作工", text(newest, R.id.tptName));
		assertEquals("苏州精工电子有限公司", text(newest, R.id.tbCompanyName));
		assertEquals("3000-4000元", text(newest, R.id.tpiSalaryLevel));

		newest.findViewById(R.id.tpiIsCollected).performClick(); // uncollect
		// Uncollecting removes the row locally at once, before the server's reply arrives.
		assertEquals(1, rows.myCollections.length());
		assertTrue(TestServer.idleUntil(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast())));
		// A pull-down reload confirms that the server dropped the collection too.
		pull(collected, false);
		assertTrue(TestServer.idleUntil(() -> adapter(collected) != rows));
		MyCollectionAdapter now = (MyCollectionAdapter) adapter(collected);
		assertEquals(1, now.myCollections.length());
		View left = now.getView(0, null, collected.getRefreshableView());
		assertEquals("SMT操作工", text(left, R.id.tptName));
		// Tapping a collection's title opens that job's detail.
		left.findViewById(R.id.tptName).performClick();
		Intent detail = nextStarted(mine, WorkDetailActivity.class);
		assertEquals("SMT操作工", store.item("1", detail.getStringExtra("tpiId")).optString("tpiName"));
	}

	/** Posts a form straight to the stand-in (a test's setup); returns the reply's code. */
	private static int post(String action, String form) throws Exception {
		// The base address comes from the chaduoduo.server system property, with the action
		// appended under /app/.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("chaduoduo.server")
				+ "/app/" + action).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("key=cdd_public_key&code=cdd_public_code&" + form).getBytes("UTF-8"));
		// The \A delimiter matches only at the start of input, so next() returns the whole body,
		// which is parsed to read its code; the test treats 100 as success.
		return new JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).optInt("code");
	}

	@Test
	public void myListsWhoseFirstPageFailedShowTheTipAndPullUpAddsNoPageUnderIt() throws Exception {
		String tmId = registerAndLogIn("13778000007");
		// Ids start at 1, and ids with no stored job are skipped until six jobs are found; six
		// items with five to a page leave one row for page two.
		for (int id = 1, n = 0; n < 6; id++) // six of each: a second page
			if (store.item("1", String.valueOf(id)) != null) {
				assertEquals(100, post("jobApply", "tpaMemberId=" + tmId + "&tpaPositionId=" + id));
				assertEquals(100, post("jobCollect", "tmId=" + tmId + "&tpiId=" + id));
				n++;
			}
		for (Class<? extends Activity> screen : java.util.Arrays.asList(MyApplyListActivity.class, MyCollectionActivity.class)) {
			// Taken down before each screen opens, so its first page fails and the list holds one
			// tip row.
			TestServer.down(); // the first page fails
			Activity mine = Robolectric.setupActivity(screen);
			PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(
					screen == MyApplyListActivity.class ? R.id.applyList : R.id.myCollectionList);
			assertTrue(TestServer.idleUntil(() -> adapter(list) != null));
			ListAdapter failed = adapter(list);
			View tip = failed.getView(0, null, list.getRefreshableView());
			assertEquals(1, failed.getCount());
			TestServer.get();
			ShadowToast.reset();
			// Page two has a row, but with no first page listed the screen shows "没有更多数据" and adds
			// nothing.
			pull(list, true); // page 2 has a row, but no page 1 is listed to add it to
			assertTrue(TestServer.idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(1, failed.getCount());
			pull(list, false);
			// The pull-down fetches page one again into a new adapter holding five rows.
			assertTrue(TestServer.idleUntil(() -> adapter(list) != failed));
			assertEquals(5, adapter(list).getCount());
			// Passing the tip as convertView must still yield a tagged row view, so the tip view
			// can be recycled.
			assertNotNull(adapter(list).getView(0, tip, list.getRefreshableView()).getTag()); // the tip recycled
		}
	}

	@Test
	public void myApplicationsListWhatWasAppliedFor() throws Exception {
		registerAndLogIn("13778000006");
		XiaoMianAoApplication.setStringValue("complete", "100");
		WorkDetailActivity detail = openDetail();
		// Applying with a full profile records one application for this member.
		detail.findViewById(R.id.sqzw).performClick();
		assertTrue(TestServer.idleUntil(() -> latestPopup() != null && latestPopup().isShowing()));

		UserCenterActivity me = openMyPage();
		me.findViewById(R.id.rl_apply).performClick();
		MyApplyListActivity mine = open(MyApplyListActivity.class, nextStarted(me, MyApplyListActivity.class));
		PullToRefreshListView applied = (PullToRefreshListView) mine.findViewById(R.id.applyList);
		assertTrue(TestServer.idleUntil(() -> adapter(applied) instanceof MyApplyAdapter));
		MyApplyAdapter rows = (MyApplyAdapter) adapter(applied);
		assertEquals(1, rows.myApplications.length());
		View row = rows.getView(0, null, applied.getRefreshableView());
		assertEquals("机加工操作工", text(row, R.id.tbPositionName));
		assertEquals("昆山恒通机械有限公司", text(row, R.id.tptCompanyName));
		// The address row joins city, county and street address into one string.
		assertEquals("苏州市昆山市花桥镇光明路188号", text(row, R.id.tbAddress));
		// The list has a header, so tapRow shifts to position 1 for the first application.
		tapRow(applied, 0);
		Intent again = nextStarted(mine, WorkDetailActivity.class);
		assertEquals("机加工操作工", store.item("1", again.getStringExtra("tpiId")).optString("tpiName"));
	}
}
