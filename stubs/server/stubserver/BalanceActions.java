// Stands in for the app's server: the account actions (balance, top days, publish counts and the packages bought with the balance).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/**
 * Reply shapes follow what PersonAccountActivity, BuyTopDaysActivity, BuyPublishDaysActivity and
 * SetTopActivity read. The packages are the seed tables "topDayTypes" and "pubTypes"; a purchase
 * takes the price from that table, never the payAmount the client sends.
 */
class BalanceActions {

	private final Store store;

	private BalanceActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		BalanceActions a = new BalanceActions(store);
		actions.put("getAccount", a::getAccount);
		actions.put("topTypes", a::topTypes);
		actions.put("publishTypes", a::publishTypes);
		actions.put("chargeTopDay", a::chargeTopDay);
		actions.put("chargePubNum", a::chargePubNum);
		actions.put("getTopInfo", a::getTopInfo);
		actions.put("addTopDays", a::addTopDays);
	}

	/** tmId -> {code:100, account:{balance, phone}}. */
	JSONObject getAccount(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在");
		synchronized (store) {
			JSONObject account = new JSONObject().put("balance", m.balance).put("phone", m.phone);
			return new JSONObject().put("code", 100).put("account", account);
		}
	}

	/** -> {code:100, topDayTypes:[{ttr_top_time, ttr_discount, ttr_amount, ttr_pay_amount, ttr_count}]}. */
	JSONObject topTypes(Request req) throws JSONException {
		return new JSONObject().put("code", 100).put("topDayTypes", store.seedList("topDayTypes"));
	}

	/** -> {code:100, pubTypes:[{tpcr_pub_count, tpcr_discount, tpcr_amount, tpcr_pay_amount}]}. */
	JSONObject publishTypes(Request req) throws JSONException {
		return new JSONObject().put("code", 100).put("pubTypes", store.seedList("pubTypes"));
	}

	/** tmId, topDays (names the package) -> takes its price, adds its days and bonus publish counts. */
	JSONObject chargeTopDay(Request req) throws JSONException {
		JSONObject pack = find("topDayTypes", "ttr_top_time", req.param("topDays"));
		if (pack == null)
			return message(102, "套餐不存在");
		return buy(req.param("tmId"), pack.getDouble("ttr_pay_amount"), pack.getInt("ttr_top_time"),
				pack.optInt("ttr_count"));
	}

	/** tmId, pubNum (names the package) -> takes its price, adds its publish counts. */
	JSONObject chargePubNum(Request req) throws JSONException {
		JSONObject pack = find("pubTypes", "tpcr_pub_count", req.param("pubNum"));
		if (pack == null)
			return message(102, "套餐不存在");
		return buy(req.param("tmId"), pack.getDouble("tpcr_pay_amount"), 0, pack.getInt("tpcr_pub_count"));
	}

	private JSONObject find(String table, String key, String value) {
		JSONArray packs = store.seedList(table);
		for (int i = 0; i < packs.length(); i++) {
			JSONObject pack = packs.optJSONObject(i);
			if (pack != null && pack.optString(key).equals(value))
				return pack;
		}
		return null;
	}

	private JSONObject buy(String tmId, double price, int topDays, int publishCount) throws JSONException {
		Store.Member m = store.member(tmId);
		if (m == null)
			return message(102, "用户不存在");
		synchronized (store) {
			if (m.balance < price)
				return message(102, "账户余额不足，购买失败");
			m.balance = BigDecimal.valueOf(m.balance).subtract(BigDecimal.valueOf(price)).doubleValue();
			m.topDays += topDays;
			m.publishCount += publishCount;
		}
		return message(100, "充值成功");
	}

	/** tmId -> {code:100, top:{topDays}}. */
	JSONObject getTopInfo(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在");
		synchronized (store) {
			return new JSONObject().put("code", 100).put("top", new JSONObject().put("topDays", m.topDays));
		}
	}

	/** tmId, type (1 position, 2 help post), id, days -> puts the item on top, using days of the member's top days. */
	JSONObject addTopDays(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在");
		int days;
		try {
			days = Integer.parseInt(req.param("days").trim());
		} catch (NumberFormatException e) {
			return message(102, "请输入置顶天数");
		}
		if (days <= 0)
			return message(102, "置顶天数必须大于0");
		JSONObject item = store.item(req.param("type"), req.param("id"));
		if (item == null)
			return message(102, "信息不存在");
		synchronized (store) {
			if (Store.isTop(item))
				return message(102, "该信息已置顶");
			if (days > m.topDays)
				return message(102, "剩余置顶天数不足");
			m.topDays -= days;
			store.setTop(item, days);
		}
		return message(100, "置顶成功");
	}
}
