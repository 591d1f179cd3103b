package api.common.amfscp.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

/**
 * Stand-in for the maker's api.common.amfscp module: dev mode and localized messages.
 */
public class CommonUtil {

	/**
	 * Dev mode is on when the system property amfscp.dev is true.
	 */
	public static boolean isDev(PortletRequest request) {
		return Boolean.getBoolean("amfscp.dev");
	}

	/**
	 * The key's text from the portlet's content.Language bundle, found through the class loader of
	 * the portlet that the host is serving, with {0}, {1}... filled in; the key when it is missing.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale, String portletName) {
		String text;
		try {
			text = ResourceBundle.getBundle("content.Language", locale,
					Thread.currentThread().getContextClassLoader()).getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			return key;
		}
		for (int i = 0; arguments != null && i < arguments.length; i++) {
			text = text.replace("{" + i + "}", arguments[i]);
		}
		return text;
	}

}
