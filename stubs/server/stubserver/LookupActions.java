// Stands in for the app's server: the lookup tables the pickers list (areas, job categories, salary, experience, boons, work towns).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubserver.StubServer.Action;

/**
 * The replies ItemSelectActivity and ItemDoubleSelectActivity read: {"list":[...]}, rows as seeded.
 * Seed tables: provinces {pid,pname}, cities {cid,cname,pid}, counties {oid,oname,cid},
 * workerTowns {twrId,twrName,oid}, jobCategories {tptId,tptName,children:[{tptId,tptName}]},
 * salaries, experiences and companyBoons {twId,twName}.
 */
class LookupActions {

	static void addTo(Map<String, Action> actions, Store store) {
		actions.put("getProvince", req -> list(store.seedList("provinces")));
		actions.put("getCity", req -> list(rowsOf(store.seedList("cities"), "pid", req.param("pid"))));
		actions.put("getCounty", req -> list(rowsOf(store.seedList("counties"), "cid", req.param("cid"))));
		actions.put("getWorkerTown", req -> list(rowsOf(store.seedList("workerTowns"), "oid", req.param("regionId"))));
		actions.put("jobCategory", req -> list(store.seedList("jobCategories")));
		actions.put("getSalary", req -> list(store.seedList("salaries")));
		actions.put("getExperience", req -> list(store.seedList("experiences")));
		actions.put("companyBoon", req -> list(store.seedList("companyBoons")));
	}

	private static JSONObject list(JSONArray rows) throws JSONException {
		return new JSONObject().put("code", 100).put("list", rows);
	}

	/** The rows of a table whose parentKey is parentId (a city's counties, a province's cities). */
	static JSONArray rowsOf(JSONArray table, String parentKey, String parentId) {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.optJSONObject(i);
			if (String.valueOf(row.opt(parentKey)).equals(parentId))
				rows.put(row);
		}
		return rows;
	}

	/** The name (nameKey) of the row whose idKey is id, "" when there is none. */
	static String nameOf(JSONArray table, String idKey, int id, String nameKey) {
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.optJSONObject(i);
			if (row.optInt(idKey, -1) == id)
				return row.optString(nameKey);
		}
		return "";
	}

	/** The name of a position (a job category's child), "" when there is none. */
	static String positionName(Store store, int tptId) {
		JSONArray categories = store.seedList("jobCategories");
		for (int i = 0; i < categories.length(); i++) {
			String name = nameOf(categories.optJSONObject(i).optJSONArray("children"), "tptId", tptId, "tptName");
			if (!name.isEmpty())
				return name;
		}
		return "";
	}
}
