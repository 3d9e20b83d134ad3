package ft.otp.radius.ex;

import ft.otp.radius.ex.exception.RadiusException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Radius client: sends a request packet to the OTP server by UDP and waits for the answer
 */
public class RadiusClientEx {

	private static final int TIMEOUT = 3000;

	private static final SecureRandom random = new SecureRandom();

	private String strHostname;
	private String strSecret;
	private int nAuthPort;
	private int nSyncPort;
	private int nIdentifier = random.nextInt(256);

	/**
	 * instance
	 * @param hostname server
	 * @param secret secret shared with the server
	 */
	public RadiusClientEx(String hostname, String secret) {
		this.strHostname = hostname;
		this.strSecret = secret;
	}

	public void setHostname(String hostname) {
		this.strHostname = hostname;
	}

	public void setAuthPort(int port) {
		this.nAuthPort = port;
	}

	public void setSyncPort(int port) {
		this.nSyncPort = port;
	}

	/**
	 * hide the OTP, PIN and next OTP of a packet
	 * @param packet request packet, left as it is
	 * @return a copy with a new request authenticator and the values of attributes 2, 3 and 24 hidden
	 */
	public RadiusPacketEx encryptPacket(RadiusPacketEx packet) {
		RadiusPacketEx encrypted = new RadiusPacketEx(packet.getPacketType());
		// A fresh random request authenticator for each copy. It also keys the hiding below, and
		// authenticate checks the answer against it.
		byte[] authenticator = new byte[16];
		random.nextBytes(authenticator);
		encrypted.setAuthenticator(authenticator);
		for (RadiusAttributeEx attr : packet.getAttributes()) {
			int type = attr.getType();
			if (type == RadiusAttributeValuesEx.OTP_USER_PASSWORD || type == RadiusAttributeValuesEx.OTP_USER_PIN
					|| type == RadiusAttributeValuesEx.OTP_NEXT_OTP)
				attr = new RadiusAttributeEx(type, hide(attr.getValue(), authenticator));
			encrypted.setAttribute(attr);
		}
		return encrypted;
	}

	/**
	 * XOR the value with MD5(secret + authenticator), then MD5(secret + previous 16 hidden bytes), ...
	 * as RFC 2865 5.2 hides User-Password, but the value keeps its length.
	 */
	private byte[] hide(byte[] value, byte[] authenticator) {
		byte[] hidden = new byte[value.length];
		byte[] last = authenticator;
		for (int pos = 0; pos < value.length; pos += 16) {
			byte[] b = md5(strSecret.getBytes(), last);
			for (int i = 0; i < 16 && pos + i < value.length; i++) {
				hidden[pos + i] = (byte) (value[pos + i] ^ b[i]);
			}
			// The next key chains on the hidden bytes just written, so unhiding must chain the
			// same way. A 20-byte value takes two rounds: bytes 16 to 19 are XORed with the first
			// 4 bytes of MD5(secret + hidden[0..15]). After a short last block, the zero-padded
			// copy is never used.
			last = Arrays.copyOfRange(hidden, pos, pos + 16);
		}
		return hidden;
	}

	/**
	 * send the packet to the server and wait for its answer
	 * @param packet request packet
	 * @return the answer, null when none came
	 * @throws RadiusException when the answer does not belong to the request
	 */
	public RadiusPacketEx authenticate(RadiusPacketEx packet) throws RadiusException {
		// One new identifier per request, wrapping 255 to 0. The caller's packet is changed, and
		// an answer with another identifier is refused below.
		nIdentifier = (nIdentifier + 1) & 0xff;
		packet.setIdentifier(nIdentifier);
		byte[] request = packet.toBytes();
		byte[] response = new byte[4096];
		DatagramPacket answer = new DatagramPacket(response, response.length);
		// A new socket for each request, closed afterwards, so a late answer to an earlier request
		// is never read here.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(TIMEOUT);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(strHostname), nAuthPort));
			socket.receive(answer);
		} catch (IOException e) {
			// A timeout after TIMEOUT milliseconds, or any I/O failure, gives null.
			return null;
		}
		int len = answer.getLength();
		if ((response[1] & 0xff) != nIdentifier)
			throw new RadiusException("answer to another request");
		// Save the received authenticator before it is overwritten. The expected one is MD5 of the
		// answer with the request authenticator in its place, followed by the secret.
		byte[] authenticator = Arrays.copyOfRange(response, 4, 20);
		// The packet must be the one sent and must carry its 16-byte authenticator, as
		// encryptPacket sets it.
		System.arraycopy(packet.getAuthenticator(), 0, response, 4, 16);
		// Only the len bytes received are hashed, not the rest of the 4096-byte buffer.
		if (!Arrays.equals(authenticator, md5(Arrays.copyOf(response, len), strSecret.getBytes())))
			throw new RadiusException("bad response authenticator");
		return RadiusPacketEx.fromBytes(response, len);
	}

	private static byte[] md5(byte[] first, byte[] second) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(first);
			return md.digest(second);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		}
	}
}
