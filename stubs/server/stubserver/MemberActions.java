// Stands in for the app's server: the member actions (phone check, text-message codes, register, password reset, login, member detail).
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubserver.StubServer.Action;
import stubserver.StubServer.Request;

import static stubserver.StubServer.message;

/** Reply shapes follow what RegisterActivity, ForgetPassActivity, ResetPassActivity and UserCenterActivity read. */
class MemberActions {

	private final Store store;

	private MemberActions(Store store) {
		this.store = store;
	}

	static void addTo(Map<String, Action> actions, Store store) {
		MemberActions a = new MemberActions(store);
		actions.put("checkPhone", a::checkPhone);
		actions.put("sentVocode", a::sentVocode);
		actions.put("register", a::register);
		actions.put("restPass", a::restPass);
		actions.put("login", a::login);
		actions.put("memberDetail", a::memberDetail);
	}

	/** phone -> 100 registered, 102 not registered. */
	JSONObject checkPhone(Request req) throws JSONException {
		if (store.memberByPhone(req.param("phone")) != null)
			return message(100, "该手机号已注册");
		return message(102, "该手机号未注册");
	}

	/** phone, type (1 register, 2 reset) -> {code:100, message}; the code goes out by text message only (Store.sentCode). */
	JSONObject sentVocode(Request req) throws JSONException {
		String phone = req.param("phone");
		String type = req.param("type");
		boolean registered = store.memberByPhone(phone) != null;
		if (phone.isEmpty())
			return message(102, "请输入手机号");
		if ("1".equals(type) && registered)
			return message(102, "该手机号已注册");
		if ("2".equals(type) && !registered)
			return message(102, "该手机号未注册");
		if (!"1".equals(type) && !"2".equals(type))
			return message(102, "验证码类型不正确");
		store.newCode(phone, type);
		return message(100, "验证码已发送");
	}

	/** phone, vcode, password -> creates the member. */
	JSONObject register(Request req) throws JSONException {
		String phone = req.param("phone");
		String password = req.param("password");
		if (phone.isEmpty() || password.isEmpty())
			return message(102, "手机号和密码不能为空");
		if (store.memberByPhone(phone) != null)
			return message(102, "该手机号已注册");
		if (!store.useCode(phone, "1", req.param("vcode")))
			return message(102, "验证码不正确");
		store.addMember(phone, password);
		return message(100, "注册成功");
	}

	/** account (the phone), vcode, password -> sets the new password. */
	JSONObject restPass(Request req) throws JSONException {
		String phone = req.param("account");
		String password = req.param("password");
		Store.Member m = store.memberByPhone(phone);
		if (m == null)
			return message(102, "该手机号未注册");
		if (password.isEmpty())
			return message(102, "密码不能为空");
		if (!store.useCode(phone, "2", req.param("vcode")))
			return message(102, "验证码不正确");
		store.setPassword(m, password);
		return message(100, "密码修改成功");
	}

	/** phone, password -> {code:100, member:{...}}, the same member object as memberDetail. */
	JSONObject login(Request req) throws JSONException {
		Store.Member m = store.memberByPhone(req.param("phone"));
		if (m == null || !m.password.equals(req.param("password")))
			return message(102, "手机号或密码错误");
		return new JSONObject().put("code", 100).put("member", memberJson(m));
	}

	/** tmId -> {code:100, member:{...}} with the keys UserCenterActivity reads. */
	JSONObject memberDetail(Request req) throws JSONException {
		Store.Member m = store.member(req.param("tmId"));
		if (m == null)
			return message(102, "用户不存在");
		return new JSONObject().put("code", 100).put("member", memberJson(m))
				.putOpt("company", JobActions.companyJson(store, m.id)); // absent when the member has none
	}

	private JSONObject memberJson(Store.Member m) throws JSONException {
		synchronized (store) {
			return new JSONObject()
					.put("tmId", m.id)
					.put("tmImage", orNull(m.image))
					.put("tmTurename", orNull(m.name))
					.put("tm_type", m.type)
					.put("tmBalance", m.balance)
					.put("tmPernumber", m.publishCount)
					.put("tmPerfate", m.topDays)
					.put("tm_complete", m.complete());
		}
	}

	/** Empty text goes out as JSON null: the screens test optString(...) against "null". */
	private static Object orNull(String s) {
		return s.isEmpty() ? JSONObject.NULL : s;
	}
}
