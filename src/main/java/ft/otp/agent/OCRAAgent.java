/*
 * Exposes an OCRA session API by passing each call straight to one OCRAService created with the
 * agent, and returns its string or map result unchanged. Because the service belongs to the agent,
 * configuration and session calls made through one agent all act on the same service object.
 */
package ft.otp.agent;

import ft.otp.service.OCRAService;

import java.util.Map;

public class OCRAAgent {
	/**
	 * Created with the agent and never replaced, so every method here reaches this same service
	 * instance.
	 */
	OCRAService service = new OCRAService();

	public String confInit(String strConfFile) {
		return service.conf_init(strConfFile);
	}

	public void confUnInit() {
		service.conf_uninit();
	}

	public String sessionInit() {
		return service.session_init();
	}

	public void sessionUnInit() {
		service.session_uninit();
	}

	public String sessionBegin() {
		return service.session_begin();
	}

	public String sessionEnd() {
		return service.session_end();
	}

	public String sessionSetUserName(String strUserName) {
		return service.session_set_username(strUserName);
	}

	public Map sessionGetPassInfo() {
		return service.session_get_passinfo();
	}

	public String sessionSetPin(String strPin) {
		return service.session_set_pin(strPin);
	}

	public String sessionSetTokenSN(String strTokenSN) {
		return service.session_set_tokensn(strTokenSN);
	}

	public Map sessionReqQS() {
		return service.session_qs_request();
	}

	/**
	 * Sends the OCRA response to the service's OCRA verification, not to the plain OTP check that
	 * sessionVerifyOTP uses.
	 */
	public String sessionAuth(String strOcra) {
		return service.session_verify_ocra(strOcra);
	}

	public String sessionSetSignData(String strSignData) {
		return service.session_set_signdata(strSignData);
	}

	public String sessionSign(String strQs, String strQc) {
		return service.session_sign(strQs, strQc);
	}

	/**
	 * Hands the challenge to the service's get-response call and returns its map as is.
	 */
	public Map sessionCVS(String strQC) {
		return service.session_get_response(strQC);
	}

	public String sessionVerifyOTP(String strOTP) {
		return service.session_verify_otp(strOTP);
	}

	public String sessionVerifyNextOTP(String strOTP) {
		return service.session_verify_next_otp(strOTP);
	}

	public String sessionVerifyPin(String strPin) {
		return service.session_verify_pin(strPin);
	}

	public String sessionSyncOTP(String strOTP, String strOTPNext) {
		return service.session_sync_otp(strOTP, strOTPNext);
	}
}
