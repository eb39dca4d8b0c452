package jp.co.garrebex.knavi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView which tells a callback when it is scrolled (e.g. to know when the user read a page to the bottom).
 */
public class ObservableWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the WebView finishes its own scroll handling before the callback
        // sees the new offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        // The callback is optional; without one this behaves like a plain WebView.
        if (mOnScrollChangedCallback != null) {
            // Only the new left and top offsets are passed on; the old ones are dropped.
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }
}
