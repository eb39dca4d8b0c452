package jp.co.garrebex.knavi.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;

import java.lang.ref.WeakReference;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.screen.BaseScreen;

/**
 * Overlays drawn over the screens:
 * <ul>
 * <li>a popup (balloon) with a message next to a view, on a coloured layer; a tap anywhere closes it</li>
 * <li>a one-time tutorial per screen: string resource "tutorial_&lt;screen class&gt;" shown the first time
 * the screen is resumed in the main activity (flags kept in the preferences, cleared by {@link #reset()})</li>
 * </ul>
 */
public class OverlayEngine {

    /**
     * Key prefix of the tutorial flags; reset() removes every preference key that starts with it.
     */
    private static final String PREFIX = "OverlayEngine.";
    private static final String TUTORIAL_PREFIX = "tutorial_";

    private static OverlayEngine sInstance;

    /**
     * Held weakly so this singleton does not keep a finished activity alive.
     */
    private WeakReference<CarrierActivity> mActivity = new WeakReference<>(null);
    /**
     * At most one overlay at a time; non-null exactly while it is shown.
     */
    private View mOverlay;
    private Runnable mOnDismiss;

    public static synchronized OverlayEngine getInstance() {
        if (sInstance == null) {
            sInstance = new OverlayEngine();
        }
        return sInstance;
    }

    private OverlayEngine() {
    }

    /**
     * The activity of the main screens: tutorials are shown there; a popup of a previous activity is closed.
     */
    public void forActivity(CarrierActivity activity) {
        // A popup left on the previous activity is dismissed, and its onDismiss runs, before
        // switching.
        hideOverlayPopup();
        mActivity = new WeakReference<>(activity);
    }

    public boolean isOverlayPopupShown() {
        return mOverlay != null;
    }

    public void hideOverlayPopup() {
        if (mOverlay == null) {
            return;
        }
        // The parent can be null if the view was already detached with its activity.
        ViewGroup parent = (ViewGroup) mOverlay.getParent();
        if (parent != null) {
            parent.removeView(mOverlay);
        }
        mOverlay = null;
        // Cleared before running, so the callback runs once and can show a new popup without its
        // new onDismiss being wiped.
        Runnable onDismiss = mOnDismiss;
        mOnDismiss = null;
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    public void showOverlayPopup(int msgResId, View anchor, int bgDrawableResId, int bgColorResId, Runnable onDismiss) {
        showOverlayPopup(anchor.getContext().getString(msgResId), anchor, bgDrawableResId, bgColorResId, onDismiss);
    }

    /**
     * Show {@code msg} in a balloon ({@code bgDrawableResId}) below the anchor (above it when the anchor is in the
     * lower half of the window), on a layer of colour {@code bgColorResId} covering the activity.
     */
    public void showOverlayPopup(String msg, View anchor, int bgDrawableResId, int bgColorResId, Runnable onDismiss) {
        // Replacing a shown popup runs the old popup's onDismiss.
        hideOverlayPopup();
        ViewGroup content = (ViewGroup) anchor.getRootView().findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        Context context = anchor.getContext();

        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(context.getResources().getColor(bgColorResId));
        // Clickable, so taps are taken by the overlay and never reach the screen beneath.
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlayPopup();
            }
        });

        TextView balloon = new TextView(context);
        balloon.setText(msg);
        balloon.setBackgroundResource(bgDrawableResId);
        int padding = MblUtils.pxFromDp(12);
        balloon.setPadding(padding, padding, padding, padding);

        // place the balloon next to the anchor, inside the content area
        int[] contentLoc = new int[2];
        int[] anchorLoc = new int[2];
        content.getLocationInWindow(contentLoc);
        anchor.getLocationInWindow(anchorLoc);
        // Positions are made relative to the content view, into which the overlay is added.
        int anchorLeft = anchorLoc[0] - contentLoc[0];
        int anchorTop = anchorLoc[1] - contentLoc[1];
        int margin = MblUtils.pxFromDp(8);
        // Never negative, even when the content is not laid out yet and its width is 0.
        int maxWidth = Math.max(0, content.getWidth() - 2 * margin);
        balloon.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = balloon.getMeasuredWidth();
        int height = balloon.getMeasuredHeight();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        // Centred on the anchor, then kept inside the margins. Example: anchorLeft 100, anchor
        // width 60, balloon width 200 gives left = 30; with a 24 px margin and content 1080 wide,
        // max(24, min(30, 856)) = 30. The balloon is never wider than maxWidth, so the bounds
        // cannot cross.
        int left = anchorLeft + (anchor.getWidth() - width) / 2;
        lp.leftMargin = Math.max(margin, Math.min(left, content.getWidth() - margin - width));
        // Anchor centre in the upper half: balloon below it; otherwise above it.
        if (anchorTop + anchor.getHeight() / 2 <= content.getHeight() / 2) {
            lp.topMargin = anchorTop + anchor.getHeight();
        } else {
            lp.topMargin = Math.max(0, anchorTop - height);
        }
        // Keeps the balloon inside the content; a balloon taller than the content gets top 0.
        lp.topMargin = Math.max(0, Math.min(lp.topMargin, content.getHeight() - height));
        overlay.addView(balloon, lp);

        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlay = overlay;
        mOnDismiss = onDismiss;
    }

    /**
     * Show the screen's tutorial if it has one and it has not been shown yet.
     */
    public void showOverlayTutorial(final BaseScreen screen) {
        Activity activity = mActivity.get();
        // Tutorials are shown only for screens of the tracked main activity.
        if (activity == null || screen.getContext() != activity) {
            return;
        }
        final String key = PREFIX + screen.getClass().getSimpleName();
        // getIdentifier() returns 0 when no such string exists, meaning the screen has no
        // tutorial.
        final int textResId = activity.getResources().getIdentifier(
                TUTORIAL_PREFIX + screen.getClass().getSimpleName(), "string", activity.getPackageName());
        if (textResId == 0 || MblUtils.getPrefs().getBoolean(key, false)) {
            return;
        }
        // after the screen is laid out
        screen.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when another popup is shown or the screen is detached. The flag stays
                // unset, so the tutorial can be shown at a later resume.
                if (mOverlay != null || screen.getWindowToken() == null) {
                    return;
                }
                // Set before showing, so the tutorial is shown only once, even if it is dismissed
                // at once.
                MblUtils.getPrefs().edit().putBoolean(key, true).commit();
                // below the nav bar title when the screen has one
                View anchor = screen.findViewById(R.id.middle);
                showOverlayPopup(textResId, anchor != null ? anchor : screen, R.drawable.bg_overlay_popup_1,
                        R.color.overlay_popup_bg_1, null);
            }
        });
    }

    /**
     * Forget which tutorials were shown: they are shown again.
     */
    public void reset() {
        SharedPreferences prefs = MblUtils.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PREFIX)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
