package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import stubdata.DataFile;

/**
 * Stand-in for the maker's customer single-login API (api.impl.amfscp): accounts are read once
 * from accounts.csv (loginId,identityNo,phoneNumber,email,isVerified) and kept in memory.
 */
public class SingleLoginApiUtil {

	private static Map<String, String[]> accounts;

	public static synchronized JSONObject getDetailByLoginId(String loginId) {
		String[] account = accounts().get(loginId);
		if (account == null) {
			return answer("400", "Customer with login id " + loginId + " is not found");
		}
		JSONObject data = JSONFactoryUtil.createJSONObject();
		data.put("loginId", loginId);
		data.put("identityNo", account[1]);
		data.put("phoneNumber", account[2]);
		data.put("email", account[3]);
		data.put("isVerified", Boolean.parseBoolean(account[4]));
		return answer("200", "OK").put("data", data);
	}

	public static synchronized JSONObject checkEmailExist(String email) {
		if (holder(email) != null) {
			return answer("409", "Email " + email + " is already registered");
		}
		return answer("200", "OK").put("data", JSONFactoryUtil.createJSONObject().put("email", email));
	}

	public static synchronized JSONObject submitEmail(String loginId, String email) {
		String[] account = accounts().get(loginId);
		if (account == null) {
			return answer("400", "Customer with login id " + loginId + " is not found");
		}
		String[] holder = holder(email);
		if (holder != null && holder != account) {
			return answer("409", "Email " + email + " is already registered");
		}
		account[3] = email;
		account[4] = "true";
		return answer("200", "OK").put("data",
				JSONFactoryUtil.createJSONObject().put("loginId", loginId).put("email", email));
	}

	private static String[] holder(String email) {
		for (String[] account : accounts().values()) {
			if (account[3].equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	private static JSONObject answer(String code, String message) {
		return JSONFactoryUtil.createJSONObject().put("code", code).put("message", message);
	}

	private static Map<String, String[]> accounts() {
		if (accounts == null) {
			accounts = new LinkedHashMap<>();
			for (String[] row : DataFile.rows("accounts.csv")) {
				accounts.put(row[0], row);
			}
		}
		return accounts;
	}

}
