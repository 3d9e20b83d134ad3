/*
 * Checks that ConvertReturnCode turns each listed success value into "0000" and every other listed
 * value into its decimal string. It also checks that getReturnCodeInfo gives each result a text
 * other than the one given for "99999".
 */
package ft.otp.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class OTPAgentReturnCodeTest {

	/**
	 * Text for a code taken to be undefined, used as the reference for "no text".
	 */
	private static final String UNKNOWN = OTPAgentReturnCode.getReturnCodeInfo("99999");

	@Test
	void acceptedCodesAreSuccess() {
		int[] accepted = { 0, 64, 192, 256, 320, 336, 352, 368, 384, 400, 512, 528, 544, 560, 576 };
		for (int n : accepted) {
			assertEquals("0000", OTPAgentReturnCode.ConvertReturnCode(n));
		}
		assertNotEquals(UNKNOWN, OTPAgentReturnCode.getReturnCodeInfo("0000"));
	}

	@Test
	void otherCodesAreTheirNumberWithAText() {
		int[] others = { 2, 5, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
				31, 33, 34, 35, 36, 37, 40, 42, 43, 44, 63, 128, 129, 337, 353, 592 };
		for (int n : others) {
			String str = OTPAgentReturnCode.ConvertReturnCode(n);
			assertEquals(String.valueOf(n), str);
			assertNotEquals(UNKNOWN, OTPAgentReturnCode.getReturnCodeInfo(str), str);
		}
	}
}
