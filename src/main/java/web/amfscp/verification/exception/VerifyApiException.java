package web.amfscp.verification.exception;

/**
 * A VerifyException raised from an API's answer; its message is shown as it is.
 */
public class VerifyApiException extends VerifyException {

	private static final long serialVersionUID = 1L;

	public VerifyApiException(int code, String message) {
		super(code, message);
	}

}
