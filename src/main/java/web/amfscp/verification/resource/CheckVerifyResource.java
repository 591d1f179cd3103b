/*
 * Answers an AJAX resource call with a JSON status telling the client whether the signed-in user
 * still needs verification. After the security check it loads the user's VerificationDto through
 * VerificationUtil.checkVerificationSession, the same call VerificationPortlet.render makes. The
 * reply is status 200 when the user is unverified, a customer guest and not an Administrator, and
 * 500 in every other case, errors included.
 */
package web.amfscp.verification.resource;

import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.verification.constants.VerificationConstants;
import web.amfscp.verification.constants.VerificationPortletKeys;
import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.util.VerificationUtil;

@Component(
		immediate = true, 
		property = {
				"javax.portlet.name=" + VerificationPortletKeys.VERIFICATION,
				"mvc.command.name=" + VerificationConstants.CHECK_VERIFY_RESOURCE,
		}, 
		service = MVCResourceCommand.class
	)
public class CheckVerifyResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(CheckVerifyResource.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {

		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		User user = themeDisplay.getUser();

		try {
			log.info("=== CheckVerifyResource Resource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();

			// The check runs after the writer is opened, so if it throws, the catch can still
			// write a 500 reply.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			// The name parameter is only logged.
			String namespace = ParamUtil.getString(resourceRequest, "name");
			boolean isAdmin = resourceRequest.isUserInRole("Administrator");

			log.info("namespace : "+namespace);
			log.info("userName : "+user.getScreenName());
			PortletSession psession = resourceRequest.getPortletSession();
			VerificationDto dto = VerificationUtil.checkVerificationSession(resourceRequest, psession,
					themeDisplay.getUser().getScreenName());

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			// Same rule as the popup flag in VerificationPortlet.render minus its page check: an
			// unverified customer guest who is not an Administrator gets 200, while a verified
			// user, or an Administrator, gets 500.
			jsonResponse.put("status", !dto.isVerified() && dto.isCustomerGuest() && !isAdmin ? 200 : 500);
			pw.println(jsonResponse.toString());

			log.info("=== CheckVerifyResource Resource End ===");
		} catch (Exception e) {
			log.error("Error while CheckVerifyResource Resource: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			pw.println(jsonResponse.toString());
			// True is returned only after an error reply was written; the normal path returns
			// false.
			return true;
		} finally {
			// Flush and close run on both paths, ending the response after its single JSON line.
			pw.flush();
			pw.close();
		}
		return false;
	}

}
