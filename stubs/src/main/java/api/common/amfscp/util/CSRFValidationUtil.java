package api.common.amfscp.util;

import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * Stand-in for the maker's api.common.amfscp module: one random token per session.
 */
public class CSRFValidationUtil {

	private static final String KEY = "AMFSCP_CSRF_TOKEN";

	public static String authToken(PortletRequest request) {
		PortletSession session = request.getPortletSession();
		Object token = session.getAttribute(KEY, PortletSession.APPLICATION_SCOPE);
		if (token == null) {
			token = UUID.randomUUID().toString();
			session.setAttribute(KEY, token, PortletSession.APPLICATION_SCOPE);
		}
		return (String) token;
	}

}
