package web.amfscp.verification.exception;

/**
 * Carries a code for the JSON "code" field beside its message, which is a language key.
 */
public class VerifyException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public VerifyException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
