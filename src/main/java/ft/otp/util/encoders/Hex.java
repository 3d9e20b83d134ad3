package ft.otp.util.encoders;

public class Hex {

	/**
	 * decode hex text to bytes
	 * @param strHex two hex digits a byte
	 * @return the bytes
	 */
	public static byte[] decode(String strHex) {
		byte[] data = new byte[strHex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
