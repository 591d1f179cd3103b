/*
 * Sends a fresh one-time password for a verification already under way, reusing the
 * VerificationDto kept in the application-scoped portlet session. Unlike GenerateOtpVerification
 * it does no email check and passes false to getOtpExpiredTime. A missing or wrongly typed session
 * value raises a VerifyException carrying the session-lost code, which the catch copies into the
 * JSON reply when positive. Success returns status 200 with the new expiry; every failure returns
 * 500 with an error message and, for some exception types, a code.
 */
package web.amfscp.verification.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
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
import web.amfscp.verification.exception.VerifyException;
import web.amfscp.verification.util.VerificationUtil;

@Component(
	immediate = true, 
	property = {
		"javax.portlet.name=" + VerificationPortletKeys.VERIFICATION,
		"mvc.command.name=" + VerificationConstants.RESEND_OTP_RESOURCE
	}, 
	service = MVCResourceCommand.class
)
public class ResendOtpVerify implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(ResendOtpVerify.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {

		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		try {
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();

			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(VerificationConstants.SESSION_VERIFY, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			
			VerificationDto dto = null;
			// A value of another type is swallowed by the empty catch and leaves dto null, so it
			// is handled like a missing session.
			if (sessionVal != null) {
				try {
					dto = (VerificationDto) sessionVal;
				} catch (Exception e) {
					
				}
			}
			
			if (dto == null) {
				throw new VerifyException(VerificationConstants.SC_SESSION_LOST, "no-active-verification");
			}

			// false selects the resend expiry, as opposed to the first-send value requested in
			// GenerateOtpVerification.
			int expiredTimeout = VerificationUtil.getOtpExpiredTime(false);
			VerificationUtil.generateOtp(resourceRequest, psession, dto, expiredTimeout, locale);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("expTimeout", dto.getExpiredTimeoutOtp());
			pw.println(jsonResponse.toString());
		} catch (Exception e) {
			log.error("Error while register customer: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			if (e instanceof SecurityCheckException) {
				// Unlike GenerateOtpVerification, a failed security check also reports the
				// session-lost code.
				jsonResponse.put("code", VerificationConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());

			} else if (e instanceof VerifyApiException) {
				VerifyApiException apiException = (VerifyApiException) e;
				if (apiException.getCode() > 0) {
					jsonResponse.put("code", apiException.getCode());
				}
				jsonResponse.put("errorMessage", e.getMessage());
			} else {
				// Messages of CommonException and VerifyException are treated as language keys and
				// localized, such as no-active-verification thrown above; a VerifyException code
				// is added only when it is positive.
				if (e instanceof CommonException || e instanceof VerifyException) {
					if (e instanceof VerifyException) {
						VerifyException verifyException = (VerifyException) e;
						if (verifyException.getCode() > 0) {
							jsonResponse.put("code", verifyException.getCode());
						}
					}
					jsonResponse.put("errorMessage", VerificationUtil.getMessage(e.getMessage(), null, locale));
				} else {
					// Substring mapping as in GenerateOtpVerification but without the
					// already-registered email case: tomorrow gives error-otp-2, try again gives
					// error-otp-1, other non-empty text passes through, and an empty or null
					// message gives failed-request.
					String lowerMsg = String.valueOf(e.getMessage()).toLowerCase();
					String msg = lowerMsg.contains("tomorrow")
							? VerificationUtil.getMessage("error-otp-2", null, locale)
							: lowerMsg.contains("try again")
									? VerificationUtil.getMessage("error-otp-1", null, locale)
									: Validator.isNotNull(e.getMessage()) ? e.getMessage()
											: VerificationUtil.getMessage("failed-request", null, locale);
					
					jsonResponse.put("errorMessage", msg);
				}
			}

			pw.println(jsonResponse.toString());
			// True marks that an error reply was written; the success path returns false.
			return true;
		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}

}
