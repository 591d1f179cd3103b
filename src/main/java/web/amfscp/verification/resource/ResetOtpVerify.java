/*
 * Handles the resource request that discards the user's pending verification. After a security
 * check, it reads the verification record from the application-scoped portlet session and, when a
 * VerificationDto is stored there, removes it through VerificationUtil. It answers with a JSON
 * object: status 200 after the lookup, or status 500 with either a session-lost code or a
 * localized reset-failure message.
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
import web.amfscp.verification.util.VerificationUtil;

/**
 * Registered as a resource command of the verification portlet under the reset command name, so
 * resource URLs carrying that name are routed here.
 */
@Component(immediate = true, property = {"javax.portlet.name=" + VerificationPortletKeys.VERIFICATION,
		"mvc.command.name=" + VerificationConstants.RESET_RESOURCE }, service = MVCResourceCommand.class)
public class ResetOtpVerify implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(ResetOtpVerify.class);
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		// The locale is read before the try block so the catch block can still localize its
		// failure message.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== ResetOtpVerify Resource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			// Runs before the session is touched; a SecurityCheckException here skips the removal
			// and is answered with SC_SESSION_LOST and the exception's own message.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);

			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(
				VerificationConstants.SESSION_VERIFY
				,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			VerificationDto dto = null;
			if (sessionVal != null) {
				try {
					// If the attribute holds another type, the ClassCastException is swallowed and
					// dto stays null, so nothing is removed but the reply is still status 200.
					dto = (VerificationDto) sessionVal;
				} catch (Exception e) {
					
				}
			}
			
			// An empty session is not an error: repeated reset calls each answer status 200.
			if (dto != null) {
				VerificationUtil.removeSession(resourceRequest, psession, VerificationConstants.SESSION_VERIFY);
			}

            JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
            jsonResponse.put("status", 200);
            pw.println(jsonResponse.toString());
            log.info("=== ResetOtpVerify Resource End ===");
		}
		catch (Exception e) {
			log.error("Error while ResetOtpVerify Resource: " + e.getMessage(), e);
            JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
            jsonResponse.put("status", 500);

            if( e instanceof SecurityCheckException ){
                jsonResponse.put("code", VerificationConstants.SC_SESSION_LOST);
                jsonResponse.put("errorMessage", e.getMessage());
            }
            else {
                jsonResponse.put("errorMessage", VerificationUtil.getMessage("failed-reset-verification", null, locale));
            }
            pw.println(jsonResponse.toString());

            // The error path returns true, while the success path falls through to return false.
            return true;
		}
		finally {
			// Runs after either path has printed its JSON, so the body is flushed before the
			// writer closes.
			pw.flush();
			pw.close();
		}

		return false;
	}
}
