// Stands in for the app's server: a member's personal data (dateDetail, memberModify), as MyDateActivity reads and sends it.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/** The profile fields live on Store.Member; names of the chosen area and work come from the seed tables. */
class ProfileActions {

	private final Store store;

	private ProfileActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		ProfileActions a = new ProfileActions(store);
		actions.put("dateDetail", a::dateDetail);
		actions.put("memberModify", a::memberModify);
	}

	/** tmId -> {code:100, member:{...}, expers:[{twe_company_name, twe_begin_time, twe_endd_time}]}. */
	JSONObject dateDetail(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在");
		synchronized (store) {
			// The screen drops the first character of a path that is not a full URL: a path goes out
			// as the one-entry list ",path", no picture as empty text.
			String image = m.image.startsWith("http") || m.image.isEmpty() ? m.image : "," + m.image;
			JSONObject member = new JSONObject()
					.put("tmImage", image)
					.put("tmTurename", orNull(m.name))
					.put("tmBirth", orNull(m.birth))
					.put("tmTel", orNull(m.tel))
					// -1 (not chosen) keeps the screen's own "请选择..." checks working
					.put("tm_provid", m.provId)
					.put("tm_cityid", m.cityId)
					.put("tm_regionid", m.regionId)
					.put("tmProvName", orNull(m.provName))
					.put("tmCityName", orNull(m.cityName))
					.put("tmRegionName", orNull(m.regionName))
					.put("tmWorkId", m.workId)
					.put("tmWork", orNull(m.work));
			JSONArray expers = new JSONArray();
			for (JSONObject e : m.experiences)
				expers.put(new JSONObject()
						.put("twe_company_name", e.getString("companyName"))
						.put("twe_begin_time", e.getString("startDate"))
						.put("twe_endd_time", e.getString("endDate")));
			return new JSONObject().put("code", 100).put("member", member).put("expers", expers);
		}
	}

	/**
	 * tmId, tmTurename, tmBirth, tmTel, tpiProvid, tpiCityid, tpiRegionid, tmWorkId, the new
	 * experiences as startDate0/endDate0/companyName0/positionName0, 1..., and the avatar file photo0.
	 * The screen sends only the experiences added since it opened, so they are added to the stored ones.
	 */
	JSONObject memberModify(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在");
		synchronized (store) {
			m.name = req.param("tmTurename");
			m.birth = req.param("tmBirth");
			m.tel = req.param("tmTel");
			m.provId = Integer.parseInt(req.param("tpiProvid"));
			m.cityId = Integer.parseInt(req.param("tpiCityid"));
			m.regionId = Integer.parseInt(req.param("tpiRegionid"));
			m.workId = Integer.parseInt(req.param("tmWorkId"));
			m.provName = LookupActions.nameOf(store.seedList("provinces"), "pid", m.provId, "pname");
			m.cityName = LookupActions.nameOf(store.seedList("cities"), "cid", m.cityId, "cname");
			m.regionName = LookupActions.nameOf(store.seedList("counties"), "oid", m.regionId, "oname");
			m.work = LookupActions.positionName(store, m.workId);
			for (int i = 0; req.params.containsKey("companyName" + i); i++)
				m.experiences.add(new JSONObject()
						.put("companyName", req.param("companyName" + i))
						.put("positionName", req.param("positionName" + i))
						.put("startDate", req.param("startDate" + i))
						.put("endDate", req.param("endDate" + i)));
			if (req.file("photo0") != null)
				m.image = req.file("photo0");
		}
		return message(100, "维护成功");
	}

	/** Empty text goes out as JSON null: the screen applies a field only when it is not "null". */
	private static Object orNull(String s) {
		return s.isEmpty() ? JSONObject.NULL : s;
	}
}
