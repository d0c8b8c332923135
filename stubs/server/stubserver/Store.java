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

		Member(String id, String phone, String password) {
			this.id = id;
			this.phone = phone;
			this.password = password;
		}

		/** Profile completion 0-100: the share of profile fields filled in. */
		int complete() {
			String[] profile = { name, image };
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

	/** For a test's own use: the only way a member's balance changes. */
	public synchronized void setBalance(String tmId, double balance) {
		membersById.get(tmId).balance = balance;
	}

	/** For a test's own use: the only way a member's top (置顶) days change. */
	public synchronized void setTopDays(String tmId, int days) {
		membersById.get(tmId).topDays = days;
	}

	/** For a test's own use: the only way a member's publish count changes. */
	public synchronized void setPublishCount(String tmId, int count) {
		membersById.get(tmId).publishCount = count;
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

	/** The seed file's list under key, or an empty list: the lookup tables and content of each area. */
	JSONArray seedList(String key) {
		JSONArray list = seed.optJSONArray(key);
		return list == null ? new JSONArray() : list;
	}

	// ---- items: positions (type "1") and help posts (type "2")

	/**
	 * Stores a new item record and returns its id. It is online and, with no reviewing office here,
	 * approved at once (state 2; 1 is in review and 3 rejected, which only a test's own call sets).
	 */
	synchronized String addItem(String type, JSONObject record) throws JSONException {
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
}
