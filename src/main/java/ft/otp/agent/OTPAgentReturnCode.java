/*
 * Turns integer results of the agent into return-code text, and that text into an English
 * description. ConvertReturnCode folds a fixed set of results into "0000" and passes any other
 * result through as its decimal digits. getReturnCodeInfo takes such a string and looks up its
 * description, so the two chain as result, then code, then text.
 */
package ft.otp.agent;

/**
 * OTP agent return codes
 */
public class OTPAgentReturnCode {

	/**
	 * convert a result to the return code of the agent
	 * @param nCode result
	 * @return "0000" for an accepted request, else the result as text
	 */
	public static String ConvertReturnCode(int nCode) {
		// For example, 336 gives "0000", while 337 is not listed and gives "337", which
		// getReturnCodeInfo describes as too many users on one token.
		switch (nCode) {
		case 0:
		case 64:
		case 192:
		case 256:
		case 320:
		case 336:
		case 352:
		case 368:
		case 384:
		case 400:
		case 512:
		case 528:
		case 544:
		case 560:
		case 576:
			// Every listed result lands here, so the exact value is lost; a caller that needs it
			// must keep nCode.
			return "0000";
		default:
			// Negative results also pass through, for example -1 gives "-1".
			return String.valueOf(nCode);
		}
	}

	/**
	 * text of a return code
	 * @param strCode return code
	 * @return text
	 */
	public static String getReturnCodeInfo(String strCode) {
		// A switch on a String compares with equals, so a null strCode throws
		// NullPointerException, and matching is exact: "020" or " 20" reach the default.
		switch (strCode) {
		case "0000": return "Success";
		case "2": return "Invalid parameter";
		case "5": return "No or invalid challenge";
		case "9": return "No server answers";
		case "10": return "User name is empty";
		case "12": return "Invalid secret";
		case "13": return "Token needs synchronization";
		case "14": return "PIN is empty or invalid";
		case "15": return "Fails to set the authentication count";
		case "16": return "Invalid share key";
		case "17": return "Fails to set the PIN";
		case "18": return "Invalid response";
		case "19": return "No or invalid configuration";
		case "20": return "Token is locked";
		case "21": return "Unknown authentication type";
		case "22": return "OTP is empty or wrong";
		case "23": return "Login is locked";
		case "24": return "Invalid token";
		case "25": return "Token is bound already";
		case "26": return "Fails to set the user's token";
		case "27": return "User does not exist";
		case "28": return "Fails to get the user's token";
		case "29": return "Invalid user information";
		case "31": return "PIN needs verification";
		case "33": return "PIN is not initialized";
		case "34": return "Database error";
		case "35": return "Token SN is empty or invalid";
		case "36": return "User is inactive";
		case "37": return "No session";
		case "40": return "Wrong session state";
		case "42": return "User name and token SN are empty";
		case "43": return "Sign data is empty";
		case "44": return "No next OTP is awaited";
		case "63": return "Unknown error";
		case "128": return "PIN is not set";
		case "129": return "PIN is set";
		case "337": return "Token is bound to too many users";
		case "353": return "Invalid offline authentication pool";
		case "592": return "Configuration is not initialized";
		// Covers any text with no entry, such as "1", "-1" or "0".
		default: return "Unknown return code";
		}
	}
}
