package ft.otp.radius.ex.exception;

/**
 * Raised when a Radius packet or attribute is given a value it can not hold.
 */
public class InvalidParameterException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
