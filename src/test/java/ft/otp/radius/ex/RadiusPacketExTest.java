/*
 * Round-trips packets through toBytes and fromBytes. A second attribute of type 2 replaces the
 * first. Codes 128 to 255 come back as the code minus 256, e.g. 200 as -56, since fromBytes passes
 * on the signed byte.
 */
package ft.otp.radius.ex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RadiusPacketExTest {

	@Test
	void oneAttributePerType() {
		RadiusPacketEx packet = new RadiusPacketEx(1);
		packet.setAttribute(new RadiusAttributeEx(2, "first".getBytes()));
		packet.setAttribute(new RadiusAttributeEx(2, "second".getBytes()));
		// toBytes builds a new array on each call, so both calls give the same length.
		RadiusPacketEx decoded = RadiusPacketEx.fromBytes(packet.toBytes(), packet.toBytes().length);
		assertEquals(1, decoded.getAttributes().size());
		assertArrayEquals("second".getBytes(), decoded.getAttribute(2).getValue());
		assertNull(decoded.getAttribute(3));
	}

	@Test
	void highCodesComeBackSigned() {
		for (int code = 128; code <= 255; code++) {
			byte[] data = new RadiusPacketEx(code).toBytes();
			assertEquals(code - 256, RadiusPacketEx.fromBytes(data, data.length).getPacketType());
		}
	}
}
