/*
 * Callback pair for a request: parsed JSON on success, or failure.
 */
package jp.norvemex.scpf;

import org.json.JSONObject;

public interface SCPFRequestListener {
    void onRequestSuccess(JSONObject result);

    void onErrorListener();
}
