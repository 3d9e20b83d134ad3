package ft.otp.radius.ex;

import ft.otp.radius.ex.exception.InvalidParameterException;

/**
 * Radius attribute: type (1 byte), length (1 byte), value
 */
public class RadiusAttributeEx {

	private int nType;
	private byte[] value;

	/**
	 * instance
	 * @param type attribute type, 0-255
	 * @param value attribute value, at most 253 bytes
	 */
	public RadiusAttributeEx(int type, byte[] value) {
		if (type < 0 || type > 255)
			throw new InvalidParameterException("attribute type out of range: " + type);
		if (value == null || value.length > 253)
			throw new InvalidParameterException("attribute value null or too long");
		this.nType = type;
		this.value = value;
	}

	public int getType() {
		return nType;
	}

	public byte[] getValue() {
		return value;
	}
}
