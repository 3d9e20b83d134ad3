/*
 * Turns each OTP account or token operation into one RadiusPacketEx request, sends it through the
 * inherited sessionWithServer, and returns the server's return-code string. Each public operation
 * first rejects missing required arguments with the code ConvertReturnCode gives for 2. It then
 * builds a packet with its own numeric type and attributes, and falls back to the code for 63 if
 * building the packet throws InvalidParameterException. setServerInfo loads csinfo, whose secret
 * several requests send as the password attribute. Three maps keep their entries across calls and
 * are handed out by reference, so values from earlier calls stay until overwritten.
 */
package ft.otp.service;

import ft.otp.agent.OTPAgentDefine;
import ft.otp.agent.OTPAgentReturnCode;
import ft.otp.config.OTP_Config;
import ft.otp.radius.ex.RadiusAttributeEx;
import ft.otp.radius.ex.RadiusAttributeValuesEx;
import ft.otp.radius.ex.RadiusPacketEx;
import ft.otp.radius.ex.exception.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OTPService extends Session{
	
	/**
	 * Length of the one-time code that authOTP cuts from the end of a combined PIN-plus-code
	 * password.
	 */
	private static final int Digit_SIX =  6;
	
	private String strServ = null;
	private String strServPort = null;
	private String strAcf = null; 
	/**
	 * These maps are never cleared, so an entry from an earlier query stays visible through the
	 * getters until a later call replaces the same key.
	 */
	private Map<String,Object> tokenInfoMap = new HashMap<String,Object>();
	private Map<String, Object> userInfoMap = new HashMap<String,Object>();
	private Map<String,Object> retryInfoMap = new HashMap<String,Object>();

	public OTPService (){
		super();
	}
	
	public void initApi(){
	}
	
	public void setServerInfo (String strServ, String strServPort, String strAcf){
		// A null strAcf leaves the server, port and csinfo exactly as they were, so a failed setup
		// call does not wipe a working one.
		if (null == strAcf){
			return;
		}
		this.strServ = strServ;
		this.strServPort = strServPort;
		this.strAcf = strAcf;
		// csinfo is looked up from the config by strAcf; the requests that send csinfo.getSecret()
		// depend on this having run with a valid name.
		csinfo = OTP_Config.otp_getCSInfo(this.strAcf);
	}

	/**
	 * Only translates a return-code string into its description text; no request is sent.
	 */
	public String getErrMsg(String rt){		
		return OTPAgentReturnCode.getReturnCodeInfo(rt);
	}
	
	/**
	 * Stores into retryInfoMap, the same map getAuthRetry returns, so retry details share it with
	 * the "ReturnCode" entry.
	 */
	@Override
	void setRetry(String retryInfo, Object retryValue) {
		retryInfoMap.put(retryInfo, retryValue);
	}
	
	
	/**
	 * Always returns retryInfoMap itself rather than a copy; only the "ReturnCode" key is written
	 * here, so other keys persist from earlier calls.
	 */
	public Map getAuthRetry(String userId) {
		String rt = null;
		if (null == userId){
			rt = OTPAgentReturnCode.ConvertReturnCode(2);
			retryInfoMap.put("ReturnCode", rt);
			return retryInfoMap;
		}
		
		RadiusPacketEx otpPacket = null;
		try {
			otpPacket = new RadiusPacketEx(13);
			// An empty userId passes the null check, and the packet is then sent with no user-name
			// attribute.
			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}

			rt = this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
			retryInfoMap.put("ReturnCode", rt);
		} catch (InvalidParameterException e) {
			// If building the packet throws, the map is returned with whatever "ReturnCode" an
			// earlier call left in it.
			e.printStackTrace();
		}

		return retryInfoMap;
	}

	public String queryUserInfo(String client, String userId) {
		if(null == userId){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		RadiusPacketEx otpPacket = null;
		try {
			otpPacket = new RadiusPacketEx(37);

			if (userId != null && !"".equals(userId)) {
				// userId is recorded in userInfoMap before the request is sent, so it is present
				// even when the server call fails.
				this.userInfoMap.put("userId", userId);
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME,  userId.getBytes()));
			}
			// The configured secret, not any caller password, fills the password attribute for
			// this query.
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);

	}

	/**
	 * Writes into the same userInfoMap that getUserInfo exposes.
	 */
	@Override
	void setUserInfo(String userInfo, Object userValue) {

		this.userInfoMap.put(userInfo, userValue);
	}
	
	@Override
	void setTokenInfo(String tokenInfo, Object tokenValue) {

		this.tokenInfoMap.put(tokenInfo, tokenValue);
	}
	
	/**
	 * Returns the live map, so callers see later updates and any changes they make affect this
	 * instance.
	 */
	public Map getUserInfo() {
		return this.userInfoMap;
	}
	
	
	public String queryTokenInfo(String client, String tokenSN, String userId){

		if (null == userId || null == tokenSN){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}
		
		RadiusPacketEx otpPacket = null;
		try {
			otpPacket = new RadiusPacketEx(22);
			if (userId != null && !"".equals(userId)) {
				// The same userId is stored under both "userId" and "userName".
				this.tokenInfoMap.put("userId", userId);
				this.tokenInfoMap.put("userName", userId);
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}
			if (tokenSN != null && !"".equals(tokenSN)) {
				this.tokenInfoMap.put("tokenSN", tokenSN);
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}
			// As with the other lookup and management requests, csinfo's secret is sent as the
			// password attribute.
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		
		return OTPAgentReturnCode.ConvertReturnCode(63);

	}
	
	public Map getTokenInfo(){
		return this.tokenInfoMap;
	}
	
	/**
	 * A null or empty newPinValue still sends a request; the PIN value then holds only the current
	 * PIN.
	 */
	public String setPin(String userId, String newPinValue, String oldPin){
		RadiusPacketEx otpPacket = null;

		if(null == userId || null == oldPin){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		try {
			otpPacket = new RadiusPacketEx(7);
			if (userId != null) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}
			int length = 0;
			int i = 0;
			int j = 0;
			byte[] newPin = null;
			byte[] blank = null;
			// length counts the new PIN bytes plus one NUL byte; it stays 0 when there is no new
			// PIN, so later copying starts at index 0.
			if (newPinValue != null && !"".equals(newPinValue)) {
				newPin = newPinValue.getBytes();
				blank = "\0".getBytes();
				length = length + newPin.length + blank.length;

			}

			// value is the new PIN, a NUL separator, then the current PIN
			byte[] opPin = oldPin.getBytes();
			// Example: new "1111" and old "0000" give length 5 and a 9-byte array; bytes 0 to 3
			// hold the new PIN, byte 4 is NUL, and bytes 5 to 8 hold the old PIN.
			byte[] valuePin = new byte[length+opPin.length];
			if (newPin != null) {
				for (i = 0; i < newPin.length; i++) {
					valuePin[i] = newPin[i];
				}
				valuePin[i] = blank[0];
				i++;
				// j marks where the old PIN begins: one past the NUL, or 0 when no new PIN was
				// copied.
				j = i;
			}
			for (i = 0; i < opPin.length; i++) {
				valuePin[j + i] = opPin[i];
			}


			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PIN, valuePin));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);

		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);
	}

	/**
	 * Shared by checkTokenPass; userType picks the service attribute, and the password is split
	 * into PIN and code before sending.
	 */
	private String authOTP(String client, String userId,
			String tokenSN, String password, int userType) {
		RadiusPacketEx otpPacket = null;
		try {

			otpPacket = new RadiusPacketEx(1);

			byte[] userTypeByte = null;
			ByteArrayOutputStream attr= new ByteArrayOutputStream();
			RadiusAttributeEx authType;
			// Each supported userType writes one byte (the low byte of the service constant) into
			// the service-request attribute.
			switch(userType){
			case OTPAgentDefine.PROTECT_LOCAL:
				attr.write(RadiusAttributeValuesEx.OTP_SERVICE_RLOGIN);
				authType = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SERVICE_REQ, attr.toByteArray());
				break;
			case OTPAgentDefine.PROTECT_WEB:
				attr.write(RadiusAttributeValuesEx.OTP_SERVICE_WEB);
				authType = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SERVICE_REQ, attr.toByteArray());
				break;
			case OTPAgentDefine.PROTECT_VPN:
				attr.write(RadiusAttributeValuesEx.OTP_SERVICE_VPN);
				authType = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SERVICE_REQ, attr.toByteArray());
				break;
			default:
				// An unknown userType returns the code for 21 without contacting the server.
				attr.close();
				return OTPAgentReturnCode.ConvertReturnCode(21);
			}

			// Closing a ByteArrayOutputStream has no effect, but close declares IOException, which
			// is why that catch exists.
			attr.close();
			otpPacket.setAttribute(authType);

			if (userId != null && !"".equals(userId)){
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}
			if(tokenSN != null && !"".equals(tokenSN)){
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}

			// the last six characters are the one-time code, anything before them is the PIN
			String pin = null;
			// Example: "1234567890" has length 10, so the code is "567890" and the PIN is "1234";
			// "123456" or anything shorter is sent entirely as the code with no PIN.
			String tempPassword = null;
			if(password.length() <= 6){
				tempPassword = password;
			}else{
				tempPassword = password.substring(password.length()-Digit_SIX);
				pin = password.substring(0,password.length()-Digit_SIX);
			}

			// An empty PIN or code is left out of the packet rather than sent as an empty
			// attribute.
			if (pin != null && !"".equals(pin)){
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PIN, pin.getBytes()));
			}
			if(tempPassword != null && !"".equals(tempPassword)){
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PASSWORD, tempPassword.getBytes()));
			}
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);
	}
	
	/**
	 * Only userId and password are required; a null or empty tokenSN simply omits the token
	 * attribute, and the request is always sent as the web service type.
	 */
	public String checkTokenPass(String client, String userId, String tokenSN, String password){
		String rt = null;

		if (null ==  userId || null == password){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}
		rt = authOTP(client,userId,tokenSN,password,OTPAgentDefine.PROTECT_WEB);
		return rt;
	}
	
	/**
	 * Only the two passcodes are required; userId and tokenSN are optional, and this is the one
	 * request sent with OTP_TYPE_SYNC.
	 */
	public String synchrToken(String client, String tokenSN, String userId, String passCode1,String passCode2){
		RadiusPacketEx otpPacket = null;

		if(null == passCode1 || null == passCode2){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		try {
			otpPacket = new RadiusPacketEx(4);
			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}

			if (tokenSN != null && !"".equals(tokenSN)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}

			// passCode1 goes in the password attribute and passCode2 in the next-code attribute,
			// so the order of the arguments matters.
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PASSWORD,passCode1.getBytes()));
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_NEXT_OTP,passCode2.getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_SYNC);

		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);

	}
	
	
	
	/**
	 * Sends nothing to the server: after the null check it always returns the code for 64.
	 */
	public String enableToken(String client,String tokenSN, String userId){
		if (null == tokenSN || null == userId){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}
		return OTPAgentReturnCode.ConvertReturnCode(64);
	}
	
	/**
	 * userId, newTokenSN and pin are required; the caller's pin fills the password attribute here
	 * instead of csinfo's secret.
	 */
	public String bindToken(String client, String userId, String oldTokenSN, String newTokenSN, String pin){
		RadiusPacketEx otpPacket = null;

		if (null == userId || null == newTokenSN || null == pin){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		try {
			otpPacket = new RadiusPacketEx(16);
			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}

			if (newTokenSN != null && !"".equals(newTokenSN)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, newTokenSN.getBytes()));

			}

			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  pin.getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);

	}
	
	/**
	 * Same shape as the other token management requests: user name, token serial, configured
	 * secret, with packet type 25.
	 */
	public String unbindToken(String client ,String userId, String tokenSN){
		RadiusPacketEx otpPacket = null;

		if (null == userId || null == tokenSN){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		try {
			otpPacket = new RadiusPacketEx(25);

			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}
			if (tokenSN != null && !"".equals(tokenSN)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);

	}
	
	/**
	 * Both userId and tokenSN must be non-null, but an empty string for either only drops that
	 * attribute from the packet.
	 */
	public String dropRegist(String client, String tokenSN, String userId){
		RadiusPacketEx otpPacket = null;
		
		if (null == userId || null == tokenSN){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}
		
		try {
			otpPacket = new RadiusPacketEx(28);
			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}

			if (tokenSN != null && !"".equals(tokenSN)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}

			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);
	
	}
	
	/**
	 * Mirrors dropRegist in its attributes and checks, differing only in packet type 31.
	 */
	public String undropRegist(String client, String tokenSN, String userId){
		RadiusPacketEx otpPacket = null;

		if (null == userId || null == tokenSN){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		try {
			otpPacket = new RadiusPacketEx(31);
			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}

			if (tokenSN != null && !"".equals(tokenSN)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}

			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);
	}
	
	/**
	 * Same attributes and checks as dropRegist, sent with packet type 34.
	 */
	public String unlockToken(String client, String tokenSN, String userId){
		RadiusPacketEx otpPacket = null;
		
		if (null == userId || null == tokenSN){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		try {
			otpPacket = new RadiusPacketEx(34);
			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, userId.getBytes()));
			}

			if (tokenSN != null && !"".equals(tokenSN)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSN.getBytes()));
			}

			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);
	}
	
	/**
	 * Only the user name and configured secret are sent, with packet type 40.
	 */
	public String activeUser(String client, String userId){
		if(null == userId){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		RadiusPacketEx otpPacket = null;
		try {
			otpPacket = new RadiusPacketEx(40);

			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME,  userId.getBytes()));
			}
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);

	}
	
	/**
	 * Mirrors activeUser, differing only in packet type 43.
	 */
	public String inactiveUser(String client, String userId){
		if(null == userId){
			return OTPAgentReturnCode.ConvertReturnCode(2);
		}

		RadiusPacketEx otpPacket = null;
		try {
			otpPacket = new RadiusPacketEx(43);

			if (userId != null && !"".equals(userId)) {
				otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME,  userId.getBytes()));
			}
			otpPacket.setAttribute(new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD,  csinfo.getSecret().getBytes()));
			return this.sessionWithServer(otpPacket, OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}

		return OTPAgentReturnCode.ConvertReturnCode(63);
	}

	
}
