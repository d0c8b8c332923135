/*
 * Runs the employer's flows through their screens against the shared StubServer: company profile,
 * publishing gates, positions published, edited, moved offline, deleted and set on top, review
 * tabs, and received résumés. Each test registers a fresh phone, and post() writes preconditions
 * straight to the server's HTTP API so only the step under test goes through the app. Pickers run
 * as real ItemSelectActivity and ItemDoubleSelectActivity screens built from the intent the form
 * started for result, and their result intents are handed back. Photos reach forms through the
 * TestGallery provider, mapped to PNG files in a temporary folder. TestServer.down and get turn
 * the server off and on.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestGallery;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.adapter.MyPositionPublishAdapter;
import com.calvibex.chaduoduo.adapter.MyPositionPublishExamineAdapter;
import com.calvibex.chaduoduo.adapter.MyPositionPublishExamineFailAdapter;
import com.calvibex.chaduoduo.adapter.ResumerAdapter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import stubserver.Store;
import stubserver.StubServer;

/** The employer's side: company profile, positions and the résumés sent to them. */
@RunWith(RobolectricTestRunner.class)
public class EmployerActivitiesTest {
	/**
	 * The folder and the PNGs made in it are deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;
	private Store store;

	@Before
	public void setUp() {
		server = TestServer.get();
		store = server.store();
		// This registers TestGallery under the authority "jobgallery", so the content URIs that
		// pickPhoto hands to forms can be opened.
		Robolectric.setupContentProvider(TestGallery.class, "jobgallery");
	}

	// ---- helpers

	private static String text(View view, int id) {
		// Works on any view, so rows and popup contents can be read as well as screens.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, starting from the decor view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Registers phone through the register screen and logs the new member in; returns its tmId. */
	private String registerAndLogIn(String phone) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.phone, phone);
		register.findViewById(R.id.setVode).performClick();
		assertTrue(TestServer.idleUntil(() -> "59s后重新获取".equals(text(register, R.id.setVode))));
		type(register, R.id.vode, store.sentCode(phone, "1"));
		type(register, R.id.pass, "secret1");
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(TestServer.idleUntil(register::isFinishing));
		String tmId = store.memberByPhone(phone).id();
		XiaoMianAoApplication.setStringValue("tmId", tmId);
		return tmId;
	}

	/** Posts straight to the stand-in (for a test's setup, not the job under test); returns the reply. */
	private JSONObject post(String action, String... params) throws Exception {
		// Every request starts with the fixed key and code fields. params are name, value pairs,
		// so an odd count throws at params[i + 1]. Only the values are URL-encoded.
		StringBuilder form = new StringBuilder("key=cdd_public_key&code=cdd_public_code");
		for (int i = 0; i < params.length; i += 2)
			form.append('&').append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
		// Opening the output stream makes HttpURLConnection send a POST with the form as its body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/app/" + action).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an error status, so a failing action fails the test
		// instead of returning a reply.
		try (InputStream in = c.getInputStream()) {
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	/** A company for the logged-in member, with membership days: what a test needs before publishing. */
	private String companyWithDays(String tmId, String name) throws Exception {
		// Creates the member's company through modifyCompany, then gives it 30 membership days in
		// the store; jobPub refuses a company without them.
		post("modifyCompany", "tbMemberId", tmId, "tbName", name, "tbAddress", "昆山市花桥镇", "tbScale", "52",
				"tbContactPerson", "赵经理", "tbContactPhone", "13912349999", "tbDesp", "");
		store.setCompanyDays(tmId, 30);
		// The company's id is read back from the member detail.
		return post("memberDetail", "tmId", tmId).getJSONObject("company").getString("tpt_id");
	}

	/** A position of that company (仓管员 in 昆山开发区), stored through jobPub; returns its id. */
	private String position(String companyId, String name) throws Exception {
		// The labels that positionIsEdited expects in the edit form come from these fixed codes;
		// code 100 is what the tests take as success.
		assertEquals(100, post("jobPub", "tpiBusinessId", companyId, "tpiName", name, "tpiPositionType", "402",
				"tpiSalaryLevel", "13", "tpiExperience", "23", "tpiBoon", "31,33", "tpiProvid", "32", "tpiCityid", "3205",
				"tpiRegionid", "320583", "tpiWorkRegion", "9", "tpiAddress", "光明路1号", "tpiPersons", "3", "tpiOther", "",
				"tpiDesp", "", "tpiContactPerson", "赵经理", "tpiContactPhone", "13912349999").optInt("code"));
		// The list is newest first, so right after a publish its first entry is this position, and
		// the name check guards that.
		JSONObject mine = post("getMyPositionPub", "bussId", companyId, "type", "1").getJSONArray("list").getJSONObject(0);
		assertEquals(name, mine.getString("thName")); // the newest first
		return mine.getString("thId");
	}

	/**
	 * Pops the next started intent, failing with a message when nothing was started or the class
	 * differs.
	 */
	private static Intent nextStarted(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A real small PNG in one colour. */
	private File image(Color color) throws Exception {
		// 40 × 30 RGB pixels, all one colour, written as PNG so the app can decode it.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				img.setRGB(x, y, color.getRGB());
		File f = tmp.newFile();
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * Static and never reset, so each pick gets a new URI for the whole run.
	 */
	private static int picked;

	/** The screen has asked the gallery for a picture: hand it the file as a content Uri. */
	private static void pickPhoto(Activity screen, int requestCode, File file) {
		// The form must have asked with ACTION_PICK and the given request code: 15 for the first
		// photo and 16 for the licence in the company form.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		assertEquals(requestCode, asked.requestCode);
		Uri uri = Uri.parse("content://jobgallery/images/" + (++picked));
		// The URI is registered with its file before the result is delivered, so the form can open
		// it at once.
		TestGallery.files.put(uri.toString(), file.getPath());
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The rows of a picker list once they have arrived. */
	private static int row(ListView list, String label) {
		// The rows come from the server, so the adapter's first rows are awaited; populateItems
		// then lays out the children so getChildAt can read their labels.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		shadowOf(list).populateItems();
		// The matching child's index is used as the item position, and a missing label fails the
		// test.
		for (int i = 0; i < list.getChildCount(); i++)
			if (label.equals(text(list.getChildAt(i), R.id.tv_date)))
				return i;
		throw new AssertionError("no row " + label);
	}

	/** Runs the single-choice picker the screen opened, tapping one label per level, and hands its result back. */
	private static void pick(Activity screen, String... labels) {
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// Result code 12 is also what the nested levels hand back.
		shadowOf(screen).receiveResult(asked.intent, 12, pickLevel(asked.intent, labels));
	}

	/**
	 * Each level builds a picker from its request intent and taps one row; a deeper level is
	 * started by that tap and handled recursively. For example, province, city and district run
	 * three pickers, and each returns its result to the one above before that one finishes.
	 */
	private static Intent pickLevel(Intent request, String... labels) {
		ItemSelectActivity picker = Robolectric.buildActivity(ItemSelectActivity.class, request).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lv_date_list);
		shadowOf(list).performItemClick(row(list, labels[0]));
		if (labels.length > 1) {
			Intent next = shadowOf(picker).getNextStartedActivity();
			// The remaining labels go one level down.
			shadowOf(picker).receiveResult(next, 12, pickLevel(next, java.util.Arrays.copyOfRange(labels, 1, labels.length)));
		}
		// A picker finishes once its row, or its whole chain, has been chosen.
		assertTrue(picker.isFinishing());
		return shadowOf(picker).getResultIntent();
	}

	/** Ticks rows on the multi-choice picker the screen opened, confirms, and hands its result back. */
	private static void tick(Activity screen, String... labels) {
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// Built from the intent the form started, so the picker sees the form's request extras.
		ItemDoubleSelectActivity picker = Robolectric.buildActivity(ItemDoubleSelectActivity.class, asked.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lv_date_list);
		for (String label : labels) {
			// row waits for the rows and lays them out; the click then goes to the row whose text
			// contains the label.
			row(list, label);
			shadowOf(list).findItemContainingText(label).performClick();
		}
		// Confirming finishes the picker with all ticked rows in its result.
		picker.findViewById(R.id.tv_makeSure).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(asked.intent, 12, shadowOf(picker).getResultIntent());
	}

	/** The company hub, opened from the home tab's 企业招聘 entry, with its member detail in. */
	private ActivityController<PerfectCompanyInfoActivity> openHub() {
		// MainActivity is set up only so its static tabHost holds the home tab's intent.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent tab = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("home")).getContentAsIntent();
		ActivityController<HomeActivity> homeTab = Robolectric.buildActivity(HomeActivity.class, tab).setup();
		HomeActivity home = homeTab.get();
		// The home tab is parented to main, as the real tab would be.
		shadowOf(home).setParent(main);
		// The company entry opens the hub only for a logged-in member, so registerAndLogIn must
		// run first.
		home.findViewById(R.id.tv_qsf).performClick();
		ActivityController<PerfectCompanyInfoActivity> hub = Robolectric.buildActivity(PerfectCompanyInfoActivity.class,
				nextStarted(home, PerfectCompanyInfoActivity.class)).setup();
		homeTab.destroy(); // ends its banner thread
		// This gives the hub's member detail time to arrive.
		settle();
		return hub;
	}

	/** The hub back in front: it asks for the member detail again. */
	private static void resume(ActivityController<PerfectCompanyInfoActivity> hub) {
		// Pausing and resuming reloads the member detail, as returning from another screen would.
		hub.pause().resume();
		settle();
	}

	/** Lets replies on their way arrive. */
	private static void settle() {
		// Idles for 600 ms of wall-clock time; the condition never ends the wait early.
		long until = System.currentTimeMillis() + 600;
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
	}

	private static ListAdapter adapter(PullToRefreshListView list) {
		ListAdapter a = list.getRefreshableView().getAdapter();
		// Returns the inner adapter when the pull-to-refresh header wraps it, otherwise the
		// adapter itself.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The positions screen from the hub's 我的发布, showing its first tab. */
	private MyPositionPublishActivity openMyPositions(ActivityController<PerfectCompanyInfoActivity> hub) {
		hub.get().findViewById(R.id.bt_myPublish).performClick();
		MyPositionPublishActivity mine = Robolectric.buildActivity(MyPositionPublishActivity.class,
				nextStarted(hub.get(), MyPositionPublishActivity.class)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.myPublish_list);
		// The first tab's adapter type shows that its list has arrived.
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof MyPositionPublishAdapter));
		return mine;
	}

	private static View firstRow(MyPositionPublishActivity mine) {
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.myPublish_list);
		// With no view to reuse, getView builds a new row on each call, so a row read after a
		// change reflects the adapter's current data.
		return adapter(list).getView(0, null, list.getRefreshableView());
	}

	// ---- the company profile

	/** Opens the new-company form from the hub, once its pickers' lists are in. */
	private PerfectCompanyDetailInfoActivity openCompanyForm(ActivityController<PerfectCompanyInfoActivity> hub) {
		hub.get().findViewById(R.id.companyDetail).performClick();
		PerfectCompanyDetailInfoActivity form = Robolectric.buildActivity(PerfectCompanyDetailInfoActivity.class,
				nextStarted(hub.get(), PerfectCompanyDetailInfoActivity.class)).setup().get();
		settle(); // company properties and scales
		return form;
	}

	@Test
	public void companyIsCreatedThenEdited() throws Exception {
		String tmId = registerAndLogIn("13778001001");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		PerfectCompanyDetailInfoActivity form = openCompanyForm(hub);
		// The type field opens a popup list, whose items are tapped by position.
		form.findViewById(R.id.et_companyType).performClick();
		ListView types = (ListView) latestPopup().getContentView().findViewById(R.id.typeList);
		types.performItemClick(null, 2, 2); // 外资企业
		// Idling runs what the tap posted before the field is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		form.findViewById(R.id.et_Scale).performClick();
		ListView scales = (ListView) latestPopup().getContentView().findViewById(R.id.typeList);
		scales.performItemClick(null, 1, 1); // 20-99人
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("外资企业", text(form, R.id.et_companyType));
		assertEquals("20-99人", text(form, R.id.et_Scale));
		type(form, R.id.thfName, "花桥物流有限公司");
		type(form, R.id.et_address, "昆山市花桥镇商务大道1号");
		type(form, R.id.thfContactPerson, "孙经理");
		type(form, R.id.thfContactPhone, "13912345678");
		type(form, R.id.thfDesp, "仓储与配送");
		form.findViewById(R.id.thwPhoto).performClick();
		// The logo goes first, with request 15, and the licence follows with 16.
		pickPhoto(form, 15, image(Color.BLUE));
		form.findViewById(R.id.bt_choice).performClick();
		pickPhoto(form, 16, image(Color.RED));
		// The licence preview shows once its file has been picked.
		assertEquals(View.VISIBLE, form.findViewById(R.id.iv_yyzz).getVisibility());
		form.findViewById(R.id.bt_publish).performClick();
		assertTrue(TestServer.idleUntil(form::isFinishing));

		resume(hub);
		// Resuming the hub stores the member detail's company as JSON in the application's string
		// store, along with its name and id.
		JSONObject company = new JSONObject(XiaoMianAoApplication.getStringValueByName("companyObject"));
		assertEquals("花桥物流有限公司", XiaoMianAoApplication.getStringValueByName("companyName"));
		assertEquals(company.getString("tpt_id"), XiaoMianAoApplication.getStringValueByName("tpt_id"));
		assertEquals(2, company.getInt("tb_status")); // no reviewing office: approved at once
		// The type tapped at position 2 is stored as 43, while the scale is stored as its label.
		assertEquals(43, company.getInt("tb_property"));
		assertEquals("20-99人", company.getString("saleName"));
		assertFalse(company.getString("tb_photo").isEmpty());
		assertFalse(company.getString("tb_yyzz").isEmpty());
		assertEquals("企业会员：剩余天数：0天", text(hub.get(), R.id.lastDay)); // a new company has no membership

		hub.get().findViewById(R.id.companyDetail).performClick();
		// With a company saved, the same entry opens the edit form instead of the new one.
		UpdateCompanyDetailInfoActivity edit = Robolectric.buildActivity(UpdateCompanyDetailInfoActivity.class,
				nextStarted(hub.get(), UpdateCompanyDetailInfoActivity.class)).setup().get();
		assertEquals("花桥物流有限公司", text(edit, R.id.thfName));
		assertEquals("外资企业", text(edit, R.id.et_companyType));
		// The saved logo shows in the edit form.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.photo1).getVisibility());
		type(edit, R.id.et_address, "昆山市花桥镇商务大道9号");
		edit.findViewById(R.id.bt_publish).performClick();
		assertTrue(TestServer.idleUntil(edit::isFinishing));

		resume(hub);
		JSONObject edited = new JSONObject(XiaoMianAoApplication.getStringValueByName("companyObject"));
		assertEquals("昆山市花桥镇商务大道9号", edited.getString("tb_address"));
		assertEquals(company.getString("tpt_id"), edited.getString("tpt_id"));
		assertEquals(company.getString("tb_photo"), edited.getString("tb_photo")); // the logo kept
		assertEquals(company.getString("tb_yyzz"), edited.getString("tb_yyzz"));
		// The member's id is unchanged after the edits.
		assertEquals(tmId, store.memberByPhone("13778001001").id());
	}

	@Test
	public void companyTypeRowReusedForAnotherRowShowsThatRowsName() throws Exception {
		registerAndLogIn("13778002103");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		PerfectCompanyDetailInfoActivity form = openCompanyForm(hub);
		form.findViewById(R.id.et_companyType).performClick();
		ListView types = (ListView) latestPopup().getContentView().findViewById(R.id.typeList);
		// A row built for position 0 is passed as the view to reuse for position 2, as a scrolling
		// list would do.
		View first = types.getAdapter().getView(0, null, types);
		// Its text must be row 2's, not the text of the reused row.
		assertEquals("外资企业", text(types.getAdapter().getView(2, first, types), R.id.list_text));
	}

	@Test
	public void companyFormsStayOpenWithTheirMessageWhenTheRequestFails() throws Exception {
		String tmId = registerAndLogIn("13778001010");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		PerfectCompanyDetailInfoActivity form = openCompanyForm(hub);
		form.findViewById(R.id.et_Scale).performClick();
		((ListView) latestPopup().getContentView().findViewById(R.id.typeList)).performItemClick(null, 1, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		type(form, R.id.thfName, "断网公司");
		type(form, R.id.et_address, "昆山市");
		type(form, R.id.thfContactPerson, "钱经理");
		type(form, R.id.thfContactPhone, "13912345678");
		// With the server down, the publish request fails.
		TestServer.down();
		form.findViewById(R.id.bt_publish).performClick();
		assertTrue(TestServer.idleUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast())));
		// The form stays open and keeps what was typed, so the user can try again.
		assertFalse(form.isFinishing());
		assertEquals("断网公司", text(form, R.id.thfName));

		// With the server back, the company is made through post so that the edit form can open.
		TestServer.get();
		companyWithDays(tmId, "断网公司");
		resume(hub);
		hub.get().findViewById(R.id.companyDetail).performClick();
		UpdateCompanyDetailInfoActivity edit = Robolectric.buildActivity(UpdateCompanyDetailInfoActivity.class,
				nextStarted(hub.get(), UpdateCompanyDetailInfoActivity.class)).setup().get();
		// This lets the edit form load the company before the server goes down again.
		settle();
		TestServer.down();
		// The reset stops the earlier, identical toast from satisfying the wait.
		ShadowToast.reset();
		edit.findViewById(R.id.bt_publish).performClick();
		assertTrue(TestServer.idleUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(edit.isFinishing());
	}

	@Test
	public void hubGatesPublishingOnTheCompanyAndItsMembership() throws Exception {
		String tmId = registerAndLogIn("13778001002");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		hub.get().findViewById(R.id.publishDetail).performClick();
		// With no company yet, the hub refuses publishing.
		assertEquals("普通会员无法发布信息", ShadowToast.getTextOfLatestToast());

		// A company is created without membership days.
		post("modifyCompany", "tbMemberId", tmId, "tbName", "门槛公司", "tbAddress", "苏州", "tbScale", "51",
				"tbContactPerson", "周", "tbContactPhone", "13912340000", "tbDesp", "");
		String companyId = post("memberDetail", "tmId", tmId).getJSONObject("company").getString("tpt_id");
		resume(hub);
		hub.get().findViewById(R.id.publishDetail).performClick();
		assertEquals("会员过期请缴费", ShadowToast.getTextOfLatestToast());
		// The days gate also starts nothing.
		assertNull(shadowOf(hub.get()).getNextStartedActivity());
		// nor does the server take a position without membership days
		assertEquals("会员过期请缴费", post("jobPub", "tpiBusinessId", companyId, "tpiName", "无天数").getString("message"));

		store.item("company", companyId).put("state", 3); // the review office said no
		// Days are given too, so only the review state blocks publishing now.
		store.setCompanyDays(tmId, 30);
		resume(hub);
		hub.get().findViewById(R.id.publishDetail).performClick();
		assertEquals("审核未通过无法发布信息", ShadowToast.getTextOfLatestToast());
		hub.get().findViewById(R.id.bt_myPublish).performClick();
		// For a rejected company, my-publish is refused as well, with its own message.
		assertEquals("您的审核被拒绝，您还不能发消息", ShadowToast.getTextOfLatestToast());

		// Approved again, and with the 30 days the hub now opens the publish form.
		store.item("company", companyId).put("state", 2);
		resume(hub);
		// The hub shows the 30 days held in the store.
		assertEquals("企业会员：剩余天数：30天", text(hub.get(), R.id.lastDay));
		hub.get().findViewById(R.id.publishDetail).performClick();
		nextStarted(hub.get(), PositionPublishActivity.class);
	}

	// ---- positions

	/** Opens the position publish form from the hub. */
	private PositionPublishActivity openPositionForm(ActivityController<PerfectCompanyInfoActivity> hub) {
		hub.get().findViewById(R.id.publishDetail).performClick();
		return Robolectric.buildActivity(PositionPublishActivity.class,
				nextStarted(hub.get(), PositionPublishActivity.class)).setup().get();
	}

	@Test
	public void positionIsPublishedThroughThePickersAndListed() throws Exception {
		String tmId = registerAndLogIn("13778001003");
		String companyId = companyWithDays(tmId, "发布测试公司");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		PositionPublishActivity form = openPositionForm(hub);
		// The form shows the name of the member's company.
		assertEquals("发布测试公司", text(form, R.id.tv_companyName));
		type(form, R.id.tpiPositionName, "夜班仓管");
		form.findViewById(R.id.tpiPositionType).performClick();
		// Two levels: a category, then the position within it.
		pick(form, "文职", "仓管员");
		form.findViewById(R.id.tpiSalaryLevel).performClick();
		pick(form, "4000-5000元");
		form.findViewById(R.id.tpiExperience).performClick();
		pick(form, "1-3年");
		form.findViewById(R.id.tpiBoon).performClick();
		// The multi-choice picker ticks two benefits.
		tick(form, "包吃", "五险一金");
		form.findViewById(R.id.choiceAddress).performClick();
		// Three levels; the field shows the three labels joined by commas.
		pick(form, "江苏省", "苏州市", "昆山市");
		assertEquals("江苏省,苏州市,昆山市", text(form, R.id.choiceAddress));
		form.findViewById(R.id.workRegion).performClick();
		// Blocks are offered for the district just picked.
		tick(form, "花桥经济开发区");
		type(form, R.id.tpiAddress, "光明路188号");
		type(form, R.id.tpiPersons, "4");
		type(form, R.id.tpiContactPerson, "钱主管");
		type(form, R.id.tpiContactPhone, "13912341111");
		form.findViewById(R.id.bt_addImage).performClick();
		pickPhoto(form, 15, image(Color.GREEN));
		// The first image's preview shows after the pick.
		assertEquals(View.VISIBLE, form.findViewById(R.id.photo1).getVisibility());
		form.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(form::isFinishing));

		MyPositionPublishActivity mine = openMyPositions(hub);
		View row = firstRow(mine);
		assertEquals("夜班仓管", text(row, R.id.tv_title));
		assertEquals("浏览次数：0人", text(row, R.id.tv_counts));
		// The new position's id is read from the first entry of the adapter's array.
		String id = ((JSONObject) ((MyPositionPublishAdapter) adapter((PullToRefreshListView) mine.findViewById(R.id.myPublish_list))).array.get(0)).getString("thId");
		JSONObject job = store.item("1", id);
		assertEquals(companyId, job.getString("tpiBusinessId"));
		// The pickers yield the same codes that position() posts for these labels (402, 13, 23,
		// 320583); only the block, 10, differs from position()'s 9.
		assertEquals(402, job.getInt("tpiPositionType"));
		assertEquals(13, job.getInt("tpiSalaryLevel"));
		assertEquals(23, job.getInt("tpiExperience"));
		assertEquals(320583, job.getInt("tpiRegionid"));
		assertEquals("10", job.getString("tpiWorkRegion"));
		// One image gives one entry in the comma list, and two benefits give two.
		assertEquals(1, job.getString("tpi_img").split(",").length);
		assertEquals(2, job.getString("tpiBoon").split(",").length);
	}

	@Test
	public void positionPublishAsksForBlocksOfANewDistrictAndKeepsTheFormWhenRefused() throws Exception {
		// the old district's blocks stayed chosen, and a refused publish closed the form (faults mended)
		String tmId = registerAndLogIn("13778003001");
		String companyId = companyWithDays(tmId, "拒绝测试公司");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		PositionPublishActivity form = openPositionForm(hub);
		type(form, R.id.tpiPositionName, "包装工");
		form.findViewById(R.id.tpiPositionType).performClick();
		pick(form, "文职", "仓管员");
		form.findViewById(R.id.tpiSalaryLevel).performClick();
		pick(form, "4000-5000元");
		form.findViewById(R.id.tpiExperience).performClick();
		pick(form, "1-3年");
		form.findViewById(R.id.tpiBoon).performClick();
		tick(form, "包吃");
		form.findViewById(R.id.choiceAddress).performClick();
		pick(form, "江苏省", "苏州市", "昆山市");
		form.findViewById(R.id.workRegion).performClick();
		tick(form, "花桥经济开发区");
		form.findViewById(R.id.choiceAddress).performClick();
		// A second district is picked after a block was ticked for the first.
		pick(form, "江苏省", "苏州市", "吴中区");
		// The blocks field is emptied for the new district.
		assertEquals("", text(form, R.id.workRegion));
		type(form, R.id.tpiAddress, "木渎镇1号");
		type(form, R.id.tpiPersons, "2");
		type(form, R.id.tpiContactPerson, "钱主管");
		type(form, R.id.tpiContactPhone, "13912341111");
		form.findViewById(R.id.publish).performClick();
		// Publishing without blocks is refused on the form itself.
		assertEquals("请选择工业区块", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.workRegion).performClick();
		tick(form, "木渎工业园");

		store.setCompanyDays(tmId, 0); // the membership ran out meanwhile
		form.findViewById(R.id.publish).performClick();
		// This time the server refuses, and the form stays open.
		assertTrue(TestServer.idleUntil(() -> "会员过期请缴费".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(form.isFinishing());
		// With days back, the same form publishes and closes.
		store.setCompanyDays(tmId, 30);
		form.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(form::isFinishing));
		JSONObject mine = post("getMyPositionPub", "bussId", companyId, "type", "1").getJSONArray("list").getJSONObject(0);
		JSONObject job = store.item("1", mine.getString("thId"));
		// The stored region is the new district's, together with its block.
		assertEquals(320506, job.getInt("tpiRegionid"));
		assertEquals("8", job.getString("tpiWorkRegion"));
	}

	@Test
	public void positionGoesOfflineAndOnlineAndIsDeleted() throws Exception {
		String tmId = registerAndLogIn("13778001004");
		String id = position(companyWithDays(tmId, "上下线公司"), "叉车工");
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		MyPositionPublishActivity mine = openMyPositions(hub);
		View row = firstRow(mine);
		// Tapping the row shows its action bar.
		row.findViewById(R.id.rl_view).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_actions).getVisibility());
		row.findViewById(R.id.tv_xj).performClick();
		assertTrue(TestServer.idleUntil(() -> "下线成功".equals(ShadowToast.getTextOfLatestToast())));
		// Going offline is written to the store's item as online false.
		assertFalse(store.item("1", id).getBoolean("online"));
		// A fresh row built after the change offers the restore action.
		View offline = firstRow(mine);
		assertNotNull(offline.findViewById(R.id.tv_hfsj)); // the offline row offers 恢复上架
		offline.findViewById(R.id.tv_hfsj).performClick();
		assertTrue(TestServer.idleUntil(() -> "上线成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(store.item("1", id).getBoolean("online"));

		// Deleting first asks through a confirm popup.
		firstRow(mine).findViewById(R.id.tv_sc).performClick();
		PopupWindow confirm = latestPopup();
		assertEquals("您确定要删除当前发布记录吗？！", text(confirm.getContentView(), R.id.confirm_tip));
		confirm.getContentView().findViewById(R.id.yes).performClick();
		assertTrue(TestServer.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		// Deleting removes the item from the store.
		assertNull(store.item("1", id));
		assertEquals(R.id.bt_gopublish, firstRow(mine).findViewById(R.id.bt_gopublish).getId()); // the list is empty now
	}

	/** Registers an employer with one position and opens its edit form from my positions, filled in. */
	private UpdatePositionPublishActivity openPositionEdit(String phone, String company, String name) throws Exception {
		String id = position(companyWithDays(registerAndLogIn(phone), company), name);
		MyPositionPublishActivity mine = openMyPositions(openHub());
		// The row's edit action starts the edit form with the position's thId.
		firstRow(mine).findViewById(R.id.tv_xg).performClick();
		Intent editIntent = nextStarted(mine, UpdatePositionPublishActivity.class);
		assertEquals(id, editIntent.getStringExtra("thId"));
		UpdatePositionPublishActivity edit = Robolectric.buildActivity(UpdatePositionPublishActivity.class, editIntent).setup().get();
		// This waits until the form has loaded the position.
		assertTrue(TestServer.idleUntil(() -> name.equals(text(edit, R.id.tpiPositionName))));
		return edit;
	}

	@Test
	public void positionIsEdited() throws Exception {
		UpdatePositionPublishActivity edit = openPositionEdit("13778001005", "修改测试公司", "白班仓管");
		// The id is read back from the form's own intent.
		String id = edit.getIntent().getStringExtra("thId");
		// The form shows the labels for the codes that position() posted.
		assertEquals("仓管员", text(edit, R.id.tpiPositionType));
		assertEquals("江苏省,苏州市,昆山市", text(edit, R.id.choiceAddress));
		assertEquals("昆山开发区", text(edit, R.id.workRegion));
		assertEquals("包吃,五险一金", text(edit, R.id.tpiBoon));
		type(edit, R.id.tpiPositionName, "白班仓管(包住)");
		edit.findViewById(R.id.tpiSalaryLevel).performClick();
		pick(edit, "5000-6000元");
		edit.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(edit::isFinishing));
		JSONObject job = store.item("1", id);
		assertEquals("白班仓管(包住)", job.getString("tpiName"));
		// The new salary label is stored as 14, and the other codes stay as posted.
		assertEquals(14, job.getInt("tpiSalaryLevel"));
		assertEquals(402, job.getInt("tpiPositionType"));
		assertEquals("9", job.getString("tpiWorkRegion"));
	}

	@Test
	public void positionEditAsksForBlocksOfANewDistrictAndKeepsTheFormWhenOffline() throws Exception {
		// the old district's blocks stayed chosen, a failed save closed the form, and a detail reply
		// without its position crashed the form (faults mended)
		UpdatePositionPublishActivity edit = openPositionEdit("13778001011", "离线测试公司", "装卸工");
		String id = edit.getIntent().getStringExtra("thId");
		edit.findViewById(R.id.choiceAddress).performClick();
		// Changing the district clears the blocks, as it does in the publish form.
		pick(edit, "江苏省", "苏州市", "吴中区");
		assertEquals("", text(edit, R.id.workRegion));
		edit.findViewById(R.id.publish).performClick();
		assertEquals("请选择工业区块", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.workRegion).performClick();
		// A block of the new district is ticked before saving.
		tick(edit, "吴中经济开发区");

		TestServer.down(); // offline: the edit opened again gets no position, and the save fails
		// A second edit form is built while the server is down, only to check that it stays empty.
		UpdatePositionPublishActivity again = Robolectric.buildActivity(UpdatePositionPublishActivity.class, edit.getIntent()).setup().get();
		// The first form's save fails with the network toast.
		edit.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast())));
		// settle lets any late effects land before the form is checked.
		settle();
		assertFalse(edit.isFinishing());
		// The second form shows no position name.
		assertEquals("", text(again, R.id.tpiPositionName));
		TestServer.get();
		// With the server back, the same form saves.
		edit.findViewById(R.id.publish).performClick();
		assertTrue(TestServer.idleUntil(edit::isFinishing));
		// The stored region and block are the ones picked after the district change.
		assertEquals(320506, store.item("1", id).getInt("tpiRegionid"));
		assertEquals("7", store.item("1", id).getString("tpiWorkRegion"));
	}

	@Test
	public void positionIsSetOnTopWithTopDaysOnlyOnce() throws Exception {
		String tmId = registerAndLogIn("13778001006");
		String id = position(companyWithDays(tmId, "置顶测试公司"), "置顶仓管");
		// 5 top days are given straight in the store.
		store.setTopDays(tmId, 5);
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		MyPositionPublishActivity mine = openMyPositions(hub);
		firstRow(mine).findViewById(R.id.tv_zd).performClick();
		// The set-top screen starts only after a reply, so the test waits with
		// peekNextStartedActivity, which leaves the intent for nextStarted.
		assertTrue(TestServer.idleUntil(() -> shadowOf(mine).peekNextStartedActivity() != null));
		Intent started = nextStarted(mine, SetTopActivity.class);
		SetTopActivity setTop = Robolectric.buildActivity(SetTopActivity.class, started).setup().get();
		// The screen shows the 5 days the store holds.
		assertTrue(TestServer.idleUntil(() -> "5天".equals(text(setTop, R.id.tv_lastTops))));
		assertEquals("置顶仓管", text(setTop, R.id.tv_title));
		// 0 days are refused.
		type(setTop, R.id.et_topDays, "0");
		setTop.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(() -> "置顶天数必须大于0".equals(ShadowToast.getTextOfLatestToast())));
		// 3 days are accepted, and the screen finishes.
		type(setTop, R.id.et_topDays, "3");
		setTop.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(setTop::isFinishing));

		// Handing the result back makes the positions list show the row as on top.
		shadowOf(mine).receiveResult(started, Activity.RESULT_OK, shadowOf(setTop).getResultIntent());
		assertTrue(TestServer.idleUntil(() -> "已置顶".equals(text(firstRow(mine), R.id.tv_yzd))));
		// 5 − 3 leaves 2 days.
		assertEquals(2, store.member(tmId).topDays());
		long topFor = store.item("1", id).getLong("topUntil") - System.currentTimeMillis();
		// A day is 86400000 ms, so topUntil lies between 2 and 3 days ahead, allowing for the time
		// since it was set.
		assertTrue(topFor > 2 * 86400000L && topFor <= 3 * 86400000L);

		firstRow(mine).findViewById(R.id.tv_zd).performClick(); // on top already: refused
		assertTrue(TestServer.idleUntil(() -> "该信息已置顶".equals(ShadowToast.getTextOfLatestToast())));
		// Nothing was started for the refused tap.
		assertNull(shadowOf(mine).getNextStartedActivity());
	}

	@Test
	public void reviewTabsListByStateAndRejectedRowsActOnTheirOwnPosition() throws Exception {
		String tmId = registerAndLogIn("13778001007");
		String companyId = companyWithDays(tmId, "审核测试公司");
		String inReview = position(companyId, "审核中仓管");
		String first = position(companyId, "被拒仓管一");
		String second = position(companyId, "被拒仓管二");
		// States are set in the store: 1 for in review and 3 for rejected, which is how the tabs
		// below sort them.
		store.item("1", inReview).put("state", 1);
		store.item("1", first).put("state", 3);
		store.item("1", second).put("state", 3);
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		MyPositionPublishActivity mine = openMyPositions(hub);
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.myPublish_list);
		assertEquals(R.id.bt_gopublish, firstRow(mine).findViewById(R.id.bt_gopublish).getId()); // nothing approved

		// The review tab shows the one position in state 1.
		mine.findViewById(R.id.rb_sh).performClick();
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof MyPositionPublishExamineAdapter));
		assertEquals(1, adapter(list).getCount());
		assertEquals("审核中仓管", text(firstRow(mine), R.id.tv_title));

		mine.findViewById(R.id.rb_fail).performClick();
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof MyPositionPublishExamineFailAdapter));
		// The rejected tab holds two rows.
		ListAdapter rejected = adapter(list);
		assertEquals(2, rejected.getCount());
		View recycled = rejected.getView(0, null, list.getRefreshableView());
		recycled = rejected.getView(1, recycled, list.getRefreshableView()); // the list reuses the row's view
		assertEquals("被拒仓管一", text(recycled, R.id.tv_title)); // newest first: 二, then 一
		recycled.findViewById(R.id.tv_xg).performClick();
		// The edit action on the reused view opens the position at index 1, not the one the view
		// was first built for.
		assertEquals(first, nextStarted(mine, UpdatePositionPublishActivity.class).getStringExtra("thId"));
	}

	@Test
	public void aLateReplyOfAnEarlierTabDoesNotReplaceTheSelectedTab() throws Exception {
		String tmId = registerAndLogIn("13778020001");
		store.item("1", position(companyWithDays(tmId, "切换测试公司"), "审核中仓管")).put("state", 1);
		MyPositionPublishActivity mine = openMyPositions(openHub());
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.myPublish_list);
		synchronized (store) { // the server answers the review tab only once this ends
			mine.findViewById(R.id.rb_sh).performClick();
			TestServer.down(); // the rejected tab's request fails at once
			mine.findViewById(R.id.rb_fail).performClick();
			// The rejected tab's adapter is set from its failed request while the review reply is
			// still held back.
			assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof MyPositionPublishExamineFailAdapter));
		}
		// The held review reply now arrives.
		TestServer.get();
		settle();
		// The list keeps the rejected tab's adapter, since that tab was selected last.
		assertTrue(adapter(list) instanceof MyPositionPublishExamineFailAdapter);
	}

	@Test
	public void rowsOfAnotherStatusAndRecycledEmptyTipsGetARowLayout() throws Exception {
		companyWithDays(registerAndLogIn("13778020002"), "空列表公司");
		MyPositionPublishActivity mine = openMyPositions(openHub());
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.myPublish_list);
		View tip = firstRow(mine); // nothing published
		// A row with status 1, handed to adapters made for other statuses.
		JSONObject row = new JSONObject().put("thId", "1").put("thName", "待审仓管").put("thStatus", 1).put("online", true);
		// The adapter is built directly over a one-row array.
		MyPositionPublishAdapter published = new MyPositionPublishAdapter(new JSONArray().put(row), mine, mine);
		assertEquals("待审仓管", text(published.getView(0, null, list.getRefreshableView()), R.id.tv_title));
		// Given the empty tip's view to reuse, the adapter must still show the row's title.
		assertEquals("待审仓管", text(published.getView(0, tip, list.getRefreshableView()), R.id.tv_title));
		mine.findViewById(R.id.rb_fail).performClick();
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof MyPositionPublishExamineFailAdapter));
		MyPositionPublishExamineFailAdapter rejected = (MyPositionPublishExamineFailAdapter) adapter(list);
		tip = firstRow(mine);
		rejected.array.put(row); // the list gets an entry and refreshes, handing back the tip's view
		// The rejected tab's adapter must also turn the reused tip into a titled row.
		assertEquals("待审仓管", text(rejected.getView(0, tip, list.getRefreshableView()), R.id.tv_title));
		mine.findViewById(R.id.rb_sh).performClick();
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof MyPositionPublishExamineAdapter));
		MyPositionPublishExamineAdapter examined = (MyPositionPublishExamineAdapter) adapter(list);
		tip = firstRow(mine);
		// The same is checked for the review tab's adapter.
		examined.array.put(row);
		assertEquals("待审仓管", text(examined.getView(0, tip, list.getRefreshableView()), R.id.tv_title));
	}

	@Test
	public void companyPublishListOpensWithItsTitleBarAndClosesOnBack() {
		MyCompanyPublishActivity mine = Robolectric.setupActivity(MyCompanyPublishActivity.class);
		// The view is a ListView, and the activity's field of that name is on screen.
		assertTrue(mine.findViewById(R.id.lv_mylist) instanceof ListView);
		assertTrue(mine.lv_mylist.isShown());
		// The title bar's back button finishes the screen.
		mine.findViewById(R.id.go_back).performClick();
		assertTrue(mine.isFinishing());
	}

	// ---- résumés

	@Test
	public void resumePagesComeOneAtATimeAndOnlyUnderAListedFirstPage() throws Exception {
		// The employer applies to its own positions, which is enough to fill the list.
		String employer = registerAndLogIn("13778003002");
		String company = companyWithDays(employer, "多简历公司");
		for (int i = 0; i < 11; i++) // three pages: 5, 5 and 1
			assertEquals(100, post("jobApply", "tpaMemberId", employer, "tpaPositionId", position(company, "仓管" + i)).optInt("code"));
		TestServer.down(); // the first page fails: the empty tip
		ResumerListActivity resumes = Robolectric.setupActivity(ResumerListActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) resumes.findViewById(R.id.resumerList);
		// Even a failed first page sets a ResumerAdapter, which shows the empty tip.
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof ResumerAdapter));
		// The tip's view is kept so it can be reused later.
		View tip = adapter(list).getView(0, null, list.getRefreshableView());
		TestServer.get();
		FindWorkActivitiesTest.pull(list, true); // no page 2 under a missing page 1
		settle();
		// jsonArray stays null because no rows were loaded.
		assertNull(((ResumerAdapter) adapter(list)).jsonArray);

		// A refresh loads page 1, which has 5 rows.
		FindWorkActivitiesTest.pull(list, false);
		assertTrue(TestServer.idleUntil(() -> ((ResumerAdapter) adapter(list)).jsonArray != null));
		ResumerAdapter rows = (ResumerAdapter) adapter(list);
		assertEquals(5, rows.jsonArray.length());
		assertEquals("仓管10", text(rows.getView(0, tip, list.getRefreshableView()), R.id.position)); // the tip recycled
		TestServer.down();
		FindWorkActivitiesTest.pull(list, true); // page 2 fails
		TestServer.get();
		FindWorkActivitiesTest.pull(list, true); // while page 2 is out: page 3 is not asked for past it
		settle();
		// The list still holds only the 5 rows of page 1.
		assertEquals(5, rows.jsonArray.length());
		// A refresh builds a new adapter.
		FindWorkActivitiesTest.pull(list, false);
		assertTrue(TestServer.idleUntil(() -> adapter(list) != rows));
		FindWorkActivitiesTest.pull(list, true);
		// The next pull adds page 2, giving 5 + 5 = 10 rows.
		assertTrue(TestServer.idleUntil(() -> ((ResumerAdapter) adapter(list)).jsonArray.length() == 10));
	}

	@Test
	public void resumeSentThroughApplyIsListedAndShown() throws Exception {
		String applicant = registerAndLogIn("13778001008");
		// The applicant's profile, with one work experience, is posted directly.
		assertEquals(100, post("memberModify", "tmId", applicant, "tmTurename", "吴小明", "tmBirth", "1990-3-5",
				"tmTel", "13778001008", "tpiProvid", "32", "tpiCityid", "3205", "tpiRegionid", "320583", "tmWorkId", "402",
				"startDate0", "2015-3-1", "endDate0", "2019-6-30", "companyName0", "昆山某仓储公司", "positionName0", "仓管员")
				.optInt("code"));
		// Registering the employer next also switches tmId to the employer.
		String employer = registerAndLogIn("13778001009");
		String id = position(companyWithDays(employer, "收简历公司"), "收货仓管");

		// tmId is set back to the applicant, with completeness 100, to apply through the
		// position's detail screen.
		XiaoMianAoApplication.setStringValue("tmId", applicant);
		XiaoMianAoApplication.setStringValue("complete", "100");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkDetailActivity.class);
		open.putExtra("tpiId", id);
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class, open).setup().get();
		assertTrue(TestServer.idleUntil(() -> "收货仓管".equals(text(detail, R.id.tptName))));
		detail.findViewById(R.id.sqzw).performClick();
		// The apply tap ends in a popup.
		assertTrue(TestServer.idleUntil(() -> latestPopup() != null && latestPopup().isShowing()));

		// tmId is switched to the employer again.
		XiaoMianAoApplication.setStringValue("tmId", employer);
		ActivityController<PerfectCompanyInfoActivity> hub = openHub();
		hub.get().findViewById(R.id.lookResumer).performClick();
		ResumerListActivity resumes = Robolectric.buildActivity(ResumerListActivity.class,
				nextStarted(hub.get(), ResumerListActivity.class)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) resumes.findViewById(R.id.resumerList);
		assertTrue(TestServer.idleUntil(() -> adapter(list) instanceof ResumerAdapter));
		// Exactly one résumé is listed.
		assertEquals(1, ((ResumerAdapter) adapter(list)).jsonArray.length());
		View row = adapter(list).getView(0, null, list.getRefreshableView());
		assertEquals("吴小明", text(row, R.id.name));
		assertEquals("收货仓管", text(row, R.id.position));
		// The address shows the city and district of the profile.
		assertEquals("苏州市-昆山市", text(row, R.id.address));

		// Position 1 is used, since the pull-to-refresh header takes position 0.
		list.getRefreshableView().performItemClick(null, 1, 1);
		Intent show = nextStarted(resumes, ResumerDetailActivity.class);
		// The detail is opened with the applicant's member id.
		assertEquals(applicant, show.getStringExtra("tmId"));
		ResumerDetailActivity resume = Robolectric.buildActivity(ResumerDetailActivity.class, show).setup().get();
		assertTrue(TestServer.idleUntil(() -> "吴小明".equals(text(resume, R.id.tmTurename))));
		// The birth date stored as 1990-3-5 is shown zero-padded, with a trailing space.
		assertEquals("1990-03-05 ", text(resume, R.id.tmBirth));
		assertEquals("苏州市昆山市", text(resume, R.id.address));
		assertEquals("仓管员", text(resume, R.id.tmWork));
		View experience = ((android.view.ViewGroup) resume.findViewById(R.id.experiences)).getChildAt(0);
		assertEquals("昆山某仓储公司", text(experience, R.id.companyName));
		// The experience's dates are shown exactly as posted.
		assertEquals("2015-3-1 至 2019-6-30", text(experience, R.id.time));
		resume.findViewById(R.id.bt_yjbh).performClick();
		// The call button dials the applicant's phone.
		assertEquals(Uri.parse("tel:13778001008"), shadowOf(resume).getNextStartedActivity().getData());

		// Clearing asks first through the confirm popup.
		resumes.findViewById(R.id.cleanAll).performClick();
		latestPopup().getContentView().findViewById(R.id.yes).performClick();
		assertTrue(TestServer.idleUntil(() -> "清空成功".equals(ShadowToast.getTextOfLatestToast())));
		// Clearing empties the employer's received list, while the applicant's own apply list
		// keeps its entry.
		assertEquals(0, post("receiveResumes", "tmId", employer, "page", "1").getJSONArray("list").length());
		assertEquals(1, post("applyList", "tmId", applicant, "page", "1").getJSONArray("list").length());
		// The clear button is no longer visible.
		assertNotEquals(View.VISIBLE, resumes.findViewById(R.id.cleanAll).getVisibility());
	}
}
