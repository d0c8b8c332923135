/*
 * Drives the messages tab end to end: each test stores the member id, builds MainActivity, takes
 * the news tab's intent from its tab host, builds NewsCenterActivity from it and waits on
 * TestServer.idleUntil for replies. The helpers unwrap the PullToRefreshListView to its ListView
 * and NewsAdapter, call its pull listener directly instead of dragging, and tap rows by adapter
 * position. Pull-up appends the next page of 15 and pull-down installs a fresh adapter with the
 * first page, so a reply's arrival is seen in the adapter's identity or its array.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.adapter.NewsAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** The messages tab: its pages, opening a message, clearing them all; run from the main tabs against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsCenterActivityTest {
	/**
	 * With 15 rows to a page, 20 messages give one full page and a second page of 5.
	 */
	private static final String READER = "13800000020"; // seeded with 20 messages
	private static final String CLEARER = "13800000021"; // seeded with 3 messages

	private StubServer server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** The messages tab of the main tabs, for the member with this phone. */
	private NewsCenterActivity openMessages(String phone) {
		XiaoMianAoApplication.setStringValue("tmId", server.store().memberByPhone(phone).id());
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("news")).getContentAsIntent();
		final NewsCenterActivity news = Robolectric.buildActivity(NewsCenterActivity.class, intent).setup().get();
		// Both are awaited because an adapter can be set with no array yet, as the failed-page
		// test shows; the assert fails the test if the condition never holds.
		assertTrue(TestServer.idleUntil(() -> list(news).getAdapter() != null && rows(news).array != null));
		return news;
	}

	private static ListView list(NewsCenterActivity news) {
		return ((PullToRefreshListView) news.findViewById(R.id.lv_newsList)).getRefreshableView();
	}

	private static NewsAdapter rows(NewsCenterActivity news) {
		// The header row makes the ListView wrap its adapter in a HeaderViewListAdapter; the
		// NewsAdapter inside keeps the messages as a JSON array, null until a page arrives.
		return (NewsAdapter) ((HeaderViewListAdapter) list(news).getAdapter()).getWrappedAdapter();
	}

	private static String title(NewsCenterActivity news, int row) {
		return rows(news).array.optJSONObject(row).optString("title");
	}

	/** What the list calls when the user pulls it up (more) or down (reload). */
	@SuppressWarnings("unchecked")
	private static PullToRefreshBase.OnRefreshListener2<ListView> pullListener(NewsCenterActivity news) {
		try {
			// The listener sits in a private field of the library, so reading it lets the tests
			// run the same callback a drag would reach.
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f.setAccessible(true);
			return (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(news.findViewById(R.id.lv_newsList));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pullUp(NewsCenterActivity news) {
		pullListener(news).onPullUpToRefresh((PullToRefreshListView) news.findViewById(R.id.lv_newsList));
	}

	private static void pullDown(NewsCenterActivity news) {
		pullListener(news).onPullDownToRefresh((PullToRefreshListView) news.findViewById(R.id.lv_newsList));
	}

	/** Taps a message row (the list's header row comes first). */
	private static void tap(NewsCenterActivity news, int row) {
		ListView list = list(news);
		// Positions count header views first: with one header, message row 1 is position 2.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static boolean showsUnreadDot(NewsCenterActivity news, int row) {
		// A fresh view from the unwrapped NewsAdapter shows the rows' current data; row here is an
		// array index with no header offset.
		View view = rows(news).getView(row, null, list(news));
		return view.findViewById(R.id.isRead).getVisibility() == View.VISIBLE;
	}

	@Test
	public void messagesComeFifteenAPageNewestFirst() {
		final NewsCenterActivity news = openMessages(READER);
		assertEquals(15, rows(news).getCount());
		assertEquals("新职位推荐 20", title(news, 0));
		assertEquals(View.VISIBLE, news.findViewById(R.id.cleanAll).getVisibility());

		pullUp(news); // the second page is appended
		// 15 + 5 = 20 once appended; row k holds message 20 − k, so row 15 is message 5 and row 19
		// is message 1.
		assertTrue(TestServer.idleUntil(() -> rows(news).getCount() == 20));
		assertEquals("简历被查看 5", title(news, 15));
		assertEquals("简历被查看 1", title(news, 19));
		pullUp(news); // it had fewer than 15: no more
		// Checked with no wait after the pull: the short last page already ends paging, and the
		// count stays at 20.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows(news).getCount());

		final NewsAdapter before = rows(news);
		pullDown(news); // back to the first page
		// A different NewsAdapter instance marks the reload's reply; the count back at 15 shows
		// the appended page was dropped.
		assertTrue(TestServer.idleUntil(() -> rows(news) != before));
		assertEquals(15, rows(news).getCount());
		assertEquals("新职位推荐 20", title(news, 0));
	}

	@Test
	public void openingAMessageShowsItAndTellsTheServerItWasRead() {
		final NewsCenterActivity news = openMessages(READER);
		assertEquals("活动通知 19", title(news, 1));
		assertTrue(showsUnreadDot(news, 1));

		tap(news, 1);
		// Checked straight after the tap with no wait, so the dot clears without waiting for any
		// reply.
		assertFalse(showsUnreadDot(news, 1));
		Intent open = shadowOf(news).getNextStartedActivity();
		assertEquals(NewDetailActivity.class.getName(), open.getComponent().getClassName());
		NewDetailActivity detail = Robolectric.buildActivity(NewDetailActivity.class, open).setup().get();
		assertEquals("2024-06-19 09:00", ((TextView) detail.findViewById(R.id.time)).getText().toString());
		assertEquals("这是第19条消息的内容。", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		detail.findViewById(R.id.go_back).performClick();
		assertTrue(detail.isFinishing());

		// reloading from the server (again until the read has reached it): it stays read
		assertTrue(TestServer.idleUntil(new TestServer.Condition() {
			private NewsAdapter asked; // the rows shown when the last reload was asked

			@Override
			public boolean holds() {
				// Relies on each pull-down installing a new NewsAdapter: the same instance means
				// the reload's reply has not landed.
				if (rows(news) == asked) {
					return false; // the reply is not in yet
				}
				// On the first call asked is null, so only a reload starts: the rows on screen
				// lost their dot locally from the tap. A reload still showing the dot may have
				// beaten the read to the server, so another is asked.
				if (asked != null && !showsUnreadDot(news, 1)) {
					return true;
				}
				asked = rows(news);
				pullDown(news);
				return false;
			}
		}));
		assertEquals("活动通知 19", title(news, 1));
		assertTrue(showsUnreadDot(news, 2));
	}

	@Test
	public void clearingAllEmptiesTheTab() {
		final NewsCenterActivity news = openMessages(CLEARER);
		assertEquals(3, rows(news).getCount());

		news.findViewById(R.id.cleanAll).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("确定清空所有消息吗", ((TextView) popup.findViewById(R.id.confirm_tip)).getText().toString());
		popup.findViewById(R.id.no).performClick(); // no keeps them
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(3, rows(news).getCount());

		news.findViewById(R.id.cleanAll).performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.yes).performClick();
		// After yes the rows' array becomes null, the adapter reports a single empty row and
		// cleanAll hides.
		assertTrue(TestServer.idleUntil(() -> rows(news).array == null));
		assertEquals(1, rows(news).getCount()); // the empty view
		assertEquals(View.GONE, news.findViewById(R.id.cleanAll).getVisibility());

		pullDown(news); // and the server has none left
		// The reload brings an empty array rather than null; the one row is still the empty view.
		assertTrue(TestServer.idleUntil(() -> rows(news).array != null));
		assertEquals(0, rows(news).array.length());
		assertEquals(1, rows(news).getCount());
	}

	@Test
	public void pagingGoesOnAfterFailedReplies() throws Exception {
		XiaoMianAoApplication.setStringValue("tmId", server.store().memberByPhone(READER).id());
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("news")).getContentAsIntent();
		// Taken down after MainActivity is set up but before the tab is built, so only the tab's
		// first page request fails.
		TestServer.down();
		final NewsCenterActivity news = Robolectric.buildActivity(NewsCenterActivity.class, intent).setup().get();
		// Only the adapter is awaited, since a failed first page leaves its array null.
		assertTrue(TestServer.idleUntil(() -> list(news).getAdapter() != null)); // the first page failed
		TestServer.get();
		pullUp(news); // there is no first page to add to: it is asked for
		assertTrue(TestServer.idleUntil(() -> rows(news).array != null));
		assertEquals(15, rows(news).getCount());

		// a reply that is not JSON (a page served instead) leaves the next pull-up free to ask page 2 again
		System.setProperty("chaduoduo.server", "http://127.0.0.1:" + server.port() + "/cddhelp.html?");
		pullUp(news);
		// Private flag; waiting for it to turn true shows the reply that could not be parsed still
		// marks the request finished.
		Field f = NewsCenterActivity.class.getDeclaredField("isRequestFinish");
		f.setAccessible(true);
		assertTrue(TestServer.idleUntil(() -> {
			try {
				return f.getBoolean(news);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}));
		TestServer.get();
		pullUp(news);
		// Twenty rows with message 5 at row 15 mean page 2 was asked again and appended.
		assertTrue(TestServer.idleUntil(() -> rows(news).getCount() == 20));
		assertEquals("简历被查看 5", title(news, 15));
	}
}
