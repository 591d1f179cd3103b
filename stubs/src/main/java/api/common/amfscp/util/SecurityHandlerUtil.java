package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * Stand-in for the maker's api.common.amfscp module: lets only signed-in users through.
 */
public class SecurityHandlerUtil {

	/**
	 * Throws when the request has no signed-in user; the flag is not read by this stand-in.
	 */
	public static void check(PortletRequest request, PortletResponse response, boolean strict)
			throws SecurityCheckException {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		if (themeDisplay == null || !themeDisplay.isSignedIn()) {
			throw new SecurityCheckException("You are not signed in");
		}
	}

}
