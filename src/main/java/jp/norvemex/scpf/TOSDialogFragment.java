/*
 * Fragment form of the terms screen: it loads the terms url into a WebView and forwards the link,
 * agree and decline taps to a TOSAgreeListener instead of posting events. Create it with
 * newInstance(url) and call setListener before its view is created. The url is held only in a
 * field, not in the fragment arguments, so an instance the system recreates through the default
 * constructor starts with a null url.
 */
package jp.norvemex.scpf;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class TOSDialogFragment extends Fragment {

    private static final String TAG = "TOS_FRAGFMENT";
    private String mUrl;    //規約文字列のURL
    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    /**
     * May be null; each click handler checks it and ignores the tap when it is.
     */
    private TOSAgreeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Sets the url through the setter rather than setArguments, so the url does not survive
     * re-creation of the fragment.
     */
    public static TOSDialogFragment newInstance(String url){
        TOSDialogFragment dialog = new TOSDialogFragment();
        dialog.setmUrl(url);
        return dialog;
    }

    public TOSAgreeListener getListener() {
        return listener;
    }

    public void setListener(TOSAgreeListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container. Every resource is resolved by name against the activity's package.
        final View view = inflater.inflate(getResources().getIdentifier("scpfbootjson_tos_layout", "layout", getActivity().getPackageName())
                , container,false);
        WebView webView = (WebView) view.findViewById(getResources().getIdentifier("termsOfServiceText", "id", getActivity().getPackageName()));
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning false keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return false;
            }
        });
        // mUrl must already be set, which newInstance does.
        webView.loadUrl(mUrl);
        TextView textLink = (TextView) view.findViewById(getResources().getIdentifier("termsOfServiceUrl", "id", getActivity().getPackageName()));
        Button agree = (Button) view.findViewById(getResources().getIdentifier("termsOfserviceAgree", "id", getActivity().getPackageName()));
        Button notAgree = (Button) view.findViewById(getResources().getIdentifier("termsOfServiceNotAgree", "id", getActivity().getPackageName()));
        textLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment leaves showing the full terms to the listener.
                if(listener != null){
                    listener.showTOS();
                }

            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.tosOk();
                }
            }
        });
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.tosNotOk();
                }
            }
        });

        return view;
    }


    //親アクティビティとの連携のためのリスナー
    interface TOSAgreeListener {
        /**
         * The host implements this to receive the three taps. The interface is package-private, so
         * implementers must sit in this package.
         */
        void tosOk();
        void tosNotOk();
        void showTOS();

    }
}
