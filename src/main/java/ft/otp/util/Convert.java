package ft.otp.util;

import ft.otp.util.encoders.Hex;

public class Convert {

	/**
	 * bytes to hex text
	 * @param data bytes
	 * @return two hex digits a byte
	 */
	public static String Bytes2HexString(byte[] data) {
		StringBuffer strHex = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			strHex.append(String.format("%02X", data[i] & 0xff));
		}
		return strHex.toString();
	}

	/**
	 * hex text to text
	 * @param strHex two hex digits a char
	 * @return text of chars 0-255
	 */
	public static String hexToString(String strHex) {
		byte[] data = Hex.decode(strHex);
		StringBuffer str = new StringBuffer(data.length);
		for (int i = 0; i < data.length; i++) {
			str.append((char) (data[i] & 0xff));
		}
		return str.toString();
	}

	/**
	 * text to hex text
	 * @param str text of chars 0-255
	 * @return two hex digits a char
	 */
	public static String stringToHex(String str) {
		byte[] data = new byte[str.length()];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) str.charAt(i);
		}
		return Bytes2HexString(data);
	}

	/**
	 * big-endian bytes to int
	 * @param data 1 to 4 bytes
	 * @return the value
	 */
	public static int bytesToInt(byte[] data) {
		int n = 0;
		for (int i = 0; i < data.length; i++) {
			n = (n << 8) | (data[i] & 0xff);
		}
		return n;
	}
}
