/*
 * Checks the balance, charging and package screens against the shared StubServer. Most tests
 * register a fresh phone through RegisterActivity, set that member's id as tmId, change its
 * balance straight in the store, and then compare what each screen shows with what the store holds
 * afterwards. Charging succeeds only after PayStub.setNextPaid(true). One test starts a second
 * server from a trimmed copy of the seed, points the app at it with the chaduoduo.server property,
 * and calls TestServer.get() again in a finally block. Each test uses its own phone number.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import pay.PayStub;
import stubserver.Store;
import stubserver.StubServer;

/** Account balance, charging, buying top days and publish counts, and setting an item on top, each from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BalanceActivitiesTest {
	/**
	 * Both come from the shared server before each test; the store is read and written directly,
	 * without going through the app.
	 */
	private StubServer server;
	private Store store;

	@Before
	public void setUp() {
		server = TestServer.get();
		store = server.store();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Polls until the view's text equals expected, and returns false if TestServer.idleUntil gives
	 * up first.
	 */
	private static boolean shows(Activity activity, int id, String expected) {
		return TestServer.idleUntil(() -> expected.equals(text(activity, id)));
	}

	/**
	 * Reads the latest toast without waiting, so the tests reset ShadowToast first wherever an
	 * earlier toast could carry the same text.
	 */
	private static boolean toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Registers phone through the register screen and logs the new member in; returns its tmId. */
	private String registerAndLogIn(String phone) {
		// The countdown label on the code button shows the code request was answered; the code is
		// then read back from the store by phone, with "1" as given to sentCode.
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.phone, phone);
		register.findViewById(R.id.setVode).performClick();
		assertTrue(shows(register, R.id.setVode, "59s后重新获取"));
		type(register, R.id.vode, store.sentCode(phone, "1"));
		type(register, R.id.pass, "secret1");
		// The screen finishes only when registration succeeded, so the wait fails on any refusal.
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(TestServer.idleUntil(register::isFinishing));
		String tmId = store.memberByPhone(phone).id();
		// The test sets tmId itself, and the screens read that value as logged in.
		XiaoMianAoApplication.setStringValue("tmId", tmId);
		return tmId;
	}

	@Test
	public void myPageShowsTheBalanceAndOpensTheAccount() {
		String tmId = registerAndLogIn("13766000001");
		// The balance is set before my page opens, so its first load shows 12.5.
		store.setBalance(tmId, 12.5);
		UserCenterActivity me = MyPageEntriesTest.openMyPage();
		assertTrue(shows(me, R.id.tv_balance, "账户余额12.5元"));
		PersonAccountActivity account = NewsAndOffersTest.open(me, R.id.tv_balance, PersonAccountActivity.class);
		// The account screen shows the bare amount, while my page shows it inside a label.
		assertTrue(shows(account, R.id.tv_account, "12.5"));
		assertEquals("13766000001", text(account, R.id.tv_phoneNum));
	}

	@Test
	public void withoutLoginAccountAndSetTopAnswerWithoutCrashing() {
		XiaoMianAoApplication.setStringValue("tmId", null);
		// Logged out, the charge tap answers with a login toast and opens no screen for result.
		PersonAccountActivity account = Robolectric.setupActivity(PersonAccountActivity.class);
		ShadowToast.reset();
		account.findViewById(R.id.tv_charge).performClick();
		assertTrue(toastIs("请登录"));
		assertNull(shadowOf(account).getNextStartedActivityForResult());

		// SetTopActivity is built from an explicit intent carrying the extras it reads, here
		// without a type extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTopActivity.class);
		intent.putExtra("tid", "1");
		intent.putExtra("title", "标题");
		SetTopActivity setTop = Robolectric.buildActivity(SetTopActivity.class, intent).setup().get();
		long until = System.currentTimeMillis() + 1000; // the server's refusal comes meanwhile
		TestServer.idleUntil(() -> System.currentTimeMillis() > until);
		type(setTop, R.id.et_topDays, "1");
		setTop.findViewById(R.id.tv_charge).performClick();
		// With no top days, the charge tap shows the popup that offers buying them.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()); // buy top days first
	}

	@Test
	public void withFewerPackagesAndNoAccountPackageScreensAnswerTapsWithoutCrashing() throws Exception {
		XiaoMianAoApplication.setStringValue("tmId", null);
		// The seed is read by a relative path, so the test needs the project root as its working
		// directory.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
		JSONObject three = new JSONObject();
		// The first three packages of both lists are kept; the new seed holds only these two keys.
		for (String kind : new String[] { "topDayTypes", "pubTypes" }) {
			JSONArray some = new JSONArray();
			for (int i = 0; i < 3; i++)
				some.put(seed.getJSONArray(kind).get(i));
			three.put(kind, some);
		}
		File seedFile = File.createTempFile("seed", ".json");
		seedFile.deleteOnExit();
		Files.write(seedFile.toPath(), three.toString().getBytes(StandardCharsets.UTF_8));
		// The property is cleared right after start, so servers started later use their normal
		// seed.
		System.setProperty("stubserver.seed", seedFile.getPath());
		StubServer small = StubServer.start(0);
		System.clearProperty("stubserver.seed");
		// The app reads its server address from this property; the port comes from port(), since
		// start was given 0.
		System.setProperty("chaduoduo.server", "http://127.0.0.1:" + small.port());
		try {
			BuyTopDaysActivity top = Robolectric.setupActivity(BuyTopDaysActivity.class);
			assertTrue(shows(top, R.id.tv_day_three, "7天"));
			top.findViewById(R.id.tv_day_nine).performClick(); // no package there: the first stays chosen
			// The first package's price, 2.0, is still the one shown.
			assertEquals("需要支付金额:2.0元", text(top, R.id.tv_pay_tip));
			ShadowToast.reset();
			top.findViewById(R.id.tv_charge).performClick();
			// Logged out, buying is refused before any payment is attempted.
			assertTrue(toastIs("请登录"));

			BuyPublishDaysActivity pub = Robolectric.setupActivity(BuyPublishDaysActivity.class);
			// The same happens for the publish packages, whose first price is 1.0.
			assertTrue(shows(pub, R.id.tv_day_three, "10次"));
			pub.findViewById(R.id.tv_day_nine).performClick();
			assertEquals("需要支付金额:1.0元", text(pub, R.id.tv_pay_tip));
			ShadowToast.reset();
			pub.findViewById(R.id.tv_charge).performClick();
			assertTrue(toastIs("请登录"));
		} finally {
			// stop ends the small server, and TestServer.get() runs again so later tests find the
			// shared one.
			small.stop();
			TestServer.get();
		}
	}

	@Test
	public void chargingAnswersUnpaidAndClosesAccountWhenPaid() {
		String tmId = registerAndLogIn("13766000002");
		PersonAccountActivity account = Robolectric.setupActivity(PersonAccountActivity.class);
		// A new member starts with a balance of 0.
		assertTrue(shows(account, R.id.tv_account, "0"));
		account.findViewById(R.id.tv_charge).performClick();
		// Charging is started for result, so the account screen learns of the payment through its
		// result.
		ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(ChargeAccountActivity.class.getName(), started.intent.getComponent().getClassName());

		ChargeAccountActivity charge = Robolectric.buildActivity(ChargeAccountActivity.class, started.intent).setup().get();
		// The charge screen shows the balance it was given, 0.
		assertEquals("账户余额：0元", text(charge, R.id.tv_account));
		// PayStub answers unpaid for this tap, so the screen stays open and the store's balance
		// stays 0.0.
		charge.findViewById(R.id.bt_pay).performClick();
		assertTrue(toastIs("支付未成功，余额未变"));
		assertFalse(charge.isFinishing());
		assertEquals(0.0, store.member(tmId).balance(), 0);

		// Only the next pay answers paid.
		PayStub.setNextPaid(true);
		charge.findViewById(R.id.bt_pay).performClick();
		assertTrue(charge.isFinishing());
		// The charge screen's result code and intent are handed back to the account screen, which
		// then finishes.
		shadowOf(account).receiveResult(started.intent, shadowOf(charge).getResultCode(), shadowOf(charge).getResultIntent());
		assertTrue(account.isFinishing());
	}

	@Test
	public void withNoTopDaysSettingOnTopOffersBuyingThem() throws Exception {
		String tmId = registerAndLogIn("13766000004");
		// The item is added straight to the store under kind "2", and its id becomes the tid
		// extra.
		String id = store.addItem("2", new JSONObject().put("name", "二手冰箱"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTopActivity.class);
		intent.putExtra("tid", id);
		intent.putExtra("type", "estj");
		intent.putExtra("title", "二手冰箱");
		ActivityController<SetTopActivity> controller = Robolectric.buildActivity(SetTopActivity.class, intent).setup();
		SetTopActivity setTop = controller.get();
		// A new member has 0 top days.
		assertTrue(shows(setTop, R.id.tv_lastTops, "0天"));
		type(setTop, R.id.et_topDays, "2");
		setTop.findViewById(R.id.tv_charge).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's charge button opens BuyTopDaysActivity.
		popup.getContentView().findViewById(R.id.tv_go_charge).performClick();
		Intent buyIntent = shadowOf(setTop).getNextStartedActivity();
		assertEquals(BuyTopDaysActivity.class.getName(), buyIntent.getComponent().getClassName());

		// a new member has no balance: the screen refuses the 7-day package (13.3 yuan)
		controller.pause();
		// The set-top screen was paused on the line above, so resuming it later makes it read the
		// days again.
		BuyTopDaysActivity buy = Robolectric.buildActivity(BuyTopDaysActivity.class, buyIntent).setup().get();
		assertTrue(shows(buy, R.id.tv_userAccount, "0.0元"));
		assertTrue(shows(buy, R.id.tv_day_three, "7天"));
		buy.findViewById(R.id.tv_day_three).performClick();
		// 13.3 is the 7-day package's price, above the 0.0 balance, so the tap is refused on the
		// screen itself.
		assertEquals("需要支付金额:13.3元", text(buy, R.id.tv_pay_tip));
		buy.findViewById(R.id.tv_charge).performClick();
		assertTrue(toastIs("账户余额不足,请充值"));
		assertFalse(buy.isFinishing());

		// With 20 set in the store, a freshly built screen reads the new balance.
		store.setBalance(tmId, 20);
		buy = Robolectric.buildActivity(BuyTopDaysActivity.class, buyIntent).setup().get();
		assertTrue(shows(buy, R.id.tv_userAccount, "20.0元"));
		assertTrue(shows(buy, R.id.tv_day_three, "7天"));
		buy.findViewById(R.id.tv_day_three).performClick();
		buy.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(buy::isFinishing));
		assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
		Store.Member m = store.member(tmId);
		// 20 − 13.3 leaves 6.7, and the package adds 7 top days.
		assertEquals(6.7, m.balance(), 0);
		assertEquals(7, m.topDays());
		assertEquals(1, m.publishCount()); // the package's bonus publish count

		// back on the set-top screen the bought days are shown and can be used for the post
		controller.resume();
		// After resume, the screen shows the 7 days just bought.
		assertTrue(shows(setTop, R.id.tv_lastTops, "7天"));
		// Using 2 of the 7 days finishes the screen with result "OKT" and leaves the member 7 − 2
		// = 5.
		setTop.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(setTop::isFinishing));
		assertEquals("OKT", shadowOf(setTop).getResultIntent().getStringExtra("result"));
		assertEquals(5, store.member(tmId).topDays());
		// Once the item is on top, its topUntil lies in the future.
		assertTrue(store.item("2", id).getLong("topUntil") > System.currentTimeMillis());
	}

	@Test
	public void buyingTopDaysIsRefusedByServerWhenBalanceFellShort() {
		String tmId = registerAndLogIn("13766000005");
		store.setBalance(tmId, 100);
		BuyTopDaysActivity buy = Robolectric.setupActivity(BuyTopDaysActivity.class);
		assertTrue(shows(buy, R.id.tv_userAccount, "100.0元"));
		assertTrue(shows(buy, R.id.tv_day_five, "30天"));
		store.setBalance(tmId, 10); // spent elsewhere after the screen read it
		// The screen still holds 100, so it lets the tap through and only the server's check
		// refuses.
		buy.findViewById(R.id.tv_day_five).performClick();
		buy.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(() -> toastIs("账户余额不足，购买失败")));
		assertFalse(buy.isFinishing());
		// A refused purchase leaves balance, top days and publish counts as they were.
		assertEquals(10.0, store.member(tmId).balance(), 0);
		assertEquals(0, store.member(tmId).topDays());
		assertEquals(0, store.member(tmId).publishCount());
	}

	@Test
	public void buyingPublishCountsTakesPackagePriceFromBalance() {
		String tmId = registerAndLogIn("13766000006");
		BuyPublishDaysActivity buy = Robolectric.setupActivity(BuyPublishDaysActivity.class);
		assertTrue(shows(buy, R.id.tv_userAccount, "0.0元"));
		assertTrue(shows(buy, R.id.tv_day_three, "10次"));
		// The 10-time package shows a discount label; a package without one must clear it.
		buy.findViewById(R.id.tv_day_three).performClick();
		assertEquals("9.5折", text(buy, R.id.tv_item_account));
		buy.findViewById(R.id.tv_day_one).performClick();
		assertEquals("暂无折扣信息", text(buy, R.id.tv_item_account)); // not the previous package's discount
		buy.findViewById(R.id.tv_day_three).performClick();
		buy.findViewById(R.id.tv_charge).performClick();
		// With 0.0 the screen refuses before asking the server.
		assertTrue(toastIs("账户余额不足,请充值"));
		assertFalse(buy.isFinishing());

		store.setBalance(tmId, 10);
		// A new screen reads the 10 set in the store.
		buy = Robolectric.setupActivity(BuyPublishDaysActivity.class);
		assertTrue(shows(buy, R.id.tv_userAccount, "10.0元"));
		assertTrue(shows(buy, R.id.tv_day_three, "10次"));
		buy.findViewById(R.id.tv_day_three).performClick();
		buy.findViewById(R.id.tv_charge).performClick();
		assertTrue(TestServer.idleUntil(buy::isFinishing));
		assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
		// The balance falls from 10 to 0.5, so the 10-time package cost 9.5; it adds 10 publish
		// counts and no top days.
		assertEquals(0.5, store.member(tmId).balance(), 0);
		assertEquals(10, store.member(tmId).publishCount());
		assertEquals(0, store.member(tmId).topDays());
	}
}
