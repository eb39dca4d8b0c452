// Stands in for com.datdo.mobilib.util.MblLinkMovementMethod of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/** Movement method that hands clicked links (and long presses) to a callback instead of opening them. */
public class MblLinkMovementMethod extends LinkMovementMethod {

    public interface MblLinkMovementMethodCallback {
        void onLinkClicked(String link);
        void onLongClicked();
    }

    private final MblLinkMovementMethodCallback mCallback;
    private long mDownTime;

    public MblLinkMovementMethod(MblLinkMovementMethodCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = event.getEventTime();
        }
        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        if (event.getEventTime() - mDownTime >= ViewConfiguration.getLongPressTimeout()) {
            if (mCallback != null) {
                mCallback.onLongClicked();
            }
            return true;
        }
        URLSpan span = findSpan(widget, buffer, event);
        if (span == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        if (mCallback != null) {
            mCallback.onLinkClicked(span.getURL());
        } else {
            span.onClick(widget);
        }
        return true;
    }

    private static URLSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
