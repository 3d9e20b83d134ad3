/*
 * Runs one client session with an OTP server by sending RADIUS-style packets and turning each
 * reply into a return-code string. The calls must come in order. conf_init loads the inherited
 * csinfo. session_init creates the inherited sessInfo. session_begin builds the shared
 * accessRequest packet and marks the session established. After that, the setters record user,
 * PIN, token serial and sign data in sessInfo. Each request method re-types the same
 * accessRequest, attaches the session id, user, token serial and its own values, and passes the
 * packet to the inherited sessionWithServer. Three result maps are filled both by the request
 * methods and by the override hooks at the bottom, and each map is returned to callers as the same
 * object every time.
 */
package ft.otp.service;

import ft.otp.agent.OTPAgentReturnCode;
import ft.otp.config.OTP_Config;
import ft.otp.entity.PassInfo;
import ft.otp.entity.SessionInfo;
import ft.otp.radius.ex.RadiusAttributeEx;
import ft.otp.radius.ex.RadiusAttributeValuesEx;
import ft.otp.radius.ex.RadiusPacketEx;
import ft.otp.radius.ex.exception.InvalidParameterException;

import java.util.HashMap;
import java.util.Map;

public class OCRAService extends Session{
	
	/**
	 * Result of session_qs_request, also written by setQSRequest. It is never cleared, so a key
	 * stored by an earlier call stays visible to the caller until it is overwritten.
	 */
	private Map<String, Object> mapQSRequest = new HashMap<String, Object>();
	
	/**
	 * Result of session_get_response, also written by setRSResponse. Like the other maps, the same
	 * instance is handed back on every call.
	 */
	private Map<String, Object> mapRSRsponse = new HashMap<String, Object>();
	
	/**
	 * Result of session_get_passinfo, holding "ReturnCode" and, once setPassInfo has run, a
	 * "PassInfo" entry.
	 */
	private Map<String, Object> mapPassInfo = new HashMap<String, Object>();
	
	/**
	 * Created by session_begin and reused by every later request, which only changes its packet
	 * type and adds attributes. Within this class SESS_EST is set only after this packet exists,
	 * so the state checks in the request methods keep them from reaching a null packet.
	 */
	RadiusPacketEx accessRequest = null;
	/**
	 * instance
	 */
	public OCRAService (){
	}
	
	/**
	 * init conf file by CS name.
	 * @param csName config file name
	 * @return return code
	 */
	public String conf_init(String csName) {
		// get config file object
		csinfo = OTP_Config.otp_getCSInfo(csName);
		// check CSInfo
		if (csinfo == null) return OTPAgentReturnCode.ConvertReturnCode(19);
		// A missing config and one that fails the check both return code 19, so the caller cannot
		// tell the two cases apart.
		if (!OTP_Config.otp_checkCSInfo(csinfo)) return OTPAgentReturnCode.ConvertReturnCode(19);
		
		return OTPAgentReturnCode.ConvertReturnCode(0);
	}
	
	/**
	 * clean up config file
	 */
	public void conf_uninit() {
		// The config is released before the reference is dropped. Because of the null guard,
		// calling this twice does nothing the second time.
		if (csinfo != null) csinfo.release();
		
		csinfo = null;
		
	}
	
	/**
	 * init session information
	 * @return return code
	 */
	public String session_init() {
		
		// Requires conf_init to have succeeded first. Without a config this returns 592 and
		// creates no session info.
		if (csinfo == null) return OTPAgentReturnCode.ConvertReturnCode(592);
		// An existing SessionInfo is kept rather than replaced, so calling session_init again does
		// not discard fields already set.
		if (sessInfo == null)
			sessInfo = new SessionInfo();
		
		return OTPAgentReturnCode.ConvertReturnCode(0);
	}
	
	/**
	 * clean up session information
	 */
	public void session_uninit() {
		if (sessInfo != null) sessInfo.release();
		
		sessInfo = null;
	}
	
	/**
	 * begin session with CS
	 * @return return code
	 */
	public String session_begin() {
		// sessInfo verify
        if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);
		
		/* build request packet */
		if(sessInfo.getUser() != null || sessInfo.getTokenSn() != null ||
				sessInfo.getSessionId() != null || sessInfo.getSignData() != null || sessInfo.getPin() != null || sessInfo.getState() != SessionInfo.SESS_INIT)
		{
			// If any field is already set or the state is not SESS_INIT, the session info is
			// cleared. This way a reused object starts a fresh session without a stale user, PIN
			// or session id.
			sessInfo.clear();
		}
		
		// A new packet is built on every begin, so attributes from an earlier session are not
		// carried into the new one.
		accessRequest = new RadiusPacketEx();
		accessRequest.setPacketType(-126);
		
		//send request packet
		String result = sessionWithServer(accessRequest,OTP_TYPE_AUTH);
		
		// Only a success code moves the session to SESS_EST. On any other result the state is not
		// changed here, and every method that requires SESS_EST answers 40.
		if (result.equals(OTPAgentReturnCode.ConvertReturnCode(0))) {
			sessInfo.setState(SessionInfo.SESS_EST);
		}
		
		return result;
	}
	
	/**
	 * end session with CS
	 * @return return code
	 */
	public String session_end() {
		
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);
		
		// Ending is allowed only from SESS_EST. Before session_begin, or after a previous end,
		// this returns 40.
		if (sessInfo.getState() != SessionInfo.SESS_EST) 
			return OTPAgentReturnCode.ConvertReturnCode(40);
		try {
			
			// The shared packet is re-typed for the end request, and the session id is added when
			// one is known.
			accessRequest.setPacketType(-123);
			
			RadiusAttributeEx raEx = null;
			
			byte[] sessionId = sessInfo.getSessionId();
			
			if(sessionId != null && !"".equals(sessionId)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
				accessRequest.setAttribute(raEx);
			}
			
			
			String result = sessionWithServer(accessRequest,OTP_TYPE_AUTH);
			
			// Session fields are cleared whatever the server answered. The state becomes SESS_END
			// on success and SESS_UNKNOWN otherwise, and either state blocks further requests
			// until session_begin runs again.
			sessInfo.clear();
			if(result.equals(OTPAgentReturnCode.ConvertReturnCode(0)))
				sessInfo.setState(SessionInfo.SESS_END);
			else
				sessInfo.setState(SessionInfo.SESS_UNKNOWN);
			return result;
			
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		
		// Reached only when building the attribute throws InvalidParameterException.
		return OTPAgentReturnCode.ConvertReturnCode(63);
	}
	
	/**
	 * set  Username
	 * @param username Username
	 * @return return code
	 */
	public String session_set_username(String username) {
		
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
		
		// A null or empty user name is rejected with 10. The name is only stored here and is sent
		// with later requests.
		if (username == null || "".equals(username)) 
			return OTPAgentReturnCode.ConvertReturnCode(10);
		
		sessInfo.setUser(username);
		
		return OTPAgentReturnCode.ConvertReturnCode(0);
	}
	
	/**
	 * set pin
	 * @param pin pin
	 * @return return code
	 */
	public String session_set_pin(String pin) {
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);
			
		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
		
		// A null or empty PIN is rejected with 14. It is sent later by session_verify_ocra,
		// session_verify_otp and session_verify_pin.
		if (pin == null || "".equals(pin)) 
			return OTPAgentReturnCode.ConvertReturnCode(14);
			
		sessInfo.setPin(pin);
		return OTPAgentReturnCode.ConvertReturnCode(0);
	}
	
	/**
	 * set TokenSN
	 * @param tokenSn TokenSN
	 * @return return code
	 */
	public String session_set_tokensn(String tokenSn) {
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
			
		// A null or empty token serial is rejected with 35. Like the user name, it is only stored
		// at this point.
		if (tokenSn == null || "".equals(tokenSn)) 
			return OTPAgentReturnCode.ConvertReturnCode(35);
		
		sessInfo.setTokenSn(tokenSn);
			
		return OTPAgentReturnCode.ConvertReturnCode(0);
	}
	
	/**
	 * Get Challenge 
	 * @return return challenge code
	 */
	public Map session_qs_request() {
		// Each early return writes its code into the shared map and returns that same map.
		if (sessInfo == null) {
			mapQSRequest.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(37));
			return mapQSRequest;
		}

		if (sessInfo.getState() != SessionInfo.SESS_EST) {
			mapQSRequest.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(40));
			return mapQSRequest;
		}
		String user = sessInfo.getUser();
		String tokenSn = sessInfo.getTokenSn();
		String result = null;
		
		// At least one of user name or token serial is needed. Code 42 is returned only when both
		// are null or empty.
		if ((user == null || "".equals(user)) && (tokenSn == null || "".equals(tokenSn))){
			mapQSRequest.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(42));
			return mapQSRequest;
		}
		
		try {
			
			accessRequest.setPacketType(-114);
			
			RadiusAttributeEx raEx = null;
			
			// Each identifier is added only when it is non-empty. With only a token serial set,
			// for example, the packet carries no user-name attribute.
			if(user != null && !"".equals(user)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
				accessRequest.setAttribute(raEx);
			}
			if(tokenSn != null && !"".equals(tokenSn)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
				accessRequest.setAttribute(raEx);
			}

			byte[] sessionId = sessInfo.getSessionId();
			if(sessionId != null && !"".equals(sessionId)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
				accessRequest.setAttribute(raEx);
			}

			// The server's return code is stored under "ReturnCode". Any other entries in the map
			// come from setQSRequest.
			result = sessionWithServer(accessRequest,OTP_TYPE_AUTH);

			mapQSRequest.put("ReturnCode", result);
			
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		return mapQSRequest;
	}
	
	/**
	 * OCRA verify
	 * @param ocra OCRA
	 * @return return code
	 */
	public String session_verify_ocra(String ocra) {
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);

		String user = sessInfo.getUser();
		String tokenSn = sessInfo.getTokenSn();
		String pin = sessInfo.getPin();
		
		// A null or empty OCRA response returns 22 and no packet is sent.
		if (ocra != null && !"".equals(ocra)) {
			try {
				/* build request packet */
				accessRequest.setPacketType(-111);

				RadiusAttributeEx raEx = null;
				byte[] sessionId = sessInfo.getSessionId();
				if(sessionId != null && !"".equals(sessionId)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
					accessRequest.setAttribute(raEx);
				}
				
				if(user != null && !"".equals(user)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME,  user.getBytes());
					accessRequest.setAttribute(raEx);
				}

				if(tokenSn != null && !"".equals(tokenSn)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN,  tokenSn.getBytes());
					accessRequest.setAttribute(raEx);
				}

				// The PIN is included only if session_set_pin stored one.
				if(pin != null && !"".equals(pin)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PIN,  pin.getBytes());
					accessRequest.setAttribute(raEx);
				}

				if(ocra != null && !"".equals(ocra)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_OCRA_RESPONSE,  ocra.getBytes());
					accessRequest.setAttribute(raEx);
				}
				
				//send request packet
				return sessionWithServer(accessRequest,OTP_TYPE_AUTH);
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			}
			return OTPAgentReturnCode.ConvertReturnCode(63);
		}
		else {
			return OTPAgentReturnCode.ConvertReturnCode(22);
		}
	}
	
	/**
	 * Store Sign Data to Context
	 * @param signData Sign Data
	 * @return return code
	 */
	public String session_set_signdata(String signData){
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
		
		if (signData == null || "".equals(signData))
			return OTPAgentReturnCode.ConvertReturnCode(43);
		
		sessInfo.setSignData(signData);
		
		return OTPAgentReturnCode.ConvertReturnCode(0);
		
	}
	/**
	 * Sign and Verify
	 * @param challenge challenge code
	 * @param signData sign data, replaces the stored one when not empty
	 * @return return code
	 */
	public String session_sign(String challenge, String signData){
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
		String user = sessInfo.getUser();
		String tokenSn = sessInfo.getTokenSn();
		// The challenge is required. A null or empty one returns 22 before the packet is touched.
		if (challenge == null || "".equals(challenge)) return OTPAgentReturnCode.ConvertReturnCode(22);
		
		try {
			/*build request packet*/
			accessRequest.setPacketType(-120);
			RadiusAttributeEx raEx = null;
			byte[] sessionId = sessInfo.getSessionId();
			if(sessionId != null && !"".equals(sessionId)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
				accessRequest.setAttribute(raEx);
			}
			
			if(user != null && !"".equals(user)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
				accessRequest.setAttribute(raEx);
			}
			
			if(tokenSn != null && !"".equals(tokenSn)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
				accessRequest.setAttribute(raEx);
			}

			if(challenge != null && !"".equals(challenge)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_OCRA_SIGN, challenge.getBytes());
				accessRequest.setAttribute(raEx);
			}

			// A non-empty signData argument replaces the stored sign data. Otherwise the value
			// saved earlier by session_set_signdata is used.
			if(signData != null && !"".equals(signData)) {
				sessInfo.emptySignData();
				sessInfo.setSignData(signData);
			}
			// Depends on sign data being present at this point, either passed now or stored
			// earlier.
			raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SIGN_DATA, sessInfo.getSignData().getBytes());
			accessRequest.setAttribute(raEx);
			// The stored sign data is emptied once it has been copied into the packet, so the next
			// sign call needs it supplied again.
			sessInfo.emptySignData();
			
			//send request packet
			return sessionWithServer(accessRequest,OTP_TYPE_AUTH);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		return OTPAgentReturnCode.ConvertReturnCode(63);
	}
	
	/**
	 * Get OTP
	 * @param signData sign data
	 * @return result map with return code
	 */
	public Map session_get_response(String signData){
		if (sessInfo == null) {
			mapRSRsponse.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(37));
			return mapRSRsponse;
		}
		
		
		if (sessInfo.getState() != SessionInfo.SESS_EST) {
			mapRSRsponse.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(40));
			return mapRSRsponse;
		}
		
		String user = sessInfo.getUser();
		String tokenSn = sessInfo.getTokenSn();
		
		// Uses the same rule as session_qs_request: code 42 only when neither user name nor token
		// serial is set.
		if ((user == null || "".equals(user)) && (tokenSn == null || "".equals(tokenSn))){
			mapRSRsponse.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(42));
			return mapRSRsponse;
		}
		
		try {
			
			accessRequest.setPacketType(-117);
			
			RadiusAttributeEx raEx = null;
			
			byte[] sessionId = sessInfo.getSessionId();
			
			if(sessionId != null && !"".equals(sessionId)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
				accessRequest.setAttribute(raEx);
			}
			
			if(user != null && !"".equals(user)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
				accessRequest.setAttribute(raEx);
			}
			
			if(tokenSn != null && !"".equals(tokenSn)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
				accessRequest.setAttribute(raEx);
			}

			if(signData != null && !"".equals(signData)) {
				// The signData argument is sent in the OTP_CHALLENGE attribute, and only when it
				// is non-empty.
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_CHALLENGE, signData.getBytes());
				accessRequest.setAttribute(raEx);
			}

			String result = sessionWithServer(accessRequest,OTP_TYPE_AUTH);
			
			// The server code goes under "ReturnCode". Further entries come through setRSResponse.
			mapRSRsponse.put("ReturnCode", result);
				
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		
		return mapRSRsponse;
	}
	
	/**
	 * OTP verify
	 * @param otp otp
	 * @return return code
	 */
	public String session_verify_otp(String otp) {
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		// Accepts both SESS_EST and SESS_NEXTOTP, so this method also serves the second attempt
		// made through session_verify_next_otp.
		if (sessInfo.getState() != SessionInfo.SESS_EST && 
				sessInfo.getState() != SessionInfo.SESS_NEXTOTP) {
			return OTPAgentReturnCode.ConvertReturnCode(40);
		}
		
		String user = sessInfo.getUser();
		String tokenSn = sessInfo.getTokenSn();
		String pin = sessInfo.getPin();
		
		// A null or empty OTP returns 22 without sending anything.
		if (otp != null && !"".equals(otp)) {
			try {
				/* build request packet */
				accessRequest.setPacketType(-102);

				RadiusAttributeEx raEx = null;

				byte[] sessionId = sessInfo.getSessionId();
				if(sessionId != null && !"".equals(sessionId)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
					accessRequest.setAttribute(raEx);
				}
				
				if(user != null && !"".equals(user)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
					accessRequest.setAttribute(raEx);
				}

				if(tokenSn != null && !"".equals(tokenSn)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
					accessRequest.setAttribute(raEx);
				}

				if(pin != null && !"".equals(pin)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PIN, pin.getBytes());
					accessRequest.setAttribute(raEx);
				}


				if(otp != null && !"".equals(otp)) {
					// after a first failed attempt the OTP goes in a different attribute
					if(sessInfo.getState() == SessionInfo.SESS_NEXTOTP){
						raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_NEXT_OTP, otp.getBytes());
						accessRequest.setAttribute(raEx);
					}
					else {
						raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD, otp.getBytes());
						accessRequest.setAttribute(raEx);
					}
				}

				String result = sessionWithServer(accessRequest,OTP_TYPE_AUTH);

				// A trace of the states: in SESS_EST the server answers 13, and the state becomes
				// SESS_NEXTOTP. The next call then sends its OTP as OTP_NEXT_OTP, and on success
				// the state returns to SESS_EST. Any other result leaves the state as it was.
				if(result.equals(OTPAgentReturnCode.ConvertReturnCode(13)))
					sessInfo.setState(SessionInfo.SESS_NEXTOTP);
				else if(result.equals(OTPAgentReturnCode.ConvertReturnCode(0)))
					sessInfo.setState(SessionInfo.SESS_EST);
				
				return result;
			} catch (InvalidParameterException e) {
				e.printStackTrace();
				// Here the exception path returns 63 straight from the catch block.
				return OTPAgentReturnCode.ConvertReturnCode(63);
			}
		}
		else {
			return OTPAgentReturnCode.ConvertReturnCode(22);
		}
	}
	
	/**
	 * verify next OTP
	 * @param otp otp
	 * @return return code
	 */
	public String session_verify_next_otp(String otp) {
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		// Allowed only after session_verify_otp has moved the state to SESS_NEXTOTP. Otherwise
		// this returns 44, and then it delegates so the OTP goes out as OTP_NEXT_OTP.
		if (sessInfo.getState() != SessionInfo.SESS_NEXTOTP) return OTPAgentReturnCode.ConvertReturnCode(44);
		
		return session_verify_otp(otp);
		
	}
	
	/**
	 * GET Password info
	 * @return return code
	 */
	public Map session_get_passinfo() {
		
		if (sessInfo == null) {
			mapPassInfo.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(37));
			return mapPassInfo;
		}
		
		if (sessInfo.getState() != SessionInfo.SESS_EST) {
			mapPassInfo.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(40));
			return mapPassInfo;
		}
		
		String user = sessInfo.getUser();
		String tokenSn = sessInfo.getTokenSn();
		
		// A user name is required here and returns 10 when missing, while the token serial is
		// optional.
		if (user == null || "".equals(user)) {
			mapPassInfo.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(10));
			return mapPassInfo;
		}
		
		try {
			
			accessRequest.setPacketType(-108);
			
			RadiusAttributeEx raEx = null;
			
			byte[] sessionId = sessInfo.getSessionId();
			
			if(sessionId != null && !"".equals(sessionId)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
				accessRequest.setAttribute(raEx);
			}
			
			if(user != null && !"".equals(user)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
				accessRequest.setAttribute(raEx);
			}
			
			if(tokenSn != null && !"".equals(tokenSn)) {
				raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
				accessRequest.setAttribute(raEx);
			}

			// The server code is stored under "ReturnCode". The "PassInfo" entry is written
			// separately through setPassInfo.
			String result = sessionWithServer(accessRequest,OTP_TYPE_AUTH);
			
			mapPassInfo.put("ReturnCode", result);
			
		} catch (InvalidParameterException e) {
			e.printStackTrace();
			// On a packet-building failure the map carries 63 instead of a server result.
			mapPassInfo.put("ReturnCode", OTPAgentReturnCode.ConvertReturnCode(63));
			return mapPassInfo;
		}
		
		return mapPassInfo;
	}
	
	/**
	 * verify pin
	 * @param pin pin
	 * @return return code
	 */
	public String session_verify_pin(String pin) {
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
		
		String user = sessInfo.getUser();
		String tokenSn =sessInfo.getTokenSn();
		
		// A null or empty PIN returns 14, the same code session_set_pin uses for a missing PIN.
		if (pin != null && !"".equals(pin)) {
			try {
				/* build request packet */
				accessRequest.setPacketType(-105);

				RadiusAttributeEx raEx = null;

				
				byte[] sessionId = sessInfo.getSessionId();
				
				if(sessionId != null && !"".equals(sessionId)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
					accessRequest.setAttribute(raEx);
				}
				
				if(user != null && !"".equals(user)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
					accessRequest.setAttribute(raEx);
				}

				if(tokenSn != null && !"".equals(tokenSn)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
					accessRequest.setAttribute(raEx);
				}

				// The PIN passed to this call is sent, not the one stored by session_set_pin.
				if(pin != null && !"".equals(pin)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_PIN, pin.getBytes());
					accessRequest.setAttribute(raEx);
				}

				//send request packet
				return sessionWithServer(accessRequest,OTP_TYPE_AUTH);
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			}
			return OTPAgentReturnCode.ConvertReturnCode(63);
		}
		else {
			return OTPAgentReturnCode.ConvertReturnCode(14);
		}
	}
	
	/**
	 * sync OTP
	 * @param otpServer first OTP
	 * @param otpClient second OTP
	 * @return return code
	 */
	public String session_sync_otp(String otpServer, String otpClient){
		if (sessInfo == null) return OTPAgentReturnCode.ConvertReturnCode(37);

		if (sessInfo.getState() != SessionInfo.SESS_EST) return OTPAgentReturnCode.ConvertReturnCode(40);
		
		String user = sessInfo.getUser();
		String tokenSn =sessInfo.getTokenSn();
		
		// Both OTPs must be non-empty, otherwise 22 is returned. The first is sent as OTP_PASSWORD
		// and the second as OTP_NEXT_OTP, and the session state is not changed by the result.
		if (otpServer != null && !"".equals(otpServer) && otpClient != null && !"".equals(otpClient)) {
			try {
				/* build request packet */
				accessRequest.setPacketType(-99);
				
				RadiusAttributeEx raEx = null;
				
				byte[] sessionId = sessInfo.getSessionId();
				
				if(sessionId != null && !"".equals(sessionId)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_SESSION_ID, sessionId);
					accessRequest.setAttribute(raEx);
				}
				
				if(user != null && !"".equals(user)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_USER_NAME, user.getBytes());
					accessRequest.setAttribute(raEx);
				}
				
				if(tokenSn != null && !"".equals(tokenSn)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_TOKEN_SN, tokenSn.getBytes());
					accessRequest.setAttribute(raEx);
				}
				
				if(otpServer != null && !"".equals(otpServer)) {
				
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_PASSWORD, otpServer.getBytes());
					accessRequest.setAttribute(raEx);
				}

				if(otpClient != null && !"".equals(otpClient)) {
					raEx = new RadiusAttributeEx(RadiusAttributeValuesEx.OTP_NEXT_OTP, otpClient.getBytes());
					accessRequest.setAttribute(raEx);
				}

				//send request packet
				return sessionWithServer(accessRequest,OTP_TYPE_AUTH);
			} catch (InvalidParameterException e) {
				// Both the InvalidParameterException and the NumberFormatException handlers fall
				// through to return 63.
				e.printStackTrace();
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return OTPAgentReturnCode.ConvertReturnCode(63);
		}
		else {
			return OTPAgentReturnCode.ConvertReturnCode(22);
		}
	}

	@Override
	void setSessionId(byte[] sessionId) {
		// Overrides the parent's hook. It assumes sessInfo is non-null when called.
		sessInfo.setSessionId(sessionId);
	}

	@Override
	void setQSRequest(String key, Object value) {
		// Writes into the same map that session_qs_request returns, so the values appear to its
		// caller.
		mapQSRequest.put(key, value);
		
	}

	@Override
	void setRSResponse(String key, Object value) {
		// Writes into the map that session_get_response returns.
		mapRSRsponse.put(key, value);
		
	}

	@Override
	void setPassInfo(byte[] bytes) {
		// Needs an array of at least five bytes, or Java throws ArrayIndexOutOfBoundsException.
		// Example: {6,1,0,8,2} gives otp_len 6, otp_type 1, needpin 0, len 8 and type 2. Note that
		// needpin comes from index 2 and len from index 3.
		PassInfo passInfo = new PassInfo();
		passInfo.setOtp_len(bytes[0]);
		passInfo.setOtp_type(bytes[1]);
		passInfo.setLen(bytes[3]);
		passInfo.setNeedpin(bytes[2]);
		passInfo.setType(bytes[4]);
		// Replaces any PassInfo stored under the same key by an earlier call.
		mapPassInfo.put("PassInfo", passInfo);
		
	}
	
}
