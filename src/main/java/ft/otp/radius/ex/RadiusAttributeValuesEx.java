package ft.otp.radius.ex;

public class RadiusAttributeValuesEx {
/**
 * Type 处理以opt开头
 */
	// Common Attributes
	public static final int OTP_USER_NAME = 1; // User name
	public static final int OTP_USER_PASSWORD = 2; // user password and OCRA
													// response
	public static final int OTP_PASSWORD = 2; // password
	public static final int OTP_OCRA_RESPONSE = 2;
	public static final int OTP_OCRA_SIGN = 2;
	public static final int OTP_USER_PIN = 3; // user PIN
	public static final int OTP_USER_ADDR = 4; // 用户
	public static final int OTP_USER_PORT = 5;
	public static final int OTP_SRC_ADDR = 6;
	public static final int OTP_SRC_PORT = 7;
	public static final int OTP_PROXY_ADDR = 8;
	public static final int OTP_PROXY_PORT = 9;
	public static final int OTP_MSG_DIGEST = 10; // digest
	public static final int OTP_SERVICE_REQ = 11;

	// Authentication Attributes
	public static final int OTP_FAILED_REASON = 12; // OTP认证错误原因
	public static final int OTP_PIN_STATUS = 13; // 中心口令设置状态
	public static final int OTP_AUTH_RETRY = 14; // OTP认证错误次数
	public static final int OTP_LOGIN_LOCK_TIMESTAMP = 15; // OTP认证锁定时间
	public static final int OTP_TOKEN_SN = 16; // 令牌SN
	public static final int OTP_OFFLINE_CNT = 17; // OTP 应急离线认证
	public static final int OTP_OFFLINE_PASSWORD = 18; // OTP 应急离线认证
	public static final int OTP_TOKEN_STATUS = 19; // 令牌状态
	public static final int OTP_USER_STATUS = 20; // 用户状态
	public static final int OTP_SESSION_ID = 21;
	public static final int OTP_CHALLENGE = 22;
	public static final int OTP_SIGN_DATA = 22;
	public static final int OTP_PASS_INFO = 23;
	public static final int OTP_NEXT_OTP = 24;

	// -------------Attributes Types-------------
	public static final int OTP_TYPE_STRING = 0;
	public static final int OTP_TYPE_INTEGER = 1;
	public static final int OTP_TYPE_IPADDR = 2;
	public static final int OTP_TYPE_TIME = 3;
	public static final int OTP_TYPE_BINARY = 4;
	public static final int OTP_TYPE_OCTETS = 5;
	public static final int OTP_TYPE_IFID = 6;
	public static final int OTP_TYPE_IPV6ADDR = 7;
	public static final int OTP_TYPE_IPV6PREFIX = 8;

	// ----------OTP_SERVICE_REQ------------------
	public static final int OTP_SERVICE_TELNET = 0;
	public static final int OTP_SERVICE_RLOGIN = 1;
	public static final int OTP_SERVICE_WEB = 2;
	public static final int OTP_SERVICE_VPN = 3;
	public static final int OTP_SERVICE_UNKNOWN = 0xff;

	// ----------OTP_FAILED_REASON------------------
	public static final int OTP_FAILED_NO_ERR = 0x00; // 无错误
	public static final int OTP_FAILED_NEED_SYNC = 0x01; // OTP 需要同步
	public static final int OTP_FAILED_PIN_NOT_INIT = 0x02; // 口令未初始化
	public static final int OTP_FAILED_PIN_INVALID = 0x03; // 中心口令无效
	public static final int OTP_FAILED_USER_INFO_INVALID = 0x04; // 用户信息无效
	public static final int OTP_FAILED_GET_USER_TOKEN = 0x05; // 获取用户令牌错误
	public static final int OTP_FAILED_SET_USER_AUTH_NUM = 0x06; // 设置用户认证次数错误
	public static final int OTP_FAILED_SHAREKEY_INVALID = 0x07; // 因子无效
	public static final int OTP_FAILED_USER_TOKEN_LOCKED = 0x08; // 令牌被锁定
	public static final int OTP_FAILED_OTP_INVALID = 0x09; // OTP无效
	public static final int OTP_FAILED_USER_LOGIN_LOCKED = 0x0a; // OTP登陆锁定
	public static final int OTP_FAILED_TOKEN_INFO_INVALID = 0x0b; // 令牌信息无效
	public static final int OTP_FAILED_USER_NOT_EXIST = 0x0c; // 用户名不存在
	public static final int OTP_FAILED_PIN_EMPTY = 0x0d; // PIN code empty
	public static final int OTP_FAILED_USER_INACTIVE = 0x0e; // user inactive

	public static final int OTP_FAILED_SET_USER_PIN = 0x21; // 设置用户口令错误
	public static final int OTP_FAILED_USER_TOKEN_BINDED = 0x31; // 令牌已经被使用
	public static final int OTP_FAILED_SET_USER_TOKEN = 0x32; // 设置用户令牌错误
	public static final int OTP_FAILED_TOKEN_BIND_EXCEED = 0x33; // 令牌分配的用户超过最大限制
	public static final int OTP_FAILED_OL_COUNT_INVALID = 0x39; // 应急离线认证池无效

	public static final int OTP_FAILED_DBCORE_ERR = 0x41; // dbcore错误

	// Secret Channel Fails
	public static final int OTP_FAILED_SECRET_INVALID = 0x51; // Not exist or
																// invalid
																// Secret
	public static final int OTP_FAILED_TOKENSN_INVALID = 0x52; // Not exist or
																// invalid Token
																// SN
	public static final int OTP_FAILED_SESS_EXIST = 0x53; // Secret channel
															// session exist
	public static final int OTP_FAILED_SESS_NOTEXIST = 0x54; // Secret channel
																// session not
																// exist
	public static final int OTP_FAILED_SESS_ADD = 0x55; // Fails to add secret
														// channel session
	public static final int OTP_FAILED_SESS_USED = 0x56; // Session Id is used
															// or not valid
	public static final int OTP_FAILED_SESSID_INVALID = 0x57; // Session Id is
																// invalid
	public static final int OTP_FAILED_SESS_WAIT = 0x58; // Session is in
															// pending

	public static final int OTP_FAILED_REQ_INVALID = 0x100; // Not exist(init)
															// or invalid
															// Challenge
	public static final int OTP_FAILED_UNKNOWN_ERR = 0x200; // 未知错误

	// -------------OTP_PIN_STATUS---------------
	public static final int OTP_PIN_STAT_NOT = 0;
	public static final int OTP_PIN_STAT_SET = 1;

	// ------------OTP_TOKEN_STATUS---------------
	public static final int OTP_TOKEN_NORMAL = 0; // Normal status
	public static final int OTP_TOKEN_LOCK = 1; // Lock status
	public static final int OTP_TOKEN_LGLCK = 2; // Long time lock status
	public static final int OTP_TOKEN_INVALID = 0xff; // Token invalid

	// -------------OTP_USER_STATUS---------------
	public static final int OTP_USER_ACTIVE = 0;
	public static final int OTP_USER_INACTIVE = 1;
	public static final int OTP_USER_INVALID = 0xff;
}
