/*
 * Runs an email-verification flow for portal users. It reads settings from parameter-maintenance
 * records, calls external login and token APIs, and keeps progress in one VerificationDto stored
 * in the application-scoped portlet session under SESSION_VERIFY. checkVerificationSession loads
 * or creates that dto and, for Customer Guest users, fills it through getDetailLogin and promotes
 * verified users through assignRoleCustomer. The API wrappers checkEmailExist, generateOtp,
 * verifyOtp and submitEmailVerification each change the dto and write it back to the session on
 * success, and throw on a non-200 or non-OK reply. generateOtp and verifyOtp read the loginId set
 * by getDetailLogin and the email set by checkEmailExist. When CommonUtil.isDev reports true, no
 * API is called and the matching test method sets the dto fields locally.
 */
package web.amfscp.verification.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.CommonUtil;
import api.impl.amfscp.EmmaTokenApiUtil;
import api.impl.amfscp.SingleLoginApiUtil;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceModel;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.verification.constants.VerificationConstants;
import web.amfscp.verification.constants.VerificationPortletKeys;
import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.exception.VerifyApiException;

/**
 * Holds only static helpers; the logger is the only shared state.
 */
public class VerificationUtil {

	private static Log log = LogFactoryUtil.getLog(VerificationUtil.class);

	private static final String DEFAULT_API_ERROR = "No response or error retrieved from API submit email verification";
	/**
	 * getDetailLogin throws with this text for every malformed or non-OK reply except code 400.
	 */
	private static final String DEFAULT_API_ERROR_DETAIL_LOGIN = "No response or error retrieved from API getDetailLogin";
	private static final String DEFAULT_API_ERROR_OTP = "No response or error retrieved from API requestOtp";
	private static final String DEFAULT_API_ERROR_VERIFY_OTP = "No response or error retrieved from API verifyOtp";
	private static final String DEFAULT_API_ERROR_CHECK_EMAIL = "No response or error retrieved from API checkEmailExist";

	/**
	 * Joins three parts in order: the private-group path prefix, then the current site's friendly
	 * URL, then the fixed VERIFICATION_URL suffix.
	 */
	public static String getVerificationUrl(ThemeDisplay themeDisplay) {
		StringBuilder nextUrl = new StringBuilder();
		nextUrl.append(themeDisplay.getPathFriendlyURLPrivateGroup());
		nextUrl.append(themeDisplay.getSiteGroup().getFriendlyURL());
		nextUrl.append(VerificationConstants.VERIFICATION_URL);
		return nextUrl.toString();
	}

	/**
	 * Reads OTP_FIRST_TIMEOUT when isFirstTime is true and OTP_TIMEOUT otherwise. The result falls
	 * back to 1 when the parameter is missing, empty or not an integer, because the
	 * NumberFormatException is swallowed. For example, "5" gives 5 and "abc" gives 1.
	 */
	public static int getOtpExpiredTime(boolean isFirstTime) {
		int expiredTimeout = 1;
		try {
			String otpExpVal = VerificationUtil
					.getParamValue(isFirstTime ? "OTP_FIRST_TIMEOUT" : "OTP_TIMEOUT");
			if (Validator.isNotNull(otpExpVal)) {
				expiredTimeout = Integer.valueOf(otpExpVal);
			}
		} catch (Exception e) {
		}
		return expiredTimeout;
	}

	/**
	 * Looks up paramCode only inside the ONLINE_REGISTRATION group and returns the value of the
	 * first match. Any exception, including one caused by a missing group, is logged and yields
	 * null, the same as no match.
	 */
	public static String getParamValue(String paramCode) {
		try {
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("ONLINE_REGISTRATION");

			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil
					.findByParameterMaintenanceGroupIdAndParamCode(pg.getParameterMaintenanceGroupId(), paramCode);

			// Returns null for both a null list and an empty list.
			if (!ListUtil.isNotEmpty(list))
				return null;

			return list.get(0).getParamValue();
		} catch (Exception e) {
			log.error("Error while getParamValue: " + e.getMessage(), e);
			return null;
		}
	}

	public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, VerificationPortletKeys.VERIFICATION);
	}

	/**
	 * Checks for the attribute on the passed session but removes it through the request's own
	 * session. True means the attribute was present before removal.
	 */
	public static boolean removeSession(PortletRequest request, PortletSession psession, String sessionName) {
		if (psession.getAttribute(sessionName, PortletSession.APPLICATION_SCOPE) != null) {
			request.getPortletSession().removeAttribute(sessionName, PortletSession.APPLICATION_SCOPE);
			return true;
		}
		return false;
	}

	public static void addSession(PortletSession psession, String sessionName, Object value) {
		psession.setAttribute(sessionName, value, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Returns null when request or psession is null; otherwise returns a dto that is never null.
	 * If getDetailLogin throws, the outer catch logs the error, skips the session write and
	 * returns the partly filled dto. Example: a guest with an empty session gets details from the
	 * API; if the API reports isVerified true, the user is promoted in the same call.
	 */
	public static VerificationDto checkVerificationSession(PortletRequest request, PortletSession psession,
			String loginId) {
		VerificationDto verifDto = null;
		try {
			if (Validator.isNotNull(request) && Validator.isNotNull(psession)) {
				Object sessionVal = psession.getAttribute(VerificationConstants.SESSION_VERIFY,
						PortletSession.APPLICATION_SCOPE);

				log.info("sessionVal " + sessionVal);

				// Starts from a fresh dto that the session value replaces. A session value of
				// another type fails the cast, and the fresh dto is kept.
				verifDto = new VerificationDto();
				try {
					if (sessionVal != null) {
						verifDto = (VerificationDto) sessionVal;
					}
				} catch (Exception e) {
				}

				// isAdmin is only logged; the role decision depends on isCustomerGuest alone.
				boolean isAdmin = request.isUserInRole("Administrator");
				boolean isCustomerGuest = request.isUserInRole(VerificationConstants.ROLE_CUSTOMER_GUEST);
				log.info("role isAdmin: " + isAdmin + ", isCustomerGuest: " + isCustomerGuest);
				// if Customer Guest
				if (isCustomerGuest) {
					// A filled loginId marks the details as already loaded, so the API is called
					// at most once per session dto.
					if (Validator.isNull(verifDto.getLoginId())) {
						getDetailLogin(request, psession, loginId, verifDto);
					}
					log.info("dto isVerified: " + verifDto.isVerified() + ", isCustomerGuest: "
							+ verifDto.isCustomerGuest() + ", getContextPath " + request.getContextPath());
					// Promotion runs while the user still holds the Customer Guest role, so a
					// guest whom the API already reports verified is promoted too.
					if (verifDto.isVerified() && isCustomerGuest) {
						assignRoleCustomer(request);
						verifDto.setCustomerGuest(false);
					}
				} else {
					// Every user without the Customer Guest role, administrators included, counts
					// as verified.
					verifDto.setVerified(true);
					verifDto.setCustomerGuest(false);
				}
				psession.setAttribute(VerificationConstants.SESSION_VERIFY, verifDto, PortletSession.APPLICATION_SCOPE);
			}
		} catch (Exception e) {
			log.error(e);
		}
		return verifDto;
	}

	/**
	 * Fills the dto from the login-detail API and saves it to the session. A code of 400 becomes a
	 * VerifyApiException carrying SC_CUSTOMER_NOT_FOUND and the API message, so callers can tell
	 * an unknown customer apart from other failures. Any other non-200 code, or a message other
	 * than "ok", throws the generic detail-login error.
	 */
	public static void getDetailLogin(PortletRequest request, PortletSession psession, String loginId,
			VerificationDto dto) throws Exception {
		log.info("Calling API getDetailLogin........");
		JSONObject jsonResponse = null;

		if (!CommonUtil.isDev(request)) {
			jsonResponse = SingleLoginApiUtil.getDetailByLoginId(loginId);
		}

		log.info("End Call API getDetailLogin.......");

		if (Validator.isNotNull(jsonResponse)) {
			// Rejects a reply only when all three keys are missing. A reply with just one of them
			// moves on to the code and message check.
			if (!jsonResponse.has("code") && !jsonResponse.has("message") && !jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_DETAIL_LOGIN);
			}
			if (!jsonResponse.getString("code").equals("200")
					|| !jsonResponse.getString("message").equalsIgnoreCase("ok")) {
				String msg = jsonResponse.getString("message");
				if (jsonResponse.getString("code").equals("400")) {
					throw new VerifyApiException(VerificationConstants.SC_CUSTOMER_NOT_FOUND, msg);
				}
				throw new Exception(DEFAULT_API_ERROR_DETAIL_LOGIN);
			}

			JSONObject data = jsonResponse.getJSONObject("data");
			String identityNo = data.getString("identityNo");
			String phoneNumber = data.getString("phoneNumber");
			// isVerified defaults to false when the data object lacks the flag, which also makes
			// the user a customer guest below.
			boolean isVerified = data.getBoolean("isVerified", false);
			String email = data.getString("email");

			dto.setLoginId(loginId);
			dto.setPhoneNumber(phoneNumber);
			dto.setVerified(isVerified);
			dto.setIdentityNo(identityNo);
			dto.setCustomerGuest(!isVerified);

			psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception(DEFAULT_API_ERROR_DETAIL_LOGIN);
			} else {
				testGetDetailLogin(request, psession, loginId, dto);
			}
		}
	}

	/**
	 * Keeps the verified flag only when the dto was already verified and its email already
	 * submitted. For example, verified true with emailSubmitted false gives verified false and
	 * customerGuest true.
	 */
	public static void testGetDetailLogin(PortletRequest request, PortletSession psession, String loginId,
			VerificationDto dto) {
		dto.setLoginId(loginId);
		dto.setPhoneNumber("6280000000000");

		if (dto.isVerified() && dto.isEmailSubmitted()) {
			dto.setVerified(true);
		} else {
			dto.setVerified(false);
		}

		dto.setCustomerGuest(!dto.isVerified());
		dto.setIdentityNo("1234567890123456");

		psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Refuses a new OTP while the previous expiry is still in the future. On success, the expiry
	 * is now plus the API's data.timer in minutes. Example: timer 3 requested at 10:00 sets expiry
	 * 10:03, so a second request at 10:02 throws. A missing timer gives 0, which sets the expiry
	 * to now. The locale argument is not read, and expiredTimeout is passed only to the dev path.
	 */
	public static void generateOtp(PortletRequest request, PortletSession psession, VerificationDto dto,
			int expiredTimeout, Locale locale) throws Exception {
		if (dto.getApiOtpExpiredDate() != null && dto.getApiOtpExpiredDate().compareTo(new Date()) > 0) {
			throw new Exception("Too much request otp at the given time");
		}

		List<PolicyDto> list = new ArrayList<PolicyDto>();
		try {
			// A non-numeric loginId or a failed lookup leaves the list empty, so the loginId
			// itself is used below.
			list = LoyaltyLocalServiceUtil.getPolicyByUserId(Long.valueOf(dto.getLoginId()));
		} catch (Exception e) {
		}

		// Uses the first policy number when the user has any, else the loginId. That value
		// replaces $loginId in the transaction-name format, which verifyOtp must build the same
		// way.
		String trx = list.size() > 0 ? list.get(0).getPolicyNumber() : dto.getLoginId();
		String transactionName = VerificationConstants.TRANSACTION_NAME_FMT.replace("$loginId", trx);

		log.info("Calling API requestOtp........");
		JSONObject jsonResponse = null;

		if (!CommonUtil.isDev(request)) {
			jsonResponse = EmmaTokenApiUtil.requestOTPWithoutLoginId("EMAIL", dto.getEmail(), transactionName);
		}

		log.info("End Call API requestOtp.......");

		if (Validator.isNotNull(jsonResponse)) {
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
			// Requires code 200 and a message equal to OK, ignoring case. The API's message
			// becomes the exception text.
			if (!jsonResponse.getString("code").trim().equals("200") || !message.equalsIgnoreCase("OK")) {
				throw new Exception(message);
			}

			int timer = jsonResponse.has("data") ? jsonResponse.getJSONObject("data").getInt("timer", 0) : 0;
			Calendar cal = CalendarFactoryUtil.getCalendar();
			cal.add(Calendar.MINUTE, timer);
			log.info("otp exp: " + cal.getTime());

			dto.setExpiredTimeoutOtp(timer);
			dto.setApiOtpExpiredDate(cal.getTime());
			dto.setOtpVerified(false);
			psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				// Outside dev mode, a missing reply throws an exception with an empty message.
				throw new Exception("");
			} else {
				testGenerateOtp(psession, dto, expiredTimeout);
			}
		}
	}

	/**
	 * Always sets a one-minute expiry, whatever timeout is passed.
	 */
	public static void testGenerateOtp(PortletSession psession, VerificationDto dto, int expiredTimeout)
			throws Exception {
		Calendar cal = CalendarFactoryUtil.getCalendar();
		cal.add(Calendar.MINUTE, 1);
		log.info("otp exp: " + cal.getTime());

		dto.setExpiredTimeoutOtp(1);
		dto.setApiOtpExpiredDate(cal.getTime());
		dto.setOtpVerified(false);

		psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Checks the OTP code stored on the dto against the token API, using the same email and
	 * transaction name that generateOtp used. Here only the code must be 200; the message is not
	 * compared.
	 */
	public static void verifyOtp(PortletRequest request, PortletSession psession, VerificationDto dto, Locale locale)
			throws Exception {
		List<PolicyDto> list = new ArrayList<PolicyDto>();
		try {
			list = LoyaltyLocalServiceUtil.getPolicyByUserId(Long.valueOf(dto.getLoginId()));
		} catch (Exception e) {
		}

		String trx = list.size() > 0 ? list.get(0).getPolicyNumber() : dto.getLoginId();
		String transactionName = VerificationConstants.TRANSACTION_NAME_FMT.replace("$loginId", trx);

		log.info("Calling API verifyOtp........");
		JSONObject jsonResponse = null;

		if (!CommonUtil.isDev(request)) {
			jsonResponse = EmmaTokenApiUtil.verifyOTPWithoutLoginId(dto.getEmail(), transactionName, dto.getOtpCode());
		}

		log.info("End Call API verifyOtp.......");

		if (Validator.isNotNull(jsonResponse)) {
			if (!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			}

			// This API's error text comes from the "messages" key, not the "message" key that the
			// other replies use.
			String messages = jsonResponse.has("messages") ? jsonResponse.getString("messages").trim() : null;
			if (!jsonResponse.getString("code").trim().equals("200")) {
				throw new Exception(messages);
			}

			dto.setOtpVerified(true);
			psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			} else {
				testVerifyOtp(psession, dto);
			}
		}
	}

	public static void testVerifyOtp(PortletSession psession, VerificationDto dto) throws Exception {
		dto.setOtpVerified(true);
		psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Submits the dto's loginId and email. On success the dto is marked both email-submitted and
	 * verified, which is what later lets checkVerificationSession promote the user. A non-OK reply
	 * with a message throws CommonException, so callers can show that text; without a message it
	 * throws a plain Exception.
	 */
	public static void submitEmailVerification(PortletRequest request, PortletSession psession, VerificationDto dto,
			Locale locale) throws Exception {
		log.info("Calling API sumbitEmail........");
		JSONObject jsonResponse = null;

		if (!CommonUtil.isDev(request)) {
			jsonResponse = SingleLoginApiUtil.submitEmail(dto.getLoginId(), dto.getEmail());
		}

		log.info("End Call API sumbitEmail.......");

		if (Validator.isNotNull(jsonResponse)) {
			if (!jsonResponse.has("data")) {
				throw new Exception("");
			}

			String messages = jsonResponse.getString("message");
			if (!jsonResponse.getString("code").trim().equals("200") || !messages.equalsIgnoreCase("OK")) {
				if (Validator.isNotNull(messages)) {
					throw new CommonException(messages);
				} else {
					throw new Exception("");
				}
			}
			dto.setEmailSubmitted(true);
			dto.setVerified(true);

			psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			} else {
				testSubmitEmail(psession, dto);
			}
		}
	}

	public static void testSubmitEmail(PortletSession psession, VerificationDto dto) {
		dto.setEmailSubmitted(true);
		dto.setVerified(true);

		psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Promotes the current user: adds the Customer role if missing, drops the Customer Guest role
	 * if held, and adds the user to the user's own group. The user is then reindexed unless the
	 * service context turns indexing off. Failures, such as a role that cannot be found, are only
	 * logged. The caller still clears customerGuest on the dto either way.
	 */
	public static void assignRoleCustomer(PortletRequest request) {
		try {
			// Reads the ThemeDisplay from the request attribute, so this works only in a request
			// the portal has already set up.
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
			long companyId = themeDisplay.getCompanyId();
			long userId = themeDisplay.getUserId();
			User user = themeDisplay.getUser();

			Role roleCustomer = RoleLocalServiceUtil.fetchRole(companyId, "Customer");
			Role roleCustGuest = RoleLocalServiceUtil.fetchRole(companyId, VerificationConstants.ROLE_CUSTOMER_GUEST);

			boolean isCustomer = UserLocalServiceUtil.hasRoleUser(roleCustomer.getRoleId(), userId);
			boolean isGuest = UserLocalServiceUtil.hasRoleUser(roleCustGuest.getRoleId(), userId);

			if (!isCustomer) {
				UserLocalServiceUtil.addRoleUser(roleCustomer.getRoleId(), userId);
			}
			if (isGuest) {
				UserLocalServiceUtil.deleteRoleUser(roleCustGuest.getRoleId(), userId);
			}
			if (!UserLocalServiceUtil.hasGroupUser(user.getGroupId(), userId)) {
				UserLocalServiceUtil.addGroupUser(user.getGroupId(), userId);
			}

			ServiceContext serviceContext = ServiceContextFactory.getInstance(User.class.getName(), request);
			// A null context is treated like indexing enabled, so the user is still reindexed.
			if (serviceContext == null || serviceContext.isIndexingEnabled()) {
				Indexer<User> indexer = IndexerRegistryUtil.nullSafeGetIndexer(User.class);

				indexer.reindex(user);
			}

		} catch (Exception e) {
			log.error("Error while assign role customer: " + e.getLocalizedMessage());
		}
	}

	/**
	 * On an OK reply, stores the checked email on the dto and saves it. A reply that is not OK
	 * throws with the API's message, and the dto is left unchanged.
	 */
	public static void checkEmailExist(PortletRequest request, PortletSession psession, String email,
			VerificationDto dto) throws Exception {
		log.info("Calling API checkEmailExist........");
		JSONObject jsonResponse = null;

		if (!CommonUtil.isDev(request)) {
			jsonResponse = SingleLoginApiUtil.checkEmailExist(email);
		}

		log.info("End Call API checkEmailExist.......");

		if (Validator.isNotNull(jsonResponse)) {
			if (!jsonResponse.has("code") && !jsonResponse.has("message") && !jsonResponse.has("data")) {
				throw new Exception("");
			}

			if (!jsonResponse.getString("code").equals("200")
					|| !jsonResponse.getString("message").equalsIgnoreCase("ok")) {
				String msg = jsonResponse.getString("message");
				throw new Exception(msg);
			}
			dto.setEmail(email);
			psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			} else {
				testCheckEmail(psession, email, dto);
			}
		}
	}

	/**
	 * Stores the email without any check.
	 */
	public static void testCheckEmail(PortletSession psession, String email, VerificationDto dto) {
		dto.setEmail(email);
		psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Finds policies by the user's screen name. Errors are logged and an empty list is returned.
	 */
	public static List<PolicyDto> getPolicyByUserName(User user) {
		List<PolicyDto> list = new ArrayList<PolicyDto>();
		try {
			list = LoyaltyLocalServiceUtil.getPolicyByUsername(user.getScreenName());
		} catch (Exception e) {
			log.error(e);
		}
		return list;
	}

	/**
	 * Returns true when the current URL contains any value from the PARAM_GROUP_EMAIL_VERIF_PAGE
	 * group. The match is on substrings, so a value "/home" matches "/home/profile". With no
	 * records configured, the result is false.
	 */
	public static boolean isVerifiedPage(ThemeDisplay themeDisplay) {
		boolean flag = false;
		List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil
				.findByParameterMaintenanceGroupCode(VerificationConstants.PARAM_GROUP_EMAIL_VERIF_PAGE);

		List<String> checkPage = new ArrayList<String>();
		if (list.size() > 0) {
			checkPage = list.stream().map(ParameterMaintenanceModel::getParamValue).collect(Collectors.toList());
		}

		for (String temp : checkPage) {
			if (themeDisplay.getURLCurrent().contains(temp)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

}
