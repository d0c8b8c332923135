/*
 * Robolectric tests for the publishing side of help posts: the menus, the five publish forms, the
 * five edit forms and the my-posts screen. Members are registered through the server's HTTP
 * actions, and the tmId kept in app storage marks who is logged in. Posts are either published
 * through a form or seeded straight into the store with addPost, using the sample values in
 * FIELDS. Picked photos are PNG files written to a temporary folder and served through the
 * TestGallery content provider. Results are checked in the store, in the uploaded files and,
 * through HelpBrowseTest's helpers, in the public lists and detail screens.
 */
package com.calvibex.chaduoduo.activity;

import static com.calvibex.chaduoduo.activity.HelpBrowseTest.firstPage;
import static com.calvibex.chaduoduo.activity.HelpBrowseTest.openKind;
import static com.calvibex.chaduoduo.activity.HelpBrowseTest.rows;
import static com.calvibex.chaduoduo.activity.HelpBrowseTest.start;
import static com.calvibex.chaduoduo.activity.HelpBrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestGallery;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.adapter.MyPublishAdapter;
import com.calvibex.chaduoduo.adapter.MyPublishExamineAdapter;
import com.calvibex.chaduoduo.adapter.MyPublishExamineFailAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Issue 10: the help menu, publishing each kind with photos, editing, and "my posts". */
@RunWith(RobolectricTestRunner.class)
public class HelpPublishTest {
	/**
	 * Holds the PNGs the tests write; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;

	@Before
	public void setUp() {
		// Each test starts with a server that answers; some later call TestServer.down() and
		// TestServer.get() to switch failing replies on and off.
		server = TestServer.get();
		Robolectric.setupContentProvider(TestGallery.class, "media");
		// Starts each test logged out; member logs a user in when a test needs one.
		XiaoMianAoApplication.setStringValue("tmId", null);
		ShadowToast.reset();
	}

	// ---- helpers

	private String http(String action, String form) throws Exception {
		// Sends a form to /app/<action> on the local server's port, as the app's own requests do.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/app/" + action).openConnection();
		// setDoOutput turns the request into a POST that carries the form below.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Every body starts with the fixed key and code pairs, followed by the caller's form,
			// encoded as UTF-8.
			out.write(("key=cdd_public_key&code=cdd_public_code&" + form).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies until read returns -1; with an 8192-byte buffer read never returns 0 before the
		// end.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private byte[] upload(String rel) throws Exception {
		// Fetches a stored photo by its path under /upload/, so two photos can be compared byte
		// for byte.
		try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/upload/" + rel).openStream()) {
			return readAll(in);
		}
	}

	/** A new member, registered the way the register screen does it, logged in. New members have no publish counts. */
	private String member(String phone) throws Exception {
		// Sends a code, then registers with the code the store recorded for that phone and type,
		// as the register screen does.
		http("sentVocode", "phone=" + phone + "&type=1");
		http("register", "phone=" + phone + "&password=123456&vcode=" + server.store().sentCode(phone, "1"));
		String id = server.store().memberByPhone(phone).id();
		// Storing the new member's id as tmId logs it in for the screens started afterwards.
		XiaoMianAoApplication.setStringValue("tmId", id);
		return id;
	}

	private JSONArray myPosts(String tmId, int tab) throws Exception {
		// The list of the member's posts for one my-posts tab, as the screen would request it.
		return new JSONObject(http("myPublist", "tmId=" + tmId + "&type=" + tab)).getJSONArray("list");
	}

	/** A real small PNG, w x h in one colour. */
	private File image(int w, int h, Color color) throws Exception {
		// Every pixel is set, so sizes and colours chosen differently give files with different
		// bytes.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, color.getRGB());
		File f = tmp.newFile();
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * Raised before each pick, so every Uri handed out during the run has its own number.
	 */
	private static int picked;

	/** The screen has asked the gallery for a picture: hand it the file as a content Uri. */
	private static void pick(Activity screen, int requestCode, File file) {
		// Takes the start-for-result the screen just made and checks it asks for ACTION_PICK with
		// the expected request code: 15 where a photo is added and 17 where one is replaced.
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		assertEquals(requestCode, asked.requestCode);
		Uri uri = Uri.parse("content://media/external/images/media/" + (++picked));
		// TestGallery.files maps the Uri to the file's path, which is what makes the Uri readable.
		TestGallery.files.put(uri.toString(), file.getPath());
		// Delivers RESULT_OK with the Uri as data, as a gallery would answer.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Null when nothing is shown, including a popup that was dismissed.
		return p == null || !p.isShowing() ? null : p.getContentView();
	}

	/** Taps a category field and a row of its popup list, once the list has arrived. */
	private static void pickRow(Activity a, int field, int row) {
		// The category list may still be loading. Each attempt taps the field and picks the row if
		// the list has it. Otherwise it dismisses the popup so the next tap opens a fresh one.
		assertTrue(TestServer.idleUntil(() -> {
			a.findViewById(field).performClick();
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ListView list = (ListView) p.getContentView().findViewById(R.id.typeList);
			if (list.getAdapter().getCount() > row) {
				list.performItemClick(null, row, row);
				return true;
			}
			p.dismiss();
			return false;
		}));
		// Runs whatever the pick posted to the main looper, such as updating the field's text.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps publish: the screen asks for the publish counts left and shows one of its two popups. */
	private static View tapPublish(Activity a, int popupButton) {
		// Cleared so that, if no popup appears, the failure message shows the toast the screen
		// gave instead, or null.
		ShadowToast.reset();
		a.findViewById(R.id.publish).performClick();
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
				TestServer.idleUntil(() -> popup() != null && popup().findViewById(popupButton) != null));
		return popup();
	}

	/** The row view of a pull-to-refresh list at an adapter position, scrolling there as a user does. */
	private static View rowView(Activity a, int listId, int position) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		// The adapter position is moved past the list's header views. For example, position 11
		// with one header is list position 12.
		int at = position + list.getHeaderViewsCount();
		// Each attempt lets a frame pass, then checks whether the wanted position is laid out. If
		// it is not, it scrolls 60 pixels toward it.
		assertTrue(TestServer.idleUntil(() -> {
			idleFrame();
			if (list.getChildCount() > 0 && at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition())
				return true;
			list.scrollListBy(at > list.getLastVisiblePosition() ? 60 : -60);
			return false;
		}));
		// Children are indexed from the first visible position. With position 12 and position 8
		// visible first, this returns child 4.
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	/** Lets a frame pass, so views are laid out again. */
	private static boolean idleFrame() {
		// Runs the main looper for 20 ms of its clock so pending layout and scroll work happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return true;
	}

	private static ListAdapter myAdapter(Activity a) {
		// Unwraps the header wrapper, so the result can be compared by identity or cast to a
		// my-posts adapter.
		ListAdapter ad = ((PullToRefreshListView) a.findViewById(R.id.lv_mylist)).getRefreshableView().getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static MyPublishActivity myPublish() {
		// ptype 1 is what the publish menu passes when it opens my posts.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyPublishActivity.class).putExtra("ptype", 1);
		return Robolectric.buildActivity(MyPublishActivity.class, i).setup().get();
	}

	/** A post stored for owner as its publish screen would have stored it, with the given photos. */
	private String addPost(String owner, int kind, String title, String photos) throws Exception {
		// The post carries the fields a publish screen stores: kind, owner, comma-separated photo
		// paths, the current addTime and no visits.
		JSONObject p = new JSONObject().put("kind", kind).put("owner", owner).put("photos", photos)
				.put("addTime", System.currentTimeMillis()).put("visits", 0);
		for (String[] f : FIELDS[kind])
			p.put(f[0], f[1]);
		// Put after the samples, so the given title replaces the empty title entry in FIELDS.
		p.put(TITLE[kind], title);
		return server.store().addItem("2", p);
	}

	/** Per help kind (1-5): its posted fields with sample values, and the field that titles it. */
	private static final String[] TITLE = { null, "thwName", "thgName", "thsName", "thrTitile", "thfName" };
	/**
	 * Each entry is a field name and its sample value. An empty value marks the title field, which
	 * addPost overwrites and fill types a default for.
	 */
	private static final String[][][] FIELDS = { null,
			{ { "thwName", "" }, { "thwUnitName", "城东物流" }, { "thwSalary", "2" }, { "thwConctactPerson", "王先生" },
					{ "thwContactPhone", "13812340001" }, { "thwDesp", "能吃苦" }, { "thwAddress", "城关镇1号" }, { "thwTimeLong", "3" } },
			{ { "thgName", "" }, { "tghGoodsName", "水泥" }, { "thgWeight", "5吨" }, { "thgPrice", "600" },
					{ "thgStartAddress", "城关镇" }, { "thgEndAddress", "省城" }, { "thgDistance", "80" },
					{ "thgConctactPerson", "李女士" }, { "thgContactPhone", "13912340002" }, { "thgDesp", "当天送达" },
					{ "tghGoodsType", "2" }, { "thgStartDate", "2025-07-01" }, { "thwAddress", "物流园" } },
			{ { "thsName", "" }, { "thsType", "2" }, { "thsPrice", "300" }, { "thsOld", "九成新" }, { "thsAddress", "南山镇" },
					{ "thsConctactPerson", "张师傅" }, { "thsContactPhone", "13712340003" }, { "thsDesp", "自用闲置" } },
			{ { "thrTitile", "" }, { "thrAddress", "工业园区8号" }, { "thrPrice", "0.9" }, { "thrRoomType", "1" },
					{ "thrConctactPerson", "刘经理" }, { "thrContactPhone", "15012340004" }, { "thrDesp", "水电齐全" } },
			{ { "thfName", "" }, { "thfCompanyName", "美家家居" }, { "thfAddress", "建材市场" }, { "thfType", "1" },
					{ "thfConctactPerson", "陈女士" }, { "thfContactPhone", "18612340005" }, { "thfDesp", "包安装" } } };

	// ---- the menus

	@Test
	public void homeOpensHelpMenuWhichOpensPublishMenuOnceLoggedIn() throws Exception {
		// Setting up MainActivity fills the static tabHost that the home tab's intent is read
		// from.
		Robolectric.buildActivity(MainActivity.class).setup(); // the tabs' host
		Intent tab = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("home")).getContentAsIntent();
		Activity home = start(tab);
		home.findViewById(R.id.tv_djb).performClick();
		WeHelpActivity menu = (WeHelpActivity) start(shadowOf(home).getNextStartedActivity());

		menu.findViewById(R.id.icon_cancel).performClick();
		// Cancelling the tip hides the relative_tip layout.
		assertEquals(View.GONE, menu.findViewById(R.id.relative_tip).getVisibility());
		menu.findViewById(R.id.publish).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		// A publish tap while logged out only shows the log-in toast and starts nothing.
		assertNull(shadowOf(menu).getNextStartedActivity());

		member("13700100001");
		menu.findViewById(R.id.publish).performClick();
		Activity publishMenu = start(shadowOf(menu).getNextStartedActivity());
		assertEquals("选择发布类型", text(publishMenu, R.id.title));
		// The publish menu reuses the help menu's layout with its own publish button hidden.
		assertEquals(View.GONE, publishMenu.findViewById(R.id.publish).getVisibility());
		int[] kinds = { R.id.tv_lsg, R.id.tv_shxx, R.id.tv_estj, R.id.tv_cfcz, R.id.tv_jjpt };
		Class<?>[] screens = { TemporaryPublishActivity.class, DeliveryPublishActivity.class, SecondHandPublishActivity.class,
				RoomRentPublishActivity.class, FurnishPublishActivity.class };
		// Each kind on the publish menu starts its own publish form.
		for (int i = 0; i < kinds.length; i++) {
			publishMenu.findViewById(kinds[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(publishMenu).getNextStartedActivity().getComponent().getClassName());
		}
		publishMenu.findViewById(R.id.mypublish).performClick();
		Intent mine = shadowOf(publishMenu).getNextStartedActivity();
		assertEquals(MyPublishActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(1, mine.getExtras().getInt("ptype"));
	}

	// ---- publishing, one test per kind

	private interface Form {
		void fill(Activity a) throws Exception;
	}

	/**
	 * From the publish menu: fills the kind's form with two photos, publishes with the counts a
	 * test gave, then finds the post in its list and opens its detail, both photos shown.
	 */
	private void publishAndFind(String phone, int menuItem, int kind, String idKey, int detailTitle, String title, Form form)
			throws Exception {
		String tmId = member(phone);
		// Gives the member two counts, so the popup shows two remaining and one is left after the
		// post.
		server.store().setPublishCount(tmId, 2);
		Activity publishMenu = Robolectric.setupActivity(PublishMenuActivity.class);
		publishMenu.findViewById(menuItem).performClick();
		Activity a = start(shadowOf(publishMenu).getNextStartedActivity());
		// Two photos through the add button with request code 15, each a different size and
		// colour.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.thwPhoto).performClick();
			pick(a, 15, image(40 + i * 10, 30, i == 0 ? Color.RED : Color.BLUE));
		}
		// After two picks the second photo slot is visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.photo2).getVisibility());
		form.fill(a);
		View tip = tapPublish(a, R.id.tv_publishing);
		assertEquals("发布次数剩余：2条！", text(tip, R.id.tv_pub_tip));
		tip.findViewById(R.id.tv_publishing).performClick();
		// A successful publish closes the form.
		assertTrue(TestServer.idleUntil(a::isFinishing));
		assertEquals("one count used", 1, server.store().member(tmId).publishCount());

		// Tab 1 of my posts holds the one new post, and its thId leads to the stored post.
		JSONArray mine = myPosts(tmId, 1);
		assertEquals(1, mine.length());
		JSONObject post = server.store().item("2", mine.getJSONObject(0).getString("thId"));
		assertEquals(kind, post.getInt("kind"));
		assertEquals(title, post.getString(TITLE[kind]));
		// Photos are stored as comma-separated upload paths; the two files must differ because the
		// pictures differ.
		String[] photos = post.getString("photos").split(",");
		assertEquals(2, photos.length);
		assertFalse(Arrays.equals(upload(photos[0]), upload(photos[1])));

		Activity list = openKind(menuItem);
		firstPage(list, null);
		int at = -1;
		// Records the row index of the new post on the kind's first page; -1 means it is not
		// listed there.
		for (int i = 0; i < rows(list).size(); i++)
			if (rows(list).get(i).getString(idKey).equals(post.getString("id")))
				at = i;
		assertTrue("listed on the first page", at >= 0);
		AdapterView<?> view = (AdapterView<?>) HelpBrowseTest.posts(list).getRefreshableView();
		// List kinds have the pull-to-refresh header at row 0, so the click position is one higher
		// than the row index; grids have no header.
		int position = at + (view instanceof ListView ? 1 : 0);
		view.performItemClick(null, position, position);
		Activity detail = start(shadowOf(list).getNextStartedActivity());
		// The detail title arrives with the screen's own request; then both photo slots must load
		// from the server.
		assertTrue(TestServer.idleUntil(() -> title.equals(text(detail, detailTitle))));
		for (int photo : new int[] { R.id.iv_photo1, R.id.iv_photo2 }) {
			ImageView iv = (ImageView) detail.findViewById(photo);
			assertTrue(TestServer.idleUntil(() -> iv.getDrawable() != null));
		}
	}

	private static void contact(Activity a, int person, int phone) {
		// The same contact person and phone for every form.
		type(a, person, "赵先生");
		type(a, phone, "13612340099");
	}

	@Test
	public void publishTemporaryWork() throws Exception {
		publishAndFind("13700100011", R.id.tv_lsg, 1, "thwId", R.id.tempTitle, "装车临时工", a -> {
			type(a, R.id.thwName, "装车临时工");
			pickRow(a, R.id.thwTimeLong, 1);
			type(a, R.id.thwUnitName, "城西仓库");
			pickRow(a, R.id.thwSalary, 2);
			contact(a, R.id.thwConctactPerson, R.id.thwContactPhone);
			type(a, R.id.thwAddress, "城西路5号");
			type(a, R.id.thwDesp, "两天，管午饭");
		});
	}

	@Test
	public void publishDelivery() throws Exception {
		publishAndFind("13700100012", R.id.tv_shxx, 2, "thgId", R.id.companyName, "城西货运", a -> {
			type(a, R.id.thgName, "城西货运");
			type(a, R.id.thwAddress, "城西物流园");
			type(a, R.id.tghGoodsName, "钢材");
			pickRow(a, R.id.tghGoodsType, 1);
			type(a, R.id.thgWeight, "8吨");
			type(a, R.id.thgPrice, "900");
			type(a, R.id.thgStartAddress, "城西");
			type(a, R.id.thgEndAddress, "港口");
			type(a, R.id.thgDistance, "60");
			a.findViewById(R.id.thgStartDate).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePickerDialog months start at zero, so the month index passed here shows as one
			// higher in the field.
			date.updateDate(2025, 2, 5);
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the date callback, which writes the field text in year-month-day form without
			// zero padding.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("2025-3-5", text(a, R.id.thgStartDate));
			contact(a, R.id.thgConctactPerson, R.id.thgContactPhone);
			type(a, R.id.thgDesp, "需要平板车");
		});
	}

	@Test
	public void publishSecondHand() throws Exception {
		publishAndFind("13700100013", R.id.tv_estj, 3, "thsId", R.id.secondName, "九成新冰箱", a -> {
			type(a, R.id.thsName, "九成新冰箱");
			pickRow(a, R.id.thsType, 1);
			type(a, R.id.thsPrice, "450");
			type(a, R.id.thsOld, "九成新");
			type(a, R.id.thsAddress, "北河镇");
			contact(a, R.id.thsConctactPerson, R.id.thsContactPhone);
			type(a, R.id.thsDesp, "搬家转让");
		});
	}

	@Test
	public void publishRoomRent() throws Exception {
		publishAndFind("13700100014", R.id.tv_cfcz, 4, "thrId", R.id.rentName, "临河仓库出租", a -> {
			type(a, R.id.thrTitile, "临河仓库出租");
			type(a, R.id.thrAddress, "北河镇9号");
			pickRow(a, R.id.thrRoomType, 1);
			type(a, R.id.thrPrice, "0.6");
			contact(a, R.id.thrConctactPerson, R.id.thrContactPhone);
			type(a, R.id.thrDesp, "300平米");
		});
	}

	@Test
	public void publishFurnishing() throws Exception {
		publishAndFind("13700100015", R.id.tv_jjpt, 5, "thfId", R.id.furnish_name, "实木衣柜", a -> {
			type(a, R.id.thfName, "实木衣柜");
			pickRow(a, R.id.thfType, 0);
			type(a, R.id.thfCompanyName, "木匠家具");
			type(a, R.id.thfAddress, "建材城A区");
			contact(a, R.id.thfConctactPerson, R.id.thfContactPhone);
			type(a, R.id.thfDesp, "定做");
		});
	}

	@Test
	public void withNoCountsPublishingOffersBuyingAndTheServerRefusesTooLate() throws Exception {
		// A new member has no publish counts, so the publish tap below leads to the charge popup.
		String tmId = member("13700100021");
		Activity publishMenu = Robolectric.setupActivity(PublishMenuActivity.class);
		publishMenu.findViewById(R.id.tv_cfcz).performClick();
		Activity a = start(shadowOf(publishMenu).getNextStartedActivity());
		a.findViewById(R.id.thwPhoto).performClick();
		pick(a, 15, image(30, 30, Color.GREEN));
		type(a, R.id.thrTitile, "小仓库");
		type(a, R.id.thrAddress, "东城");
		type(a, R.id.thrPrice, "0.5");
		contact(a, R.id.thrConctactPerson, R.id.thrContactPhone);
		type(a, R.id.thrDesp, "50平米");
		pickRow(a, R.id.thrRoomType, 0);

		View charge = tapPublish(a, R.id.tv_go_charge);
		// The charge button starts the screen for buying counts and leaves the form open.
		charge.findViewById(R.id.tv_go_charge).performClick();
		assertEquals(BuyPublishDaysActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.isFinishing());

		// one count, used up elsewhere between the check and the tap: the server refuses the post
		server.store().setPublishCount(tmId, 1);
		View tip = tapPublish(a, R.id.tv_publishing);
		server.store().setPublishCount(tmId, 0);
		tip.findViewById(R.id.tv_publishing).performClick();
		assertTrue(TestServer.idleUntil(() -> "发布次数不足，请先购买".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse("the form stays for another try", a.isFinishing());
		// The refused publish stored nothing.
		assertEquals(0, myPosts(tmId, 1).length());
	}

	/** Taps a category field until the screen shows its list (some screens wait for the categories). */
	private static void openList(View field) {
		// Some screens wait for their categories before a tap opens the list, so the tap is
		// retried until a popup shows.
		assertTrue(TestServer.idleUntil(() -> {
			field.performClick();
			return popup() != null;
		}));
	}

	/** Fills the kind's form as a user does with FIELDS' values: typed, or picked (the first category, today's date). */
	private static void fill(Activity a, int kind) {
		for (String[] f : FIELDS[kind]) {
			// The view id is found from the field name, so the ids in the layouts must match the
			// keys used in FIELDS.
			int id = a.getResources().getIdentifier(f[0], "id", a.getPackageName());
			View field = a.findViewById(id);
			// Fields with no click listener are typed. The empty title sample becomes a default
			// title.
			if (!field.hasOnClickListeners()) {
				type(a, id, f[1].isEmpty() ? "标题" : f[1]);
			} else if (field instanceof EditText) {
				// Opening the list first makes sure the categories have arrived and that the next
				// latest popup belongs to this screen. pickRow then picks row 0.
				openList(field); // so that the latest popup is this screen's
				shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
				pickRow(a, id, 0);
			} else {
				// Other clickable fields are date fields; confirming the dialog keeps its preset
				// date.
				field.performClick();
				((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		// Runs the posted work of the last pick or date before the caller taps publish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void publishRefusedByTheServerKeepsTheFormOfEachKind() throws Exception {
		// a refused post closed the form as if it had been published (fault mended; room rent: the test above)
		String tmId = member("13700100022");
		// Indexed by kind. Room rent is null here because the previous test already covers it, so
		// the loop skips kind 4.
		Class<?>[] screens = { null, TemporaryPublishActivity.class, DeliveryPublishActivity.class,
				SecondHandPublishActivity.class, null, FurnishPublishActivity.class };
		for (int kind : new int[] { 1, 2, 3, 5 }) {
			Activity a = start(new Intent(RuntimeEnvironment.getApplication(), screens[kind]));
			a.findViewById(R.id.thwPhoto).performClick();
			pick(a, 15, image(30, 30, Color.GREEN));
			fill(a, kind);
			// The same sequence as above: counts are there when the popup is shown and gone when
			// the publish is confirmed.
			server.store().setPublishCount(tmId, 1);
			View tip = tapPublish(a, R.id.tv_publishing);
			server.store().setPublishCount(tmId, 0); // used up elsewhere before the tap
			tip.findViewById(R.id.tv_publishing).performClick();
			assertTrue(screens[kind].getSimpleName(),
					TestServer.idleUntil(() -> "发布次数不足，请先购买".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(a.isFinishing());
		}
		// None of the four refused publishes stored a post.
		assertEquals(0, myPosts(tmId, 1).length());
	}

	@Test
	public void closingTheCategoryListWithTheBackKeyUndimsTheForm() throws Exception {
		// only a picked row undimmed the form again (fault mended)
		Class<?>[] screens = { SecondHandPublishActivity.class, RoomRentPublishActivity.class, FurnishPublishActivity.class,
				UpdateDeliveryActivity.class, UpdateSecondHandActivity.class, UpdateRoomRentActivity.class,
				UpdateFurnishActivity.class };
		int[] fields = { R.id.thsType, R.id.thrRoomType, R.id.thfType, R.id.tghGoodsType, R.id.thsType, R.id.thrRoomType,
				R.id.thfType };
		for (int i = 0; i < screens.length; i++) {
			Activity a = start(new Intent(RuntimeEnvironment.getApplication(), screens[i]));
			openList(a.findViewById(fields[i]));
			// While the category list is open the form's window is dimmed to alpha 0.6.
			assertEquals(0.6f, a.getWindow().getAttributes().alpha, 0);
			// Dismissing the popup is how a back key press closes it.
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss(); // what the back key does
			// The screen's name is the failure message, so a failure names the form that stayed
			// dimmed.
			assertEquals(screens[i].getSimpleName(), 1f, a.getWindow().getAttributes().alpha, 0);
		}
	}

	// ---- editing, one test per kind: keep the first photo, replace the second

	private interface Edit {
		void change(Activity a);
	}

	/** In my posts, the first row's 修改: the intent it starts. */
	private static Intent editFirst() {
		MyPublishActivity mine = myPublish();
		// Waits for the first reply of the published tab before looking for its row.
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		View row = rowView(mine, R.id.lv_mylist, 0);
		// Taps the row's rl_view and then its tv_xg, and returns the intent that tap recorded
		// without starting it.
		row.findViewById(R.id.rl_view).performClick();
		row.findViewById(R.id.tv_xg).performClick();
		return shadowOf(mine).getNextStartedActivity();
	}

	private JSONObject editKeepingOnePhoto(String phone, int kind, Class<?> screen, String[][] shown, int titleField, Edit edit)
			throws Exception {
		String tmId = member(phone);
		// Seeded with two photo paths, so the edit form shows both slots.
		String id = addPost(tmId, kind, "旧标题", "seed/help/lsg1.png,seed/help/lsg2.png");
		Intent next = editFirst();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The edit form gets the post's id in the thId extra.
		assertEquals(id, next.getStringExtra("thId"));

		Activity a = start(next);
		// Waits until the form has loaded the stored post, shown by its title field.
		assertTrue(TestServer.idleUntil(() -> "旧标题".equals(text(a, titleField))));
		for (String[] f : shown) // the form shows the post as stored (getPublishDetail's names)
			assertEquals(f[0], f[1], text(a, a.getResources().getIdentifier(f[0], "id", a.getPackageName())));
		// Two stored photos make the second slot visible before any change.
		assertEquals(View.VISIBLE, a.findViewById(R.id.photo2).getVisibility());
		type(a, titleField, "新标题");
		edit.change(a);
		// Tapping an existing photo replaces it, with request code 17.
		a.findViewById(R.id.photo2).performClick();
		pick(a, 17, image(20, 20, Color.ORANGE));
		a.findViewById(R.id.publish).performClick();
		// Edits are saved without the counts popup, and a successful save closes the form.
		assertTrue(TestServer.idleUntil(a::isFinishing));

		JSONObject post = server.store().item("2", id);
		assertEquals("新标题", post.getString(TITLE[kind]));
		String[] photos = post.getString("photos").split(",");
		assertEquals(2, photos.length);
		// The first path is kept unchanged; the second is a newly uploaded file that the server
		// can serve.
		assertEquals("seed/help/lsg1.png", photos[0]);
		assertNotEquals("seed/help/lsg2.png", photos[1]);
		assertNotNull(upload(photos[1]));
		return post;
	}

	@Test
	public void editTemporaryWork() throws Exception {
		JSONObject post = editKeepingOnePhoto("13700100031", 1, UpdateTemporaryActivity.class, new String[][] {
				{ "thwUnitName", "城东物流" }, { "thwTimeLong", "一周" }, { "thwSalary", "100-150元/天" },
				{ "thwAddress", "城关镇1号" } }, R.id.thwName, a -> pickRow(a, R.id.thwSalary, 3));
		assertEquals("4", post.getString("thwSalary")); // the picked salary band's twId
	}

	@Test
	public void editDelivery() throws Exception {
		editKeepingOnePhoto("13700100032", 2, UpdateDeliveryActivity.class, new String[][] { { "tghGoodsName", "水泥" },
				{ "tghGoodsType", "建材" }, { "thgStartDate", "2025-07-01" }, { "thwAddress", "物流园" }, { "thgDistance", "80" } },
				R.id.thgName, a -> type(a, R.id.thgWeight, "6吨"));
	}

	@Test
	public void editSecondHand() throws Exception {
		editKeepingOnePhoto("13700100033", 3, UpdateSecondHandActivity.class, new String[][] { { "thsType", "家用电器" },
				{ "thsPrice", "300" }, { "thsOld", "九成新" } }, R.id.thsName, a -> type(a, R.id.thsPrice, "280"));
	}

	@Test
	public void editRoomRent() throws Exception {
		editKeepingOnePhoto("13700100034", 4, UpdateRoomRentActivity.class, new String[][] { { "thrRoomType", "厂房" },
				{ "thrPrice", "0.9" }, { "thrAddress", "工业园区8号" } }, R.id.thrTitile, a -> type(a, R.id.thrPrice, "1.0"));
	}

	@Test
	public void editFurnishing() throws Exception {
		editKeepingOnePhoto("13700100035", 5, UpdateFurnishActivity.class, new String[][] { { "thfType", "家具" },
				{ "thfCompanyName", "美家家居" }, { "thfAddress", "建材市场" } }, R.id.thfName, a -> type(a, R.id.thfAddress, "建材城"));
	}

	@Test
	public void editStoresEachFormValueUnderItsField() throws Exception {
		String tmId = member("13700100036");
		// A delivery post with one photo.
		String id = addPost(tmId, 2, "顺风", "seed/help/shxx1.png");
		Activity a = start(editFirst());
		assertTrue(TestServer.idleUntil(() -> "顺风".equals(text(a, R.id.thgName))));
		// Row 3 of the goods type list is picked; the store must then hold twId "4" under
		// tghGoodsType.
		pickRow(a, R.id.tghGoodsType, 3);
		type(a, R.id.thgDistance, "95");
		a.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(a::isFinishing));
		JSONObject post = server.store().item("2", id);
		assertEquals("4", post.getString("tghGoodsType"));
		assertEquals("95", post.getString("thgDistance"));
		assertEquals("2025-07-01", post.getString("thgStartDate")); // date-only, so the form's " 00:00:00" is not doubled
		// No photo was touched, so the one stored path is kept as it was.
		assertEquals("seed/help/shxx1.png", post.getString("photos"));
	}

	@Test
	public void editAddingOnePhotoAndReplacingAnotherUploadsBoth() throws Exception {
		// adding numbered its file by the 0-based slot and replacing by the 1-based one, so adding
		// slot 2 and then replacing slot 1 wrote one file twice (fault mended)
		String tmId = member("13700100037");
		String id = addPost(tmId, 1, "搬运", "seed/help/lsg1.png");
		Activity a = start(editFirst());
		assertTrue(TestServer.idleUntil(() -> "搬运".equals(text(a, R.id.thwName))));
		a.findViewById(R.id.thwPhoto).performClick();
		// The add button fills the second slot, with request code 15.
		pick(a, 15, image(60, 20, Color.MAGENTA));
		a.findViewById(R.id.photo1).performClick();
		// photo1 replaces the first slot, with request code 17.
		pick(a, 17, image(20, 60, Color.CYAN));
		a.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(a::isFinishing));
		String[] photos = server.store().item("2", id).getString("photos").split(",");
		assertEquals(2, photos.length);
		// The first photo was replaced, so its seed path is gone, and the two uploads must differ
		// because the pictures differ.
		assertNotEquals("seed/help/lsg1.png", photos[0]);
		assertFalse("two different pictures", Arrays.equals(upload(photos[0]), upload(photos[1])));
	}

	@Test
	public void editOfAPostDeletedMeanwhileTakesAPhotoAndShowsTheRefusal() throws Exception {
		// the detail reply without its post crashed each form, and so did adding a photo or publishing
		// without the old details; a refused update closed the form (faults mended)
		String tmId = member("13700100038");
		Class<?>[] screens = { null, UpdateTemporaryActivity.class, UpdateDeliveryActivity.class,
				UpdateSecondHandActivity.class, UpdateRoomRentActivity.class, UpdateFurnishActivity.class };
		for (int kind = 1; kind <= 5; kind++) {
			String id = addPost(tmId, kind, "已删除", "seed/help/lsg1.png");
			// The post is deleted before the form asks for its details.
			http("deleteInfo", "type=2&id=" + id); // on another device, before the form has loaded it
			Activity a = start(new Intent(RuntimeEnvironment.getApplication(), screens[kind]).putExtra("thId", id));
			// The form is filled by hand because the detail reply had no post to fill it from.
			fill(a, kind);
			a.findViewById(R.id.thwPhoto).performClick();
			pick(a, 15, image(20, 20, Color.PINK));
			// Adding a photo still works and shows the first slot.
			assertEquals(View.VISIBLE, a.findViewById(R.id.photo1).getVisibility());
			ShadowToast.reset();
			a.findViewById(R.id.publish).performClick();
			assertTrue(screens[kind].getSimpleName(),
					TestServer.idleUntil(() -> "信息不存在".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(a.isFinishing());
		}
	}

	// ---- my posts

	@Test
	public void takeOfflineThenBackOnline() throws Exception {
		String tmId = member("13700100041");
		String id = addPost(tmId, 4, "下线测试厂房", "seed/help/cfcz1.png");
		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		View row = rowView(mine, R.id.lv_mylist, 0);
		assertEquals("下线测试厂房", text(row, R.id.tv_title));
		// A post added with zero visits shows that count on its row.
		assertEquals("浏览次数：0人", text(row, R.id.tv_counts));
		row.findViewById(R.id.rl_view).performClick();
		// rl_view, then tv_xj: takes the post offline, after which the store marks it not online
		// and the public list no longer shows it.
		row.findViewById(R.id.tv_xj).performClick();
		assertTrue(TestServer.idleUntil(() -> "下线成功".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(server.store().item("2", id).getBoolean("online"));
		assertFalse(listed(4, "thrId", id));

		// Fetched again, because the row is rebuilt and offers tv_hfsj instead.
		View offline = rowView(mine, R.id.lv_mylist, 0);
		assertNotNull(offline.findViewById(R.id.tv_hfsj));
		offline.findViewById(R.id.rl_view).performClick();
		offline.findViewById(R.id.tv_hfsj).performClick();
		assertTrue(TestServer.idleUntil(() -> "上线成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(server.store().item("2", id).getBoolean("online"));
		assertTrue(listed(4, "thrId", id));
		// Back online, the row offers tv_xj again.
		assertNotNull(rowView(mine, R.id.lv_mylist, 0).findViewById(R.id.tv_xj));
	}

	/** Whether the kind's list shows the post on its first page. */
	private boolean listed(int kind, String idKey, String id) throws Exception {
		// Indexed by kind, with 0 unused, giving each kind's item on the help menu.
		int[] menu = { 0, R.id.tv_lsg, R.id.tv_shxx, R.id.tv_estj, R.id.tv_cfcz, R.id.tv_jjpt };
		Activity list = openKind(menu[kind]);
		for (JSONObject r : firstPage(list, null))
			if (r.getString(idKey).equals(id))
				return true;
		return false;
	}

	@Test
	public void deleteAfterConfirming() throws Exception {
		String tmId = member("13700100042");
		addPost(tmId, 3, "留下的", "seed/help/estj1.png");
		String id = addPost(tmId, 3, "删掉的", "seed/help/estj2.png");
		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		// Both posts are added in the same test; the later one is expected at row 0.
		View row = rowView(mine, R.id.lv_mylist, 0); // newest first
		assertEquals("删掉的", text(row, R.id.tv_title));
		row.findViewById(R.id.rl_view).performClick();
		row.findViewById(R.id.tv_sc).performClick();
		// The delete asks for confirmation in a popup; yes sends the request.
		popup().findViewById(R.id.yes).performClick();
		assertTrue(TestServer.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(server.store().item("2", id));
		// The deleted row is gone from the adapter, and the remaining post moves to row 0.
		assertEquals(1, myAdapter(mine).getCount());
		assertEquals("留下的", text(rowView(mine, R.id.lv_mylist, 0), R.id.tv_title));
	}

	@Test
	public void setOnTopUsesTopDaysAndListsThePostFirst() throws Exception {
		String tmId = member("13700100043");
		// Three top days, of which two are spent below, leaving one.
		server.store().setTopDays(tmId, 3);
		String id = addPost(tmId, 5, "置顶测试", "seed/help/jjpt1.png");
		// With addTime 0 the post is older than all other furnishing posts, so only being on top
		// can put it first in the list.
		server.store().item("2", id).put("addTime", 0L); // older than every other furnishing post
		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		View row = rowView(mine, R.id.lv_mylist, 0);
		// Not on top, the row shows a single space in tv_yzd.
		assertEquals(" ", text(row, R.id.tv_yzd));
		row.findViewById(R.id.rl_view).performClick();
		row.findViewById(R.id.tv_zd).performClick();
		// The tap starts the set-on-top screen for a result once its request has completed.
		assertTrue(TestServer.idleUntil(() -> shadowOf(mine).peekNextStartedActivityForResult() != null));
		IntentForResult top = shadowOf(mine).getNextStartedActivityForResult();
		SetTopActivity setTop = (SetTopActivity) start(top.intent);
		assertTrue(TestServer.idleUntil(() -> "3天".equals(text(setTop, R.id.tv_lastTops))));
		assertEquals("置顶测试", text(setTop, R.id.tv_title));
		type(setTop, R.id.et_topDays, "2");
		setTop.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(setTop::isFinishing));
		// The result is handed back by hand, since the two activities were built separately and
		// Robolectric does not pass it between them.
		shadowOf(mine).receiveResult(top.intent, shadowOf(setTop).getResultCode(), shadowOf(setTop).getResultIntent());
		assertEquals("已置顶", text(rowView(mine, R.id.lv_mylist, 0), R.id.tv_yzd));
		// Three days minus the two spent leaves one.
		assertEquals(1, server.store().member(tmId).topDays());

		row = rowView(mine, R.id.lv_mylist, 0);
		row.findViewById(R.id.rl_view).performClick();
		row.findViewById(R.id.tv_zd).performClick();
		// A post already on top gets a toast and no new screen.
		assertTrue(TestServer.idleUntil(() -> "该信息已置顶".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(mine).getNextStartedActivityForResult());
		assertEquals(id, firstPage(openKind(R.id.tv_jjpt), null).get(0).getString("thfId"));
	}

	@Test
	public void eachReviewStateHasItsTabAndOnlyApprovedPostsAreListed() throws Exception {
		String tmId = member("13700100044");
		String reviewing = addPost(tmId, 1, "审核中的", "seed/help/lsg1.png");
		// state 1 marks a post under review and state 3 a rejected one; the third post keeps the
		// default that addPost leaves.
		server.store().item("2", reviewing).put("state", 1);
		String rejected = addPost(tmId, 1, "未通过的", "seed/help/lsg2.png");
		server.store().item("2", rejected).put("state", 3);
		String approved = addPost(tmId, 1, "已通过的", "seed/help/lsg1.png");

		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		// The published tab opens first and holds only the approved post.
		assertEquals(1, myAdapter(mine).getCount());
		assertEquals("已通过的", text(rowView(mine, R.id.lv_mylist, 0), R.id.tv_title));
		Object before = myAdapter(mine);
		((RadioButton) mine.findViewById(R.id.rb_sh)).performClick();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != before));
		assertEquals("审核中的", text(rowView(mine, R.id.lv_mylist, 0), R.id.tv_title));
		Object examine = myAdapter(mine);
		((RadioButton) mine.findViewById(R.id.rb_fail)).performClick();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != examine));
		assertEquals("未通过的", text(rowView(mine, R.id.lv_mylist, 0), R.id.tv_title));
		assertEquals(1, myAdapter(mine).getCount());

		// Only the approved post appears in the public list.
		assertTrue(listed(1, "thwId", approved));
		assertFalse(listed(1, "thwId", reviewing));
		assertFalse(listed(1, "thwId", rejected));
	}

	@Test
	public void failedTabRequestsShowTheEmptyTipAndALateReplyKeepsTheSelectedTab() throws Exception {
		member("13700200001");
		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		TestServer.down(); // each tab's reply is {"code":-1,...}, without a list
		for (int tab : new int[] { R.id.rb_sh, R.id.rb_fail, R.id.rb_publish }) {
			Object before = myAdapter(mine);
			((RadioButton) mine.findViewById(tab)).performClick();
			assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != before));
			// A row holding bt_gopublish is the empty tip, which the screen shows for a failed
			// reply too.
			assertNotNull(rowView(mine, R.id.lv_mylist, 0).findViewById(R.id.bt_gopublish));
		}
		TestServer.get();
		Object rejected;
		synchronized (server.store()) { // the server answers the review tab only once this ends
			((RadioButton) mine.findViewById(R.id.rb_sh)).performClick();
			// Inside the lock, so the rejected tab's request fails while the review tab's request
			// is still waiting.
			TestServer.down(); // the rejected tab's request fails at once
			Object before = myAdapter(mine);
			((RadioButton) mine.findViewById(R.id.rb_fail)).performClick();
			assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != before));
			rejected = myAdapter(mine);
		}
		TestServer.get();
		long until = System.currentTimeMillis() + 1000;
		// Gives the late review reply up to a second to replace the adapter; the wait's result is
		// not asserted because the expected outcome is that nothing changes.
		TestServer.idleUntil(() -> myAdapter(mine) != rejected || System.currentTimeMillis() > until);
		assertSame(rejected, myAdapter(mine)); // the review tab's late reply did not replace it
	}

	@Test
	public void rowsOfAnotherStatusAndRecycledEmptyTipsGetARowLayout() throws Exception {
		member("13700200002");
		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.lv_mylist)).getRefreshableView();
		// With nothing published, position 0 gives the empty tip.
		View tip = myAdapter(mine).getView(0, null, list); // nothing published
		// A row whose thStatus differs from the published state, built by hand and not fetched.
		JSONObject row = new JSONObject().put("thId", 1).put("thType", "lsg").put("thName", "待审的")
				.put("thAddDate", "2025-07-01").put("thStatus", 1).put("online", 1);
		MyPublishAdapter published = new MyPublishAdapter(new JSONArray().put(row), mine, mine);
		assertEquals("待审的", text(published.getView(0, null, list), R.id.tv_title));
		// The tip handed back as convertView must still produce a row with the title.
		assertEquals("待审的", text(published.getView(0, tip, list), R.id.tv_title));
		for (int tab : new int[] { R.id.rb_sh, R.id.rb_fail }) {
			Object before = myAdapter(mine);
			((RadioButton) mine.findViewById(tab)).performClick();
			assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != before));
			BaseAdapter ad = (BaseAdapter) myAdapter(mine);
			// Each tab starts empty, so its position 0 is the tip.
			tip = ad.getView(0, null, list);
			assertNotNull(tip.findViewById(R.id.bt_gopublish));
			// the list gets an entry and refreshes, handing back the tip's view
			(ad instanceof MyPublishExamineAdapter ? ((MyPublishExamineAdapter) ad).array : ((MyPublishExamineFailAdapter) ad).array).put(row);
			assertEquals("待审的", text(ad.getView(0, tip, list), R.id.tv_title));
		}
	}

	@Test
	public void rejectedRowsEditAndDeleteThePostTheyShowAfterScrolling() throws Exception {
		// a recycled row kept the listener of the post it was made for (fault mended)
		String tmId = member("13700100045");
		String[] ids = new String[12];
		// Twelve rejected posts, more than fit on screen, so the last row has to be scrolled to
		// and its view is recycled.
		for (int i = 0; i < ids.length; i++) {
			ids[i] = addPost(tmId, 3, "未通过" + i, "seed/help/estj1.png");
			server.store().item("2", ids[i]).put("state", 3);
		}
		MyPublishActivity mine = myPublish();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != null));
		Object published = myAdapter(mine);
		((RadioButton) mine.findViewById(R.id.rb_fail)).performClick();
		assertTrue(TestServer.idleUntil(() -> myAdapter(mine) != published));
		// All twelve arrive in one reply on the rejected tab.
		assertEquals(12, myAdapter(mine).getCount());

		// Position 11 holds the oldest post, which was added first as ids[0].
		View row = rowView(mine, R.id.lv_mylist, 11); // the oldest, after scrolling down
		assertEquals("未通过0", text(row, R.id.tv_title));
		row.findViewById(R.id.rl_view).performClick();
		row.findViewById(R.id.tv_xg).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(UpdateSecondHandActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent must carry the id of the post this row shows.
		assertEquals(ids[0], edit.getStringExtra("thId"));

		// The same row's delete must remove that post and leave the other eleven.
		row.findViewById(R.id.tv_sc).performClick();
		popup().findViewById(R.id.yes).performClick();
		assertTrue(TestServer.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(server.store().item("2", ids[0]));
		for (int i = 1; i < ids.length; i++)
			assertNotNull(server.store().item("2", ids[i]));
		assertEquals(11, myAdapter(mine).getCount());
	}
}
