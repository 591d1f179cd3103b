/*
 * Starts email verification by sending a one-time password. It takes the VerificationDto stored in
 * the application-scoped portlet session under SESSION_VERIFY, checks the submitted email through
 * VerificationUtil.checkEmailExist, then has VerificationUtil.generateOtp issue the OTP with the
 * first-send expiry. The dto must already be in the session; without it the request fails. Success
 * returns status 200 with a localized note naming the email and the dto's expiry, and failures
 * return 500 with an error message whose form depends on the exception type.
 */
package web.amfscp.verification.resource;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.verification.constants.VerificationConstants;
import web.amfscp.verification.constants.VerificationPortletKeys;
import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.exception.VerifyApiException;
import web.amfscp.verification.util.VerificationUtil;

@Component(
		immediate = true, 
		property = {
				"javax.portlet.name=" + VerificationPortletKeys.VERIFICATION,
				"mvc.command.name=" + VerificationConstants.GENERATE_OTP_RESOURCE
		}, 
		service = MVCResourceCommand.class
	)
public class GenerateOtpVerification implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(GenerateOtpVerification.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try {
			log.info("=== GenerateOtpVerification Resource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();

			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			
			// APPLICATION_SCOPE reads the attribute shared by the portlets of the application
			// rather than one private to this portlet window.
			Object sessionVal = psession.getAttribute(VerificationConstants.SESSION_VERIFY, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			
			VerificationDto dto;
			if (sessionVal == null) {
				// An empty message matches no substring below, so the client receives the
				// localized failed-request text.
				throw new Exception("");
			} else {
				// If the attribute is not a VerificationDto, the request fails the same way.
				try {
					dto = (VerificationDto) sessionVal;
				} catch (Exception e) {
					throw new Exception("");
				}
			}
			
			// true selects the expiry for the first OTP; ResendOtpVerify passes false for resends.
			int expiredTimeout = VerificationUtil.getOtpExpiredTime(true);
			String email = ParamUtil.getString(resourceRequest, "email");
			log.info("email: " + email);
			// If this call throws, generateOtp is never reached and the catch builds the error
			// reply.
			VerificationUtil.checkEmailExist(resourceRequest, psession, email, dto);
			VerificationUtil.generateOtp(resourceRequest, psession, dto, expiredTimeout, locale);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("messages", "");
			jsonResponse.put("notesOtp", VerificationUtil.getMessage("otp-note", new String[] { email }, locale));
			// Read after generateOtp, so it reflects whatever that call left on the dto.
			jsonResponse.put("expTimeout", dto.getExpiredTimeoutOtp());
			pw.println(jsonResponse.toString());

			log.info("=== GenerateOtpVerification Resource End ===");
		} catch (Exception e) {
			log.error("Error while GenerateOtpVerification Resource: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// SecurityCheckException and VerifyApiException messages go to the client unchanged; a
			// VerifyApiException code is added only when it is positive.
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof VerifyApiException) {
				VerifyApiException apiException = (VerifyApiException) e;
				if (apiException.getCode() > 0) {
					jsonResponse.put("code", apiException.getCode());
				}
				jsonResponse.put("errorMessage", e.getMessage());
			} else {

				// String.valueOf turns a null message into the text null, so the substring tests
				// never throw. Tests run in order, so a message containing both tomorrow and try
				// again maps to error-otp-2. Text matching none passes through as is, and an empty
				// or null message falls back to failed-request.
				String lowerMsg = String.valueOf(e.getMessage()).toLowerCase();
				String msg = lowerMsg.contains("tomorrow")
						? VerificationUtil.getMessage("error-otp-2", null, locale)
						: lowerMsg.contains("try again")
								? VerificationUtil.getMessage("error-otp-1", null, locale)
								: lowerMsg.contains("already")
										? VerificationUtil.getMessage("error-email-already", null, locale)
										: Validator.isNotNull(e.getMessage()) ? e.getMessage()
												: VerificationUtil.getMessage("failed-request", null, locale);

				jsonResponse.put("errorMessage", msg);
			}
			pw.println(jsonResponse.toString());
			// True marks that an error reply was written; the success path returns false.
			return true;
		} finally {
			// Both paths end here, so the response always closes after one JSON line.
			pw.flush();
			pw.close();
		}
		return false;
	}

}
