/*
 * Replacement for the mtopsdk client (outside code): the gateway's reply. The bytes are the whole
 * JSON reply ({"ret":["CODE::message"],"data":{...}}); a reply that could not be had is a network
 * error.
 */
package mtopsdk.mtop.domain;

public class MtopResponse {
    public static final String NETWORK_ERROR = "ANDROID_SYS_NETWORK_ERROR";

    private final String retCode;
    private final String retMsg;
    private final byte[] bytedata;

    public MtopResponse(String retCode, String retMsg, byte[] bytedata) {
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.bytedata = bytedata;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public boolean isNetworkError() {
        return NETWORK_ERROR.equals(retCode);
    }
}
