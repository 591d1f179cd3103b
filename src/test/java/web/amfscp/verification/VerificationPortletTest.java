package web.amfscp.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.host.PortalHost;

import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.util.VerificationUtil;

/**
 * Runs the portlet and its resource commands as the portal stand-in joins them from the bundle's
 * descriptors (target/classes), over the stand-ins' sample data in stubs/data.
 */
public class VerificationPortletTest {

	/**
	 * Built once for the class. Each test begins with host.user, which takes a new user id and new
	 * sessions, so neither role memberships nor session attributes carry over from the test
	 * before.
	 */
	private static PortalHost host;
	/**
	 * The six-digit OTP found in the output of the latest call(), or null when that call printed
	 * none; only call() sets it.
	 */
	private String otp;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new PortalHost("target/classes");
	}

	@After
	public void clearSettings() {
		System.clearProperty("amfscp.dev");
		System.clearProperty("otp.timer");
		System.clearProperty("otp.daily.limit");
		System.clearProperty("stubs.data");
	}

	// The jobs

	@Test
	public void renderShowsThePopupToAnUnverifiedGuestOnAListedPage() throws Exception {
		host.user("1000123", "Customer Guest");
		host.page("/group/customer/home");
		Map<String, Object> render = host.render();
		assertEquals("/new-view.jsp", render.get("view"));
		assertEquals(true, render.get("flagPopup"));
		assertEquals("/group/customer/email-verification", render.get("baseUrl"));
		assertEquals(0, render.get("fstExpTimeout"));
		assertEquals("[PL-2023-0001, PL-2024-0117]", render.get("list").toString());
		assertNotNull(render.get("authToken"));
	}

	@Test
	public void checkVerifyAnswers200ToAnUnverifiedGuestAnd500ToOthers() throws Exception {
		host.user("1000123", "Customer Guest");
		assertEquals(200, call("checkVerifyResource").getInt("status"));
		host.user("1000123", "Customer Guest", "Administrator");
		assertEquals(500, call("checkVerifyResource").getInt("status"));
		assertEquals(false, host.render().get("flagPopup"));
		host.user("1000124", "Customer");
		assertEquals(500, call("checkVerifyResource").getInt("status"));
	}

	@Test
	public void generateOtpSendsAnOtpToTheEmail() throws Exception {
		host.user("1000123", "Customer Guest");
		call("checkVerifyResource");
		JSONObject answer = call("generateOtp", "email", "generate@example.com");
		assertEquals(200, answer.getInt("status"));
		assertEquals("We have sent an OTP to generate@example.com. Please check your inbox.", answer.getString("notesOtp"));
		assertEquals(2, answer.getInt("expTimeout"));
		assertNotNull(otp);
	}

	@Test
	public void resendOtpSendsANewOtpOnceTheLastExpired() throws Exception {
		System.setProperty("otp.timer", "0");
		host.user("1000123", "Customer Guest");
		call("checkVerifyResource");
		call("generateOtp", "email", "resend@example.com");
		assertNotNull(otp);
		JSONObject answer = call("resendOtp");
		assertEquals(200, answer.getInt("status"));
		// call() resets otp on every call, so a non-null value here means the resend printed a new
		// OTP line.
		assertNotNull(otp);
	}

	@Test
	public void verifyOtpPromotesTheGuestToCustomer() throws Exception {
		host.user("1000456", "Customer Guest");
		call("checkVerifyResource");
		call("generateOtp", "email", "verify@example.com");
		// codes turns, for example, 482913 into otpCode1=4, otpCode2=8 ... otpCode6=3, the six
		// parameters this test sends to verifyOtp.
		JSONObject answer = call("verifyOtp", codes(otp));
		assertEquals(200, answer.getInt("status"));
		assertEquals("/group/customer", answer.getString("url"));
		assertEquals(List.of("Customer"), host.roles());
		// Once promoted to Customer the user is no longer an unverified guest, so the check
		// answers 500, as it does for a Customer in the test above.
		assertEquals(500, call("checkVerifyResource").getInt("status"));
	}

	@Test
	public void resetDropsTheSessionsVerification() throws Exception {
		host.user("1000123", "Customer Guest");
		host.render();
		assertEquals(200, call("resetResource").getInt("status"));
		JSONObject answer = call("resendOtp");
		assertEquals(421, answer.getInt("code"));
		assertEquals("There is no active verification. Please enter your email again.", answer.getString("errorMessage"));
	}

	// The rules the jobs rest on

	@Test
	public void generateOtpMapsEachFailureToItsMessage() throws Exception {
		host.user("1000123", "Customer Guest");
		// No checkVerifyResource has run yet in this session, and the request gets the generic
		// message.
		assertEquals("Your request could not be processed. Please try again.",
				call("generateOtp", "email", "map@example.com").getString("errorMessage"));
		call("checkVerifyResource");
		assertEquals("This email is already registered to another account.",
				call("generateOtp", "email", "rina@example.com").getString("errorMessage"));
		call("generateOtp", "email", "map@example.com");
		assertEquals("Too much request otp at the given time",
				call("generateOtp", "email", "map@example.com").getString("errorMessage"));
		call("resetResource");
		call("checkVerifyResource");
		assertEquals("An OTP was sent a moment ago. Please wait until it expires before you ask for another one.",
				call("generateOtp", "email", "map@example.com").getString("errorMessage"));
		// A limit of 0 refuses even the first request for a new address: its day count starts at
		// 0, and 0 >= 0 holds.
		System.setProperty("otp.daily.limit", "0");
		assertEquals("You have asked for too many OTPs today. Please try again tomorrow.",
				call("generateOtp", "email", "limit@example.com").getString("errorMessage"));
	}

	@Test
	public void aSignedOutRequestIsAnswered421() throws Exception {
		host.user("1000123", "Customer Guest");
		host.render();
		host.signOut();
		// These three answer the failed sign-in check with code 421, while checkVerifyResource and
		// generateOtp answer in their own ways, checked just below.
		for (String resourceId : new String[] { "resendOtp", "verifyOtp", "resetResource" }) {
			JSONObject answer = call(resourceId);
			assertEquals(resourceId, 421, answer.getInt("code"));
			assertEquals("You are not signed in", answer.getString("errorMessage"));
		}
		assertEquals(500, call("checkVerifyResource").getInt("status"));
		assertEquals("You are not signed in", call("generateOtp", "email", "out@example.com").getString("errorMessage"));
		// Signed out, the render sets no flagPopup attribute, so the map returned by render() has
		// no such key.
		assertNull(host.render().get("flagPopup"));
	}

	@Test
	public void aWrongOtpIsRefusedWithTheApisReason() throws Exception {
		host.user("1000123", "Customer Guest");
		call("checkVerifyResource");
		call("generateOtp", "email", "wrong@example.com");
		String wrong = otp.equals("000000") ? "111111" : "000000";
		JSONObject answer = call("verifyOtp", codes(wrong));
		assertEquals(500, answer.getInt("status"));
		assertEquals("Invalid OTP code", answer.getString("errorMessage"));
		assertEquals(List.of("Customer Guest"), host.roles());
	}

	@Test
	public void isFirstLoginIsSeenByOneRenderOnly() throws Exception {
		host.user("1000123", "Customer Guest");
		// Puts isFirstLoginEmma into the HTTP session, which lasts across both renders below.
		host.firstLogin();
		assertEquals(true, host.render().get("isFirstLogin"));
		assertEquals(false, host.render().get("isFirstLogin"));
	}

	@Test
	public void thePopupShowsOnlyOnAListedPage() throws Exception {
		host.user("1000123", "Customer Guest");
		host.page("/group/customer/claims");
		assertEquals(false, host.render().get("flagPopup"));
		host.page("/group/customer/my-policy?tab=1");
		assertEquals(true, host.render().get("flagPopup"));
	}

	@Test
	public void otpExpiredTimeFallsBackToOneAndPicksTheFirstTimeValue() throws Exception {
		assertEquals(2, VerificationUtil.getOtpExpiredTime(true));
		assertEquals(3, VerificationUtil.getOtpExpiredTime(false));
		// A temporary data folder whose parameters file gives OTP_FIRST_TIMEOUT a value that is
		// not a number; once stubs.data points at it, both lookups are expected to give 1.
		Path data = Files.createTempDirectory("data");
		Files.write(data.resolve("parameters.csv"),
				List.of("groupId,groupCode,paramCode,paramValue", "1,ONLINE_REGISTRATION,OTP_FIRST_TIMEOUT,two"));
		System.setProperty("stubs.data", data.toString());
		assertEquals(1, VerificationUtil.getOtpExpiredTime(true));
		assertEquals(1, VerificationUtil.getOtpExpiredTime(false));
	}

	@Test
	public void devModeRunsTheFlowWithoutTheApis() throws Exception {
		System.setProperty("amfscp.dev", "true");
		host.user("1000123", "Customer Guest");
		assertEquals(true, host.render().get("flagPopup"));
		JSONObject answer = call("generateOtp", "email", "rina@example.com");
		assertEquals(200, answer.getInt("status"));
		assertEquals(1, answer.getInt("expTimeout"));
		// No OTP line was printed during generateOtp in dev mode, so call() left otp null, and
		// verifyOtp below accepts a code that was never sent.
		assertNull(otp);
		assertEquals(200, call("verifyOtp", codes("123456")).getInt("status"));
		assertEquals(List.of("Customer"), host.roles());
	}

	@Test
	public void aGuestWhoseEmailWasSubmittedLateIsPromotedOnTheNextCheck() throws Exception {
		host.user("1000123", "Customer Guest");
		// As the verify worker does when it finishes after the command gave up waiting.
		VerificationDto dto = (VerificationDto) host.render().get("dto");
		dto.setEmailSubmitted(true);
		dto.setVerified(true);
		assertEquals(500, call("checkVerifyResource").getInt("status"));
		assertEquals(List.of("Customer"), host.roles());
		// A guest whom the API already reports verified, e.g. after a failed promotion.
		host.user("1000789", "Customer Guest");
		host.render();
		assertEquals(List.of("Customer"), host.roles());
	}

	private static String[] codes(String otp) {
		// Twelve entries, a name and then a digit for each of the six positions; the otp needs at
		// least six characters or substring throws.
		String[] parameters = new String[12];
		for (int i = 0; i < 6; i++) {
			parameters[2 * i] = "otpCode" + (i + 1);
			parameters[2 * i + 1] = otp.substring(i, i + 1);
		}
		return parameters;
	}

	/**
	 * Serves the resource request and keeps the OTP that the token API stand-in printed, if any.
	 */
	private JSONObject call(String resourceId, String... parameters) throws Exception {
		Map<String, String> map = new HashMap<>();
		// Parameters come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// when it reaches the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			map.put(parameters[i], parameters[i + 1]);
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JSONObject answer = new JSONObject(host.resource(resourceId, map));
			// Takes the first match only; for example, "OTP 048213 sent by ..." gives 048213, with
			// its leading zero kept because the group is read as text.
			Matcher matcher = Pattern.compile("OTP (\\d{6}) sent").matcher(printed.toString());
			otp = matcher.find() ? matcher.group(1) : null;
			return answer;
		} finally {
			System.setOut(out);
			out.print(printed);
		}
	}

}
