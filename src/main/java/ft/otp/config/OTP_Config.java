/*
 * Loads the agent's client/server settings from an encrypted file, and checks that the configured
 * client address belongs to this machine.
 */
package ft.otp.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class OTP_Config {

    /**
     * Reads the client/server info from the encrypted config file.
     */
    public static OTP_CSInfo otp_getCSInfo(String path) {
        OTP_CSInfo csInfo = null;
        
        try {
            File fl = new File(path);
            long file_len = fl .length();
            if(!fl.exists()){
                return null;
            }
            FileInputStream bais = new FileInputStream(fl);

            OTP_CSInfoBuilder builder = new OTP_CSInfoRC4Builder();
            csInfo = builder.create_csinfo(bais, file_len);
            bais.close();

        } catch (IOException e) {
            e.printStackTrace();
            csInfo = null;
        }
        
        return csInfo;
    }

    /**
     * Returns true when the client string equals, ignoring case, the local host's address or any
     * address of any network interface. Lookup errors are printed and give false.
     */
    public static boolean otp_checkCSInfo(OTP_CSInfo csInfo){
    	String strClient = csInfo.getClient();
    	
    	InetAddress addr;
		try {
			addr = InetAddress.getLocalHost();
	    	if(strClient.equalsIgnoreCase(addr.getHostAddress())){
	    		return true;
	    	}
	    	//in case of more than one_address of host
	        Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
	        while (netInterfaces.hasMoreElements()) {
	             NetworkInterface ni = netInterfaces.nextElement();
	             Enumeration<InetAddress> addrs = ni.getInetAddresses();
	             while(addrs.hasMoreElements()){
	            	 if(strClient.equalsIgnoreCase(addrs.nextElement().getHostAddress())){
	            		 return true;
	            	 }
	             }
	        }
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
    }
}
