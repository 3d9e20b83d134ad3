/*
 * Contract for building an OTP_CSInfo from a byte stream and releasing it.
 */
package ft.otp.config;

import java.io.InputStream;

public interface OTP_CSInfoBuilder {

	public OTP_CSInfo create_csinfo(InputStream bais, long ldata);
	
	public void destroy_csinfo(OTP_CSInfo csinfo);
}
