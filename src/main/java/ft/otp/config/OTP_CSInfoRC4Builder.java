/*
 * Decodes the agent config file. The whole content is RC4-decrypted with the MD5 digest of a fixed
 * shared string, turned into a string, and cut into fixed-width records. The first record holds
 * client, secret, server, sync server and two ports. Each later record holds server, sync server
 * and two ports. Every record adds one server node. create_csinfo drives decryption and slicing,
 * and destroy_csinfo calls release.
 */
package ft.otp.config;

import ft.otp.util.Convert;
import ft.otp.util.encoders.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OTP_CSInfoRC4Builder implements OTP_CSInfoBuilder {

    /**
     * The 16-byte MD5 digest is the RC4 key. On failure the exception is printed and null is
     * returned, which makes rc4_DecInfo return null.
     */
    private byte[] getKey(){
        byte []b=null;
        try{
            String shareKey = "SHARED_KEY_PLACEHOLDER";
            MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(Hex.decode(Convert.stringToHex(shareKey)) );
            b = md.digest();
        }catch(Exception e){
            e.printStackTrace();
        }
        return b;
    }
    
    
	/**
	 * Use RC4 algorithm to decrypt the file.
	 * 
	 * @param data the encrypted content
	 * @return the decrypted content, or null on failure
	 */
    private byte[] rc4_DecInfo(byte[] data){
        byte []keyValue = null;
        try {
            keyValue = getKey();
            SecretKeySpec key = new SecretKeySpec(keyValue, "RC4");
            Cipher c = Cipher.getInstance("RC4");
            c.init(Cipher.DECRYPT_MODE, key);
            data = c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }
    
	/**
	 * Each field is passed as the whole tail from its offset, and the setters cut it to width.
	 * Client sits at 0, secret at 64, server at 96, sync at 160, and the ports at 224 and 228,
	 * ending at 232.
	 */
	private void parsePrimaryInfo(OTP_CSInfo csInfo, String strCSInfo) {
		int pos = 0;
		csInfo.setClient(strCSInfo.substring(pos));

		pos += csInfo.MAX_IPHOST_SIZE;
		csInfo.setSecret(strCSInfo.substring(pos));

		pos += csInfo.MAX_SECRET_SIZE;
		String strServ = strCSInfo.substring(pos);

		pos += csInfo.MAX_IPHOST_SIZE;
		String strSync = strCSInfo.substring(pos);

		pos += csInfo.MAX_IPHOST_SIZE;
    	try {
			// Each port is four chars turned back into bytes with ISO-8859-1, which maps every
			// char below 256 to one byte, and then read as an int by Convert.bytesToInt.
			int servPort = Convert.bytesToInt(strCSInfo.substring(pos, pos+4).getBytes("ISO8859-1"));
	    	pos += 4;
			int syncPort = Convert.bytesToInt(strCSInfo.substring(pos, pos+4).getBytes("ISO8859-1"));
	    	pos += 4;
	    	
	    	csInfo.AddServNode(strServ, strSync, servPort, syncPort);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the tail of the primary record: server at 0, sync at 64, ports at 128 and
	 * 132, 136 chars in all.
	 */
	private void parseExtendInfo(OTP_CSInfo csInfo, String strCSInfo) {
		int pos = 0;
		String strServ = strCSInfo.substring(pos);

		pos += csInfo.MAX_IPHOST_SIZE;
		String strSync = strCSInfo.substring(pos);

		pos += csInfo.MAX_IPHOST_SIZE;

    	try {
			int servPort = Convert.bytesToInt(strCSInfo.substring(pos, pos+4).getBytes("ISO8859-1"));
	    	pos += 4;
			int syncPort = Convert.bytesToInt(strCSInfo.substring(pos, pos+4).getBytes("ISO8859-1"));
	    	pos += 4;
	    	
	    	csInfo.AddServNode(strServ, strSync, servPort, syncPort);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}    
    
    public OTP_CSInfo create_csinfo(InputStream bais, long ldata){
    	OTP_CSInfo csInfo = new OTP_CSInfo();
        try {
        	int len;
        	int fixLen;
        	String strCSInfo;
        	// The file is read with a single read call, and fewer bytes than ldata makes the
        	// method return null.
        	byte []data = new byte[(int) ldata];
			len = bais.read(data);
        	
            if(len != ldata)
            	return null;
            // client + secret + server + sync server + two 4-byte ports
            fixLen = csInfo.MAX_SECRET_SIZE + 
            	3*csInfo.MAX_IPHOST_SIZE + 8;

            // The decrypted bytes go through hex back to a string, so the slicing below works on
            // characters.
            strCSInfo = Convert.Bytes2HexString(rc4_DecInfo(data));
			strCSInfo = Convert.hexToString(strCSInfo);
        	parsePrimaryInfo(csInfo, strCSInfo.substring(0, fixLen));

        	int posLen = fixLen;

        	// server + sync server + two 4-byte ports
        	fixLen = 2*csInfo.MAX_IPHOST_SIZE + 8;
        	// Extended records follow the primary one every 136 chars. Example: a 504-byte file is
        	// 232 + 2*136, giving three server nodes.
        	while(posLen < ldata){
        		parseExtendInfo(csInfo, strCSInfo.substring(posLen, posLen + fixLen));
        		posLen += fixLen;
        	}

		} catch (IOException e) {
			e.printStackTrace();
		}
        return csInfo;
    }

    public void destroy_csinfo(OTP_CSInfo csinfo){
    	if(csinfo != null){
    		csinfo.release();
    	}
    	csinfo = null;
    }


}
