// Stands in for the app's server: industry news, the company offers (benifits), the QR picture, the version check, feedback and about us.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/**
 * Reply shapes follow what IndustryNewsActivity, GetSubstantialActivity, CompanyDetailActivity,
 * EWMActivity, SettingActivity, FeedBackActivity and AboutUsActivity read. The content is seed.json's
 * "industryNews", "benifits", "ewm", "versions" and "aboutUs"; "{root}" in an article stands for this
 * server's address, which the app needs in full to fetch the article's pictures.
 */
class InfoActions {

	/** News items a page. */
	static final int PAGE_SIZE = 5;

	private final Store store;
	private final Map<String, Integer> views = new HashMap<String, Integer>(); // tbbId -> views added since start

	private InfoActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		InfoActions a = new InfoActions(store);
		actions.put("newsList", a::newsList);
		actions.put("getBenifits", a::getBenifits);
		actions.put("addBenifitViewCount", a::addBenifitViewCount);
		actions.put("getBenifitDetail", a::getBenifitDetail);
		actions.put("getEWM", a::getEWM);
		actions.put("checkVersion", a::checkVersion);
		actions.put("feedBack", a::feedBack);
		actions.put("getAboutUs", a::getAboutUs);
	}

	private static String root(Request req) {
		return "http://" + req.host;
	}

	/** page (from 1) -> {list:[{tiId, tiTitle, tiTime, tiContent, route, tiIcon}]}, newest first; past the end the list is empty. */
	JSONObject newsList(Request req) throws JSONException {
		int page = Integer.parseInt(req.param("page"));
		JSONArray news = store.seedList("industryNews");
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < news.length() && i < page * PAGE_SIZE; i++) {
			JSONObject item = new JSONObject(news.getJSONObject(i).toString());
			item.put("tiContent", item.getString("tiContent").replace("{root}", root(req)));
			list.put(item);
		}
		return new JSONObject().put("code", 100).put("list", list);
	}

	private JSONObject benifit(String tbbId) throws JSONException {
		JSONArray benifits = store.seedList("benifits");
		for (int i = 0; i < benifits.length(); i++)
			if (benifits.getJSONObject(i).getString("tbbId").equals(tbbId))
				return benifits.getJSONObject(i);
		return null;
	}

	private synchronized int viewCount(JSONObject benifit) throws JSONException {
		Integer added = views.get(benifit.getString("tbbId"));
		return benifit.getInt("tbbViewCount") + (added == null ? 0 : added);
	}

	/** -> {list:[{tbbId, tbbName, color, icon, tbbViewCount, tbbMainScope}]}, the featured companies in order. */
	JSONObject getBenifits(Request req) throws JSONException {
		JSONArray benifits = store.seedList("benifits");
		JSONArray list = new JSONArray();
		for (int i = 0; i < benifits.length(); i++) {
			JSONObject b = benifits.getJSONObject(i);
			list.put(new JSONObject().put("tbbId", b.getString("tbbId")).put("tbbName", b.getString("tbbName"))
					.put("color", b.opt("color")).put("icon", b.getString("icon"))
					.put("tbbViewCount", viewCount(b)).put("tbbMainScope", b.getString("tbbMainScope")));
		}
		return new JSONObject().put("code", 100).put("list", list);
	}

	/** tbbId -> one more view (the reply has no "list": the screen would redraw its grid from one). */
	JSONObject addBenifitViewCount(Request req) throws JSONException {
		String tbbId = req.param("tbbId");
		if (benifit(tbbId) == null)
			return message(102, "商家不存在");
		synchronized (this) {
			Integer added = views.get(tbbId);
			views.put(tbbId, added == null ? 1 : added + 1);
		}
		return message(100, "成功");
	}

	/** tbbId -> {list:{tbbName, tbbAddress, tbbMainScope, tbbDesp, products:[{name, image}], tbb_advert, tbbContactPhone, tbbContactPerson, lng, lat}}. */
	JSONObject getBenifitDetail(Request req) throws JSONException {
		JSONObject b = benifit(req.param("tbbId"));
		if (b == null)
			return message(102, "商家不存在");
		JSONObject detail = new JSONObject();
		for (String field : new String[] { "tbbName", "tbbAddress", "tbbMainScope", "tbbDesp", "products",
				"tbb_advert", "tbbContactPhone", "tbbContactPerson", "lng", "lat" })
			detail.put(field, b.get(field));
		return new JSONObject().put("code", 100).put("list", detail);
	}

	/** clientType (1 Android) -> {code:100, ewm:{tq_picture}}, a path under /upload/. */
	JSONObject getEWM(Request req) throws JSONException {
		JSONArray ewm = store.seedList("ewm");
		for (int i = 0; i < ewm.length(); i++)
			if (ewm.getJSONObject(i).getString("clientType").equals(req.param("clientType")))
				return new JSONObject().put("code", 100)
						.put("ewm", new JSONObject().put("tq_picture", ewm.getJSONObject(i).getString("tq_picture")));
		return message(102, "没有该客户端的二维码");
	}

	/** versionId (the installed versionCode) -> 103 with the newest build's url when it is newer, 100 otherwise. */
	JSONObject checkVersion(Request req) throws JSONException {
		JSONArray versions = store.seedList("versions");
		JSONObject latest = versions.getJSONObject(versions.length() - 1);
		if (latest.getInt("versionId") > Integer.parseInt(req.param("versionId")))
			return message(103, "发现新版本").put("url", root(req) + "/" + latest.getString("url"));
		return message(100, "当前已为最新版本");
	}

	/** tmId, tfContent, tfPhone, tfEmail -> keeps the feedback. */
	JSONObject feedBack(Request req) throws JSONException {
		if (store.member(req.param("tmId")) == null)
			return message(102, "请先登录");
		if (req.param("tfContent").trim().isEmpty())
			return message(102, "请输入您要反馈的信息");
		store.addFeedback(new JSONObject().put("tmId", req.param("tmId")).put("tfContent", req.param("tfContent"))
				.put("tfPhone", req.param("tfPhone")).put("tfEmail", req.param("tfEmail")));
		return message(100, "提交成功");
	}

	/** -> {list:{ti_content}}: one article, so "list" is an object here. */
	JSONObject getAboutUs(Request req) throws JSONException {
		return new JSONObject().put("code", 100).put("list", store.seedList("aboutUs").getJSONObject(0));
	}
}
