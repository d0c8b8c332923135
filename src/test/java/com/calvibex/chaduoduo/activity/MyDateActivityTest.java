/*
 * Drives the personal data screen and the add-experience screen under Robolectric against the
 * StubServer, checking that saved fields, the camera avatar and work experiences come back when
 * the screen is reopened, and that each missing or wrong field is refused with its own toast.
 * newMember registers and logs in a fresh member through post, which sends HTTP form requests to
 * the server the same way the app's requests reach it. open then reaches the screen from my page
 * and waits for the member's phone to arrive. chooseDate, addExperience and save each push the UI
 * through one step and let the main looper run, so the assertions that follow see the result.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Personal data (MyDateActivity) and work experience (AddExperienceActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyDateActivityTest {
	/**
	 * Each newMember call takes the next value, so no two calls within one process get the same
	 * phone number.
	 */
	private static final AtomicInteger phones = new AtomicInteger();
	private StubServer server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Registers a new member through the server's register actions, logs it in, returns its phone. */
	static String newMember() {
		// Pads the counter to five digits after a six-digit prefix, giving eleven digits; the
		// third call, for example, yields "13705000003".
		String phone = String.format("137050%05d", phones.incrementAndGet());
		StubServer server = TestServer.get();
		// The code of type "1" must be sent first, because register below reads that same code
		// back from the server's store by phone and type.
		post("sentVocode", "phone", phone, "type", "1");
		// Registration counts as successful only when the JSON reply contains code 100; any other
		// reply fails the test here.
		assertTrue(post("register", "phone", phone, "vcode", server.store().sentCode(phone, "1"), "password", "secret")
				.contains("\"code\":100"));
		// Storing the new member's id under "tmId" is what makes the screens opened afterwards
		// treat the member as logged in.
		XiaoMianAoApplication.setStringValue("tmId", server.store().memberByPhone(phone).id());
		return phone;
	}

	/**
	 * Posts a form body to the action's URL, with the fixed key and code first and then the pairs
	 * in order, and returns the reply as UTF-8 text. nameValues alternates names and values, and
	 * only the values are URL-encoded; post("sentVocode", "phone", p, "type", "1") sends
	 * "key=…&code=…&phone=p&type=1".
	 */
	static String post(String action, String... nameValues) {
		try {
			StringBuilder body = new StringBuilder("key=" + URLConfig.KEY + "&code=" + URLConfig.CODE);
			for (int i = 0; i < nameValues.length; i += 2)
				body.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			// setDoOutput(true) turns the request into a POST carrying the body written below.
			HttpURLConnection c = (HttpURLConnection) new URL(URLConfig.getTransPath(action)).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// Reading the reply completes the exchange; an IOException, including one for an error
			// status, becomes an AssertionError so the calling test fails right here.
			return new String(readAll(c.getInputStream()), "UTF-8");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Copies the stream into memory in 8 KiB chunks and closes it; the loop ends as soon as read
	 * returns 0 or -1.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = i.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the personal data screen from my page and waits for the member's data (the phone) to arrive. */
	private static MyDateActivity open(String phone) {
		MyDateActivity myDate = NewsAndOffersTest.open(MyPageEntriesTest.openMyPage(), R.id.rl_myDate, MyDateActivity.class);
		// The member's data loads asynchronously, so the looper keeps running until the phone
		// field shows this number; the assertion fails if it never does.
		assertTrue(TestServer.idleUntil(() -> phone.equals(text(myDate, R.id.tmTel))));
		return myDate;
	}

	/** Taps a date field and sets the date in the picker that opens (month 1-12). */
	private static void chooseDate(Activity activity, int field, int year, int month, int day) {
		activity.findViewById(field).performClick();
		// Clicking the field opens a DatePickerDialog, which is read back as the most recent
		// dialog.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so July is passed as 7 and set as 6.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper lets the date-set callback fill the field before the caller reads it
		// or saves.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds an experience through AddExperienceActivity and hands it back to the personal data screen. */
	private static void addExperience(MyDateActivity myDate, String company, String position) {
		myDate.findViewById(R.id.add_experience).performClick();
		// The intent the add button started is used both to build the add screen and to deliver
		// its result back.
		Intent request = shadowOf(myDate).getNextStartedActivity();
		AddExperienceActivity add = Robolectric.buildActivity(AddExperienceActivity.class, request).setup().get();
		// These fixed dates make every experience added here show as "2015-7-1至2018-6-30".
		chooseDate(add, R.id.et_startTime, 2015, 7, 1);
		chooseDate(add, R.id.et_endTime, 2018, 6, 30);
		type(add, R.id.et_companyName, company);
		type(add, R.id.et_positionName, position);
		add.findViewById(R.id.tv_save).performClick();
		assertTrue(add.isFinishing());
		// Saving must finish the add screen with result code 23; the same code and result intent
		// are then handed to the personal data screen.
		assertEquals(23, shadowOf(add).getResultCode());
		shadowOf(myDate).receiveResult(request, 23, shadowOf(add).getResultIntent());
	}

	private static void save(MyDateActivity myDate) {
		// Clearing earlier toasts means the toast checked below can only come from this save.
		ShadowToast.reset();
		myDate.findViewById(R.id.bt_save).performClick();
		// The save goes to the server, so the test waits until the screen finishes and only then
		// checks the success toast.
		assertTrue(TestServer.idleUntil(myDate::isFinishing));
		assertEquals("维护成功", ShadowToast.getTextOfLatestToast());
	}

	private static String[] experienceRows(MyDateActivity myDate) {
		// Builds one "company time" string for each row, in display order, so a test can compare
		// the whole list at once.
		LinearLayout rows = (LinearLayout) myDate.findViewById(R.id.experiences);
		String[] texts = new String[rows.getChildCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.companyName)).getText() + " "
					+ ((TextView) rows.getChildAt(i).findViewById(R.id.time)).getText();
		return texts;
	}

	@Test
	public void personalDataAvatarAndExperienceAreSavedAndShownOnReopening() throws IOException {
		String phone = newMember();
		MyDateActivity myDate = open(phone);
		type(myDate, R.id.tmTurename, "李四");
		chooseDate(myDate, R.id.et_birthday, 1990, 3, 5);
		// The phone is changed to a new number, so the reopened screen below is awaited with that
		// number and not with the registered one.
		type(myDate, R.id.tmTel, "13912345678");

		myDate.findViewById(R.id.et_address).performClick();
		Intent address = shadowOf(myDate).getNextStartedActivity();
		// The address picker's reply is delivered with result code 12; the job picker below is
		// answered with the same code.
		shadowOf(myDate).receiveResult(address, 12, PickerActivitiesTest.pick(address, "江苏省", "苏州市", "昆山市"));
		myDate.findViewById(R.id.tpiPositionType).performClick();
		Intent job = shadowOf(myDate).getNextStartedActivity();
		shadowOf(myDate).receiveResult(job, 12, PickerActivitiesTest.pick(job, "普工", "操作工"));

		// the avatar, taken with the camera
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tapping the avatar opens a popup, and its take-photo entry must start an image-capture
		// intent.
		myDate.findViewById(R.id.rv_myphoto).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.tv_take_Photo).performClick();
		Intent camera = shadowOf(myDate).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// A 48x48 blue bitmap comes back in the "data" extra, which is where an image capture
		// without an output file returns its picture.
		Bitmap picture = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		shadowOf(myDate).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// Keeps the bytes the screen wrote for the photo so they can be compared with what the
		// server serves later.
		byte[] taken = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "12/12.jpg").toPath());

		addExperience(myDate, "昆山精密电子有限公司", "操作工");
		save(myDate);

		// Reopens with the changed phone, since the save stored it.
		MyDateActivity again = open("13912345678");
		assertEquals("李四", text(again, R.id.tmTurename));
		// The birthday is shown without zero padding, so 1990, 3, 5 comes back as "1990-3-5".
		assertEquals("1990-3-5", text(again, R.id.et_birthday));
		assertEquals("江苏省,苏州市,昆山市", text(again, R.id.et_address));
		assertEquals("操作工", text(again, R.id.tpiPositionType));
		assertArrayEquals(new String[] { "昆山精密电子有限公司 2015-7-1至2018-6-30" }, experienceRows(again));
		// the avatar is served back where the screen loads it from
		String image = server.store().memberByPhone(phone).image();
		// The member's stored image name is turned into the image URL; a status of 200 and equal
		// bytes show the uploaded photo came back unchanged.
		HttpURLConnection c = (HttpURLConnection) new URL(URLConfig.getImagePath(image)).openConnection();
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(taken, readAll(c.getInputStream()));
	}

	@Test
	public void savingReopenedDataKeepsItAndAddsTheNewExperienceToTheStoredOnes() {
		String phone = newMember();
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		// Stores a full profile directly through memberModify, with one experience passed as the
		// fields ending in 0, so the screen opens with data it did not enter itself.
		post("memberModify", "tmId", tmId, "tmTurename", "王五", "tmBirth", "1988-12-1", "tmTel", phone,
				"tpiProvid", "44", "tpiCityid", "4403", "tpiRegionid", "440306", "tmWorkId", "301",
				"startDate0", "2010-3-1", "endDate0", "2012-5-1", "companyName0", "深圳某物业公司", "positionName0", "保安");

		MyDateActivity myDate = open(phone);
		addExperience(myDate, "深圳某电子厂", "质检员");
		save(myDate);

		MyDateActivity again = open(phone);
		assertEquals("王五", text(again, R.id.tmTurename));
		assertEquals("广东省,深圳市,宝安区", text(again, R.id.et_address));
		assertEquals("保安", text(again, R.id.tpiPositionType));
		// The stored experience is listed first and the added one second, so saving keeps the old
		// experience and adds the new one.
		assertArrayEquals(new String[] { "深圳某物业公司 2010-3-1至2012-5-1", "深圳某电子厂 2015-7-1至2018-6-30" },
				experienceRows(again));
	}

	@Test
	public void saveAnswersMissingOrWrongFieldsWithItsOwnToasts() {
		String phone = newMember();
		MyDateActivity myDate = open(phone);
		// Each click stops at the first problem in a fixed order (name, birthday, phone, phone
		// format, province, work), so filling one field at a time walks through every toast.
		myDate.findViewById(R.id.bt_save).performClick();
		assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
		type(myDate, R.id.tmTurename, "赵六");
		myDate.findViewById(R.id.bt_save).performClick();
		assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());
		chooseDate(myDate, R.id.et_birthday, 1995, 1, 20);
		type(myDate, R.id.tmTel, "");
		myDate.findViewById(R.id.bt_save).performClick();
		assertEquals("请输入联系电话", ShadowToast.getTextOfLatestToast());
		// A seven-digit number gets the format toast, which is a different toast from the one for
		// an empty phone.
		type(myDate, R.id.tmTel, "1391234");
		myDate.findViewById(R.id.bt_save).performClick();
		assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
		type(myDate, R.id.tmTel, phone);
		// a new member has no area or work yet: the stand-in sends -1 for them
		myDate.findViewById(R.id.bt_save).performClick();
		assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
		myDate.findViewById(R.id.et_address).performClick();
		Intent address = shadowOf(myDate).getNextStartedActivity();
		shadowOf(myDate).receiveResult(address, 12, PickerActivitiesTest.pick(address, "北京市", "北京市", "海淀区"));
		myDate.findViewById(R.id.bt_save).performClick();
		assertEquals("请选择做过的工作", ShadowToast.getTextOfLatestToast());
		// Nothing reached the server: the screen is still open and the stored name is still empty.
		assertFalse(myDate.isFinishing());
		assertEquals("", server.store().memberByPhone(phone).name());
	}

	@Test
	public void memberWithoutPictureSeesTheirData() {
		String phone = newMember();
		// The new member's image name is empty; the screen must still open and stay open.
		assertEquals("", server.store().memberByPhone(phone).image());
		assertFalse(open(phone).isFinishing()); // the server sends no picture as empty text
	}

	@Test
	public void experienceNeedsAllFourFields() {
		// Built without a calling intent, the add screen reports the first missing field of start,
		// end, company and position, and stays open because the position is still blank.
		AddExperienceActivity add = Robolectric.setupActivity(AddExperienceActivity.class);
		add.findViewById(R.id.tv_save).performClick();
		assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
		chooseDate(add, R.id.et_startTime, 2019, 3, 1);
		add.findViewById(R.id.tv_save).performClick();
		assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
		chooseDate(add, R.id.et_endTime, 2020, 8, 31);
		add.findViewById(R.id.tv_save).performClick();
		assertEquals("请输入公司名称", ShadowToast.getTextOfLatestToast());
		type(add, R.id.et_companyName, "北京某科技公司");
		add.findViewById(R.id.tv_save).performClick();
		assertEquals("请输入职位名称", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
