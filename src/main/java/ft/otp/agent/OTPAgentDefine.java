/*
 * Integer codes for protection kinds, numbered 0 to 4 from none to unknown.
 */
package ft.otp.agent;

/**
 * OTP application define
 */

public class OTPAgentDefine {
	public static final int	PROTECT_NULL	= 0;
	public static final int	PROTECT_LOCAL	= 1;
	public static final int	PROTECT_WEB	= 2;
	public static final int	PROTECT_VPN	= 3;
	public static final int PROTECT_UNKNOWN	= 4;
}
