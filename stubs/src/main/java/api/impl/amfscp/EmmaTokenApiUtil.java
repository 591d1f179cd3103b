package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's OTP token API (api.impl.amfscp). It "sends" an OTP by printing one
 * line. Settings (system properties): otp.timer, the minutes an OTP lives (default 2), and
 * otp.daily.limit, the requests a destination may make in a day (default 5).
 */
public class EmmaTokenApiUtil {

	private static final SecureRandom random = new SecureRandom();
	// destination + transaction name -> { otp, expiry in millis }
	private static final Map<String, Object[]> otps = new HashMap<>();
	// destination -> { day, count }
	private static final Map<String, Object[]> requests = new HashMap<>();

	public static synchronized JSONObject requestOTPWithoutLoginId(String channel, String destination,
			String transactionName) {
		String key = destination + " " + transactionName;
		Object[] last = otps.get(key);
		if (last != null && (long) last[1] > System.currentTimeMillis()) {
			return answer("429", "The last OTP is still active, please try again later");
		}
		Object[] count = requests.get(destination);
		if (count == null || !LocalDate.now().equals(count[0])) {
			count = new Object[] { LocalDate.now(), 0 };
			requests.put(destination, count);
		}
		if ((int) count[1] >= Integer.getInteger("otp.daily.limit", 5)) {
			return answer("429", "OTP request limit reached for " + destination + ", come back tomorrow");
		}
		count[1] = (int) count[1] + 1;
		int timer = Integer.getInteger("otp.timer", 2);
		String otp = String.format("%06d", random.nextInt(1000000));
		otps.put(key, new Object[] { otp, System.currentTimeMillis() + timer * 60000L });
		System.out.println("OTP " + otp + " sent by " + channel + " to " + destination + " for " + transactionName);
		return answer("200", "OK").put("data", JSONFactoryUtil.createJSONObject().put("timer", timer));
	}

	public static synchronized JSONObject verifyOTPWithoutLoginId(String destination, String transactionName,
			String otp) {
		String key = destination + " " + transactionName;
		Object[] last = otps.get(key);
		String reason = last == null || (long) last[1] <= System.currentTimeMillis()
				? "OTP has expired or was never requested"
				: last[0].equals(otp) ? null : "Invalid OTP code";
		if (reason == null) {
			otps.remove(key);
		}
		return answer(reason == null ? "200" : "400", reason == null ? "OK" : null).put("messages", reason)
				.put("data", JSONFactoryUtil.createJSONObject().put("verified", reason == null));
	}

	private static JSONObject answer(String code, String message) {
		return JSONFactoryUtil.createJSONObject().put("code", code).put("message", message);
	}

}
