/*
 * Runs OCRAAgent's session calls against an OTPServer started afresh for each test, so token
 * 1000000001 of user "test" starts at counter 0 with no failures. start() writes key.acf in a
 * temporary folder and initialises the agent. begin() opens a session for "test", and setPin()
 * gives "test" the PIN 1234 through an OTPAgent reading the same file. "0000" means success.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ft.otp.agent.OCRAAgent;
import ft.otp.agent.OTPAgent;
import ft.otp.entity.PassInfo;

/** OCRAAgent's jobs against the stand-in server; OCRA values of RFC 6287, suite OCRA-1:HOTP-SHA1-6:QN08 */
class OCRAAgentTest {

	@TempDir
	Path dir;
	String strAcf;
	OCRAAgent agent = new OCRAAgent();

	@BeforeEach
	void start() throws Exception {
		strAcf = dir.resolve("key.acf").toString();
		// The server writes its new ports into key.acf, so confInit has to come after it.
		new OTPServer(strAcf);
		assertEquals("0000", agent.confInit(strAcf));
		assertEquals("0000", agent.sessionInit());
	}

	private void begin() {
		assertEquals("0000", agent.sessionBegin());
		assertEquals("0000", agent.sessionSetUserName("test"));
	}

	private void setPin() {
		OTPAgent otpAgent = new OTPAgent();
		otpAgent.setConfig(strAcf);
		assertEquals("0000", otpAgent.setPin("test", "1234", ""));
	}

	@Test
	void conf() {
		agent.confUnInit();
		agent.sessionUnInit();
		// With both uninitialised, sessionInit gives 592, and a file that does not exist gives 19.
		assertEquals("592", agent.sessionInit());
		assertEquals("19", agent.confInit(dir.resolve("missing.acf").toString()));
	}

	@Test
	void notTheClientOfTheConfiguration() throws Exception {
		OTPServer.writeAcf(strAcf, "nohost", "secret", 1, 2);
		assertEquals("19", agent.confInit(strAcf));
	}

	@Test
	void session() {
		assertEquals("40", agent.sessionSetUserName("test"));
		assertEquals("0000", agent.sessionBegin());
		assertEquals("10", agent.sessionSetUserName(""));
		assertEquals("0000", agent.sessionSetUserName("test"));
		assertEquals("0000", agent.sessionSetPin("1234"));
		assertEquals("0000", agent.sessionSetTokenSN("1000000001"));
		assertEquals("0000", agent.sessionEnd());
		assertEquals("40", agent.sessionEnd());
		agent.sessionUnInit();
		assertEquals("37", agent.sessionBegin());
	}

	@Test
	void challengeResponse() {
		begin();
		assertEquals("5", agent.sessionAuth("123456"));
		Map map = agent.sessionReqQS();
		assertEquals("0000", map.get("ReturnCode"));
		String strQs = (String) map.get("Qs");
		assertTrue(strQs.matches("[0-9]{8}"), strQs);
		// 000000 becomes 000001 when 000000 would be right, so this answer is always wrong.
		assertEquals("22", agent.sessionAuth(OTPServer.ocra(strQs).equals("000000") ? "000001" : "000000"));
		assertEquals("0000", agent.sessionAuth(OTPServer.ocra(strQs)));
	}

	@Test
	void sign() {
		begin();
		assertEquals("0000", agent.sessionSetSignData("11111111"));
		// 243178 answers 11111111, the sign data just set; once 22222222 is passed as well, the
		// same answer fails.
		assertEquals("0000", agent.sessionSign("243178", null));
		assertEquals("22", agent.sessionSign("243178", "22222222"));
		assertEquals("0000", agent.sessionSetSignData("11111111"));
		assertEquals("0000", agent.sessionSign(OTPServer.ocra("22222222"), "22222222"));
	}

	@Test
	void clientVerifiesServer() {
		begin();
		Map map = agent.sessionCVS("00000000");
		assertEquals("0000", map.get("ReturnCode"));
		assertEquals("237653", map.get("Rs"));
	}

	@Test
	void otp() {
		begin();
		// The counter starts at 0. Asking for a next OTP before any code gives 44. 755224 (counter
		// 0) leaves the counter at 1. 338314 (counter 4) is 3 ahead, past the accepted window, so
		// it gives 13. 254676 (counter 5) then completes the sync, leaving the counter at 6.
		assertEquals("44", agent.sessionVerifyNextOTP("287082"));
		assertEquals("0000", agent.sessionVerifyOTP("755224"));
		assertEquals("13", agent.sessionVerifyOTP("338314"));
		assertEquals("0000", agent.sessionVerifyNextOTP("254676"));
		assertEquals("0000", agent.sessionEnd());
		begin();
		// 162583 and 399871 are counters 7 and 8, so 520489 (counter 9) follows them.
		assertEquals("0000", agent.sessionSyncOTP("162583", "399871"));
		assertEquals("0000", agent.sessionVerifyOTP("520489"));
	}

	@Test
	void pin() {
		setPin();
		begin();
		assertEquals("31", agent.sessionVerifyOTP("755224"));
		assertEquals("14", agent.sessionVerifyPin("4321"));
		assertEquals("0000", agent.sessionVerifyPin("1234"));
		assertEquals("0000", agent.sessionSetPin("1234"));
		assertEquals("0000", agent.sessionVerifyOTP("755224"));
		// In the new session an OTP alone gets 31 again, as it did before sessionSetPin.
		begin();
		assertEquals("31", agent.sessionVerifyOTP("287082"));
	}

	@Test
	void passInfo() {
		setPin();
		begin();
		Map map = agent.sessionGetPassInfo();
		assertEquals("0000", map.get("ReturnCode"));
		PassInfo info = (PassInfo) map.get("PassInfo");
		// The PIN 1234 gives needpin 1 and length 4.
		assertEquals(6, info.getOtp_len());
		assertEquals(1, info.getNeedpin());
		assertEquals(4, info.getLen());
	}
}
