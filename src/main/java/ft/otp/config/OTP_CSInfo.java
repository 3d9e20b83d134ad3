/*
 * Holds the client/server settings of the agent config: a client address, a shared secret, and an
 * ordered list of server nodes, each with a server host and port plus a sync host and port. Every
 * string setter ignores null, cuts longer text to its width and trims it. Because of this, callers
 * can pass a padded or over-long slice and keep just the field. Nodes are added with AddServNode
 * and read back by index, valid from 0 to getServSize() minus one. release empties the object.
 */
package ft.otp.config;

import java.util.ArrayList;
import java.util.List;

public class OTP_CSInfo {

    /**
     * Instance fields, so the builder reads them through an object. They are the field widths in
     * the decoded record and the caps the setters apply.
     */
    public final int MAX_IPHOST_SIZE = 64;
    public final int MAX_SECRET_SIZE = 32;


	private String strClient;//MAX_IPHOST_SIZE

    private String strSecret;//MAX_SECRET_SIZE

	/**
	 * Insertion order is kept, so index 0 is the first node added.
	 */
	private List<csinfo_servnode> servList = new ArrayList<csinfo_servnode>();
    
    
    /**
     * @return the strClient
     */
    public String getClient() {
        return strClient;
    }

    /**
     * @param strClient the strClient to set
     */
    public void setClient(String strClient) {
        // Null keeps the previous value. Example: a 100-char string is cut to its first 64 chars
        // and then trimmed. trim also strips leading and trailing characters up to U+0020, such as
        // NUL padding.
        if(strClient == null){
            return;
        }else if(strClient.length() > MAX_IPHOST_SIZE){
            this.strClient = strClient.substring(0, MAX_IPHOST_SIZE).trim();
        }else{
            this.strClient = new String(strClient).trim();
        }
    }

    /**
     * @return the strSecret
     */
    public String getSecret() {
        return strSecret;
    }

    /**
     * @param strSecret the strSecret to set
     */
    public void setSecret(String strSecret) {
        if(strSecret == null){
            return;
        }else if(strSecret.length() > MAX_SECRET_SIZE){
            this.strSecret = strSecret.substring(0, MAX_SECRET_SIZE).trim();
        }else{
            this.strSecret = new String(strSecret).trim();
        }
    }

    /**
     * @return the strServ
     */
    public String getServ(int i) {
        // ArrayList.get throws IndexOutOfBoundsException when i is outside 0 to getServSize()
        // minus one, as do the other indexed getters.
        csinfo_servnode node = servList.get(i);
        return node.getServ();
    }

    /**
     * @return the nServPort
     */
    public int getServPort(int i) {
        csinfo_servnode node = servList.get(i);
        return node.getServPort();
    }

    /**
     * @return the strSyncServ
     */
    public String getSyncServ(int i) {
        csinfo_servnode node = servList.get(i);
        return node.getSyncServ();
    }

    /**
     * @return the nSyncPort
     */
    public int getSyncPort(int i) {
        csinfo_servnode node = servList.get(i);
        return node.getSyncPort();
    }
    
    /**
     * @return the number of server nodes
     */
    public int getServSize() {
        return servList.size();
    }
    
    /**
     * @param strServ the strServ to set
     */
    public void AddServNode(String strServ, String strSynServ, int servPort, int syncPort) {
        // csinfo_servnode is an inner class, so it is created on this instance and its setters use
        // this instance's MAX_IPHOST_SIZE. Ports are stored as given, with no range check.
        csinfo_servnode node = this.new csinfo_servnode();
        node.setServ(strServ);
        node.setSyncServ(strSynServ);
        node.setServPort(servPort);
        node.setSyncPort(syncPort);
        servList.add(node);
    }
    
    /**
     * After this the client and secret are null and the node list is empty, so every indexed
     * getter throws.
     */
    public void release(){
        strClient = null;
        strSecret = null;
        servList.clear();
        System.gc();
    }
    
    /**
     * One server entry. Its host setters apply the same null, cut and trim rules as the outer
     * setters.
     */
    public class csinfo_servnode{
        private String strServ;//MAX_IPHOST_SIZE
        
        private String strSyncServ;//MAX_IPHOST_SIZE
        
        private int nServPort;

        private int nSyncPort;
        
        /**
         * @return the strServ
         */
        public String getServ() {
            return strServ;
        }

        /**
         * @param strServ the strServ to set
         */
        public void setServ(String strServ) {
            if(strServ == null){
                return;
            }else if(strServ.length() > MAX_IPHOST_SIZE){
                this.strServ = strServ.substring(0, MAX_IPHOST_SIZE).trim();
            }else{
                this.strServ = new String(strServ).trim();
            }
        }

        /**
         * @return the strSyncServ
         */
        public String getSyncServ() {
            return strSyncServ;
        }

        /**
         * @param strSyncServ the strSyncServ to set
         */
        public void setSyncServ(String strSyncServ) {
            if(strSyncServ == null){
                return;
            }else if(strSyncServ.length() > MAX_IPHOST_SIZE){
                this.strSyncServ = strSyncServ.substring(0, MAX_IPHOST_SIZE).trim();
            }else{
                this.strSyncServ = new String(strSyncServ).trim();
            }
        }

        /**
         * @return the nServPort
         */
        public int getServPort() {
            return nServPort;
        }

        /**
         * @param nServPort the nServPort to set
         */
        public void setServPort(int nServPort) {
            this.nServPort = nServPort;
        }

        /**
         * @return the nSyncPort
         */
        public int getSyncPort() {
            return nSyncPort;
        }

        /**
         * @param nSyncPort the nSyncPort to set
         */
        public void setSyncPort(int nSyncPort) {
            this.nSyncPort = nSyncPort;
        }
        
    }
}
