// Stands in for the app's server: the help section's posts (temporary work, delivery, second-hand goods, room rent, furnishing): lists, details, visits, publishing, editing and "my posts".
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/**
 * Help posts are the store's items of type "2". A post keeps the fields its publish screen posts,
 * under the names posted (thwName, thrTitile, ...), plus kind, owner, photos ("a,b,c", paths under
 * /upload/; the seeded ones are in web/upload/seed/help/), addTime (ms) and visits. Each action answers with the names its screen reads, and
 * numbers the kinds its own way (see Kind). Seed tables: helpWorkTimes, helpSalaries,
 * helpCargoTypes, helpRoomTypes, helpSecondTypes, helpFurnishTypes ({twId, twName}) and helpPosts
 * (posts as stored, with daysAgo in place of addTime).
 */
class HelpActions {

	/**
	 * Page n covers the sorted matches at indices (n-1)*10 up to n*10-1, so page 2 answers indices
	 * 10 to 19, and a page past the end answers an empty list.
	 */
	static final int PAGE_SIZE = 10;

	/** One kind of post. num is the help numbering: getHelpList, getHelpDetail, addHelpVisitor and selectType. */
	private static final class Kind {
		final int num;
		final String thType; // myPublist
		final int publishNum; // getPublishDetail
		final String member; // the posted owner field
		final String photoPart; // file parts of the publish screen, numbered 0..2
		final String typeField; // the category field, filtered by leftParameter
		final String typeTable;
		final String nameField; // the title in myPublist
		final String[] fields; // posted by pub* and update*
		final String[][] row, detail, publish; // reply name -> source (see value())

		Kind(int num, String thType, int publishNum, String member, String photoPart, String typeField,
				String typeTable, String nameField, String[] fields, String[][] row, String[][] detail,
				String[][] publish) {
			this.num = num;
			this.thType = thType;
			this.publishNum = publishNum;
			this.member = member;
			this.photoPart = photoPart;
			this.typeField = typeField;
			this.typeTable = typeTable;
			this.nameField = nameField;
			this.fields = fields;
			this.row = row;
			this.detail = detail;
			this.publish = publish;
		}
	}

	/**
	 * Index i holds num i+1, and addTo binds pub* and update* by index, so the order here fixes
	 * which action builds which kind. The publishNum values (2, 5, 1, 3, 4) are all distinct, so
	 * getPublishDetail finds at most one kind per number.
	 */
	private static final Kind[] KINDS = {
			new Kind(1, "lsg", 2, "thwMemberId", "thwPhoto", "thwTimeLong", "helpWorkTimes", "thwName",
					new String[] { "thwName", "thwUnitName", "thwSalary", "thwConctactPerson", "thwContactPhone",
							"thwDesp", "thwAddress", "thwTimeLong" },
					new String[][] { { "thwId", "@id" }, { "thwName", "thwName" }, { "thwTimeLong", "@typeName" },
							{ "thwUnitName", "thwUnitName" }, { "thwSalary", "@salaryName" }, { "thwAddDate", "@date" },
							{ "thwPhoto", "@photos" }, { "thwTop", "@top" } },
					new String[][] { { "pname", "thwName" }, { "salary", "@salaryName" }, { "unitName", "thwUnitName" },
							{ "add_date", "@date" }, { "address", "thwAddress" }, { "desp", "thwDesp" },
							{ "conctact_person", "thwConctactPerson" }, { "contact_phone", "thwContactPhone" },
							{ "viewCount", "@visits" }, { "thwPhoto", "@photos" } },
					new String[][] { { "thw_name", "thwName" }, { "thw_unit_name", "thwUnitName" },
							{ "thw_time_long", "@typeId" }, { "timeLong", "@typeName" },
							{ "thw_conctact_person", "thwConctactPerson" }, { "thw_contact_phone", "thwContactPhone" },
							{ "thw_desp", "thwDesp" }, { "thw_address", "thwAddress" }, { "thw_salary", "@salaryId" },
							{ "salaryName", "@salaryName" }, { "thw_photo", "@photos" } }),
			new Kind(2, "shxx", 5, "thgMemberId", "tghPhoto", "tghGoodsType", "helpCargoTypes", "thgName",
					new String[] { "thgName", "tghGoodsName", "thgWeight", "thgPrice", "thgStartAddress",
							"thgEndAddress", "thgDistance", "thgConctactPerson", "thgContactPhone", "thgDesp",
							"tghGoodsType", "thgStartDate", "thwAddress" },
					new String[][] { { "thgId", "@id" }, { "thg_start_address", "thgStartAddress" },
							{ "thg_end_address", "thgEndAddress" }, { "tghGoodsName", "tghGoodsName" },
							{ "thgName", "thgName" }, { "thgPhoto", "@photos" }, { "thg_distance", "thgDistance" },
							{ "thgTop", "@top" } },
					new String[][] { { "thg_name", "thgName" }, { "start_date", "thgStartDate" },
							{ "thg_start_address", "thgStartAddress" }, { "thg_end_address", "thgEndAddress" },
							{ "goods_type", "@typeName" }, { "tgh_goods_name", "tghGoodsName" },
							{ "thg_weight", "thgWeight" }, { "thg_price", "thgPrice" }, { "thg_desp", "thgDesp" },
							{ "thg_conctact_person", "thgConctactPerson" }, { "thg_contact_phone", "thgContactPhone" },
							{ "thg_photo", "@photos" } },
					new String[][] { { "thg_name", "thgName" }, { "tgh_goods_name", "tghGoodsName" },
							{ "tgh_goods_type", "@typeId" }, { "tw_name", "@typeName" }, { "thg_weight", "thgWeight" },
							{ "thg_price", "thgPrice" }, { "thg_conctact_person", "thgConctactPerson" },
							{ "thg_contact_phone", "thgContactPhone" }, { "thg_desp", "thgDesp" },
							{ "thg_distance", "thgDistance" }, { "thg_start_address", "thgStartAddress" },
							{ "thg_end_address", "thgEndAddress" }, { "start_date", "thgStartDate" },
							{ "th_address", "thwAddress" }, { "thg_photo", "@photos" } }),
			new Kind(3, "estj", 1, "thsMemberId", "thfPhoto", "thsType", "helpSecondTypes", "thsName",
					new String[] { "thsPrice", "thsOld", "thsName", "thsAddress", "thsContactPhone",
							"thsConctactPerson", "thsDesp", "thsType" },
					new String[][] { { "thsId", "@id" }, { "thsName", "thsName" }, { "thsAddress", "thsAddress" },
							{ "thsPrice", "thsPrice" }, { "thgPhoto", "@photos" }, { "thsTop", "@top" } },
					new String[][] { { "thsPrice", "thsPrice" }, { "thsName", "thsName" }, { "roomType", "@typeName" },
							{ "addDate", "@date" }, { "thsAddress", "thsAddress" }, { "ths_desp", "thsDesp" },
							{ "ths_conctact_person", "thsConctactPerson" }, { "ths_contact_phone", "thsContactPhone" },
							{ "ths_old", "thsOld" }, { "viewCount", "@visits" }, { "thgPhoto", "@photos" } },
					new String[][] { { "ths_name", "thsName" }, { "typeName", "@typeName" }, { "ths_type", "@typeId" },
							{ "ths_price", "thsPrice" }, { "ths_old", "thsOld" }, { "ths_address", "thsAddress" },
							{ "ths_conctact_person", "thsConctactPerson" }, { "ths_contact_phone", "thsContactPhone" },
							{ "ths_desp", "thsDesp" }, { "thg_photo", "@photos" } }),
			new Kind(4, "cfcz", 3, "thrMemberId", "thfPhoto", "thrRoomType", "helpRoomTypes", "thrTitile",
					new String[] { "thrTitile", "thrAddress", "thrPrice", "thrRoomType", "thrConctactPerson",
							"thrContactPhone", "thrDesp" },
					new String[][] { { "thrId", "@id" }, { "thrTitile", "thrTitile" }, { "thrAddress", "thrAddress" },
							{ "thrPrice", "thrPrice" }, { "thrAddDate", "@date" }, { "thr_photo", "@photos" },
							{ "thrTop", "@top" } },
					new String[][] { { "thrTitile", "thrTitile" }, { "viewCount", "@visits" }, { "typeName", "@typeName" },
							{ "thrPrice", "thrPrice" }, { "thrAddDate", "@date" }, { "thrAddress", "thrAddress" },
							{ "desp", "thrDesp" }, { "thr_conctact_person", "thrConctactPerson" },
							{ "thr_contact_phone", "thrContactPhone" }, { "thr_photo", "@photos" } },
					new String[][] { { "thr_titile", "thrTitile" }, { "thr_address", "thrAddress" },
							{ "tw_name", "@typeName" }, { "thr_room_type", "@typeId" }, { "thr_price", "thrPrice" },
							{ "thr_conctact_person", "thrConctactPerson" }, { "thr_contact_phone", "thrContactPhone" },
							{ "thr_desp", "thrDesp" }, { "thr_photo", "@photos" } }),
			new Kind(5, "jjpt", 4, "thfMemberId", "thfPhoto", "thfType", "helpFurnishTypes", "thfName",
					new String[] { "thfName", "thfCompanyName", "thfAddress", "thfConctactPerson", "thfContactPhone",
							"thfDesp", "thfType" },
					new String[][] { { "thfId", "@id" }, { "thfName", "thfName" }, { "thfPhoto", "@photos" },
							{ "thfTop", "@top" } },
					new String[][] { { "thf_address", "thfAddress" }, { "thf_conpany_name", "thfCompanyName" },
							{ "add_date", "@date" }, { "thf_name", "thfName" }, { "thf_desp", "thfDesp" },
							{ "thf_conctact_person", "thfConctactPerson" }, { "thf_contact_phone", "thfContactPhone" },
							{ "thf_photo", "@photos" } },
					new String[][] { { "thf_name", "thfName" }, { "tw_name", "@typeName" },
							{ "thf_conpany_name", "thfCompanyName" }, { "thf_type", "@typeId" },
							{ "thf_address", "thfAddress" }, { "thf_conctact_person", "thfConctactPerson" },
							{ "thf_contact_phone", "thfContactPhone" }, { "thf_desp", "thfDesp" },
							{ "thf_photo", "@photos" } }) };

	/** Second-hand price bands (rightParameter 1-6 for kind 3), in yuan: from inclusive, to exclusive. */
	private static final double[][] PRICE_BANDS = { { 0, 500 }, { 500, 1000 }, { 1000, 2000 }, { 2000, 5000 },
			{ 5000, 10000 }, { 10000, Double.MAX_VALUE } };

	/**
	 * This is one day in milliseconds, as a long so daysAgo * DAY is computed in long arithmetic;
	 * for example, daysAgo 3 gives 259,200,000 ms.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * The actions below change posts and member counts only inside synchronized (store), so a
	 * check and its update happen under one lock.
	 */
	private final Store store;

	private HelpActions(Store store) {
		this.store = store;
	}

	/**
	 * The seed posts are added before any action is registered, so the first request already sees
	 * them. getGoods_category answers the second-hand types only for type "2" and the furnishing
	 * types for any other value.
	 */
	static void addTo(Map<String, Action> actions, Store store) {
		HelpActions a = new HelpActions(store);
		a.seedPosts();
		actions.put("getHelpList", a::getHelpList);
		actions.put("addHelpVisitor", a::addHelpVisitor);
		actions.put("getHelpDetail", a::getHelpDetail);
		actions.put("getWordsTimes", req -> a.table("helpWorkTimes"));
		actions.put("getTempSalary", req -> a.table("helpSalaries"));
		actions.put("getCargo_category", req -> a.table("helpCargoTypes"));
		actions.put("getRoom_category", req -> a.table("helpRoomTypes"));
		actions.put("getGoods_category", req -> a.table("2".equals(req.param("type")) ? "helpSecondTypes" : "helpFurnishTypes"));
		actions.put("checkPublishState", a::checkPublishState);
		actions.put("pubWorker", req -> a.publish(req, KINDS[0]));
		actions.put("pubDelivery", req -> a.publish(req, KINDS[1]));
		actions.put("pubSecond", req -> a.publish(req, KINDS[2]));
		actions.put("pubLet", req -> a.publish(req, KINDS[3]));
		actions.put("pubFitment", req -> a.publish(req, KINDS[4]));
		actions.put("getPublishDetail", a::getPublishDetail);
		actions.put("updateWorker", req -> a.update(req, KINDS[0]));
		actions.put("updateDelivery", req -> a.update(req, KINDS[1]));
		actions.put("updateSecond", req -> a.update(req, KINDS[2]));
		actions.put("updateLet", req -> a.update(req, KINDS[3]));
		actions.put("updateFitment", req -> a.update(req, KINDS[4]));
		actions.put("myPublist", a::myPublist);
	}

	/**
	 * Each seed post is rebuilt from its JSON text, so the addTime and daysAgo edits change the
	 * copy, not the object in the seed table. A missing daysAgo reads as 0, which dates the post
	 * at seeding time.
	 */
	private void seedPosts() {
		JSONArray posts = store.seedList("helpPosts");
		try {
			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = new JSONObject(posts.getJSONObject(i).toString());
				post.put("addTime", System.currentTimeMillis() - post.optInt("daysAgo") * DAY);
				post.remove("daysAgo");
				store.addItem("2", post);
			}
		} catch (JSONException e) {
			// A malformed seed post makes addTo throw before any help action is put in the map.
			throw new IllegalStateException("bad seed helpPosts: " + e.getMessage(), e);
		}
	}

	// ---- browsing

	/** type (kind), page (from 1), leftParameter (category twId), rightParameter (time code, or price band for kind 3); absent = no filter. */
	JSONObject getHelpList(Request req) throws JSONException {
		// A missing type or one outside 1 to 5 is answered with code 102.
		Kind kind = kind(req.param("type"));
		if (kind == null)
			return message(102, "类型不正确");
		// A page that is absent, not a number, or below 1 becomes page 1.
		int page = Math.max(1, toInt(req.param("page"), 1));
		String category = req.param("leftParameter");
		String right = req.param("rightParameter");
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (store) {
			for (JSONObject post : store.items("2")) {
				// A post is listed only when it is of this kind, has state 2 (approved) and has
				// online set.
				if (post.optInt("kind") != kind.num || post.optInt("state") != 2 || !post.optBoolean("online"))
					continue;
				if (!category.isEmpty() && !category.equals(post.optString(kind.typeField)))
					continue;
				// For second-hand posts (kind 3), rightParameter picks a price band; for the other
				// kinds it picks a time window.
				if (!right.isEmpty() && !(kind.num == 3 ? inPriceBand(post, right) : inTimeWindow(post, right)))
					continue;
				found.add(post);
			}
			// Posts on top come first, then newer addTime, then the higher id. Ids are read with
			// optInt, so ids that are not numbers compare as 0.
			Collections.sort(found, (a, b) -> {
				if (Store.isTop(a) != Store.isTop(b))
					return Store.isTop(a) ? -1 : 1;
				if (a.optLong("addTime") != b.optLong("addTime"))
					return a.optLong("addTime") > b.optLong("addTime") ? -1 : 1;
				return Integer.compare(b.optInt("id"), a.optInt("id"));
			});
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++)
				list.put(reply(kind, found.get(i), kind.row));
			return new JSONObject().put("code", 100).put("list", list);
		}
	}

	/** type (kind), tid -> one visit more. */
	JSONObject addHelpVisitor(Request req) throws JSONException {
		// post() returns null both for an unknown id and for a post of another kind, and either
		// gives code 102.
		JSONObject post = post(req.param("type"), req.param("tid"));
		if (post == null)
			return message(102, "信息不存在");
		synchronized (store) {
			// A post without visits reads as 0 and becomes 1.
			post.put("visits", post.optInt("visits") + 1);
		}
		return message(100, "浏览已记录");
	}

	/** type (kind), id -> {list:{...}} with the names the kind's detail screen reads. */
	JSONObject getHelpDetail(Request req) throws JSONException {
		JSONObject post = post(req.param("type"), req.param("id"));
		if (post == null)
			return message(102, "信息不存在");
		synchronized (store) {
			// The kind is never null here: post() returned a post only after kind() found this
			// type.
			Kind kind = kind(req.param("type"));
			return new JSONObject().put("code", 100).put("list", reply(kind, post, kind.detail));
		}
	}

	private JSONObject table(String key) throws JSONException {
		return new JSONObject().put("code", 100).put("list", store.seedList(key));
	}

	// ---- publishing and editing

	/** tmId -> {pernumber}: the member's remaining publish count. */
	JSONObject checkPublishState(Request req) throws JSONException {
		// An unknown tmId answers pernumber 0 rather than an error, so the screen just sees no
		// publishes left.
		Store.Member m = store.member(req.param("tmId"));
		synchronized (store) {
			return new JSONObject().put("code", 100).put("pernumber", m == null ? 0 : m.publishCount);
		}
	}

	/** The kind's fields, its owner field and photo parts <photoPart>0..2 -> a new post; uses one publish count. */
	JSONObject publish(Request req, Kind kind) throws JSONException {
		// The owner is taken from the kind's own owner field, such as thwMemberId, not from tmId.
		Store.Member m = store.member(req.param(kind.member));
		if (m == null)
			return message(102, "请登录");
		List<String> photos = new ArrayList<String>();
		// Empty slots are skipped, so the photo list is compacted: files in slots 0 and 2 give
		// "a,c".
		for (int i = 0; i < 3; i++)
			if (req.file(kind.photoPart + i) != null)
				photos.add(req.file(kind.photoPart + i));
		JSONObject post = new JSONObject().put("kind", kind.num).put("owner", m.id)
				.put("addTime", System.currentTimeMillis()).put("visits", 0).put("photos", join(photos));
		// The fields are filled before the count check, but when the check fails the post is
		// dropped and never stored.
		setFields(post, kind, req);
		synchronized (store) {
			// The count is checked and decreased under the same lock, so two publishes racing on a
			// count of 1 cannot both succeed.
			if (m.publishCount <= 0)
				return message(102, "发布次数不足，请先购买");
			m.publishCount--;
			store.addItem("2", post);
		}
		return message(100, "发布成功");
	}

	/** type (the edit screens' numbering), thId -> {publish:{...}} with the names the kind's edit screen reads. */
	JSONObject getPublishDetail(Request req) throws JSONException {
		// Here type uses the edit screens' numbering, not num: type 5 finds the delivery kind (num
		// 2) and type 1 the second-hand kind (num 3).
		int publishNum = toInt(req.param("type"), 0);
		for (Kind kind : KINDS) {
			if (kind.publishNum != publishNum)
				continue;
			JSONObject post = post(String.valueOf(kind.num), req.param("thId"));
			// Because publishNum is unique, no other kind can match, so the loop stops.
			if (post == null)
				break;
			synchronized (store) {
				return new JSONObject().put("code", 100).put("publish", reply(kind, post, kind.publish));
			}
		}
		return message(102, "信息不存在");
	}

	/**
	 * thId, the owner field, the kind's fields, oldImageUrls (",a,b": the old photos kept) and
	 * thfPhoto0..2 (new photos, by slot) -> the owner's post, with slot i holding thfPhoto<i> or
	 * else the next kept photo. With no reviewing office the edited post is approved at once.
	 */
	JSONObject update(Request req, Kind kind) throws JSONException {
		JSONObject post = post(String.valueOf(kind.num), req.param("thId"));
		if (post == null)
			return message(102, "信息不存在");
		List<String> kept = new ArrayList<String>();
		// ",a,b" splits into "", "a" and "b", and blank parts are dropped, leaving kept = [a, b].
		for (String p : req.param("oldImageUrls").split(","))
			if (!p.trim().isEmpty())
				kept.add(p.trim());
		List<String> photos = new ArrayList<String>();
		// Each slot takes its new file or else the next kept photo. With kept [a, b] and a new x
		// in slot 1, the result is "a,x,b". With kept [a, b, c] and a new x in slot 0, the result
		// is "x,a,b", and c is dropped.
		for (int i = 0; i < 3; i++) {
			if (req.file("thfPhoto" + i) != null)
				photos.add(req.file("thfPhoto" + i));
			else if (!kept.isEmpty())
				photos.add(kept.remove(0));
		}
		synchronized (store) {
			// Ownership is checked against the kind's owner field, as in publish. The check runs
			// under the lock, just before the post is changed.
			if (!post.optString("owner").equals(req.param(kind.member)))
				return message(102, "只能修改自己的发布");
			setFields(post, kind, req);
			// State 2 is approved, so an edited post returns to getHelpList as long as it is
			// online.
			post.put("photos", join(photos)).put("state", 2);
		}
		return message(100, "修改成功");
	}

	/** tmId, type (1 approved, online or not; 2 in review; 3 rejected) -> the member's posts of every kind, newest first. */
	JSONObject myPublist(Request req) throws JSONException {
		String tmId = req.param("tmId");
		int tab = toInt(req.param("type"), 1);
		// Tabs map to store states: tab 1 (or any other value) gives 2, tab 2 gives 1 and tab 3
		// gives 3.
		int state = tab == 2 ? 1 : tab == 3 ? 3 : 2; // the store's states: 2 approved, 1 in review, 3 rejected
		JSONArray list = new JSONArray();
		synchronized (store) {
			List<JSONObject> posts = store.items("2");
			// The loop walks the posts in reverse of the order store.items gives.
			Collections.reverse(posts);
			for (JSONObject post : posts) {
				if (!post.optString("owner").equals(tmId) || post.optInt("state") != state)
					continue;
				Kind kind = kind(post.optString("kind"));
				// online and thTop are sent as 1 or 0, not as booleans.
				list.put(new JSONObject().put("thId", post.getString("id")).put("thType", kind.thType)
						.put("thName", post.optString(kind.nameField)).put("thAddDate", date(post))
						.put("thStatus", post.optInt("state")).put("online", post.optBoolean("online") ? 1 : 0)
						.put("thTop", Store.isTop(post) ? 1 : 0).put("thViewCount", post.optInt("visits")));
			}
		}
		return new JSONObject().put("code", 100).put("list", list);
	}

	// ---- helpers

	private static Kind kind(String num) {
		// Matching is on exact text, so " 1" or "01" finds no kind and null gives null.
		for (Kind k : KINDS)
			if (String.valueOf(k.num).equals(num))
				return k;
		return null;
	}

	/** The post with id, when it is of the kind numbered num. */
	private JSONObject post(String num, String id) {
		JSONObject post = store.item("2", id);
		// A post is returned only when num names a known kind and the stored kind equals it.
		return post != null && kind(num) != null && String.valueOf(post.optInt("kind")).equals(num) ? post : null;
	}

	private void setFields(JSONObject post, Kind kind, Request req) throws JSONException {
		// Every field of the kind is overwritten from the request. thgStartDate alone is
		// normalised to yyyy-MM-dd first.
		for (String f : kind.fields)
			post.put(f, "thgStartDate".equals(f) ? dateOnly(req.param(f)) : req.param(f));
	}

	/** One reply object: each pair names the reply key and its source, a posted field or an @ value. */
	private JSONObject reply(Kind kind, JSONObject post, String[][] names) throws JSONException {
		JSONObject out = new JSONObject();
		for (String[] n : names)
			out.put(n[0], value(kind, post, n[1]));
		return out;
	}

	private Object value(Kind kind, JSONObject post, String source) {
		switch (source) {
		case "@id":
			return post.optString("id");
		case "@date":
			return date(post);
		case "@photos":
			return post.optString("photos");
		case "@top":
			return Store.isTop(post) ? 1 : 0;
		case "@visits":
			return post.optInt("visits");
		case "@typeId":
			// @typeId and @salaryId turn the stored category or salary id into an int, giving 0
			// when it is not a number.
			return toInt(post.optString(kind.typeField), 0);
		case "@typeName":
			return name(kind.typeTable, post.optString(kind.typeField));
		case "@salaryId":
			return toInt(post.optString("thwSalary"), 0);
		case "@salaryName":
			return name("helpSalaries", post.optString("thwSalary"));
		default:
			return post.optString(source);
		}
	}

	/** The twName of twId in a lookup table, "" when there is none. */
	private String name(String table, String twId) {
		// This is a linear scan that returns the first row whose twId matches.
		JSONArray rows = store.seedList(table);
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i).optString("twId").equals(twId))
				return rows.optJSONObject(i).optString("twName");
		return "";
	}

	private static String date(JSONObject post) {
		// The date is formatted in the device's default time zone, so the same addTime can print
		// as a different day elsewhere.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(post.optLong("addTime")));
	}

	/** "2024-3-5 00:00:00" -> "2024-03-05": the edit screen appends the time again. */
	private static String dateOnly(String text) {
		try {
			// parse reads only as much text as the pattern needs, so "2024-3-5 00:00:00" parses
			// and the time is ignored. Text it cannot parse is stored as sent.
			return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(text.trim()));
		} catch (ParseException e) {
			return text;
		}
	}

	/** Time codes: 1 today, 2 within a week, 3 within 10 days, 4 this month, 5 within three months. */
	private static boolean inTimeWindow(JSONObject post, String code) {
		// The window starts from now. Codes 2, 3 and 5 keep the current time of day, so code 2 at
		// 15:00 includes posts back to 15:00 seven days ago.
		Calendar from = Calendar.getInstance();
		switch (code) {
		case "2":
			from.add(Calendar.DAY_OF_MONTH, -7);
			break;
		case "3":
			from.add(Calendar.DAY_OF_MONTH, -10);
			break;
		case "4":
			from.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case "5":
			from.add(Calendar.MONTH, -3);
			break;
		case "1":
			break;
		// An unknown code means no filter, so every post passes.
		default:
			return true;
		}
		// Codes 1 and 4 are moved back to midnight: code 1 then means since midnight today, and
		// code 4 means since midnight on the first of this month.
		if ("1".equals(code) || "4".equals(code)) {
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
		}
		return post.optLong("addTime") >= from.getTimeInMillis();
	}

	private static boolean inPriceBand(JSONObject post, String band) {
		int b = toInt(band, 0);
		// A band outside 1 to 6 means no filter.
		if (b < 1 || b > PRICE_BANDS.length)
			return true;
		try {
			double price = Double.parseDouble(post.optString("thsPrice").trim());
			// Bands include their lower bound and exclude their upper bound: a price of "500"
			// falls in band 2 ([500, 1000)), not band 1. A price that is not a number leaves the
			// post out.
			return price >= PRICE_BANDS[b - 1][0] && price < PRICE_BANDS[b - 1][1];
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static int toInt(String s, int otherwise) {
		try {
			// Surrounding blanks are trimmed first, so " 3" gives 3. Any other text that is not an
			// int gives the fallback.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String join(List<String> photos) {
		// An empty list gives "".
		return String.join(",", photos);
	}
}
