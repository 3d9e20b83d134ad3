/*
 * Calls each OTPAgent method against a fresh OTPServer, so both tokens start at counter 0 with no
 * failures. The RFC 4226 codes 755224, 287082, 359152, 969429, 338314 and 254676 are counters 0 to
 * 5. Results are return-code strings, with "0000" for success.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ft.otp.agent.OTPAgent;

/** OTPAgent's jobs against the stand-in server; the codes are RFC 4226's HOTP values, counters 0 to 9 */
class OTPAgentTest {

	@TempDir
	Path dir;
	OTPServer server;
	OTPAgent agent = new OTPAgent();

	@BeforeEach
	void start() throws Exception {
		server = new OTPServer(dir.resolve("key.acf").toString());
		agent.setConfig(dir.resolve("key.acf").toString());
	}

	@Test
	void auth() {
		assertEquals("0000", agent.auth("test", "755224"));
		// 755224 moved the counter to 1, so replaying it gives 22. 338314 (counter 4) is 3 ahead
		// of 1, past the three accepted, so it gives 13.
		assertEquals("22", agent.auth("test", "755224"));
		assertEquals("13", agent.auth("test", "338314"));
	}

	@Test
	void tokenAuth() {
		assertEquals("0000", agent.tokenAuth("1000000002", "755224"));
	}

	@Test
	void sync() {
		assertEquals("0000", agent.sync("test", "969429", "338314"));
		assertEquals("0000", agent.auth("test", "254676"));
		// Counters 3 and 4 move token 1000000001 to 5. Token 1000000002 keeps its own counter:
		// 287082 and 359152 (1 and 2) take it to 3, after which the codes for 0 and 1 are behind
		// it.
		assertEquals("0000", agent.tokenSync("1000000002", "287082", "359152"));
		assertEquals("22", agent.tokenSync("1000000002", "755224", "287082"));
	}

	@Test
	void retryCount() {
		assertEquals("22", agent.auth("test", "000000"));
		Map map = agent.getRetryCount("test");
		assertEquals("0000", map.get("ReturnCode"));
		assertEquals(1, map.get("Retry"));
	}

	@Test
	void setPin() {
		assertEquals("0000", agent.setPin("1000000001", "1234", "first PIN"));
		assertEquals("31", agent.auth("test", "755224"));
		// The PIN goes in front of the OTP: leaving it out gives 31 and a wrong one gives 14.
		// 287082 (counter 1) is still within reach of counter 0.
		assertEquals("14", agent.auth("test", "0000755224"));
		assertEquals("0000", agent.auth("test", "1234287082"));
		assertEquals("14", agent.setPin("1000000001", "5678", "0000"));
		assertEquals("0000", agent.setPin("1000000001", "5678", "1234"));
		// The old PIN must match before it can be changed; 359152 is counter 2, the next after
		// 287082.
		assertEquals("0000", agent.auth("test", "5678359152"));
	}

	@Test
	void bind() {
		assertEquals("0000", agent.bind("test", "1000000002", "x"));
		assertEquals("27", agent.bind("nobody", "1000000002", "x"));
		assertEquals("35", agent.bind("test", "9999999999", "x"));
	}

	@Test
	void unbind() {
		assertEquals("0000", agent.unbindToken("1000000001", "test", null));
		// With its only token unbound, "test" gets the same 35 as an unknown serial does in bind.
		assertEquals("35", agent.auth("test", "755224"));
	}

	@Test
	void userInfo() {
		assertEquals("0000", agent.queryUserInfo("test", null));
		assertEquals("1", agent.getUserInfo().get("userStatu"));
	}

	@Test
	void unknownUserIsRefused() {
		assertEquals("27", agent.queryUserInfo("nobody", null));
		assertEquals("27", agent.inactiveUser("nobody", null));
	}

	@Test
	void tokenInfo() {
		assertEquals("0000", agent.queryTokenInfo("1000000001", "test", null));
		assertEquals("1000000001", agent.getTokenInfo().get("tokenSN"));
		assertEquals("1", agent.getTokenInfo().get("tokenStatu"));
	}

	@Test
	void lostAndFound() {
		assertEquals("0000", agent.dropRegist("1000000001", "test", null));
		// A lost token gives 24. The failed try leaves the counter at 0, so 755224 still works
		// once the token is found.
		assertEquals("24", agent.auth("test", "755224"));
		assertEquals("0000", agent.undropRegist("1000000001", "test", null));
		assertEquals("0000", agent.auth("test", "755224"));
	}

	@Test
	void lockAndUnlock() {
		for (int i = 0; i < 5; i++) {
			agent.auth("test", "000000");
		}
		// The fifth failure in a row locks the token, so even the right code gives 23 until
		// unlockToken.
		assertEquals("23", agent.auth("test", "755224"));
		assertEquals("0000", agent.unlockToken("1000000001", "test", null));
		assertEquals("0000", agent.auth("test", "755224"));
	}

	@Test
	void inactiveAndActive() {
		assertEquals("0000", agent.inactiveUser("test", null));
		assertEquals("36", agent.auth("test", "755224"));
		assertEquals("0000", agent.activeUser("test", null));
		assertEquals("0000", agent.auth("test", "755224"));
	}

	@Test
	void enableToken() {
		assertEquals("0000", agent.enableToken("1000000001", "test", null));
	}

	@Test
	void errMsg() {
		assertEquals("OTP is empty or wrong", agent.getErrMsg(agent.auth("test", "000000")));
	}

	@Test
	void failOverToTheNextServer() throws Exception {
		// This socket is bound but never read, so requests to its port get no answer.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			int port = silent.getLocalPort();
			// Two nodes are listed, the silent one first, and the request still gets through on
			// the real server's ports.
			OTPServer.writeAcf(dir.resolve("two.acf").toString(), "127.0.0.1", server.strSecret, port, port,
					server.authSocket.getLocalPort(), server.syncSocket.getLocalPort());
			agent.setConfig(dir.resolve("two.acf").toString());
			assertEquals("0000", agent.auth("test", "755224"));

			OTPServer.writeAcf(dir.resolve("one.acf").toString(), "127.0.0.1", server.strSecret, port, port);
			agent = new OTPAgent();
			agent.setConfig(dir.resolve("one.acf").toString());
			// With only the silent node, auth gives 9. 287082 is used because 755224 was spent
			// above.
			assertEquals("9", agent.auth("test", "287082"));
		}
	}

	@Test
	void answerSignedWithAnotherSecretIsRefused() throws Exception {
		// OTPServer signs its answers with its own secret, not "another", so the answer fails the
		// agent's check and 63 comes back.
		OTPServer.writeAcf(dir.resolve("other.acf").toString(), "127.0.0.1", "another", server.authSocket.getLocalPort(),
				server.syncSocket.getLocalPort());
		agent.setConfig(dir.resolve("other.acf").toString());
		assertEquals("63", agent.auth("test", "755224"));
	}
}
