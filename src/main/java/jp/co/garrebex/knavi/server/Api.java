/*
 * Base class for server API clients. Subclasses supply the base URL, a template request and a
 * callback wrapper, and the send overloads build a request from these and pass it to MblApi to
 * run. Callbacks are delivered on the shared async thread handler, so any UI work must be posted
 * to the main thread, as SimpleCallback does.
 */
package jp.co.garrebex.knavi.server;

import com.datdo.mobilib.api.MblApi;
import com.datdo.mobilib.api.MblRequest;
import com.datdo.mobilib.api.MblResponse;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;

public abstract class Api {

    protected abstract MblRequest newTemplateRequest();
    protected abstract MblApi.MblApiCallback getHookedCallback(BaseCallback callback);
    protected abstract String getBaseUrl();

    protected String getDebugString(MblResponse thisIsNotUsedAndPleaseDeleteIt) {
        return "< debugging request data is not enabled >";
    }

    /**
     * Resolves the URL: an empty one becomes the base URL, a full web URL is used as it is, and
     * anything else is joined to the base with a slash, so base B and "users" give "B/users".
     */
    private MblRequest getRequest(MblApi.Method method, String url, BaseCallback callback) {
        if (!MblUtils.isEmpty(url)) {
            if (!MblUtils.isWebUrl(url)) {
                url = getBaseUrl() + "/" + url;
            }
        } else {
            url = getBaseUrl();
        }
        return newTemplateRequest()
                .setMethod(method)
                .setUrl(url)
                .setCallback(getHookedCallback(callback))
                .setCallbackHandler(Application.sSharedAsyncThreadHandler);
    }

    //
    // send APIs
    //

    protected void send(MblApi.Method method, String url, BaseCallback callback, Object... params) {
        MblApi.run(getRequest(method, url, callback).setParams(params));
    }

    /**
     * abortEnabled is passed straight to MblApi.run; the other overloads use its default.
     */
    protected void send(boolean abortEnabled, MblApi.Method method, String url, BaseCallback callback, Object... params) {
        MblApi.run(getRequest(method, url, callback).setParams(params), abortEnabled);
    }

    /**
     * The timeout is set on the request before it runs and applies to this request only.
     */
    protected void send(long timeout, MblApi.Method method, String url, BaseCallback callback, Object... params) {
        MblRequest request = getRequest(method, url, callback).setParams(params);
        request.setTimeout(timeout);
        MblApi.run(request);
    }

    protected void send(MblApi.Method method, String url, BaseCallback callback, Map<String, Object> params) {
        MblApi.run(getRequest(method, url, callback).setParams(params));
    }

    public abstract void reset();

    //
    // classes
    //

    public static abstract class BaseCallback {

        protected BaseCallback() {
        }

        public abstract boolean process(Object result) throws Exception; // 正常パターン
        public abstract void onError(String result); // 例外ケースパターン
        /**
         * The default failure message is the localized connect-server-error string taken from the
         * current context; subclasses can override it to build a message from the response.
         */
        public String processFailure(final MblResponse response) { // 異常パターン
            return MblUtils.getCurrentContext().getString(R.string.connect_server_error_try_again);
        }
    }

    public static abstract class SimpleCallback extends BaseCallback{

        public abstract void onSuccess();

        @Override
        public boolean process(Object result) throws Exception{
            // Returns true at once without waiting for onSuccess, which runs later on the main
            // thread; the result argument is ignored.
            MblUtils.executeOnMainThread(new Runnable() {

                @Override
                public void run() {
                    onSuccess();
                }
            });
            return true;
        }

    }

}
