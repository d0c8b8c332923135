/*
 * Runs the login, register, forgotten-password and reset-password screens under Robolectric
 * against the server from TestServer.get(). Each test types into fields, clicks buttons and idles
 * the main looper until a toast, a finishing screen or a label change shows the request is done.
 * Codes are read back from the server's store with sentCode(phone, kind), with kind "1" for
 * register and "2" for forgotten password. All tests share one server and store for the whole run,
 * so each test uses its own phone number. 13800000001 and 13800000021 are expected to exist
 * already, with password 123456.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

/** Register, forgotten password and log in, each run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {
	private StubServer server;

	/**
	 * get() also points the app at the server and interrupts countdown threads left by earlier
	 * tests, so it must run before every test.
	 */
	@Before
	public void setUp() {
		server = TestServer.get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast is checked; earlier ones are not seen.
	 */
	private static boolean toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Asks for a code on a register or forgot-password screen and waits for the countdown. */
	private void requestCode(final Activity activity, String phone) {
		type(activity, R.id.phone, phone);
		activity.findViewById(R.id.setVode).performClick();
		final TextView setVode = (TextView) activity.findViewById(R.id.setVode);
		// Waits up to 20 seconds for the text of the countdown's first tick, when i is 0 and 59 -
		// 0 = 59 seconds remain.
		assertTrue(TestServer.idleUntil(() -> "59s后重新获取".equals(setVode.getText().toString())));
	}

	private String login(String phone, String password) {
		// The stored id is cleared first, so a null result means this login stored nothing.
		XiaoMianAoApplication.setStringValue("tmId", null);
		// Toasts are reset so the wait below cannot match a toast left over from an earlier step.
		ShadowToast.reset();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.tv_phone, phone);
		type(login, R.id.et_pass, password);
		login.findViewById(R.id.bt_login).performClick();
		// The result of the wait is not asserted. On a timeout the method returns whatever id is
		// stored, and callers assert on that.
		TestServer.idleUntil(() -> login.isFinishing() || "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		return XiaoMianAoApplication.getStringValueByName("tmId");
	}

	/** Registers phone with password through the register screen. */
	private void register(String phone, String password) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		requestCode(register, phone);
		// Types the code the server actually issued for this phone under kind "1".
		type(register, R.id.vode, server.store().sentCode(phone, "1"));
		type(register, R.id.pass, password);
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(TestServer.idleUntil(register::isFinishing));
		assertEquals("注册成功！！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerCreatesAccountThatCanLogIn() {
		register("13900000011", "secret1");
		// Login must store the same id the server gave the new member.
		assertEquals(server.store().memberByPhone("13900000011").id(), login("13900000011", "secret1"));
	}

	@Test
	public void registerShowsTheUserAgreementFromTheServer() throws Exception {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		register.findViewById(R.id.rg_tip).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, next).setup().get();
		String url = shadowOf((WebView) agreement.findViewById(R.id.tv_context)).getLastLoadedUrl();
		// The agreement page must be WEB_ROOT plus cddhelp.html, and the test also fetches it,
		// expecting status 200 and an HTML content type.
		assertEquals(URLConfig.WEB_ROOT + "cddhelp.html", url);
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
		assertFalse(((WebView) agreement.findViewById(R.id.tv_context)).getSettings().getJavaScriptEnabled()); // a plain HTTP page
	}

	@Test
	public void registerLeavesTheCodeToTheServerAndKeepsToThePhoneItWasSentTo() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		requestCode(register, "13900000015");
		// A wrong code must be refused by the server, so its toast is awaited. Then the right code
		// with a different phone must be refused at once, before any idle. This shows the screen
		// keeps the phone the code was sent to.
		type(register, R.id.vode, "wrong1");
		type(register, R.id.pass, "secret1");
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(TestServer.idleUntil(() -> toastIs("验证码不正确")));
		type(register, R.id.phone, "13900000016");
		type(register, R.id.vode, server.store().sentCode("13900000015", "1"));
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(toastIs("请输入获取验证码的手机号码"));
		// Neither phone may end up registered.
		assertNull(server.store().memberByPhone("13900000015"));
		assertNull(server.store().memberByPhone("13900000016"));
	}

	@Test
	public void forgottenPasswordCodeIsCheckedByTheServerForThePhoneItWasSentTo() {
		ForgetPassActivity forget = Robolectric.setupActivity(ForgetPassActivity.class);
		requestCode(forget, "13800000021");
		// Changing the phone after asking for a code must be refused here, and no reset screen is
		// started.
		type(forget, R.id.phone, "13800000001");
		type(forget, R.id.vode, server.store().sentCode("13800000021", "2"));
		forget.findViewById(R.id.bt_next).performClick();
		assertTrue(toastIs("请输入获取验证码的手机号码"));
		assertNull(shadowOf(forget).getNextStartedActivity());

		type(forget, R.id.phone, "13800000021");
		// A wrong code still leads on to the reset screen, so the code is only checked when the
		// reset is submitted. The reset screen then stays open.
		type(forget, R.id.vode, "wrong1");
		forget.findViewById(R.id.bt_next).performClick();
		ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class, shadowOf(forget).getNextStartedActivity()).setup().get();
		type(reset, R.id.et_newPass, "newpass");
		type(reset, R.id.et_newPassAgain, "newpass");
		reset.findViewById(R.id.bt_changePass).performClick();
		assertTrue(TestServer.idleUntil(() -> toastIs("验证码不正确")));
		assertFalse(reset.isFinishing());
		// 21 is the id the server already holds for this phone, and the old password must still
		// log in as that member.
		assertEquals("21", login("13800000021", "123456")); // the password is unchanged
	}

	@Test
	public void registerAnswersBadInputWithItsOwnToasts() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		// Each of these checks runs before any request, with its own toast read right away: a
		// phone that is not valid, a missing code, and a code typed without one being requested.
		type(register, R.id.phone, "12345");
		register.findViewById(R.id.setVode).performClick();
		assertTrue(toastIs("请输入正确手机号码"));
		type(register, R.id.phone, "13900000012");
		type(register, R.id.pass, "secret1");
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(toastIs("请输入验证码"));
		type(register, R.id.vode, "000000");
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(toastIs("请获取验证码"));
		assertNull(server.store().memberByPhone("13900000012"));
	}

	@Test
	public void registerRefusesPhoneAlreadyRegistered() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.phone, "13800000001");
		register.findViewById(R.id.setVode).performClick();
		// This phone already exists, so the server refuses to send a register code.
		assertTrue(TestServer.idleUntil(() -> toastIs("该手机号已注册")));
	}

	@Test
	public void forgottenPasswordIsReplaced() {
		register("13900000014", "oldpass");
		ForgetPassActivity forget = Robolectric.setupActivity(ForgetPassActivity.class);
		requestCode(forget, "13900000014");
		type(forget, R.id.vode, server.store().sentCode("13900000014", "2"));
		forget.findViewById(R.id.bt_next).performClick();
		Intent next = shadowOf(forget).getNextStartedActivity();
		assertEquals(ResetPassActivity.class.getName(), next.getComponent().getClassName());

		ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class, next).setup().get();
		type(reset, R.id.et_newPass, "newpass");
		type(reset, R.id.et_newPassAgain, "newpass");
		reset.findViewById(R.id.bt_changePass).performClick();
		assertTrue(TestServer.idleUntil(reset::isFinishing));
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// One more idle runs work posted after the reset finished. After it, the
		// forgotten-password screen must be finishing too.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(forget.isFinishing());

		// The old password must now fail, and the new one must log in as the same member.
		assertNull(login("13900000014", "oldpass"));
		assertEquals(server.store().memberByPhone("13900000014").id(), login("13900000014", "newpass"));
	}

	@Test
	public void forgottenPasswordNeedsRegisteredPhone() {
		ForgetPassActivity forget = Robolectric.setupActivity(ForgetPassActivity.class);
		type(forget, R.id.phone, "13900000013");
		forget.findViewById(R.id.setVode).performClick();
		// A phone with no account is refused when asking for a forgotten-password code.
		assertTrue(TestServer.idleUntil(() -> toastIs("该手机号未被注册")));
	}

	@Test
	public void loginStoresMemberAndOpensRegisterAndForgetPass() {
		assertEquals("1", login("13800000001", "123456"));
		// Login stores more than the id: "complete" must be set and "tmName" must hold the
		// member's name.
		assertNotNull(XiaoMianAoApplication.getStringValueByName("complete"));
		assertEquals("张三", XiaoMianAoApplication.getStringValueByName("tmName"));

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.register).performClick();
		// The register and forgotten-password links are checked only by the screen their intent
		// starts.
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.tv_forgetPass).performClick();
		assertEquals(ForgetPassActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginWithWrongPasswordStoresNothing() {
		// A wrong password must leave tmId null and show the error toast.
		assertNull(login("13800000001", "wrong"));
		assertTrue(toastIs("手机号或密码错误"));
	}
}
