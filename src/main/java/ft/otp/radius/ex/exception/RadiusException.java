package ft.otp.radius.ex.exception;

/**
 * Raised when an answer of the Radius server can not be trusted.
 */
public class RadiusException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RadiusException(String message) {
		super(message);
	}
}
