/*
 * Renders the verification portlet's default view: when no render command is named, it gathers the
 * signed-in user's verification state and puts it on the request for the view template. render
 * runs the security check, loads the VerificationDto for the user's screen name through
 * VerificationUtil, reads and then removes a one-shot first-login flag from the original HTTP
 * session, and sets the attributes that decide whether the popup shows. Any exception there is
 * logged and the page still renders. doView then includes either the configured view template or a
 * path stored in the mvcPath request attribute.
 */
package web.amfscp.verification.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.osgi.service.component.annotations.Component;

import web.amfscp.verification.constants.VerificationPortletKeys;
import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.util.VerificationUtil;

/**
 * Registered as a non-instanceable portlet whose default page is /new-view.jsp, which doView reads
 * back through the view-template init parameter.
 */
@Component(
		immediate = true,
		property = { 
				"com.liferay.portlet.display-category=" + VerificationPortletKeys.CATEGORY,
				"com.liferay.portlet.header-portlet-css=/css/main.css",
				"com.liferay.portlet.instanceable=false",
				"com.liferay.portlet.private-session-attributes=false", 
				"javax.portlet.display-name=" + VerificationPortletKeys.DISPLAY_NAME,
				"javax.portlet.init-param.template-path=/", 
				"javax.portlet.init-param.view-template=/new-view.jsp",
				"javax.portlet.name=" + VerificationPortletKeys.VERIFICATION,
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user",
				"javax.portlet.version=3.0" 
		},
		service = Portlet.class
	)
public class VerificationPortlet extends MVCPortlet {
	
	private static Log log = LogFactoryUtil.getLog(VerificationPortlet.class);
	
	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) 
			throws IOException, PortletException {
		// Errors anywhere in the attribute setup are caught so that super.render still runs; the
		// template then sees only the attributes set before the failure.
		try {
			String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");
			// The attributes are prepared only for the default view; a request naming an
			// mvcRenderCommandName goes straight to super.render.
			if (Validator.isNull(mvcRenderCommandName)) {
				SecurityHandlerUtil.check(renderRequest, renderResponse, false);
				ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
				String screenName = themeDisplay.getUser().getScreenName();
				PortletSession psession = renderRequest.getPortletSession();
				VerificationDto dto = VerificationUtil.checkVerificationSession(renderRequest, psession,
						themeDisplay.getUser().getScreenName());
				boolean flagPopup = VerificationUtil.isVerifiedPage(themeDisplay);
				boolean isAdmin = renderRequest.isUserInRole("Administrator");
				// The first-login flag sits on the original servlet request's HTTP session, not
				// the portlet session, so it is read through the request that PortalUtil unwraps.
				HttpServletRequest request = PortalUtil.getOriginalServletRequest(PortalUtil.getHttpServletRequest(renderRequest));
				HttpSession session = request.getSession();
				Object obj = session.getAttribute("isFirstLoginEmma");
			
				log.info("isFirstLoginEmma : "+obj );
				boolean isFirstLogin = false;
				
				// Only the attribute's presence counts; its value is ignored.
				if(obj != null) {
					isFirstLogin = true;
				}
				
				// Removing the attribute right after reading it makes isFirstLogin true for one
				// render only; the next render of the page sees false.
				session.removeAttribute("isFirstLoginEmma");
				log.info("currentPage: " + themeDisplay.getURLCurrent());
				log.info("user verified: " + dto.isVerified());
				log.info("flagPopup: " + flagPopup);
				log.info("users: " + screenName);
				log.info("isFirstLogin: " + isFirstLogin);
				//must show popup
				renderRequest.setAttribute("flagPopup", !dto.isVerified() && flagPopup && dto.isCustomerGuest()&&!isAdmin);

				String authToken = CSRFValidationUtil.authToken(renderRequest);
				String baseUrl = VerificationUtil.getVerificationUrl(themeDisplay);
				renderRequest.setAttribute("authToken", authToken);
				renderRequest.setAttribute("flagSuccess", false);
				renderRequest.setAttribute("baseUrl", baseUrl);
				renderRequest.setAttribute("dto", dto);
				// fstExpTimeout carries the OTP expiry already held on the dto, the same getter
				// the OTP resource commands return as expTimeout.
				renderRequest.setAttribute("fstExpTimeout", dto.getExpiredTimeoutOtp());
				renderRequest.setAttribute("list",VerificationUtil.getPolicyByUserName(themeDisplay.getUser()));
				renderRequest.setAttribute("isFirstLogin", isFirstLogin);
		
			}
		} catch (Exception e) {
			log.error("Error while render register page: " + e.getMessage(), e);
		}
		
		// Runs on both paths, whether the block above succeeded or not.
		super.render(renderRequest, renderResponse);
	}
	
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		// A String in the mvcPath request attribute overrides the configured template; any other
		// non-null type there fails the cast with a ClassCastException.
		String mvcPath = getInitParameter("view-template");
		Object newMvcPath = renderRequest.getAttribute("mvcPath");
		if (newMvcPath != null) {
			mvcPath = (String) newMvcPath;
		}
		super.include(mvcPath, renderRequest, renderResponse);
	}

}
