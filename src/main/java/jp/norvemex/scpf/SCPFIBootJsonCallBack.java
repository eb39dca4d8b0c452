/*
 * Receives boot.json check results: onCheckDone with a ResultCode, and onTOSEvent when terms are
 * shown or agreed. The shown caller always passes a null msg.
 */
package jp.norvemex.scpf;

public interface SCPFIBootJsonCallBack
{

    public void onCheckDone(ResultCode resultCode, String msg);
    public void onTOSEvent(TOSEvent tosEvent);

    enum TOSEvent {
        BOOTJSON_TOS_SHOW,
        BOOTJSON_TOS_AGREE,
        BOOTJSON_TOS_NOTAGREE
    }

    enum ResultCode {
        BOOTJSON_OK,
        BOOTJSON_MAINTANANCE,
        BOOTJSON_UPVERSION,
        BOOTJS_NETWORK_ERROR,
        BOOTJS_OTHER_ERROR
    }

}
