/*
 * Feeds typed lines to demo.c100c200c400Test and checks what it prints. The OTPServer writes its
 * configuration to the fixed ACF path that the demo reads, and the file is deleted after all
 * tests.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** demo.java's OTP login, typed on standard input, against the stand-in server */
class demoTest {

	private static final String ACF = "C:\\test\\key.acf";

	private static String run(String strInput) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(strInput.getBytes()));
			System.setOut(new PrintStream(printed));
			demo.c100c200c400Test();
		} finally {
			// Restoring in finally keeps a failing demo from leaving the streams redirected.
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void otpLogin() throws Exception {
		new OTPServer(ACF);
		assertTrue(run("755224\n").contains("Authentication OK!"));
		String str = run("000000\n");
		assertTrue(str.contains("Authentication retry count: 1"), str);
		assertTrue(str.contains("otp_agent_auth () failed with 22"), str);
		// Server state carries over between runs, so the counter is 1 here. 338314 (counter 4)
		// therefore asks for sync, and the next two lines, counters 4 and 5, perform it.
		str = run("338314\n338314\n254676\n");
		assertTrue(str.contains("The user's token need synchronization"), str);
		assertTrue(str.contains("Synchronization OK!"), str);
	}

	@AfterAll
	static void removeAcf() {
		new File(ACF).delete();
	}
}
