package api.common.amfscp.exception;

/**
 * Stand-in for the maker's api.common.amfscp module: an error whose message is a language key.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommonException(String message) {
		super(message);
	}

}
