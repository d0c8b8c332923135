// Stands in for the app's server: its data, held in memory and seeded from seed.json at start.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * All the stand-in's data. Every public method is synchronized: the server thread and a test's
 * own thread both use it.
 */
public class Store {

	/** A member (the app's "tm" records). balance, topDays and publishCount start at 0. */
	public static class Member {
		final String id;
		final String phone;
		String password;
		String name = "";
		String image = ""; // path relative to /upload/, or a full http URL
		int type = 1; // 1 ordinary member, 3 company member
		double balance;
		int topDays;
		int publishCount;
		long companyUntil; // end of the company membership (企业会员), 0: none
		// the personal data of MyDateActivity (ProfileActions); ids are -1 until chosen
		String birth = ""; // as the app sends it, e.g. "1990-3-5"
		String tel; // contact phone, at first the phone registered with
		int provId = -1, cityId = -1, regionId = -1, workId = -1; // workId: a job category's child tptId
		String provName = "", cityName = "", regionName = "", work = "";
		final List<JSONObject> experiences = new ArrayList<JSONObject>(); // {companyName, positionName, startDate, endDate}

		Member(String id, String phone, String password) {
			this.id = id;
			this.phone = phone;
			this.password = password;
			this.tel = phone;
		}

		/** Profile completion 0-100: the share of profile fields filled in. */
		int complete() {
			String[] profile = { name, image, birth, tel, regionName, work };
			int filled = 0;
			for (String f : profile)
				if (!f.isEmpty())
					filled++;
			return filled * 100 / profile.length;
		}

		public String id() { return id; }
		public String phone() { return phone; }
		public String name() { return name; }
		public String image() { return image; }
		public double balance() { return balance; }
		public int topDays() { return topDays; }
		public int publishCount() { return publishCount; }
	}

	private final Map<String, Member> membersById = new LinkedHashMap<String, Member>();
	private final Map<String, String> codes = new HashMap<String, String>(); // type + ":" + phone -> code
	private final Random random = new Random();
	private int nextId = 1;
	private final JSONObject seed;
	// positions (type "1") and help posts (type "2"), as JSON records keyed type + ":" + id
	private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
	private int nextItemId = 1;

	/** seed: {"members":[{"id","phone","password","name","image","type"}, ...]}; id, name, image, type optional. */
	Store(JSONObject seed) throws JSONException {
		this.seed = seed;
		JSONArray members = seed.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			String id = m.optString("id", "");
			if (id.isEmpty())
				id = String.valueOf(nextId);
			Member member = new Member(id, m.getString("phone"), m.getString("password"));
			member.name = m.optString("name", "");
			member.image = m.optString("image", "");
			member.type = m.optInt("type", 1);
			membersById.put(id, member);
			nextId = Math.max(nextId, Integer.parseInt(id) + 1);
		}
	}

	// ---- members

	public synchronized Member member(String tmId) {
		return membersById.get(tmId);
	}

	public synchronized Member memberByPhone(String phone) {
		for (Member m : membersById.values())
			if (m.phone.equals(phone))
				return m;
		return null;
	}

	synchronized Member addMember(String phone, String password) {
		Member m = new Member(String.valueOf(nextId++), phone, password);
		membersById.put(m.id, m);
		return m;
	}

	synchronized void setPassword(Member m, String password) {
		m.password = password;
	}

	/** For a test's own use: the only way a member's balance is set (purchases in BalanceActions only take from it). */
	public synchronized void setBalance(String tmId, double balance) {
		membersById.get(tmId).balance = balance;
	}

	/** For a test's own use: the only way a member's top (置顶) days are set (bought with the balance, used by addTopDays). */
	public synchronized void setTopDays(String tmId, int days) {
		membersById.get(tmId).topDays = days;
	}

	/** For a test's own use: the only way a member's publish count is set (bought with the balance). */
	public synchronized void setPublishCount(String tmId, int count) {
		membersById.get(tmId).publishCount = count;
	}

	/** For a test's own use: the only way a member's company membership gets days, counted from now. */
	public synchronized void setCompanyDays(String tmId, int days) {
		membersById.get(tmId).companyUntil = System.currentTimeMillis() + days * 24L * 3600 * 1000;
	}

	/** Whole days left of the member's company membership (lastDays), 0 for none or expired. */
	synchronized int companyDays(String tmId) {
		Member m = membersById.get(tmId);
		long left = m == null ? 0 : m.companyUntil - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) ((left + 24L * 3600 * 1000 - 1) / (24L * 3600 * 1000));
	}

	// ---- text-message codes (stands in for the SMS gateway)

	/** Makes a new 6-digit code for phone and type (1 register, 2 reset password) and remembers it. */
	synchronized String newCode(String phone, String type) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(type + ":" + phone, code);
		return code;
	}

	/** The code last sent to phone with type: what the member reads in the text message. */
	public synchronized String sentCode(String phone, String type) {
		return codes.get(type + ":" + phone);
	}

	/** True when code is the one last sent to phone with type; a matching code is used up. */
	synchronized boolean useCode(String phone, String type, String code) {
		boolean ok = !code.isEmpty() && code.equals(codes.get(type + ":" + phone));
		if (ok)
			codes.remove(type + ":" + phone);
		return ok;
	}

	// ---- seed tables

	/** The seed file's list under key, or an empty list: the lookup tables and content of each area (a test may change an entry). */
	public synchronized JSONArray seedList(String key) {
		JSONArray list = seed.optJSONArray(key);
		return list == null ? new JSONArray() : list;
	}

	// ---- items: positions (type "1") and help posts (type "2")

	/**
	 * Stores a new item record and returns its id. It is online and, with no reviewing office here,
	 * approved at once (state 2; 1 is in review and 3 rejected, which only a test's own call sets).
	 */
	public synchronized String addItem(String type, JSONObject record) throws JSONException {
		String id = String.valueOf(nextItemId++);
		record.put("id", id).put("state", 2).put("online", true).put("topUntil", 0L);
		items.put(type + ":" + id, record);
		return id;
	}

	/** The live record of an item, or null; a test may change its "state" through it. */
	public synchronized JSONObject item(String type, String id) {
		return items.get(type + ":" + id);
	}

	/** The items of a type, in the order stored. */
	synchronized List<JSONObject> items(String type) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Map.Entry<String, JSONObject> e : items.entrySet())
			if (e.getKey().startsWith(type + ":"))
				list.add(e.getValue());
		return list;
	}

	synchronized boolean removeItem(String type, String id) {
		return items.remove(type + ":" + id) != null;
	}

	/** Puts an item on top for days from now. */
	synchronized void setTop(JSONObject item, int days) throws JSONException {
		item.put("topUntil", System.currentTimeMillis() + days * 24L * 3600 * 1000);
	}

	static boolean isTop(JSONObject item) {
		return item.optLong("topUntil") > System.currentTimeMillis();
	}

	// ---- feedback (FeedBackActivity)

	private final List<JSONObject> feedback = new ArrayList<JSONObject>();

	synchronized void addFeedback(JSONObject record) {
		feedback.add(record);
	}

	/** The feedback received, oldest first: {tmId, tfContent, tfPhone, tfEmail}. */
	public synchronized List<JSONObject> feedback() {
		return new ArrayList<JSONObject>(feedback);
	}
}
