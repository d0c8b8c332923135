/*
 * Drives the home tab's industry news list, the offers grid and a company's detail page with its
 * dial and navigation actions under Robolectric, checking what each screen shows from the server's
 * seeded data. openHome builds HomeActivity from the "home" tab's intent with MainActivity as
 * parent and records its controller, so closeHome can destroy it after the test. open and started,
 * which the other screen tests also use, click an entry and build the activity it started after
 * checking its class. Asynchronous loads are awaited with TestServer.idleUntil, and showsPicture
 * checks a picture against the image loader's memory cache. pull exercises paging by calling the
 * list's own refresh listener directly.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Industry news, the company offers and a company's page, each reached from the home tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndOffersTest {

	/**
	 * JUnit makes a new instance for each test, so this list only ever holds the home tabs the
	 * current test opened.
	 */
	private final List<ActivityController<HomeActivity>> homes = new ArrayList<ActivityController<HomeActivity>>();

	@Before
	public void setUp() {
		TestServer.get();
	}

	/** Destroys the home tabs opened, which stops their banner thread. */
	@After
	public void closeHome() {
		for (ActivityController<HomeActivity> home : homes)
			home.destroy();
	}

	/** The home tab, built from the intent the main tabs give it. */
	private HomeActivity openHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab host read here is the static one that the MainActivity built just above sets up,
		// so the two steps must come in this order.
		Intent intent = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("home")).getContentAsIntent();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		shadowOf(home.get()).setParent(main);
		homes.add(home);
		return home.get();
	}

	/** Builds the screen that the activity has just started, from the intent it started. */
	static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Checks that the started intent names the expected class before building it; if nothing
		// was started, next is null and this line throws.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Taps the entry and builds the screen it starts. */
	static <T extends Activity> T open(Activity from, int entry, Class<T> screen) {
		from.findViewById(entry).performClick();
		return started(from, screen);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** True when the view shows the picture the image loader fetched from url. */
	static boolean showsPicture(ImageView view, String url) {
		Drawable d = view.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return false;
		// Compares by identity against every bitmap cached for the URL, so only a bitmap the
		// loader actually fetched for that URL counts, not an equal-looking one.
		for (Bitmap b : MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()))
			if (b == ((BitmapDrawable) d).getBitmap())
				return true;
		return false;
	}

	/** Does what releasing a pull does: calls the screen's own refresh listener for that end. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView list, boolean up) throws Exception {
		// The library keeps the two-way refresh listener in a private field, so the helper reads
		// it by reflection and depends on that field's name.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
		if (up)
			listener.onPullUpToRefresh(list);
		else
			listener.onPullDownToRefresh(list);
	}

	private static int rows(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		// Counts data rows only: with an adapter count of 7, one header and one footer, the result
		// is 5; a list with no adapter yet counts as 0.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private IndustryNewsActivity openNews() {
		IndustryNewsActivity news = open(openHome(), R.id.tv_hyzx, IndustryNewsActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) news.findViewById(R.id.industrynewsList);
		// The first page holds five news items.
		assertTrue(TestServer.idleUntil(() -> rows(list) == 5));
		return news;
	}

	@Test
	public void newsListAppendsSecondPageThenEnds() throws Exception {
		IndustryNewsActivity news = openNews();
		PullToRefreshListView list = (PullToRefreshListView) news.findViewById(R.id.industrynewsList);
		// Position 1 is read so the header row is skipped and the first news item comes back.
		View first = list.getRefreshableView().getAdapter().getView(1, null, list.getRefreshableView());
		assertEquals("园区新增三家电子厂，普工岗位缺口超千人", ((TextView) first.findViewById(R.id.tiTitle)).getText().toString());
		assertEquals("2016-06-18 09:30", ((TextView) first.findViewById(R.id.tiTime)).getText().toString());
		ImageView icon = (ImageView) first.findViewById(R.id.tiIcon);
		assertTrue(TestServer.idleUntil(() -> showsPicture(icon, URLConfig.getBackImagePath("news/icon1.png"))));

		// Pulling up adds the second page, bringing the list from 5 to 7 rows; a second pull up
		// finds nothing more, shows a toast and leaves the 7 rows.
		pull(list, true);
		assertTrue(TestServer.idleUntil(() -> rows(list) == 7));
		pull(list, true);
		assertTrue(TestServer.idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(7, rows(list));

		pull(list, false); // pulling down starts again from page 1
		assertTrue(TestServer.idleUntil(() -> rows(list) == 5));
	}

	@Test
	public void pullingUpAfterAFailedFirstPageLoadsTheFirstPage() throws Exception {
		HomeActivity home = openHome();
		// The screen's first load fails while the server is down, so the list is still empty when
		// the server is brought back before the pull.
		TestServer.down();
		IndustryNewsActivity news = open(home, R.id.tv_hyzx, IndustryNewsActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) news.findViewById(R.id.industrynewsList);
		TestServer.get();
		pull(list, true); // nothing to add a second page to: the first is asked for
		assertTrue(TestServer.idleUntil(() -> rows(list) == 5));
	}

	@Test
	public void articleShowsItsTextAndPictureAndSharesItsPage() {
		IndustryNewsActivity news = openNews();
		ListView lv = ((PullToRefreshListView) news.findViewById(R.id.industrynewsList)).getRefreshableView();
		// Clicking the position just past the headers opens the first article.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		IndustryNewsDetailActivity article = started(news, IndustryNewsDetailActivity.class);
		assertEquals("园区新增三家电子厂，普工岗位缺口超千人", text(article, R.id.tiTitle));
		assertTrue(text(article, R.id.tiContent).contains("普工、质检、仓管等岗位"));
		TextView content = (TextView) article.findViewById(R.id.tiContent);
		// Exactly one image span must come out of the article's content, and its source must be
		// the picture's URL.
		ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals(URLConfig.getBackImagePath("news/pic1.png"), images[0].getSource());
		// the grey 100x100 stand-in takes the picture's own size (64x48) once it has loaded
		assertTrue(TestServer.idleUntil(() -> images[0].getDrawable().getBounds().width() == 64));
		assertEquals(48, images[0].getDrawable().getBounds().height());

		article.findViewById(R.id.iv_share).performClick();
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(URLConfig.getBackPagerPath("news/1.html")));
	}

	/**
	 * CARDS, NAMES and ICONS share one order, left before right through rows one to five, so index
	 * i is the same offer in all three arrays.
	 */
	private static final int[] CARDS = { R.id.one_left, R.id.one_right, R.id.two_left, R.id.two_right, R.id.three_left,
			R.id.three_right, R.id.four_left, R.id.four_right, R.id.five_left, R.id.five_right };
	private static final int[] NAMES = { R.id.left_one_companyName, R.id.right_one_companyName, R.id.left_two_companyName,
			R.id.right_two_companyName, R.id.left_three_companyName, R.id.right_three_companyName,
			R.id.left_four_companyName, R.id.right_four_companyName, R.id.left_five_companyName, R.id.right_five_companyName };
	private static final int[] ICONS = { R.id.let_one_icon, R.id.right_one_icon, R.id.let_two_icon, R.id.right_two_icon,
			R.id.let_three_icon, R.id.right_three_icon, R.id.let_four_icon, R.id.right_four_icon, R.id.let_five_icon,
			R.id.right_five_icon };

	private GetSubstantialActivity openOffers() {
		GetSubstantialActivity offers = open(openHome(), R.id.tv_lsh, GetSubstantialActivity.class);
		// The last card becomes visible only once all ten offers are shown, so waiting for it
		// waits for the whole grid.
		assertTrue(TestServer.idleUntil(() -> offers.findViewById(R.id.five_right).getVisibility() == View.VISIBLE));
		return offers;
	}

	/** Taps the offer card and waits for the company page it opens. */
	private static CompanyDetailActivity openCompany(GetSubstantialActivity offers, int card) {
		CompanyDetailActivity company = open(offers, CARDS[card], CompanyDetailActivity.class);
		// The company name stays empty until the detail reply arrives, so a non-empty name marks
		// the page as loaded.
		assertTrue(TestServer.idleUntil(() -> text(company, R.id.companyName).length() > 0));
		return company;
	}

	@Test
	public void offersGridShowsTenCompaniesEachWithItsIcon() {
		GetSubstantialActivity offers = openOffers();
		assertEquals("鑫达五金加工厂", text(offers, NAMES[0]));
		assertEquals("顺丰电子科技", text(offers, NAMES[1]));
		assertEquals("快修家电维修", text(offers, NAMES[9]));
		assertEquals("主营业务:五金冲压、模具加工", text(offers, R.id.left_one_mainYW));
		assertTrue(TestServer.idleUntil(() -> {
			for (int i = 0; i < 10; i++)
				if (!showsPicture((ImageView) offers.findViewById(ICONS[i]), URLConfig.getBackImagePath("benifit/icon" + (i + 1) + ".png")))
					return false;
			return true;
		}));
	}

	@Test
	public void offerWithoutAColorIsShownOnItsCard() throws Exception {
		// The first seeded offer loses its color for this test and gets it back in finally, so the
		// seed change does not outlast the test even if an assertion fails.
		JSONObject first = TestServer.get().store().seedList("benifits").getJSONObject(0);
		Object color = first.remove("color");
		try {
			GetSubstantialActivity offers = openOffers();
			assertEquals("鑫达五金加工厂", text(offers, NAMES[0]));
			assertEquals(View.VISIBLE, offers.findViewById(CARDS[0]).getVisibility());
		} finally {
			first.put("color", color);
		}
	}

	@Test
	public void tappingAnOfferCountsTheViewAndOpensTheCompanyWithItsProducts() {
		GetSubstantialActivity offers = openOffers();
		assertEquals("已有13人浏览", text(offers, R.id.left_one_count));
		CompanyDetailActivity company = openCompany(offers, 0);
		// Tapping the card raises the view count it shows by one, from 13 to 14.
		assertEquals("已有14人浏览", text(offers, R.id.left_one_count));
		assertEquals("鑫达五金加工厂", text(company, R.id.companyName));
		assertEquals("深圳市宝安区福永街道凤凰工业区8栋", text(company, R.id.address));
		assertEquals("主营业务:五金冲压、模具加工", text(company, R.id.mainYW));
		assertEquals("一键拨号（王经理 13800001001）", text(company, R.id.yjbh));
		GridView grid = (GridView) company.findViewById(R.id.gridView1);
		// The first company has four products; cell 1 is the second product, "精密模具".
		assertEquals(4, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("精密模具", ((TextView) cell.findViewById(R.id.textView1)).getText().toString());
		ImageView picture = (ImageView) cell.findViewById(R.id.imageView1);
		ImageView logo = (ImageView) company.findViewById(R.id.iv_logo);
		assertTrue(TestServer.idleUntil(() -> showsPicture(picture, URLConfig.getBackImagePath("product/p2.png"))
				&& showsPicture(logo, URLConfig.getBackImagePath("benifit/ad1.png"))));

		// the server kept the view: the offers opened again show it
		GetSubstantialActivity again = openOffers();
		// The reopened grid loads from the server again, so the count has to be awaited; 14 shows
		// the server stored the view.
		assertTrue(TestServer.idleUntil(() -> "已有14人浏览".equals(text(again, R.id.left_one_count))));
	}

	@Test
	public void companyWithoutProductsHasNoCells() {
		// Card 3 is the right-hand card of the second row.
		CompanyDetailActivity company = openCompany(openOffers(), 3);
		assertEquals("绿源食品有限公司", text(company, R.id.companyName));
		assertEquals(0, ((GridView) company.findViewById(R.id.gridView1)).getAdapter().getCount());
	}

	@Test
	public void navigationNeedsLoginThenShowsTheRouteToTheCompanysPoint() {
		XiaoMianAoApplication.setStringValue("tmId", null);
		// The stored coordinates become the route's start point; while tmId is null, the
		// navigation button only shows the login toast.
		XiaoMianAoApplication.setStringValue("latitude", "22.5431");
		XiaoMianAoApplication.setStringValue("longitude", "114.0579");
		CompanyDetailActivity company = openCompany(openOffers(), 1);
		company.findViewById(R.id.yjdh).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(company).getNextStartedActivity());

		XiaoMianAoApplication.setStringValue("tmId", "1");
		BNavigatorActivity navigator = open(company, R.id.yjdh, BNavigatorActivity.class);
		// The navigator's content root holds the start text at child 1 and the end text at child
		// 2; the end point is the company's position from the server.
		ViewGroup shown = (ViewGroup) ((ViewGroup) navigator.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("起点：起点 (22.5431, 114.0579)", ((TextView) shown.getChildAt(1)).getText().toString());
		assertEquals("终点：目的地 (22.7412, 113.8354)", ((TextView) shown.getChildAt(2)).getText().toString());
	}

	@Test
	public void dialWithoutTheCompanyAndNavigationWithoutAPlaceStartNothing() {
		XiaoMianAoApplication.setStringValue("tmId", "1");
		XiaoMianAoApplication.setStringValue("latitude", null);
		GetSubstantialActivity offers = openOffers();
		// With the server down the detail page never receives the company, so the dial button
		// below has no phone and starts nothing.
		TestServer.down(); // the company's detail does not arrive
		CompanyDetailActivity empty = open(offers, CARDS[1], CompanyDetailActivity.class);
		// There is no view change to wait for, so the test waits 500 ms of wall-clock time for the
		// failed reply.
		long until = System.currentTimeMillis() + 500; // its failed reply arrives
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
		empty.findViewById(R.id.yjbh).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());

		TestServer.get();
		CompanyDetailActivity company = openCompany(offers, 1);
		// latitude was cleared above, so navigation lacks a start point and refuses with a toast
		// even though the member is logged in.
		company.findViewById(R.id.yjdh).performClick(); // no stored place
		assertEquals("信息不全,无法导航", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(company).getNextStartedActivity());
	}

	@Test
	public void dialOpensTheDialerWithTheCompanysPhone() {
		XiaoMianAoApplication.setStringValue("tmId", "1");
		CompanyDetailActivity company = openCompany(openOffers(), 2);
		company.findViewById(R.id.yjbh).performClick();
		Intent next = shadowOf(company).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, next.getAction());
		// Dialing uses ACTION_DIAL, which only opens the dialer, with a tel: URI holding the third
		// company's phone.
		assertEquals("tel:13800001003", next.getData().toString());
	}
}
