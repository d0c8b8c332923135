// Stands in for the app's server: the home tab's banners (adList).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

/** The banners are seed.json's "adList": {tacCataId, tacPhoneImage (a path under web/)}. */
class HomeActions {

	private final Store store;

	private HomeActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		HomeActions a = new HomeActions(store);
		actions.put("adList", a::adList);
	}

	/** tacCataId -> {code:100, list:[{tacPhoneImage}]}, the banners of that category. */
	JSONObject adList(Request req) throws JSONException {
		JSONArray seeded = store.seedList("adList");
		JSONArray list = new JSONArray();
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject ad = seeded.getJSONObject(i);
			if (ad.optString("tacCataId").equals(req.param("tacCataId")))
				list.put(new JSONObject().put("tacPhoneImage", ad.getString("tacPhoneImage")));
		}
		return new JSONObject().put("code", 100).put("list", list);
	}
}
