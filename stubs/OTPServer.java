/*
 * Stand-in for the OTP authentication server: the real one, a sign-in service, can not be had here.
 * It answers the agent's requests on two UDP ports of 127.0.0.1 from the users, tokens and sessions
 * it holds in memory: user "test" with token 1000000001, and the unbound token 1000000002, both
 * with the RFC 4226 test key.
 *
 *   java stubs/OTPServer.java [acf path]        serve, after writing the agent configuration file
 *                                               (by default C:\test\key.acf, the one demo.java reads)
 *   java stubs/OTPServer.java ocra <challenge>  what the test token shows for a challenge
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OTPServer {

	private static final byte[] KEY = "12345678901234567890".getBytes();

	private static class User {
		boolean bActive = true;
		String strPin = "";
	}

	private static class Token {
		String strSn;
		String strUser;
		long nCounter;
		int nFails;
		boolean bLocked;
		boolean bLost;
	}

	private static class Sess {
		String strChallenge;
		String strPending;
	}

	private static class Reject extends Exception {
		private static final long serialVersionUID = 1L;
		final int nReason;

		Reject(int reason) {
			nReason = reason;
		}
	}

	final DatagramSocket authSocket;
	final DatagramSocket syncSocket;
	final String strSecret;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	private final Map<String, Sess> sessions = new HashMap<String, Sess>();

	/**
	 * bind the two ports, write the .acf for client 127.0.0.1 and serve
	 * @param strAcf path of the .acf
	 */
	OTPServer(String strAcf) throws IOException {
		users.put("test", new User());
		addToken("1000000001", "test");
		addToken("1000000002", null);
		strSecret = Long.toHexString(random.nextLong());
		InetAddress local = InetAddress.getByName("127.0.0.1");
		authSocket = new DatagramSocket(0, local);
		syncSocket = new DatagramSocket(0, local);
		writeAcf(strAcf, "127.0.0.1", strSecret, authSocket.getLocalPort(), syncSocket.getLocalPort());
		serve(authSocket);
		serve(syncSocket);
	}

	private void addToken(String strSn, String strUser) {
		Token token = new Token();
		token.strSn = strSn;
		token.strUser = strUser;
		tokens.put(strSn, token);
	}

	/**
	 * write an RC4-encrypted .acf: client, secret, then per server node (on 127.0.0.1) its auth and sync port
	 */
	static void writeAcf(String strPath, String strClient, String strSecret, int... ports) throws IOException {
		ByteBuffer plain = ByteBuffer.allocate(96 + ports.length / 2 * 136);
		plain.put(Arrays.copyOf(strClient.getBytes(), 64)).put(Arrays.copyOf(strSecret.getBytes(), 32));
		byte[] serv = Arrays.copyOf("127.0.0.1".getBytes(), 64);
		for (int i = 0; i < ports.length; i += 2) {
			plain.put(serv).put(serv).putInt(ports[i]).putInt(ports[i + 1]);
		}
		try {
			Cipher rc4 = Cipher.getInstance("RC4");
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5("SHARED_KEY_PLACEHOLDER".getBytes()), "RC4"));
			Files.write(Path.of(strPath), rc4.doFinal(plain.array()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(DatagramSocket socket) {
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[4096];
			while (true) {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(request);
					byte[] data = answer(Arrays.copyOf(buf, request.getLength()));
					socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
				} catch (IOException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * the answer to a request: code + 1 when accepted, code + 2 with the reason (attribute 12) when rejected
	 */
	synchronized byte[] answer(byte[] request) {
		int code = request[0] & 0xff;
		byte[] auth = Arrays.copyOfRange(request, 4, 20);
		Map<Integer, byte[]> in = new HashMap<Integer, byte[]>();
		for (int pos = 20; pos + 2 <= request.length; pos += request[pos + 1] & 0xff) {
			int type = request[pos] & 0xff;
			byte[] value = Arrays.copyOfRange(request, pos + 2, pos + (request[pos + 1] & 0xff));
			in.put(type, type == 2 || type == 3 || type == 24 ? unhide(value, auth) : value);
		}
		Map<Integer, byte[]> out = new LinkedHashMap<Integer, byte[]>();
		int reply = code + 1;
		try {
			handle(code, in, out);
		} catch (Reject r) {
			out.clear();
			out.put(12, integer(r.nReason));
			reply = code + 2;
		} catch (NumberFormatException e) {
			out.clear();
			out.put(12, integer(256));
			reply = code + 2;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(reply);
		data.write(request[1]);
		data.writeBytes(new byte[2]);
		data.writeBytes(auth);
		for (Map.Entry<Integer, byte[]> attr : out.entrySet()) {
			data.write(attr.getKey());
			data.write(attr.getValue().length + 2);
			data.writeBytes(attr.getValue());
		}
		byte[] response = data.toByteArray();
		response[2] = (byte) (response.length >> 8);
		response[3] = (byte) response.length;
		System.arraycopy(md5(response, strSecret.getBytes()), 0, response, 4, 16);
		return response;
	}

	private byte[] unhide(byte[] value, byte[] auth) {
		byte[] plain = new byte[value.length];
		byte[] last = auth;
		for (int pos = 0; pos < value.length; pos += 16) {
			byte[] b = md5(strSecret.getBytes(), last);
			for (int i = 0; i < 16 && pos + i < value.length; i++) {
				plain[pos + i] = (byte) (value[pos + i] ^ b[i]);
			}
			last = Arrays.copyOfRange(value, pos, pos + 16);
		}
		return plain;
	}

	private void handle(int code, Map<Integer, byte[]> in, Map<Integer, byte[]> out) throws Reject {
		if (code >= 22 && code <= 43 && !strSecret.equals(text(in.get(2))))
			throw new Reject(81);
		if (code == 130) {
			String strId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
			sessions.put(strId, new Sess());
			out.put(21, strId.getBytes());
			return;
		}
		Sess sess = sessions.get(text(in.get(21)));
		if (code > 130 && sess == null)
			throw new Reject(84);
		if (code == 133) {
			sessions.remove(text(in.get(21)));
			return;
		}

		String strUser = text(in.get(1));
		if (code == 7 && !users.containsKey(strUser) && tokens.get(strUser) != null && tokens.get(strUser).strUser != null)
			strUser = tokens.get(strUser).strUser;
		User user = strUser == null ? null : users.get(strUser);
		if (strUser != null && user == null)
			throw new Reject(12);
		Token token = null;
		if (in.get(16) != null) {
			token = tokens.get(text(in.get(16)));
			if (token == null)
				throw new Reject(82);
		} else {
			for (Token t : tokens.values()) {
				if (token == null && t.strUser != null && t.strUser.equals(strUser))
					token = t;
			}
		}
		if (user != null && token != null && token.strUser != null && !token.strUser.equals(strUser))
			throw new Reject(49);
		if (user == null && token != null && token.strUser != null)
			user = users.get(token.strUser);

		switch (code) {
		case 1:
			ready(user, token);
			pin(user, in.get(3), token);
			otp(token, text(in.get(2)));
			break;
		case 4:
		case 157:
			ready(user, token);
			sync(token, text(in.get(2)), text(in.get(24)));
			break;
		case 7:
			need(user);
			String strValue = text(in.get(3));
			int nul = strValue.indexOf('\0');
			if (!user.strPin.isEmpty() && !strValue.substring(nul + 1).equals(user.strPin))
				throw new Reject(3);
			user.strPin = nul < 0 ? "" : strValue.substring(0, nul);
			break;
		case 13:
			need(token);
			out.put(14, integer(token.nFails));
			break;
		case 16:
			need(user);
			need(token);
			token.strUser = strUser;
			break;
		case 22:
			need(token);
			out.put(16, token.strSn.getBytes());
			out.put(19, integer(token.bLost ? 255 : token.bLocked ? 1 : 0));
			break;
		case 25:
			need(token);
			token.strUser = null;
			break;
		case 28:
		case 31:
			need(token);
			token.bLost = code == 28;
			break;
		case 34:
			need(token);
			token.bLocked = false;
			token.nFails = 0;
			break;
		case 37:
			need(user);
			out.put(20, integer(user.bActive ? 0 : 1));
			break;
		case 40:
		case 43:
			need(user);
			user.bActive = code == 40;
			break;
		case 136:
			ready(user, token);
			if (!ocra(text(in.get(22))).equals(text(in.get(2))))
				throw fail(token, 9);
			break;
		case 139:
			ready(user, token);
			if (in.get(22) == null)
				throw new Reject(256);
			out.put(2, ocra(text(in.get(22))).getBytes());
			break;
		case 142:
			ready(user, token);
			sess.strChallenge = String.format("%08d", random.nextInt(100000000));
			out.put(22, sess.strChallenge.getBytes());
			break;
		case 145:
			ready(user, token);
			pin(user, in.get(3), token);
			if (sess.strChallenge == null)
				throw new Reject(256);
			if (!ocra(sess.strChallenge).equals(text(in.get(2))))
				throw fail(token, 9);
			token.nFails = 0;
			break;
		case 148:
			need(user);
			out.put(23, new byte[] { 6, 0, (byte) (user.strPin.isEmpty() ? 0 : 1), (byte) user.strPin.length(), 0 });
			break;
		case 151:
			need(user);
			if (!user.strPin.equals(text(in.get(3))))
				throw fail(token, 3);
			break;
		case 154:
			ready(user, token);
			if (sess.strPending != null) {
				String strFirst = sess.strPending;
				sess.strPending = null;
				sync(token, strFirst, text(in.get(24)));
				break;
			}
			pin(user, in.get(3), token);
			try {
				otp(token, text(in.get(2)));
			} catch (Reject r) {
				if (r.nReason == 1)
					sess.strPending = text(in.get(2));
				throw r;
			}
			break;
		default:
			throw new Reject(512);
		}
	}

	private static void need(User user) throws Reject {
		if (user == null)
			throw new Reject(12);
	}

	private static void need(Token token) throws Reject {
		if (token == null)
			throw new Reject(82);
	}

	/** a token that may authenticate, of an active user */
	private static void ready(User user, Token token) throws Reject {
		need(token);
		if (user != null && !user.bActive)
			throw new Reject(14);
		if (token.bLost)
			throw new Reject(11);
		if (token.bLocked)
			throw new Reject(10);
	}

	private static void pin(User user, byte[] pin, Token token) throws Reject {
		if (user == null || user.strPin.isEmpty())
			return;
		if (pin == null)
			throw new Reject(13);
		if (!user.strPin.equals(text(pin)))
			throw fail(token, 3);
	}

	/** count a failure: the fifth in a row locks the token */
	private static Reject fail(Token token, int reason) {
		if (token != null && ++token.nFails >= 5) {
			token.bLocked = true;
			return new Reject(10);
		}
		return new Reject(reason);
	}

	/** accept a code within the next 3 counters, ask for sync up to 50 */
	private static void otp(Token token, String strOtp) throws Reject {
		for (int i = 0; i < 50; i++) {
			if (hotp(token.nCounter + i).equals(strOtp)) {
				if (i >= 3)
					throw fail(token, 1);
				token.nCounter += i + 1;
				token.nFails = 0;
				return;
			}
		}
		throw fail(token, 9);
	}

	private static void sync(Token token, String strOtp1, String strOtp2) throws Reject {
		for (int i = 0; i < 50; i++) {
			if (hotp(token.nCounter + i).equals(strOtp1) && hotp(token.nCounter + i + 1).equals(strOtp2)) {
				token.nCounter += i + 2;
				token.nFails = 0;
				return;
			}
		}
		throw fail(token, 9);
	}

	/** RFC 4226 HOTP, 6 digits */
	static String hotp(long counter) {
		return hmac(ByteBuffer.allocate(8).putLong(counter).array());
	}

	/** RFC 6287 OCRA, suite OCRA-1:HOTP-SHA1-6:QN08 */
	static String ocra(String strQuestion) {
		byte[] suite = "OCRA-1:HOTP-SHA1-6:QN08".getBytes();
		String strQ = new BigInteger(strQuestion).toString(16);
		byte[] q = HexFormat.of().parseHex(strQ + "0".repeat(256 - strQ.length()));
		return hmac(ByteBuffer.allocate(suite.length + 1 + q.length).put(suite).put((byte) 0).put(q).array());
	}

	private static String hmac(byte[] msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
			byte[] h = mac.doFinal(msg);
			int off = h[h.length - 1] & 0xf;
			int bin = ByteBuffer.wrap(h, off, 4).getInt() & 0x7fffffff;
			return String.format("%06d", bin % 1000000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] part : parts) {
				md.update(part);
			}
			return md.digest();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] integer(int n) {
		return ByteBuffer.allocate(4).putInt(n).array();
	}

	private static String text(byte[] value) {
		return value == null ? null : new String(value);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("ocra")) {
			System.out.println(ocra(args[1]));
			return;
		}
		String strAcf = args.length > 0 ? args[0] : "C:\\test\\key.acf";
		OTPServer server = new OTPServer(strAcf);
		System.out.println("OTP server stand-in on 127.0.0.1: auth port " + server.authSocket.getLocalPort()
				+ ", sync port " + server.syncSocket.getLocalPort() + ", configuration written to " + strAcf);
		Thread.currentThread().join();
	}
}
