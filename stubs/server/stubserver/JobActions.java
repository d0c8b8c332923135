// Stands in for the app's server: companies, positions (jobs), visits, collections and applications.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/**
 * Positions are Store items of type "1" holding the ids jobPub sends (tpiPositionType,
 * tpiSalaryLevel, tpiExperience, tpiBoon "31,32", tpiProvid, tpiCityid, tpiRegionid, tpiWorkRegion
 * "9,10", ...) plus tpi_img, addTime and viewCount; the replies turn ids into names from the seed
 * tables. Companies are Store items of type "company", one per member (tbMemberId), their state
 * being tb_status; seeded ones (seed key "jobCompanies", each with its "jobs", "daysAgo" giving the
 * add date) have no member. Lists show approved, online positions only, top ones first, then the
 * newest; pages hold PAGE_SIZE rows.
 */
class JobActions {

	static final String JOB = "1";
	static final String COMPANY = "company";
	private static final int PAGE_SIZE = 5;
	private static final long DAY = 24L * 3600 * 1000;

	private final Store store;
	// {tmId, tpiId, time}
	private final List<JSONObject> collections = new ArrayList<JSONObject>();
	// {tmId, tpiId, time, cleared}: cleared once the company empties its received list
	private final List<JSONObject> applications = new ArrayList<JSONObject>();

	private JobActions(Store store) throws JSONException {
		this.store = store;
		JSONArray companies = store.seedList("jobCompanies");
		long now = System.currentTimeMillis();
		for (int i = 0; i < companies.length(); i++) {
			JSONObject company = new JSONObject(companies.getJSONObject(i).toString());
			JSONArray jobs = (JSONArray) company.remove("jobs");
			company.put("tbMemberId", "");
			String companyId = store.addItem(COMPANY, company);
			for (int j = 0; jobs != null && j < jobs.length(); j++) {
				JSONObject job = new JSONObject(jobs.getJSONObject(j).toString());
				job.put("tpiBusinessId", companyId);
				job.put("addTime", now - job.optInt("daysAgo") * DAY);
				job.remove("daysAgo");
				job.put("viewCount", job.optInt("viewCount"));
				job.put("tpi_img", "");
				store.addItem(JOB, job);
			}
		}
	}

	static void addTo(Map<String, Action> actions, Store store) {
		JobActions a;
		try {
			a = new JobActions(store);
		} catch (JSONException e) {
			throw new IllegalStateException("bad jobCompanies in the seed file", e);
		}
		// finding work
		actions.put("getJobList", a::getJobList);
		actions.put("location", a::location);
		actions.put("addVisitorNum", a::addVisitorNum);
		actions.put("getCountys", a::getCountys);
		actions.put("getStreets", a::getStreets);
		actions.put("jobDetail", a::jobDetail);
		actions.put("jobCollect", a::jobCollect);
		actions.put("jobApply", a::jobApply);
		actions.put("myCollections", a::myCollections);
		actions.put("applyList", a::applyList);
		// employers
		actions.put("companyProp", req -> list(store.seedList("companyProps")));
		actions.put("companyScale", req -> list(store.seedList("companyScales")));
		actions.put("modifyCompany", a::modifyCompany);
		actions.put("updateCompany", a::updateCompany);
		actions.put("jobPub", a::jobPub);
		actions.put("getPositionDetail", a::getPositionDetail);
		actions.put("positionUpdate", a::positionUpdate);
		actions.put("getMyPositionPub", a::getMyPositionPub);
		actions.put("receiveResumes", a::receiveResumes);
		actions.put("cleanMyResumer", a::cleanMyResumer);
		actions.put("resumeDetail", a::resumeDetail);
	}

	// ---- finding work

	/**
	 * page, tpiPositionType "a,b,", tpiWorkRegion "x,y," or "", tmId?, dateRange? (1 today, 2 a week,
	 * 3 ten days, 4 a month, 5 three months) -> {list:[job row]}.
	 */
	JSONObject getJobList(Request req) throws JSONException {
		List<String> types = ids(req.param("tpiPositionType"));
		List<String> regions = ids(req.param("tpiWorkRegion"));
		long since = since(req.param("dateRange"));
		synchronized (store) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject job : listed()) {
				if (!types.contains(job.optString("tpiPositionType")) || job.optLong("addTime") < since)
					continue;
				if (!regions.isEmpty() && Collections.disjoint(regions, ids(job.optString("tpiWorkRegion"))))
					continue;
				found.add(job);
			}
			JSONArray rows = new JSONArray();
			for (JSONObject job : page(found, req.param("page")))
				rows.put(jobRow(job, req.param("tmId")));
			return list(rows);
		}
	}

	/** lat?, lng?, tmId? -> {list:[job row]}, nearest company first (newest first without a point). */
	JSONObject location(Request req) throws JSONException {
		synchronized (store) {
			List<JSONObject> jobs = listed();
			if (!req.param("lat").isEmpty() && !req.param("lng").isEmpty()) {
				final double lat = Double.parseDouble(req.param("lat"));
				final double lng = Double.parseDouble(req.param("lng"));
				Collections.sort(jobs, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
					}
				});
			}
			JSONArray rows = new JSONArray();
			for (JSONObject job : jobs)
				rows.put(jobRow(job, req.param("tmId")));
			return list(rows);
		}
	}

	/** tpiId: one more visit. */
	JSONObject addVisitorNum(Request req) throws JSONException {
		JSONObject job = store.item(JOB, req.param("tpiId"));
		if (job == null)
			return message(102, "职位不存在");
		synchronized (store) {
			job.put("viewCount", job.optInt("viewCount") + 1);
		}
		return message(100, "浏览成功");
	}

	/** oname (a city name) -> {list:[{oid, oname}]}: the counties of that city. */
	JSONObject getCountys(Request req) throws JSONException {
		JSONArray cities = store.seedList("cities");
		for (int i = 0; i < cities.length(); i++)
			if (cities.getJSONObject(i).optString("cname").equals(req.param("oname")))
				return list(LookupActions.rowsOf(store.seedList("counties"), "cid",
						cities.getJSONObject(i).optString("cid")));
		return list(new JSONArray());
	}

	/** oid (a county) -> {list:[{twr_id, twr_name}]}: its work towns. */
	JSONObject getStreets(Request req) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray towns = LookupActions.rowsOf(store.seedList("workerTowns"), "oid", req.param("oid"));
		for (int i = 0; i < towns.length(); i++)
			rows.put(new JSONObject().put("twr_id", towns.getJSONObject(i).optInt("twrId"))
					.put("twr_name", towns.getJSONObject(i).optString("twrName")));
		return list(rows);
	}

	/** tpiId -> {job:{...}, company:{...}} with names and display text (WorkDetailActivity). */
	JSONObject jobDetail(Request req) throws JSONException {
		JSONObject job = store.item(JOB, req.param("tpiId"));
		if (job == null)
			return message(102, "职位不存在").put("job", new JSONObject()).put("company", new JSONObject());
		synchronized (store) {
			JSONObject company = companyOfJob(job);
			String boons = names(store.seedList("companyBoons"), "twId", job.optString("tpiBoon"), "twName");
			String regions = names(store.seedList("workerTowns"), "twrId", job.optString("tpiWorkRegion"), "twrName");
			JSONObject jobJson = new JSONObject()
					.put("tpiName", job.optString("tpiName"))
					.put("tpiAddDate", date(job.optLong("addTime")))
					.put("tpiSalaryLevel", salary(job))
					.put("tpiPersons", job.optString("tpiPersons"))
					.put("tpiBoon", boons.isEmpty() ? JSONObject.NULL : boons)
					.put("tpi_img", job.optString("tpi_img"))
					.put("tpiWorkRegion", regions + ",")
					.put("tpiDesp", job.optString("tpiDesp"))
					.put("tpi_other", job.optString("tpiOther").isEmpty() ? JSONObject.NULL : job.optString("tpiOther"))
					.put("tpiContactPhone", job.optString("tpiContactPhone"))
					.put("tpiContactPerson", job.optString("tpiContactPerson"));
			JSONObject companyJson = new JSONObject()
					.put("tbName", company.optString("tpt_name"))
					.put("logo", company.optString("tb_photo"))
					.put("tbProperty", LookupActions.nameOf(store.seedList("companyProps"), "twId", company.optInt("tb_property"), "twName"))
					.put("tbScale", LookupActions.nameOf(store.seedList("companyScales"), "twId", company.optInt("tb_scale"), "twName"))
					.put("tbAddress", company.optString("tb_address"))
					.put("tbDesp", company.optString("tb_desp"))
					.put("tbLat", company.has("tbLat") ? company.get("tbLat") : JSONObject.NULL)
					.put("tbLng", company.has("tbLng") ? company.get("tbLng") : JSONObject.NULL);
			return new JSONObject().put("code", 100).put("job", jobJson).put("company", companyJson);
		}
	}

	/** tmId, tpiId: collects the job, or uncollects it when it is collected already. */
	JSONObject jobCollect(Request req) throws JSONException {
		String tmId = req.param("tmId");
		String tpiId = req.param("tpiId");
		if (store.member(tmId) == null)
			return message(102, "请登录");
		if (store.item(JOB, tpiId) == null)
			return message(102, "职位不存在");
		synchronized (store) {
			for (JSONObject c : collections)
				if (c.getString("tmId").equals(tmId) && c.getString("tpiId").equals(tpiId)) {
					collections.remove(c);
					return message(100, "取消收藏");
				}
			collections.add(new JSONObject().put("tmId", tmId).put("tpiId", tpiId).put("time", System.currentTimeMillis()));
			return message(100, "收藏成功");
		}
	}

	/** tpaPositionId, tpaMemberId -> 100 applied, 103 refused (applied already, or no such job). */
	JSONObject jobApply(Request req) throws JSONException {
		String tmId = req.param("tpaMemberId");
		String tpiId = req.param("tpaPositionId");
		if (store.member(tmId) == null)
			return message(102, "请登录");
		if (store.item(JOB, tpiId) == null)
			return message(103, "职位不存在");
		synchronized (store) {
			for (JSONObject a : applications)
				if (a.getString("tmId").equals(tmId) && a.getString("tpiId").equals(tpiId))
					return message(103, "您已申请过该职位");
			applications.add(new JSONObject().put("tmId", tmId).put("tpiId", tpiId)
					.put("time", System.currentTimeMillis()).put("cleared", false));
		}
		return message(100, "申请成功");
	}

	/** tmId, page -> {list:[{tpiId, tpi_name, tpt_name, add_date, tb_address, salary, tb_status}]}, newest collected first. */
	JSONObject myCollections(Request req) throws JSONException {
		synchronized (store) {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (int i = collections.size() - 1; i >= 0; i--)
				if (collections.get(i).getString("tmId").equals(req.param("tmId"))
						&& store.item(JOB, collections.get(i).getString("tpiId")) != null)
					mine.add(collections.get(i));
			JSONArray rows = new JSONArray();
			for (JSONObject c : page(mine, req.param("page"))) {
				JSONObject job = store.item(JOB, c.getString("tpiId"));
				JSONObject company = companyOfJob(job);
				rows.put(new JSONObject()
						.put("tpiId", Integer.parseInt(job.getString("id")))
						.put("tpi_name", job.optString("tpiName"))
						.put("tpt_name", company.optString("tpt_name"))
						.put("add_date", date(job.optLong("addTime")))
						.put("tb_address", company.optString("tb_address"))
						.put("salary", salary(job))
						.put("tb_status", company.optInt("state")));
			}
			return list(rows);
		}
	}

	/** tmId, page -> {list:[{tpiId, add_date, tb_address, tpt_name (company), tpi_name}]}, newest first. */
	JSONObject applyList(Request req) throws JSONException {
		synchronized (store) {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (int i = applications.size() - 1; i >= 0; i--)
				if (applications.get(i).getString("tmId").equals(req.param("tmId"))
						&& store.item(JOB, applications.get(i).getString("tpiId")) != null)
					mine.add(applications.get(i));
			JSONArray rows = new JSONArray();
			for (JSONObject a : page(mine, req.param("page"))) {
				JSONObject job = store.item(JOB, a.getString("tpiId"));
				JSONObject company = companyOfJob(job);
				rows.put(new JSONObject()
						.put("tpiId", Integer.parseInt(job.getString("id")))
						.put("add_date", date(a.getLong("time")))
						.put("tb_address", company.optString("tb_address"))
						.put("tpt_name", company.optString("tpt_name"))
						.put("tpi_name", job.optString("tpiName")));
			}
			return list(rows);
		}
	}

	// ---- employers

	/** The member's company as memberDetail sends it, or null when the member has none. */
	static JSONObject companyJson(Store store, String tmId) throws JSONException {
		synchronized (store) {
			JSONObject company = companyOf(store, tmId);
			if (company == null)
				return null;
			Store.Member m = store.member(tmId);
			return new JSONObject()
					.put("tpt_id", company.getString("id"))
					.put("tpt_name", company.optString("tpt_name"))
					.put("tb_status", company.optInt("state"))
					.put("lastDays", store.companyDays(tmId))
					.put("tb_pub_count", m.publishCount)
					.put("tb_address", company.optString("tb_address"))
					.put("tb_scale", company.optInt("tb_scale"))
					.put("saleName", LookupActions.nameOf(store.seedList("companyScales"), "twId", company.optInt("tb_scale"), "twName"))
					.put("tb_property", company.optInt("tb_property"))
					.put("twName", LookupActions.nameOf(store.seedList("companyProps"), "twId", company.optInt("tb_property"), "twName"))
					.put("tb_contact_person", company.optString("tb_contact_person"))
					.put("tb_contact_phone", company.optString("tb_contact_phone"))
					.put("tb_desp", company.optString("tb_desp"))
					.put("tb_photo", company.optString("tb_photo"))
					.put("tb_yyzz", company.optString("tb_yyzz"));
		}
	}

	/**
	 * tbMemberId, tbName, tbAddress, tbScale, tbContactPerson, tbContactPhone, tbDesp, tbProperty?,
	 * files photo0 (logo) and tbYyzz (licence): creates the member's company, approved at once.
	 */
	JSONObject modifyCompany(Request req) throws JSONException {
		String tmId = req.param("tbMemberId");
		if (store.member(tmId) == null)
			return message(102, "用户不存在");
		synchronized (store) {
			if (companyOf(store, tmId) != null)
				return message(102, "公司信息已存在");
			JSONObject company = new JSONObject().put("tbMemberId", tmId);
			fillCompany(company, req);
			company.put("tb_photo", req.file("photo0") == null ? "" : req.file("photo0"));
			company.put("tb_yyzz", req.file("tbYyzz") == null ? "" : req.file("tbYyzz"));
			store.addItem(COMPANY, company);
		}
		return message(100, "提交成功");
	}

	/** The same fields by tbMemberId, plus oldPhotoUrls (",a,b": the logos kept) and files photo0..2. */
	JSONObject updateCompany(Request req) throws JSONException {
		synchronized (store) {
			JSONObject company = companyOf(store, req.param("tbMemberId"));
			if (company == null)
				return message(102, "公司信息不存在");
			fillCompany(company, req);
			company.put("tb_photo", photos(req, "oldPhotoUrls", "photo"));
			if (req.file("tbYyzz") != null)
				company.put("tb_yyzz", req.file("tbYyzz"));
			company.put("state", 2); // resubmitted, and approved at once
		}
		return message(100, "修改成功");
	}

	/**
	 * The position fields (see the class comment), tpiBusinessId and files thfPhoto0..2. Refused
	 * unless the company is approved and its membership (lastDays) has not run out.
	 */
	JSONObject jobPub(Request req) throws JSONException {
		synchronized (store) {
			JSONObject company = store.item(COMPANY, req.param("tpiBusinessId"));
			JSONObject refused = publishRefused(company);
			if (refused != null)
				return refused;
			JSONObject job = new JSONObject().put("tpiBusinessId", company.getString("id"));
			fillJob(job, req);
			List<String> photos = new ArrayList<String>();
			for (int i = 0; i < 3; i++)
				if (req.file("thfPhoto" + i) != null)
					photos.add(req.file("thfPhoto" + i));
			job.put("tpi_img", join(photos));
			job.put("addTime", System.currentTimeMillis()).put("viewCount", 0);
			store.addItem(JOB, job);
		}
		return message(100, "发布成功");
	}

	/** tpiId -> {positionDetail:{...}}: the ids and their names, as UpdatePositionPublishActivity reads them. */
	JSONObject getPositionDetail(Request req) throws JSONException {
		JSONObject job = store.item(JOB, req.param("tpiId"));
		if (job == null)
			return message(102, "职位不存在").put("positionDetail", new JSONObject());
		synchronized (store) {
			JSONObject detail = new JSONObject()
					.put("positionName", LookupActions.positionName(store, job.optInt("tpiPositionType")))
					.put("salaryName", salary(job))
					.put("boonNames", names(store.seedList("companyBoons"), "twId", job.optString("tpiBoon"), "twName"))
					.put("privance", LookupActions.nameOf(store.seedList("provinces"), "pid", job.optInt("tpiProvid"), "pname"))
					.put("city", LookupActions.nameOf(store.seedList("cities"), "cid", job.optInt("tpiCityid"), "cname"))
					.put("country", LookupActions.nameOf(store.seedList("counties"), "oid", job.optInt("tpiRegionid"), "oname"))
					.put("regionNames", names(store.seedList("workerTowns"), "twrId", job.optString("tpiWorkRegion"), "twrName"))
					.put("experName", experience(job))
					.put("tpi_img", job.optString("tpi_img"));
			for (String key : new String[] { "tpiName", "tpiDesp", "tpiContactPerson", "tpiContactPhone", "tpiPersons",
					"tpiAddress", "tpiOther", "tpiBoon", "tpiWorkRegion" })
				detail.put(key, job.optString(key));
			for (String key : new String[] { "tpiPositionType", "tpiSalaryLevel", "tpiProvid", "tpiCityid", "tpiRegionid",
					"tpiExperience" })
				detail.put(key, job.optInt(key));
			return new JSONObject().put("code", 100).put("positionDetail", detail);
		}
	}

	/** tpId, the position fields, oldPhotoUrls and files photo0..2: saves the edit, approved at once. */
	JSONObject positionUpdate(Request req) throws JSONException {
		JSONObject job = store.item(JOB, req.param("tpId"));
		if (job == null)
			return message(102, "职位不存在");
		synchronized (store) {
			if (!job.optString("tpiBusinessId").equals(req.param("tpiBusinessId")))
				return message(102, "不能修改其他公司的职位");
			fillJob(job, req);
			job.put("tpi_img", photos(req, "oldPhotoUrls", "photo"));
			job.put("state", 2); // resubmitted, and approved at once
		}
		return message(100, "修改成功");
	}

	/** bussId (company), type 1 approved / 2 in review / 3 rejected -> {list:[{thId, thType, thName, ...}]}. */
	JSONObject getMyPositionPub(Request req) throws JSONException {
		int state = "1".equals(req.param("type")) ? 2 : "2".equals(req.param("type")) ? 1 : 3;
		synchronized (store) {
			List<JSONObject> jobs = store.items(JOB);
			Collections.reverse(jobs);
			JSONArray rows = new JSONArray();
			for (JSONObject job : jobs)
				if (job.optString("tpiBusinessId").equals(req.param("bussId")) && job.optInt("state") == state)
					rows.put(new JSONObject()
							.put("thId", job.getString("id"))
							.put("thType", JOB)
							.put("thName", job.optString("tpiName"))
							.put("thAddDate", date(job.optLong("addTime")))
							.put("thStatus", state)
							.put("online", job.optBoolean("online"))
							.put("thTop", Store.isTop(job))
							.put("thViewCount", job.optInt("viewCount")));
			return list(rows);
		}
	}

	/** tmId (the employer), page -> {list:[{tmName, tpiCity, tpiRegion, tpiName, tpaAddDate, tpaMemberId}]}. */
	JSONObject receiveResumes(Request req) throws JSONException {
		synchronized (store) {
			List<JSONObject> received = received(req.param("tmId"));
			Collections.reverse(received);
			JSONArray rows = new JSONArray();
			for (JSONObject a : page(received, req.param("page"))) {
				JSONObject job = store.item(JOB, a.getString("tpiId"));
				Store.Member applicant = store.member(a.getString("tmId"));
				rows.put(new JSONObject()
						.put("tmName", applicant.name.isEmpty() ? applicant.phone : applicant.name)
						.put("tpiCity", LookupActions.nameOf(store.seedList("cities"), "cid", job.optInt("tpiCityid"), "cname"))
						.put("tpiRegion", LookupActions.nameOf(store.seedList("counties"), "oid", job.optInt("tpiRegionid"), "oname"))
						.put("tpiName", job.optString("tpiName"))
						.put("tpaAddDate", date(a.getLong("time")))
						.put("tpaMemberId", Integer.parseInt(applicant.id)));
			}
			return list(rows);
		}
	}

	/** tmId (the employer): empties the received list; the applicants still see their applications. */
	JSONObject cleanMyResumer(Request req) throws JSONException {
		synchronized (store) {
			if (companyOf(store, req.param("tmId")) == null)
				return message(102, "公司信息不存在");
			for (JSONObject a : received(req.param("tmId")))
				a.put("cleared", true);
		}
		return message(100, "清空成功");
	}

	/**
	 * tmId (an applicant) -> {member:{tmTurename, tmCityName, tmRegionName, tmTel, tmWork, tmImage},
	 * tmBirth (epoch ms, top level), exprience:[{tweCompanyName, tweBeginTime, tweEnddTime}]}.
	 */
	JSONObject resumeDetail(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在").put("member", new JSONObject());
		synchronized (store) {
			JSONObject member = new JSONObject()
					.put("tmTurename", m.name)
					.put("tmCityName", m.cityName)
					.put("tmRegionName", m.regionName)
					.put("tmTel", m.tel)
					.put("tmWork", m.work)
					.put("tmImage", m.image.isEmpty() ? JSONObject.NULL : m.image);
			JSONArray experiences = new JSONArray();
			for (JSONObject e : m.experiences)
				experiences.put(new JSONObject()
						.put("tweCompanyName", e.getString("companyName"))
						.put("tweBeginTime", e.getString("startDate"))
						.put("tweEnddTime", e.getString("endDate")));
			JSONObject reply = new JSONObject().put("code", 100).put("member", member).put("exprience", experiences);
			try {
				if (!m.birth.isEmpty())
					reply.put("tmBirth", new SimpleDateFormat("yyyy-M-d").parse(m.birth).getTime());
			} catch (ParseException e) {
				// a birth date the screen did not write: left out
			}
			return reply;
		}
	}

	// ---- shared

	private static JSONObject list(JSONArray rows) throws JSONException {
		return new JSONObject().put("code", 100).put("list", rows);
	}

	/** The positions the finding screens show: approved and online, top ones first, then the newest. */
	private List<JSONObject> listed() {
		List<JSONObject> jobs = new ArrayList<JSONObject>();
		for (JSONObject job : store.items(JOB))
			if (job.optInt("state") == 2 && job.optBoolean("online"))
				jobs.add(job);
		Collections.sort(jobs, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				if (Store.isTop(a) != Store.isTop(b))
					return Store.isTop(a) ? -1 : 1;
				return Long.compare(b.optLong("addTime"), a.optLong("addTime"));
			}
		});
		return jobs;
	}

	/** A row as WorkListAdapter and FindResultListAdapter read it; tmId is set only when the viewer collected it. */
	private JSONObject jobRow(JSONObject job, String viewer) throws JSONException {
		JSONObject company = companyOfJob(job);
		JSONObject row = new JSONObject()
				.put("tpiId", job.getString("id"))
				.put("tptName", job.optString("tpiName"))
				.put("tbDesp", company.optString("tb_desp"))
				.put("tbName", company.optString("tpt_name"))
				.put("tbIsAuth", company.optInt("state") == 2 ? 1 : 0)
				.put("tpiAddDate", ago(job.optLong("addTime")))
				.put("tpiPersons", job.optString("tpiPersons"))
				.put("tpiExperience", experience(job))
				.put("tpiSalaryLevel", salary(job))
				.put("viewCount", job.optInt("viewCount"));
		for (JSONObject c : collections)
			if (c.getString("tmId").equals(viewer) && c.getString("tpiId").equals(job.getString("id")))
				row.put("tmId", viewer);
		return row;
	}

	private static JSONObject companyOf(Store store, String tmId) {
		if (tmId.isEmpty())
			return null;
		for (JSONObject company : store.items(COMPANY))
			if (company.optString("tbMemberId").equals(tmId))
				return company;
		return null;
	}

	private JSONObject companyOfJob(JSONObject job) {
		JSONObject company = store.item(COMPANY, job.optString("tpiBusinessId"));
		return company == null ? new JSONObject() : company;
	}

	/** The applications to the positions of the employer's company, not yet cleared, oldest first. */
	private List<JSONObject> received(String tmId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject company = companyOf(store, tmId);
		for (JSONObject a : applications) {
			JSONObject job = store.item(JOB, a.optString("tpiId"));
			if (company != null && job != null && !a.optBoolean("cleared")
					&& job.optString("tpiBusinessId").equals(company.optString("id")))
				list.add(a);
		}
		return list;
	}

	private JSONObject publishRefused(JSONObject company) throws JSONException {
		if (company == null)
			return message(102, "请完善公司信息");
		if (company.optInt("state") != 2)
			return message(102, "审核未通过无法发布信息");
		if (store.companyDays(company.optString("tbMemberId")) < 1)
			return message(102, "会员过期请缴费");
		return null;
	}

	private static void fillCompany(JSONObject company, Request req) throws JSONException {
		company.put("tpt_name", req.param("tbName"))
				.put("tb_address", req.param("tbAddress"))
				.put("tb_scale", parseInt(req.param("tbScale")))
				.put("tb_property", parseInt(req.param("tbProperty")))
				.put("tb_contact_person", req.param("tbContactPerson"))
				.put("tb_contact_phone", req.param("tbContactPhone"))
				.put("tb_desp", req.param("tbDesp"));
	}

	private static void fillJob(JSONObject job, Request req) throws JSONException {
		for (String key : new String[] { "tpiName", "tpiBoon", "tpiWorkRegion", "tpiAddress", "tpiPersons", "tpiOther",
				"tpiDesp", "tpiContactPerson", "tpiContactPhone" })
			job.put(key, req.param(key));
		for (String key : new String[] { "tpiPositionType", "tpiSalaryLevel", "tpiExperience", "tpiProvid", "tpiCityid",
				"tpiRegionid" })
			job.put(key, parseInt(req.param(key)));
	}

	/** The kept old paths (",a,b") followed by the uploaded files prefix0..2, at most three. */
	private static String photos(Request req, String oldKey, String prefix) {
		List<String> photos = ids(req.param(oldKey));
		for (int i = 0; i < 3; i++)
			if (req.file(prefix + i) != null)
				photos.add(req.file(prefix + i));
		return join(photos.subList(0, Math.min(3, photos.size())));
	}

	/** The non-empty entries of a comma list ("12,34," or "4,9"). */
	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		for (String id : list.split(","))
			if (!id.trim().isEmpty())
				ids.add(id.trim());
		return ids;
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			sb.append(sb.length() == 0 ? "" : ",").append(p);
		return sb.toString();
	}

	/** The names of a comma list of ids, comma-joined. */
	private static String names(JSONArray table, String idKey, String idList, String nameKey) {
		List<String> names = new ArrayList<String>();
		for (String id : ids(idList))
			names.add(LookupActions.nameOf(table, idKey, parseInt(id), nameKey));
		return join(names);
	}

	private String salary(JSONObject job) {
		return LookupActions.nameOf(store.seedList("salaries"), "twId", job.optInt("tpiSalaryLevel"), "twName");
	}

	private String experience(JSONObject job) {
		return LookupActions.nameOf(store.seedList("experiences"), "twId", job.optInt("tpiExperience"), "twName");
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static <T> List<T> page(List<T> all, String page) {
		int from = (Math.max(1, parseInt(page)) - 1) * PAGE_SIZE;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	/** The earliest add time a dateRange lets through (0 for none). */
	private static long since(String dateRange) {
		long now = System.currentTimeMillis();
		switch (dateRange) {
		case "1":
			return startOfDay(now);
		case "2":
			return now - 7 * DAY;
		case "3":
			return now - 10 * DAY;
		case "4":
			return now - 30 * DAY;
		case "5":
			return now - 90 * DAY;
		default:
			return 0;
		}
	}

	private static long startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** "今天", or how many days ago. */
	private static String ago(long time) {
		long days = (startOfDay(System.currentTimeMillis()) - startOfDay(time) + DAY / 2) / DAY;
		return days <= 0 ? "今天" : days + "天前";
	}

	private static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/** Kilometres-ish (a flat approximation is enough to order by) from the job's company; no point sorts last. */
	private double distance(JSONObject job, double lat, double lng) {
		JSONObject company = companyOfJob(job);
		if (!company.has("tbLat") || !company.has("tbLng"))
			return Double.MAX_VALUE;
		double dLat = company.optDouble("tbLat") - lat;
		double dLng = (company.optDouble("tbLng") - lng) * Math.cos(Math.toRadians(lat));
		return Math.sqrt(dLat * dLat + dLng * dLng) * 111;
	}
}
