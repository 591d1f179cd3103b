/*
 * Shared constants for the email verification portlet: resource command names that route requests
 * to their MVCResourceCommand, the portlet-session key under which the VerificationDto is kept,
 * custom status codes such as SC_SESSION_LOST sent back in JSON error replies, and page paths.
 */
package web.amfscp.verification.constants;

public class VerificationConstants {

	public static final String TRANSACTION_NAME_FMT = "registration [$loginId]";

	public static final String DASHBOARD_URL = "/group/customer";
	public static final String GENERATE_OTP_RESOURCE = "generateOtp";
	public static final String VERIFY_OTP_RESOURCE = "verifyOtp";
	public static final String RESEND_OTP_RESOURCE = "resendOtp";
	public static final String RESET_RESOURCE = "resetResource";
	public static final String CHECK_VERIFY_RESOURCE = "checkVerifyResource";
	/**
	 * Key of the application-scoped portlet-session attribute holding the VerificationDto.
	 * GenerateOtpVerification and ResendOtpVerify both read the DTO from here.
	 */
	public static final String SESSION_VERIFY = "SESSION_REGIS";

	public static final int SC_DATA_NOT_VALID = 420;
	/**
	 * ResendOtpVerify puts this code in its JSON reply when the session DTO is missing or the
	 * security check fails.
	 */
	public static final int SC_SESSION_LOST = 421;
	public static final int SC_CUSTOMER_NOT_FOUND = 510;
	public static final int SC_CUSTOMER_EXIST = 511;
	public static final String LOGOUT_URL = "/logout";
	public static final String VERIFICATION_URL = "/email-verification";
	
	public static final String ROLE_CUSTOMER_GUEST = "Customer Guest";
	
	public static final String PARAM_GROUP_EMAIL_VERIF_PAGE = "EMAIL_VERIFICATION_PAGE";

}
