/*
 * Wraps OTPService in a smaller token and user API. Each method makes one service call and returns
 * the service's result unchanged. Parameters the agent does not expose are filled with empty
 * strings, and auth fills one with null. One service instance, created with the agent, serves
 * every call, so setConfig, initApi and later queries all act on that same object.
 */
package ft.otp.agent;

import ft.otp.service.OTPService;

import java.util.Map;

public class OTPAgent {
	OTPService service = new OTPService();

	public void initApi() {
		service.initApi();
	}

	public void setConfig(String strConfFile) {
		// The first two server-info arguments are sent as empty strings, so only the configuration
		// file path is supplied.
		service.setServerInfo("", "", strConfFile);
	}

	public Map getRetryCount(String strUserName) {
		return service.getAuthRetry(strUserName);
	}

	public String auth(String strUserName, String strOTP) {
		// Identifies the token by user name alone. The token serial is passed as null here,
		// whereas tokenAuth passes an empty user name instead.
		return service.checkTokenPass("", strUserName, null, strOTP);
	}

	public String tokenAuth(String strTokenSN, String strOTP) {
		return service.checkTokenPass("", "", strTokenSN, strOTP);
	}

	public String sync(String strUserName, String strOTP1, String strOTP2) {
		return service.synchrToken("", "", strUserName, strOTP1, strOTP2);
	}

	public String tokenSync(String strTokenSN, String strOTP1, String strOTP2) {
		// Makes the same service call as sync, but puts the serial in the second slot and an empty
		// user name in the third.
		return service.synchrToken("", strTokenSN, "", strOTP1, strOTP2);
	}

	public String setPin(String strTokenSn, String strPin, String strReason) {
		return service.setPin(strTokenSn, strPin, strReason);
	}

	public String bind(String strUserName, String strTokenSN, String strReason) {
		return service.bindToken("", strUserName, "", strTokenSN, strReason);
	}

	public String getErrMsg(String strRetCode) {
		return service.getErrMsg(strRetCode);
	}

	public String queryUserInfo(String strUserName, String strReason) {
		return service.queryUserInfo("", strUserName);
	}

	public Map getUserInfo() {
		return service.getUserInfo();
	}

	public String queryTokenInfo(String strTokenSN, String strUserName, String strReason) {
		return service.queryTokenInfo("", strTokenSN, strUserName);
	}

	public Map getTokenInfo() {
		return service.getTokenInfo();
	}

	public String enableToken(String strTokenSN, String strUserName, String strReason) {
		return service.enableToken("", strTokenSN, strUserName);
	}

	public String unbindToken(String strTokenSN, String strUserName, String strReason) {
		// The argument order differs from enableToken: this service call takes the user name
		// before the token serial.
		return service.unbindToken("", strUserName, strTokenSN);
	}

	public String dropRegist(String strTokenSN, String strUserName, String strReason) {
		return service.dropRegist("", strTokenSN, strUserName);
	}

	public String undropRegist(String strTokenSN, String strUserName, String strReason) {
		return service.undropRegist("", strTokenSN, strUserName);
	}

	public String unlockToken(String strTokenSN, String strUserName, String strReason) {
		return service.unlockToken("", strTokenSN, strUserName);
	}

	public String activeUser(String strUserName, String strReason) {
		return service.activeUser("", strUserName);
	}

	public String inactiveUser(String strUserName, String strReason) {
		return service.inactiveUser("", strUserName);
	}
}
