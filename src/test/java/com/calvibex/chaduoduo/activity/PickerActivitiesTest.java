/*
 * Exercises the single-choice and multi-choice pickers: each test builds a picker from an intent,
 * waits for its rows from the server, taps or ticks rows by label and reads the finished picker's
 * result extras. Single-choice levels nest: a tap on a row with a deeper level starts another
 * picker, whose recorded intent the tests build into the next level and whose result they hand
 * back with receiveResult and code 12. Pickers are opened either directly through request or from
 * the personal data screen through openMyDate, where the returned value is then checked landing in
 * the screen's field.
 */
package com.calvibex.chaduoduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pickers (ItemSelectActivity, ItemDoubleSelectActivity) against the stand-in's seeded tables:
 * what each kind lists and which extras it hands back to the screen that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerActivitiesTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	/** The labels of a picker's rows once they have arrived from the server. */
	static List<String> rows(Activity picker) {
		final ListView list = (ListView) picker.findViewById(R.id.lv_date_list);
		// Waits for at least one row, so a picker whose reply lists nothing keeps this waiting
		// until the assert fails.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// populateItems lays the rows out as the list's children so their labels can be read.
		shadowOf(list).populateItems();
		String[] labels = new String[list.getChildCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_date)).getText().toString();
		return Arrays.asList(labels);
	}

	/**
	 * Runs a single-choice picker from the opener's request: at each level taps the row with the
	 * next label, feeds the deeper level's result back, and returns what the first level hands back.
	 */
	static Intent pick(Intent request, String... labels) {
		ItemSelectActivity picker = Robolectric.buildActivity(ItemSelectActivity.class, request).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lv_date_list);
		int row = rows(picker).indexOf(labels[0]);
		// The assert message names a label this level does not list.
		assertTrue(labels[0], row >= 0);
		shadowOf(list).performItemClick(row);
		if (labels.length > 1) {
			// Recursion runs the deeper level with the remaining labels: pick(r, "A", "B") taps A
			// here, picks B one level down, then feeds B's result back here.
			Intent next = shadowOf(picker).getNextStartedActivity();
			Intent result = pick(next, Arrays.copyOfRange(labels, 1, labels.length));
			// Delivered with code 12 so this level can finish and pass the result up; for the last
			// label the tap alone finishes the picker.
			shadowOf(picker).receiveResult(next, 12, result);
		}
		assertTrue(picker.isFinishing());
		assertEquals(12, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	private static Intent request(Class<?> picker, int dateType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), picker);
		// type is always 1 here; dateType chooses the kind, 2, 6, 3 and 5 in the tests below.
		intent.putExtra("type", 1);
		intent.putExtra("dateType", dateType);
		return intent;
	}

	/** Ticks the rows with these labels on a multi-choice picker, then presses 确定. */
	private static Bundle tickAndConfirm(Intent request, String... labels) {
		ItemDoubleSelectActivity picker = Robolectric.buildActivity(ItemDoubleSelectActivity.class, request).setup().get();
		// Waits for and lays out the rows so findItemContainingText can find them.
		rows(picker);
		for (String label : labels)
			shadowOf((ListView) picker.findViewById(R.id.lv_date_list)).findItemContainingText(label).performClick();
		picker.findViewById(R.id.tv_makeSure).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(12, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getExtras();
	}

	/** The comma lists of ids and names, paired up. */
	private static Map<String, String> pairs(String ids, String names) {
		// ids[k] pairs with names[k]; comparing maps ignores the order the picker joins them in.
		String[] i = ids.split(","), n = names.split(",");
		assertEquals(i.length, n.length);
		Map<String, String> map = new HashMap<String, String>();
		for (int k = 0; k < i.length; k++)
			map.put(i[k], n[k]);
		return map;
	}

	private static MyDateActivity openMyDate() {
		String phone = MyDateActivityTest.newMember();
		MyDateActivity myDate = Robolectric.setupActivity(MyDateActivity.class);
		final EditText tel = (EditText) myDate.findViewById(R.id.tmTel);
		// The screen is ready once tmTel shows the new member's phone, meaning its profile reply
		// has arrived.
		assertTrue(TestServer.idleUntil(() -> phone.equals(tel.getText().toString())));
		return myDate;
	}

	@Test
	public void countyPickedThroughProvinceAndCityComesBackToPersonalData() {
		MyDateActivity myDate = openMyDate();
		myDate.findViewById(R.id.et_address).performClick();
		// The recorded intent is the request the screen later gets the result for.
		Intent request = shadowOf(myDate).getNextStartedActivity();

		ItemSelectActivity provinces = Robolectric.buildActivity(ItemSelectActivity.class, request).setup().get();
		assertEquals(Arrays.asList("北京市", "江苏省", "广东省"), rows(provinces));
		// Row 1 is the second province; the city level it starts lists that province's cities, and
		// row 2 there is the third city.
		shadowOf((ListView) provinces.findViewById(R.id.lv_date_list)).performItemClick(1);
		Intent cityRequest = shadowOf(provinces).getNextStartedActivity();
		ItemSelectActivity cities = Robolectric.buildActivity(ItemSelectActivity.class, cityRequest).setup().get();
		assertEquals(Arrays.asList("南京市", "无锡市", "苏州市"), rows(cities));
		shadowOf((ListView) cities.findViewById(R.id.lv_date_list)).performItemClick(2);
		Intent countyRequest = shadowOf(cities).getNextStartedActivity();
		// The county level runs through pick; its result climbs back county to city to province by
		// hand, each with code 12.
		Intent county = pick(countyRequest, "昆山市");
		shadowOf(cities).receiveResult(countyRequest, 12, county);
		shadowOf(provinces).receiveResult(cityRequest, 12, shadowOf(cities).getResultIntent());
		assertTrue(provinces.isFinishing());

		Bundle result = shadowOf(provinces).getResultIntent().getExtras();
		// The address comes back as type 4 carrying all three ids, and the screen joins the three
		// names with commas.
		assertEquals(4, result.getInt("type"));
		assertEquals(32, result.getInt("provinceId"));
		assertEquals(3205, result.getInt("cityId"));
		assertEquals(320583, result.getInt("regionId"));
		shadowOf(myDate).receiveResult(request, 12, shadowOf(provinces).getResultIntent());
		assertEquals("江苏省,苏州市,昆山市", ((EditText) myDate.findViewById(R.id.et_address)).getText().toString());
	}

	@Test
	public void jobPickerListsCategoriesThenTheirPositionsAndReturnsThePosition() {
		MyDateActivity myDate = openMyDate();
		myDate.findViewById(R.id.tpiPositionType).performClick();
		Intent request = shadowOf(myDate).getNextStartedActivity();

		ItemSelectActivity categories = Robolectric.buildActivity(ItemSelectActivity.class, request).setup().get();
		assertEquals(Arrays.asList("普工", "技工", "服务", "文职", "其他"), rows(categories));
		// a category with no positions stays on the list
		shadowOf((ListView) categories.findViewById(R.id.lv_date_list)).performItemClick(4);
		// A category with no positions shows a toast and starts nothing, so getNextStartedActivity
		// returns null.
		assertEquals("没有职位可以选择", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(categories).getNextStartedActivity());

		shadowOf((ListView) categories.findViewById(R.id.lv_date_list)).performItemClick(1);
		Intent positionRequest = shadowOf(categories).getNextStartedActivity();
		ItemSelectActivity positions = Robolectric.buildActivity(ItemSelectActivity.class, positionRequest).setup().get();
		assertEquals(Arrays.asList("电工", "焊工", "叉车司机", "CNC操作员"), rows(positions));
		// pick builds a second picker from the same request; the one above only checked the list.
		Intent position = pick(positionRequest, "叉车司机");
		shadowOf(categories).receiveResult(positionRequest, 12, position);
		assertTrue(categories.isFinishing());

		Bundle result = shadowOf(categories).getResultIntent().getExtras();
		assertEquals(1, result.getInt("type"));
		assertEquals(203, result.getInt("positionId"));
		shadowOf(myDate).receiveResult(request, 12, shadowOf(categories).getResultIntent());
		assertEquals("叉车司机", ((EditText) myDate.findViewById(R.id.tpiPositionType)).getText().toString());
	}

	@Test
	public void salaryAndExperiencePickersReturnTheirKindWithTwIdAndTwName() {
		// Opened with no screen waiting; each returns its dateType as type with the row's id and
		// label as twId and twName.
		Bundle salary = pick(request(ItemSelectActivity.class, 2), "4000-5000元").getExtras();
		assertEquals(2, salary.getInt("type"));
		assertEquals(13, salary.getInt("twId"));
		assertEquals("4000-5000元", salary.getString("twName"));

		Bundle experience = pick(request(ItemSelectActivity.class, 6), "1-3年").getExtras();
		assertEquals(6, experience.getInt("type"));
		assertEquals(23, experience.getInt("twId"));
		assertEquals("1-3年", experience.getString("twName"));
	}

	@Test
	public void boonPickerReturnsTheTickedBoonsWithIdsAndNamesPaired() {
		// 五险一金 is given twice, so it ends unticked and only two ids come back.
		Bundle boons = tickAndConfirm(request(ItemDoubleSelectActivity.class, 3), "包吃", "五险一金", "班车接送", "五险一金");
		assertEquals(3, boons.getInt("type"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("31", "包吃");
		expected.put("37", "班车接送");
		assertEquals(expected, pairs(boons.getString("boonIds"), boons.getString("boonNames")));
	}

	@Test
	public void tickedRowKeepsItsMarkWhenRebuiltAndUnticksOnTheNextTap() {
		ItemDoubleSelectActivity picker = Robolectric.buildActivity(ItemDoubleSelectActivity.class,
				request(ItemDoubleSelectActivity.class, 3)).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lv_date_list);
		int row = rows(picker).indexOf("包吃");
		shadowOf(list).findItemContainingText("包吃").performClick();
		// getView with no convertView rebuilds the row from the adapter, so the tick must be kept
		// in the adapter's data, not the old view.
		TextView again = (TextView) list.getAdapter().getView(row, null, list); // scrolled off and back
		// xz2 shows for a ticked row and xz for an unticked one, read back from the drawable's
		// source resource.
		assertEquals(R.drawable.xz2, shadowOf(again.getCompoundDrawables()[0]).getCreatedFromResId());
		again.performClick();
		assertEquals(R.drawable.xz, shadowOf(again.getCompoundDrawables()[0]).getCreatedFromResId());
		picker.findViewById(R.id.tv_makeSure).performClick();
		// With nothing ticked, boonIds comes back as an empty string.
		assertEquals("", shadowOf(picker).getResultIntent().getStringExtra("boonIds"));
	}

	@Test
	public void workTownPickerListsOnlyTheCountysTownsAndReturnsTheTickedOnes() {
		Intent request = request(ItemDoubleSelectActivity.class, 5);
		// 320583 is the county id the address test gets back; only that county's towns are listed.
		request.putExtra("regionId", 320583);
		ItemDoubleSelectActivity picker = Robolectric.buildActivity(ItemDoubleSelectActivity.class, request).setup().get();
		assertEquals(Arrays.asList("昆山开发区", "花桥经济开发区", "周市工业园"), rows(picker));

		// tickAndConfirm builds a second picker from the same request; the first only checked the
		// list.
		Bundle towns = tickAndConfirm(request, "昆山开发区", "周市工业园");
		assertEquals(5, towns.getInt("type"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("9", "昆山开发区");
		expected.put("11", "周市工业园");
		assertEquals(expected, pairs(towns.getString("regionIds"), towns.getString("regionNames")));
	}
}
