// Stands in for com.datdo.mobilib.util.MblViewUtil of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.util;

import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/** Static view helpers. */
public final class MblViewUtil {

    private MblViewUtil() {}

    /** Trimmed text of an EditText, never null. */
    public static String extractText(EditText edit) {
        CharSequence text = edit.getText();
        return text != null ? text.toString().trim() : "";
    }

    /** Shows text with its links (per options) clickable; null callback opens them with the default handler. */
    public static void displayTextWithLinks(TextView textView, String text, MblLinkRecognizer.MblOptions options,
                                            MblLinkMovementMethod.MblLinkMovementMethodCallback callback) {
        String html = text != null ? TextUtils.htmlEncode(text).replace("\n", "<br>") : "";
        textView.setText(Html.fromHtml(MblLinkRecognizer.getLinkRecognizedHtmlText(html, options)));
        textView.setMovementMethod(new MblLinkMovementMethod(callback));
    }

    /** Scrolls scrollView to any EditText inside root that gets the focus. */
    public static void makeEditTextAutoScrollOnFocused(View root, ScrollView scrollView) {
        makeEditTextAutoScrollOnFocused(root, null, scrollView);
    }

    /** Scrolls scrollView to one of edits (all EditTexts inside root when null) when it gets the focus. */
    public static void makeEditTextAutoScrollOnFocused(final View root, final EditText[] edits, final ScrollView scrollView) {
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, final View newFocus) {
                if (!(newFocus instanceof EditText) || !isInside(newFocus, scrollView)
                        || edits != null && !Arrays.asList(edits).contains(newFocus)) {
                    return;
                }
                // wait for the keyboard to resize the window
                MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        newFocus.getDrawingRect(r);
                        scrollView.offsetDescendantRectToMyCoords(newFocus, r);
                        scrollView.smoothScrollTo(0, Math.max(0, r.top - scrollView.getHeight() / 3));
                    }
                }, 300);
            }
        });
    }

    private static boolean isInside(View view, View ancestor) {
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }
}
