package ft.otp.radius.ex;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Radius packet: code (1 byte), identifier (1), length (2, big-endian),
 * authenticator (16), then the attributes, one of each type
 */
public class RadiusPacketEx {

	private int nType = 0;
	private int nIdentifier = 0;
	private byte[] authenticator = new byte[16];
	private Map<Integer, RadiusAttributeEx> attributes = new LinkedHashMap<Integer, RadiusAttributeEx>();

	/**
	 * instance
	 */
	public RadiusPacketEx() {
	}

	/**
	 * instance
	 * @param type packet code
	 */
	public RadiusPacketEx(int type) {
		setPacketType(type);
	}

	/**
	 * @param type packet code, 128-255 may be given as -128..-1
	 */
	public void setPacketType(int type) {
		this.nType = (byte) type;
	}

	/**
	 * @return packet code, 128-255 as -128..-1
	 */
	public int getPacketType() {
		return nType;
	}

	/**
	 * set an attribute, replacing the one of the same type
	 * @param attr attribute
	 */
	public void setAttribute(RadiusAttributeEx attr) {
		attributes.put(attr.getType(), attr);
	}

	/**
	 * @param type attribute type
	 * @return the attribute, null when absent
	 */
	public RadiusAttributeEx getAttribute(int type) {
		return attributes.get(type);
	}

	Collection<RadiusAttributeEx> getAttributes() {
		return attributes.values();
	}

	void setIdentifier(int identifier) {
		this.nIdentifier = identifier & 0xff;
	}

	byte[] getAuthenticator() {
		return authenticator;
	}

	void setAuthenticator(byte[] authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * @return the packet as it goes on the wire
	 */
	byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RadiusAttributeEx attr : attributes.values()) {
			out.write(attr.getType());
			out.write(attr.getValue().length + 2);
			out.writeBytes(attr.getValue());
		}
		byte[] attrs = out.toByteArray();
		byte[] data = new byte[20 + attrs.length];
		data[0] = (byte) nType;
		data[1] = (byte) nIdentifier;
		data[2] = (byte) (data.length >> 8);
		data[3] = (byte) data.length;
		System.arraycopy(authenticator, 0, data, 4, 16);
		System.arraycopy(attrs, 0, data, 20, attrs.length);
		return data;
	}

	/**
	 * @param data a packet as it comes from the wire
	 * @param len its length
	 * @return the packet
	 */
	static RadiusPacketEx fromBytes(byte[] data, int len) {
		RadiusPacketEx packet = new RadiusPacketEx(data[0]);
		packet.setIdentifier(data[1]);
		byte[] auth = new byte[16];
		System.arraycopy(data, 4, auth, 0, 16);
		packet.setAuthenticator(auth);
		int pos = 20;
		while (pos + 2 <= len) {
			int attrLen = data[pos + 1] & 0xff;
			byte[] value = new byte[attrLen - 2];
			System.arraycopy(data, pos + 2, value, 0, value.length);
			packet.setAttribute(new RadiusAttributeEx(data[pos] & 0xff, value));
			pos += attrLen;
		}
		return packet;
	}
}
