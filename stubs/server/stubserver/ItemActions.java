// Stands in for the app's server: the actions shared by positions (type 1) and help posts (type 2).
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/** setOnLineState, deleteInfo and checkIsTop, as MyPublishAdapter and MyPositionPublishAdapter call them. */
class ItemActions {

	private final Store store;

	private ItemActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		ItemActions a = new ItemActions(store);
		actions.put("setOnLineState", a::setOnLineState);
		actions.put("deleteInfo", a::deleteInfo);
		actions.put("checkIsTop", a::checkIsTop);
	}

	/** type, id, operation (1 online, 0 offline). */
	JSONObject setOnLineState(Request req) throws JSONException {
		JSONObject item = store.item(req.param("type"), req.param("id"));
		if (item == null)
			return message(102, "信息不存在");
		boolean online = "1".equals(req.param("operation"));
		synchronized (store) {
			item.put("online", online);
		}
		return message(100, online ? "上线成功" : "下线成功");
	}

	/** type, id. */
	JSONObject deleteInfo(Request req) throws JSONException {
		if (!store.removeItem(req.param("type"), req.param("id")))
			return message(102, "信息不存在");
		return message(100, "删除成功");
	}

	/** type, id -> 100 when already on top (the screens then refuse), 102 otherwise. */
	JSONObject checkIsTop(Request req) throws JSONException {
		JSONObject item = store.item(req.param("type"), req.param("id"));
		if (item == null)
			return message(103, "信息不存在");
		synchronized (store) {
			return Store.isTop(item) ? message(100, "该信息已置顶") : message(102, "未置顶");
		}
	}
}
