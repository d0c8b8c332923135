// Stands in for the app's server: a member's messages (getNews, readNew, deleteUnReadNum).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/**
 * Reply shapes follow NewsCenterActivity, NewsAdapter and NewDetailActivity. Seeded from seed.json:
 * "messages" [{phone, title, content, time}] go to the member with that phone, unread.
 */
class NewsActions {

	static final int PAGE_SIZE = 15;

	private final Store store;
	// newest first: {id, tmId, title, content, time, isRead}
	private final List<JSONObject> messages = new ArrayList<JSONObject>();

	private NewsActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		NewsActions a = new NewsActions(store);
		try {
			a.seed();
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad messages in the seed file: " + e.getMessage(), e);
		}
		actions.put("getNews", a::getNews);
		actions.put("readNew", a::readNew);
		actions.put("deleteUnReadNum", a::deleteUnReadNum);
	}

	private void seed() throws JSONException {
		JSONArray seeded = store.seedList("messages");
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject s = seeded.getJSONObject(i);
			messages.add(new JSONObject().put("id", i + 1)
					.put("tmId", store.memberByPhone(s.getString("phone")).id())
					.put("title", s.getString("title")).put("content", s.getString("content"))
					.put("time", s.getString("time")).put("isRead", 0));
		}
		messages.sort((x, y) -> y.optString("time").compareTo(x.optString("time")));
	}

	/** tmId, page (from 1) -> {code:100, news:[{id, title, content, time, isRead}]}, 15 a page, newest first. */
	synchronized JSONObject getNews(Request req) throws JSONException {
		if (store.member(req.param("tmId")) == null)
			return message(102, "用户不存在").put("news", new JSONArray());
		JSONArray news = new JSONArray();
		int skip = (Integer.parseInt(req.param("page")) - 1) * PAGE_SIZE;
		for (JSONObject m : messages) {
			if (!m.getString("tmId").equals(req.param("tmId")))
				continue;
			if (skip > 0) {
				skip--;
			} else if (news.length() < PAGE_SIZE) {
				news.put(new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
						.put("content", m.getString("content")).put("time", m.getString("time"))
						.put("isRead", m.getInt("isRead")));
			}
		}
		return new JSONObject().put("code", 100).put("news", news);
	}

	/** tId -> marks that message read. */
	synchronized JSONObject readNew(Request req) throws JSONException {
		for (JSONObject m : messages) {
			if (String.valueOf(m.getInt("id")).equals(req.param("tId"))) {
				m.put("isRead", 1);
				return message(100, "已读");
			}
		}
		return message(102, "消息不存在");
	}

	/** tmId -> deletes all the member's messages. */
	synchronized JSONObject deleteUnReadNum(Request req) throws JSONException {
		if (store.member(req.param("tmId")) == null)
			return message(102, "用户不存在");
		for (Iterator<JSONObject> it = messages.iterator(); it.hasNext();)
			if (it.next().getString("tmId").equals(req.param("tmId")))
				it.remove();
		return message(100, "清空成功");
	}
}
