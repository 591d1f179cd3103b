/*
 * Names shared by the portlet and its resource commands; VERIFICATION must match in both for the
 * commands to bind to this portlet.
 */
package web.amfscp.verification.constants;

public class VerificationPortletKeys {
	public static final String VERIFICATION = "verification_Portlet";
	public static final String DISPLAY_NAME ="Email Verification";
	public static final String CATEGORY ="AMFSCP New Registration";
}
