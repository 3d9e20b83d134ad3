/*
 * Holds byte-sized settings for a password and its otp counterpart; each setter stores its
 * argument unchecked and each getter returns it unchanged.
 */
package ft.otp.entity;

public class PassInfo {
	/**
	 * All five fields start at 0 until set, since no constructor assigns them.
	 */
	private byte otp_len, otp_type;
	// Need PIN code or not
	private byte needpin;
	// Password len, type
	private byte len, type;
	
	public byte getLen() {
		return len;
	}

	public void setLen(byte len) {
		this.len = len;
	}

	/**
	 * Returns the raw byte as stored, with no conversion to a yes/no value here.
	 */
	public byte getNeedpin() {
		return needpin;
	}

	public void setNeedpin(byte needpin) {
		this.needpin = needpin;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getOtp_len() {
		return otp_len;
	}

	public void setOtp_len(byte otp_len) {
		this.otp_len = otp_len;
	}

	public byte getOtp_type() {
		return otp_type;
	}

	public void setOtp_type(byte otp_type) {
		this.otp_type = otp_type;
	}

}
