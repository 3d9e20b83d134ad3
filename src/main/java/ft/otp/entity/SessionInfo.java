/*
 * Holds the per-session state of an exchange: user, PIN, token serial, session id, an accumulating
 * sign-data buffer, a numeric state and a RadiusClientEx. Callers move the state among the SESS_
 * constants through setState. clear resets every field, including the sign data, while release
 * resets the rest but keeps the sign data.
 */
package ft.otp.entity;

import ft.otp.radius.ex.RadiusClientEx;

public class SessionInfo {

	public static final int SESS_INIT = 0;
	public static final int SESS_EST = 1;
	public static final int SESS_PENDING = 2;
	public static final int SESS_NEXTOTP = 3;
	public static final int SESS_NEEDPIN = 4;
	public static final int SESS_FINISH = 30;
	public static final int SESS_END = 31;
	public static final int SESS_UNKNOWN = 63;

	private String strUser = null;
	private String strPin = null;
	private String strTokenSn = null;
	private byte[] sessionId = null;
	private StringBuffer strSignData = new StringBuffer(1024);
	/**
	 * Any int is accepted here, since setState does no range check.
	 */
	private int nState = SESS_INIT;
	private RadiusClientEx radClient = null;

	public RadiusClientEx getRadClient() {
		return radClient;
	}

	public void setRadClient(RadiusClientEx radClient) {
		this.radClient = radClient;
	}

	public String getPin() {
		return strPin;
	}

	public void setPin(String strPin) {
		this.strPin = strPin;
	}

	public String getTokenSn() {
		return strTokenSn;
	}

	public void setTokenSn(String strTokenSn) {
		this.strTokenSn = strTokenSn;
	}

	public String getUser() {
		return strUser;
	}

	public void setUser(String strUser) {
		this.strUser = strUser;
	}

	public int getState() {
		return nState;
	}

	public void setState(int nState) {
		this.nState = nState;
	}

	public String getSignData() {
		return strSignData.toString();
	}

	/**
	 * Appends rather than replaces: "ab" then "cd" yields "abcd". Call emptySignData first to
	 * replace the content.
	 */
	public void setSignData(String str) {
		strSignData.append(str);
	}
	
	public void emptySignData() {
		strSignData.delete(0, strSignData.length());
	}

	public void clear() {
		strUser = null;
		strPin = null;
		strTokenSn = null;
		sessionId = null;
		strSignData.delete(0, strSignData.length());
		nState = SessionInfo.SESS_INIT;
		radClient = null;
	}

	/**
	 * Unlike clear, leaves strSignData intact and requests a garbage collection.
	 */
	public void release() {
		strUser = null;
		strPin = null;
		strTokenSn = null;
		sessionId = null;
		nState = SessionInfo.SESS_INIT;
		radClient = null;
		System.gc();
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public void setSessionId(byte[] sessionId) {
		this.sessionId = sessionId;
	}

}
