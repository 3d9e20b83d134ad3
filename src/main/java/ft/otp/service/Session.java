/*
 * Sends an OTP request packet to a RADIUS server over the auth or sync channel and turns the reply
 * into an agent return code string. sessionWithServer checks the server configuration, reuses the
 * RadiusClientEx held in sessInfo or creates one for server 0, sets ports for the chosen channel,
 * encrypts and sends, then fails over through the remaining configured servers until one replies.
 * processResponse dispatches on the reply's packet type, passes extracted attribute values to the
 * set methods and maps failure reasons through reason_to_result. The rc field is shared between
 * calls and is stored into sessInfo when first created.
 */
package ft.otp.service;

import ft.otp.agent.OTPAgentReturnCode;
import ft.otp.config.OTP_CSInfo;
import ft.otp.config.OTP_Config;
import ft.otp.entity.SessionInfo;
import ft.otp.radius.ex.RadiusAttributeEx;
import ft.otp.radius.ex.RadiusAttributeValuesEx;
import ft.otp.radius.ex.RadiusClientEx;
import ft.otp.radius.ex.RadiusPacketEx;
import ft.otp.radius.ex.exception.InvalidParameterException;
import ft.otp.radius.ex.exception.RadiusException;
import ft.otp.util.Convert;

public class Session {

	/**
	 * Channel selectors accepted by sessionWithServer; any other value is rejected with code 2
	 * before anything is sent.
	 */
	public static final int OTP_TYPE_AUTH = 1;

	public static final int OTP_TYPE_SYNC = 2;

	/**
	 * Indices into _user_state, chosen by processResponse from the user status attribute.
	 */
	private static final int OTP_USER_UNKNOWN_STAT = 0;
	private static final int OTP_USER_ACTIVE_STAT = 1;
	private static final int OTP_USER_INACTIVE_STAT = 2;
	private static final int OTP_USER_INVALID_STAT = 3;

	/**
	 * Indices into _token_state, chosen by processResponse from the token status attribute.
	 */
	private static final int OTP_TOKEN_UNKNOWN_STAT = 0;
	private static final int OTP_TOKEN_NORMAL_STAT = 1;
	private static final int OTP_TOKEN_LOCK_STAT = 2;
	private static final int OTP_TOKEN_LGLCK_STAT = 3;
	private static final int OTP_TOKEN_INVALID_STAT = 4;

	/**
	 * Status strings stored through setUserInfo, indexed by the user *_STAT constants, e.g.
	 * OTP_USER_INVALID_STAT 3 gives "255".
	 */
	private static final String[] _user_state = { "0", "1", "2", "255" };
	/**
	 * Indexed by the token *_STAT constants, e.g. OTP_TOKEN_INVALID_STAT 4 gives "255" and an
	 * unrecognised status gives "0".
	 */
	private static final String[] _token_state = { "0", "1", "2", "3", "255" };

	/**
	 * Must be set before sessionWithServer, otherwise every call returns code 19.
	 */
	protected OTP_CSInfo csinfo = null;
	/**
	 * Optional; when null the client is not cached here and rc keeps whatever the previous call
	 * left in it.
	 */
	protected SessionInfo sessInfo = null;
	protected RadiusClientEx rc = null;

//	自己加的属性的set方法
	void setRetry(String name, Object value){}
	/**
	 * processResponse reports reply values through these methods by name, e.g. "Qs" and
	 * "QsLength"; as written the bodies discard them, and a subclass in this package can override
	 * them to keep the values.
	 */
	void setQSRequest(String name, Object value){}
	void setRSResponse(String name, Object value){}
	void setUserInfo(String name, Object value){}
	void setTokenInfo(String name, Object value){}
	void setSessionId(byte[] value){}
	void setPassInfo(byte[] value){};

	/***************************************************************************
	 * 功能：与服务器进行会话
	 **************************************************************************/
	String sessionWithServer(RadiusPacketEx packet, int channel_type) {
		// 判断服务器配置信息是否存在
		if (this.csinfo == null)
			return OTPAgentReturnCode.ConvertReturnCode(19);
		// 判断服务器配置信息是否正确
		if (OTP_Config.otp_checkCSInfo(this.csinfo) == false)
			return OTPAgentReturnCode.ConvertReturnCode(19);

		// 判断待发送报文是否存在
		if (packet == null)
			return OTPAgentReturnCode.ConvertReturnCode(2);

		try {
			// 从会话信息中取出Radius客户端
			if (sessInfo != null)
				rc = sessInfo.getRadClient();
			// 如果Radius客户端为空，创建新的Radius客户端
			if (rc == null) {
				// A new client always starts on the first configured server with the shared
				// secret; storing it in sessInfo lets later calls on the same session reuse it.
				rc = new RadiusClientEx(this.csinfo.getServ(0), this.csinfo
						.getSecret());
				// 设置sessionInfo信息
				if (sessInfo != null)
					sessInfo.setRadClient(rc);
			}
			// 根据用户选择的通道来设置端口号
			switch (channel_type) {
			// Auth channel: requests go to the server's auth port, with its sync port as the
			// secondary.
			case OTP_TYPE_AUTH:
				rc.setAuthPort(this.csinfo.getServPort(0));
				rc.setSyncPort(this.csinfo.getSyncPort(0));
				break;
			case OTP_TYPE_SYNC:
				// Sync channel swaps the two, so authenticate sends to the sync port.
				rc.setAuthPort(this.csinfo.getSyncPort(0));
				rc.setSyncPort(this.csinfo.getServPort(0));
				break;
			default:
				return OTPAgentReturnCode.ConvertReturnCode(2);
			}

			// 开始发送报文
			packet = rc.encryptPacket(packet);
			// The packet is encrypted once and the same encrypted packet is resent to every
			// failover server.
			RadiusPacketEx repkg = rc.authenticate(packet);

			// 如果没有接收到相应，自动相应不同服务器，并更新RadiusClient
			int i = 1;
			// Failover starts at index 1 because server 0 was just tried; the loop's update step
			// sends to server i only after the body has switched host and ports to it. With three
			// servers, 0, 1 and 2 are each tried once, stopping at the first non-null reply; with
			// one server there is no retry.
			int serv_number = this.csinfo.getServSize();
			for (; (repkg == null) && (i < serv_number); i++, repkg = rc
					.authenticate(packet)) {

				rc.setHostname(this.csinfo.getServ(i));
				// 根据用户选择的通道来设置端口号
				switch (channel_type) {
				case OTP_TYPE_AUTH:
					rc.setAuthPort(this.csinfo.getServPort(i));
					rc.setSyncPort(this.csinfo.getSyncPort(i));
					break;
				case OTP_TYPE_SYNC:
					rc.setAuthPort(this.csinfo.getSyncPort(i));
					rc.setSyncPort(this.csinfo.getServPort(i));
					break;
				default:
					// Unreachable in practice, since an unknown channel already returned before
					// the first send.
					break;
				}
			}
			// 如果没有相应，返回
			if (repkg == null) {
				// Code 9 means no configured server answered.
				return OTPAgentReturnCode.ConvertReturnCode(9);
			} else {
				// 处理响应包
				return processResponse(repkg);
			}
		} catch (RadiusException e) {
			// Both exception kinds are only printed and fall through to code 63.
			e.printStackTrace();
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		return OTPAgentReturnCode.ConvertReturnCode(63);
	}

	/***************************************************************************
	 * 功能：处理响应包得结果
	 **************************************************************************/
	private String processResponse(RadiusPacketEx packet) {
		// 接收报文为空
		if (packet == null)
			return OTPAgentReturnCode.ConvertReturnCode(18);
		try {
			// 变量定义
			RadiusAttributeEx attr;
			String temp_str;

			// Cases either store reply attributes and return 0, map a server failure reason, or
			// map the type to a fixed code; several cases fall through into the next one when
			// their attribute is missing.
			switch (packet.getPacketType()) {
			case -116:
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_OCRA_RESPONSE);
				if (attr != null) {
					// The attribute bytes are turned into a hex string and then decoded back by
					// Convert.hexToString; the length is that of the decoded string.
					temp_str = Convert.hexToString(Convert
							.Bytes2HexString(attr.getValue()));
					setRSResponse("Rs", temp_str);
					setRSResponse("RsLength", temp_str.length());

					return OTPAgentReturnCode.ConvertReturnCode(0);
				}
				// 属性为空时继续按会话ID响应处理
			case -125:
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_SESSION_ID);
				if (attr != null) {
					setSessionId(attr.getValue());
					return OTPAgentReturnCode.ConvertReturnCode(0);
				}
				break;
			case -124:
			case -121:
			case -118:
			case -115:
			case -112:
			case -109:
			case -106:
			case -103:
			case -100:
			case -97:
			case 3:
			case 6:
			case 9:
			case 12:
			case 15:
			case 18:
			case 21:
			case 24:
			case 27:
			case 30:
			case 33:
			case 36:
			case 39:
			case 42:
			case 45:
				// 根据原因码属性转换返回码
				return OTPAgentReturnCode.ConvertReturnCode( reason_to_result(Convert
						.bytesToInt(packet.getAttribute(RadiusAttributeValuesEx.OTP_FAILED_REASON)
								.getValue())));
			// Breaks to the trailing return, so this type yields code 0.
			case -122:
				break;
			case -113:
				// Without a challenge attribute this falls into case -119, so the result is still
				// 0.
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_CHALLENGE);
				if (attr != null) {
					temp_str = Convert.hexToString(Convert
							.Bytes2HexString(attr.getValue()));

					setQSRequest("Qs", temp_str);
					setQSRequest("QsLength", temp_str.length());
					return OTPAgentReturnCode.ConvertReturnCode(0);
				}
			case -119:
				return OTPAgentReturnCode.ConvertReturnCode(0);
			case -110:
				return OTPAgentReturnCode.ConvertReturnCode(0);
			case -107:
				// A missing pass info attribute falls into case -104, which also returns 0.
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_PASS_INFO);
				if (attr != null) {
					setPassInfo(attr.getValue());
					return OTPAgentReturnCode.ConvertReturnCode(0);
				}
			case -104:
				return OTPAgentReturnCode.ConvertReturnCode(0);
			case -101:
				return OTPAgentReturnCode.ConvertReturnCode(0);
			case -98:
				return OTPAgentReturnCode.ConvertReturnCode(0);
			case 2:
				return OTPAgentReturnCode.ConvertReturnCode(64);
			case 5:
				return OTPAgentReturnCode.ConvertReturnCode(256);
			case 8:
				return OTPAgentReturnCode.ConvertReturnCode(192);
			case 11:
				// PIN status: not set gives 128, set gives 129, any other value gives 18.
				switch (Convert.bytesToInt(packet.getAttribute(RadiusAttributeValuesEx.OTP_PIN_STATUS).getValue())) {
				case RadiusAttributeValuesEx.OTP_PIN_STAT_NOT:
					return OTPAgentReturnCode.ConvertReturnCode(128);
				case RadiusAttributeValuesEx.OTP_PIN_STAT_SET:
					return OTPAgentReturnCode.ConvertReturnCode(129);
				default:
					return OTPAgentReturnCode.ConvertReturnCode(18);
				}
			case 14:
			{
				// The retry count is optional; 320 is returned whether or not it is present.
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_AUTH_RETRY);
				if( attr != null )
				{
					setRetry("Retry", Convert.bytesToInt(attr.getValue()));
				}
				return OTPAgentReturnCode.ConvertReturnCode(320);
			}
			case 23:
				// The serial number is optional, but code 368 needs the status attribute; without
				// it control falls into case 17 and returns 336.
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_TOKEN_SN);
				if (attr != null)
					setTokenInfo("tokenSN", Convert.hexToString(Convert
							.Bytes2HexString(attr.getValue())));

				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_TOKEN_STATUS);
				if (attr != null) {
					switch (Convert.bytesToInt(attr.getValue())) {
					case RadiusAttributeValuesEx.OTP_TOKEN_NORMAL:
						setTokenInfo("tokenStatu", _token_state[OTP_TOKEN_NORMAL_STAT]);
						break;
					case RadiusAttributeValuesEx.OTP_TOKEN_LOCK:
						setTokenInfo("tokenStatu", _token_state[OTP_TOKEN_LOCK_STAT]);
						break;
					case RadiusAttributeValuesEx.OTP_TOKEN_LGLCK:
						setTokenInfo("tokenStatu", _token_state[OTP_TOKEN_LGLCK_STAT]);
						break;
					case RadiusAttributeValuesEx.OTP_TOKEN_INVALID:
						setTokenInfo("tokenStatu", _token_state[OTP_TOKEN_INVALID_STAT]);
						break;
					default:
						setTokenInfo("tokenStatu", _token_state[OTP_TOKEN_UNKNOWN_STAT]);
						break;
					}
					return OTPAgentReturnCode.ConvertReturnCode(368);
				}
			case 17:
				return OTPAgentReturnCode.ConvertReturnCode(336);
			case 20:
				return OTPAgentReturnCode.ConvertReturnCode(352);
			case 26:
				return OTPAgentReturnCode.ConvertReturnCode(384);
			case 29:
				return OTPAgentReturnCode.ConvertReturnCode(400);
			case 32:
				return OTPAgentReturnCode.ConvertReturnCode(512);
			case 35:
				return OTPAgentReturnCode.ConvertReturnCode(528);
			case 38:
				// Without a user status attribute control falls into case 41 and returns 560.
				attr = packet.getAttribute(RadiusAttributeValuesEx.OTP_USER_STATUS);
				if (attr != null) {
					switch (Convert.bytesToInt(attr.getValue())) {
					case RadiusAttributeValuesEx.OTP_USER_ACTIVE:
						setUserInfo("userStatu", _user_state[OTP_USER_ACTIVE_STAT]);
						break;
					case RadiusAttributeValuesEx.OTP_USER_INACTIVE:
						setUserInfo("userStatu", _user_state[OTP_USER_INACTIVE_STAT]);
						break;
					case RadiusAttributeValuesEx.OTP_USER_INVALID:
						setUserInfo("userStatu", _user_state[OTP_USER_INVALID_STAT]);
						break;
					default:
						setUserInfo("userStatu", _user_state[OTP_USER_UNKNOWN_STAT]);
						break;
					}
					return OTPAgentReturnCode.ConvertReturnCode(544);
				}
			case 41:
				return OTPAgentReturnCode.ConvertReturnCode(560);
			case 44:
				return OTPAgentReturnCode.ConvertReturnCode(576);
			// Any unlisted packet type is treated like a bad reply, code 18.
			default:
				return OTPAgentReturnCode.ConvertReturnCode(18);
			}
			// Reached only by a break: type -122, or type -125 or -116 when the session ID
			// attribute is absent.
			return OTPAgentReturnCode.ConvertReturnCode(0);

		} catch (RadiusException e) {
			e.printStackTrace();

		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		
		// Exceptions while reading attributes end here with code 18.
		return OTPAgentReturnCode.ConvertReturnCode(18);
	}

	/**
	 * Maps the server's failure reason attribute to the numeric code passed to ConvertReturnCode;
	 * OTP_FAILED_NO_ERR maps to 0, so a failure type carrying that reason still reports success.
	 */
	private int reason_to_result(int reason) {
		switch (reason) {
		case RadiusAttributeValuesEx.OTP_FAILED_NO_ERR:
			return 0;
		case RadiusAttributeValuesEx.OTP_FAILED_NEED_SYNC:
			return 13;
		case RadiusAttributeValuesEx.OTP_FAILED_PIN_NOT_INIT:
			return 33;
		case RadiusAttributeValuesEx.OTP_FAILED_PIN_INVALID:
			return 14;
		case RadiusAttributeValuesEx.OTP_FAILED_USER_INFO_INVALID:
			return 29;
		case RadiusAttributeValuesEx.OTP_FAILED_GET_USER_TOKEN:
			return 28;
		case RadiusAttributeValuesEx.OTP_FAILED_SET_USER_AUTH_NUM:
			return 15;
		case RadiusAttributeValuesEx.OTP_FAILED_SHAREKEY_INVALID:
			return 16;
		case RadiusAttributeValuesEx.OTP_FAILED_USER_TOKEN_LOCKED:
			return 20;
		case RadiusAttributeValuesEx.OTP_FAILED_OTP_INVALID:
			return 22;
		case RadiusAttributeValuesEx.OTP_FAILED_USER_LOGIN_LOCKED:
			return 23;
		case RadiusAttributeValuesEx.OTP_FAILED_TOKEN_INFO_INVALID:
			return 24;
		case RadiusAttributeValuesEx.OTP_FAILED_USER_NOT_EXIST:
			return 27;
		case RadiusAttributeValuesEx.OTP_FAILED_PIN_EMPTY:
			return 31;
		case RadiusAttributeValuesEx.OTP_FAILED_USER_INACTIVE:
			return 36;
		case RadiusAttributeValuesEx.OTP_FAILED_SET_USER_PIN:
			return 17;
		case RadiusAttributeValuesEx.OTP_FAILED_USER_TOKEN_BINDED:
			return 25;
		case RadiusAttributeValuesEx.OTP_FAILED_SET_USER_TOKEN:
			return 26;
		case RadiusAttributeValuesEx.OTP_FAILED_TOKEN_BIND_EXCEED:
			return 337;
		case RadiusAttributeValuesEx.OTP_FAILED_OL_COUNT_INVALID:
			return 353;
		case RadiusAttributeValuesEx.OTP_FAILED_DBCORE_ERR:
			return 34;
		case RadiusAttributeValuesEx.OTP_FAILED_SECRET_INVALID:
			return 12;
		case RadiusAttributeValuesEx.OTP_FAILED_TOKENSN_INVALID:
			return 35;
		case RadiusAttributeValuesEx.OTP_FAILED_REQ_INVALID:
			return 5;
		case RadiusAttributeValuesEx.OTP_FAILED_UNKNOWN_ERR:
			return 63;
		// Unrecognised reasons share code 18 with malformed replies.
		default:
			return 18;
		}
	}
}
