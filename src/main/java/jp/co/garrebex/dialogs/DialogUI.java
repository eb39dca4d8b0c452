/*
 * Shows one full-screen overlay view at a time on top of a decor view, fading it in and out, and
 * decides between competing requests by priority. Each show that wins increments the sequence
 * counter mSeq and captures the new value in its auto-dismiss and tap handlers. hide(seq) acts
 * only while that number is still current, so handlers of a replaced dialog do nothing. Requests
 * that lose to the dialog on screen are queued in mPendingDialogs as runnables that retry show,
 * and each completed hide pulls the next one. While a fade runs, mRunningAnimation makes show and
 * hide retry after ANIMATION_DURATION milliseconds.
 */
package jp.co.garrebex.dialogs;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.datdo.mobilib.util.MblUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class DialogUI {

    // Fade length in milliseconds, also used as the retry delay when a show or hide arrives
    // mid-fade.
    private static final long ANIMATION_DURATION = 100;
    // Fixed view id put on the overlay so a later show can find an overlay already attached to the
    // decor view and reuse it instead of adding a second one.
    private static final int DIALOG_ID = 1421999844;

    // FIFO queue of deferred show requests; the synchronized wrapper makes each single add, remove
    // and clear call atomic.
    private List<Runnable> mPendingDialogs = Collections.synchronizedList(new ArrayList<Runnable>());
    // The overlay currently controlled; set to null when the fade-out of hide(int) completes.
    private ViewGroup mDialog;
    // Incremented by each winning show and by forceHide; a hide request is honoured only when it
    // carries the current value.
    private int mSeq;
    // True from the start of a fade until its end or cancel callback; show and hide(int) requests
    // that see it set are reposted rather than run.
    private boolean mRunningAnimation;
    // Taken from the latest winning show and returned by isDismissOnBackPressed.
    private boolean mDismissOnBackPressed;
    private ViewGroup mDecorView;
    // Run after the fade-out of a hide finishes; each winning show replaces it, so an action given
    // to a dialog that is later replaced on screen does not run.
    private Runnable mDismissPostAction;
    // Priority of the dialog on screen; reset to null after a hide, which lets any later request
    // through.
    private Priority mCurrentPriority;
    // Static, so it is shared by every DialogUI instance; holds the overlay last filled through
    // the isAnketo overload and is what hide(seq, isAnketo) fades and removes.
    private static ViewGroup sAnketoDialog = null;

    // Leaves mDecorView null.
    DialogUI() { // for StubDialogUI
    }

    public DialogUI(ViewGroup decorView) {
        this.mDecorView = decorView;
    }

    // Any non-empty array counts as an out-parameter slot; only element 0 is ever written.
    private boolean validReturnedSeq(int[] returnedSeq) {
        return (returnedSeq != null && returnedSeq.length > 0);
    }

    // Shows view in the overlay when nothing is shown or its priority is strictly higher than the
    // current one, replacing the content in place; otherwise the request is queued for its
    // priority's pending window or dropped. autoDismissAfter is in milliseconds, and zero or less
    // sets no timer. When the request wins, the new sequence number goes into returnedSeq[0] so
    // the caller can later hide exactly this dialog.
    public void show(
            final View view,
            final long autoDismissAfter,
            final boolean tapToDismiss,
            final boolean dismissOnBackPressed,
            final Priority priority,
            final int[] returnedSeq,
            final Runnable dismissPostAction) {

        // All view work, including the isShowing call that asserts the main thread, happens inside
        // this runnable handed to MblUtils.executeOnMainThread.
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Starting a new fade now would overlap the one in progress, so the unchanged
                // request is reposted one fade length later and evaluated again from scratch.
                if (mRunningAnimation) { // if running animation...
                    // try again later...
                    MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            show(view, autoDismissAfter, tapToDismiss, dismissOnBackPressed, priority, returnedSeq, dismissPostAction);
                        }
                    }, ANIMATION_DURATION);
                    return;
                }

                // Equal priority does not win. Example: CRITICAL (2) over a shown MAJOR (1) wins,
                // while MAJOR over MAJOR or over CRITICAL goes to the else branch.
                if (!isShowing() || mCurrentPriority == null || mCurrentPriority.mVal < priority.mVal) {
                    // increase seq
                    mSeq++;
                    // Copied into a final local so the handlers below compare against this show's
                    // number, not whatever mSeq becomes later.
                    final int seq = mSeq;

                    mCurrentPriority = priority;
                    mDismissPostAction = dismissPostAction;
                    mDismissOnBackPressed = dismissOnBackPressed;

                    // get dialog
                    View prevDialog = mDecorView.findViewById(DIALOG_ID);
                    // An overlay from an earlier show is still attached; reusing it keeps a single
                    // overlay with DIALOG_ID in the decor view.
                    if (prevDialog != null) { // if dialog is still being shown...
                        // re-use it
                        mDialog = (ViewGroup)prevDialog;
                        // bring to front
                        mDecorView.bringChildToFront(mDialog);
                    } else {
                        // make a new one
                        mDialog = (ViewGroup)MblUtils.getLayoutInflater().inflate(R.layout.dialog, null);

                        // The id must be set before the overlay is added so the findViewById above
                        // finds it on the next show.
                        mDialog.setId(DIALOG_ID);
                        //  set occupy screen
                        mDialog.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        // add to parent view
                        mDecorView.addView(mDialog);
                    }
                    // Consuming every touch keeps taps from reaching the views under the
                    // full-screen overlay.
                    mDialog.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true; // block touch events
                        }
                    });

                    // get content holder
                    ViewGroup content = (ViewGroup)mDialog.findViewById(R.id.content);
                    // remove existing view
                    content.removeAllViews();
                    // add new view
                    content.addView(view);

                    // auto dismiss
                    if (autoDismissAfter > 0) {
                        // Uses the captured seq. Example: show A gets seq 1 with a 3000 ms timer,
                        // show B wins with seq 2, then A's timer calls hide(1) and nothing
                        // happens.
                        MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide(seq);
                            }
                        }, autoDismissAfter);
                    }

                    // tap to dismiss
                    if (tapToDismiss) {
                        // set click listener
                        content.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener stays on the reused content holder even when a
                                // later show sets none; its old seq then turns this hide into a
                                // no-op instead of closing the newer dialog.
                                hide(seq);
                            }
                        });
                    }

                    // animation
                    mRunningAnimation = true;
                    // Fades the whole overlay from transparent to opaque; a reused overlay
                    // restarts from alpha 0.
                    Animator anim = ObjectAnimator.ofFloat(mDialog, "alpha", 0, 1);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mRunningAnimation = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Routing cancel to the end handler makes sure the flag is cleared; if
                            // it stayed set, every later show and hide would keep reposting
                            // itself.
                            onAnimationEnd(animation);
                        }
                    });
                    anim.setDuration(ANIMATION_DURATION);
                    anim.start();

                    // return seq if needed
                    if (validReturnedSeq(returnedSeq)) {
                        // Written only on the path that actually shows; a queued request writes
                        // into the same array later if its retry wins, and a dropped request
                        // leaves it untouched.
                        returnedSeq[0] = seq;
                    }

                } else { // showing with higher or equal priority

                    // TRIVIAL has a pending window of 0, so it is dropped whenever something of
                    // equal or higher priority is on screen.
                    if (priority.mPendingDuration > 0) { // if allow pending this dialog

                        // store the job to do later
                        final long expiredAt =
                                (priority.mPendingDuration == Long.MAX_VALUE ?
                                        Long.MAX_VALUE :
                                        (System.currentTimeMillis() + priority.mPendingDuration));
                        // The deadline is fixed at queueing time. Long.MAX_VALUE is special-cased
                        // so that adding the current time cannot overflow into a negative
                        // deadline, which means CRITICAL requests never expire. Example: a MAJOR
                        // request queued at time T expires at T + 3000.
                        mPendingDialogs.add(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the entry is dequeued; a retry that still loses is
                                // queued again at the end with a fresh deadline.
                                if (System.currentTimeMillis() < expiredAt) { // if not expired yet
                                    // try to show again
                                    show(view, autoDismissAfter, tapToDismiss, dismissOnBackPressed, priority, returnedSeq, dismissPostAction);
                                } else {
                                    // An expired entry is skipped by pulling the next one at once,
                                    // so a run of expired entries drains in one chain.
                                    showNextPendingDialog();
                                }
                            }
                        });
                    } else {
                        // discard this dialog
                    }
                }
            }
        });

    }

    // Same flow as the seven-argument show, except that the overlay used is also stored in the
    // static sAnketoDialog, which is the target of hide(seq, isAnketo).
    public void show(
            final View view,
            final long autoDismissAfter,
            final boolean tapToDismiss,
            final boolean dismissOnBackPressed,
            final Priority priority,
            final int[] returnedSeq,
            final Runnable dismissPostAction, final boolean isAnketo) {

        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Retries keep the isAnketo form, so the overlay is still recorded when the retry
                // wins.
                if (mRunningAnimation) { // if running animation...
                    // try again later...
                    MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            show(view, autoDismissAfter, tapToDismiss, dismissOnBackPressed, priority, returnedSeq, dismissPostAction, isAnketo);
                        }
                    }, ANIMATION_DURATION);
                    return;
                }

                if (!isShowing() || mCurrentPriority == null || mCurrentPriority.mVal < priority.mVal) {
                    // increase seq
                    mSeq++;
                    final int seq = mSeq;

                    mCurrentPriority = priority;
                    mDismissPostAction = dismissPostAction;
                    mDismissOnBackPressed = dismissOnBackPressed;

                    // get dialog
                    View prevDialog = mDecorView.findViewById(DIALOG_ID);
                    if (prevDialog != null) { // if dialog is still being shown...
                        // re-use it
                        mDialog = (ViewGroup)prevDialog;
                        // bring to front
                        mDecorView.bringChildToFront(mDialog);
                    } else {
                        // make a new one
                        mDialog = (ViewGroup)MblUtils.getLayoutInflater().inflate(R.layout.dialog, null);
                        sAnketoDialog = mDialog;
                        mDialog.setId(DIALOG_ID);
                        //  set occupy screen
                        mDialog.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        // add to parent view
                        mDecorView.addView(mDialog);
                    }
                    // Set on both the reuse path and the new-overlay path, so sAnketoDialog points
                    // at the overlay this show filled.
                    sAnketoDialog = mDialog;
                    mDialog.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true; // block touch events
                        }
                    });

                    // get content holder
                    ViewGroup content = (ViewGroup)mDialog.findViewById(R.id.content);
                    // remove existing view
                    content.removeAllViews();
                    // add new view
                    content.addView(view);

                    // auto dismiss
                    if (autoDismissAfter > 0) {
                        MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide(seq);
                            }
                        }, autoDismissAfter);
                    }

                    // tap to dismiss
                    if (tapToDismiss) {
                        // set click listener
                        content.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hide(seq);
                            }
                        });
                    }

                    // animation
                    mRunningAnimation = true;
                    Animator anim = ObjectAnimator.ofFloat(mDialog, "alpha", 0, 1);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mRunningAnimation = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onAnimationEnd(animation);
                        }
                    });
                    anim.setDuration(ANIMATION_DURATION);
                    anim.start();

                    // return seq if needed
                    if (validReturnedSeq(returnedSeq)) {
                        returnedSeq[0] = seq;
                    }

                } else { // showing with higher or equal priority

                    if (priority.mPendingDuration > 0) { // if allow pending this dialog

                        // store the job to do later
                        final long expiredAt =
                                (priority.mPendingDuration == Long.MAX_VALUE ?
                                        Long.MAX_VALUE :
                                        (System.currentTimeMillis() + priority.mPendingDuration));
                        mPendingDialogs.add(new Runnable() {
                            @Override
                            public void run() {
                                if (System.currentTimeMillis() < expiredAt) { // if not expired yet
                                    // try to show again
                                    show(view, autoDismissAfter, tapToDismiss, dismissOnBackPressed, priority, returnedSeq, dismissPostAction, isAnketo);
                                } else {
                                    showNextPendingDialog();
                                }
                            }
                        });
                    } else {
                        // discard this dialog
                    }
                }
            }
        });

    }

    // Fades out and removes the overlay only if seq is still current and the overlay is attached
    // to this decor view; otherwise it does nothing, which is how stale timers and taps are
    // ignored. Completion resets the priority and starts the next queued request.
    public void hide(final int seq) {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The parent check makes this a no-op when mDialog has already been detached, for
                // example by hide(seq, isAnketo), which removes the view without clearing mDialog.
                if (mDialog != null && seq == mSeq && mDialog.getParent() == mDecorView) { // showing the dialog that is controlled by this

                    // A hide that arrives during the fade-in is deferred until the fade-in
                    // finishes instead of cutting it short.
                    if (mRunningAnimation) { // if running animation...
                        // try again later...
                        MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide(seq);
                            }
                        }, ANIMATION_DURATION);
                        return;
                    }

                    // animation
                    mRunningAnimation = true;
                    Animator anim = ObjectAnimator.ofFloat(mDialog, "alpha", 1, 0);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        // mDialog and mCurrentPriority are cleared before showNextPendingDialog
                        // runs, so the dequeued request sees nothing on screen and wins.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // remove child view
                            mDecorView.removeView(mDialog);

                            // dispose reference
                            mDialog = null;

                            // do post action if has
                            if (mDismissPostAction != null) {
                                // Runs the action of the latest winning show.
                                mDismissPostAction.run();
                            }

                            // Cleared before the next pending request runs; if it were still set,
                            // that request would only be reposted.
                            mRunningAnimation = false;

                            mCurrentPriority = null; // reset priority

                            // show pending dialog if any
                            showNextPendingDialog();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled fade-out still detaches the overlay and advances the
                            // queue.
                            onAnimationEnd(animation);
                        }
                    });
                    anim.setDuration(ANIMATION_DURATION);
                    anim.start();
                }
            }
        });
    }

    // Variant that fades and removes the static sAnketoDialog instead of mDialog, under the same
    // seq check. It starts its fade without waiting for one that is running, and it clears
    // sAnketoDialog but leaves mDialog set. isShowing still returns false afterwards because the
    // removed overlay no longer has mDecorView as its parent.
    public void hide(final int seq, boolean isAnketo) {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // seq must still equal mSeq, so only the dialog from the latest winning show, or
                // the latest forceHide value, is hidden.
                if (sAnketoDialog != null && seq == mSeq && sAnketoDialog.getParent() == mDecorView) { // showing the dialog that is controlled by this

                    // animation
                    mRunningAnimation = true;
                    Animator anim = ObjectAnimator.ofFloat(sAnketoDialog, "alpha", 1, 0);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        // Same completion order as hide(int): remove the view, run the post
                        // action, clear the flag, reset the priority, then pull the next queued
                        // request.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // remove child view
                            mDecorView.removeView(sAnketoDialog);

                            // dispose reference
                            sAnketoDialog = null;

                            // do post action if has
                            if (mDismissPostAction != null) {
                                mDismissPostAction.run();
                            }

                            mRunningAnimation = false;

                            mCurrentPriority = null; // reset priority

                            // show pending dialog if any
                            showNextPendingDialog();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onAnimationEnd(animation);
                        }
                    });
                    anim.setDuration(ANIMATION_DURATION);
                    anim.start();
                }
            }
        });
    }

    // Incrementing mSeq and then hiding with the new value makes this hide match, while every
    // timer and tap handler holding an older seq becomes a no-op. Example: the current dialog has
    // seq 4 and a pending timer; forceHide sets 5 and hides, and the timer's later hide(4) does
    // nothing. Nothing happens if no overlay is attached.
    public void forceHide() {
        MblUtils.executeOnMainThread(new Runnable() {
            public void run() {
                // increase seq to invalidate out-dated auto-dismiss events
                mSeq++;
                hide(mSeq);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // PRIVATES
    //---------------------------------------------------------------------------------------------

    private void showNextPendingDialog() {
        // Takes the oldest entry first; running it may show it, queue it again, or skip it and
        // move on to the next entry.
        if (!mPendingDialogs.isEmpty()) {
            mPendingDialogs.remove(0).run();
        }
    }

    //---------------------------------------------------------------------------------------------
    // GETTER
    //---------------------------------------------------------------------------------------------

    public boolean isShowing() {
        // Callers must be on the main thread, or the assertion fails.
        Assert.assertTrue(MblUtils.isMainThread());
        // Being attached, not just a non-null reference, is what counts: an overlay removed by
        // hide(seq, isAnketo) is reported as not showing.
        return (mDialog != null && mDialog.getParent() == mDecorView);
    }

    public boolean isDismissOnBackPressed() {
        return mDismissOnBackPressed;
    }

    // Drops queued requests only; the dialog on screen and any timers already posted are
    // unaffected.
    public void clearPendingDialogs() {
        mPendingDialogs.clear();
    }

    //---------------------------------------------------------------------------------------------
    // Priority
    //---------------------------------------------------------------------------------------------

    public static enum Priority {
        /**
         * Each constant is (rank, pending window in ms). The rank is compared strictly against the
         * shown dialog's rank, and the window is how long a losing request may wait in the queue:
         * 0 means it is dropped, and Long.MAX_VALUE means it waits until it is shown or the queue
         * is cleared.
         */
        TRIVIAL(0, 0),
        MAJOR(1, 3000),
        CRITICAL(2, Long.MAX_VALUE);

        int mVal;
        long mPendingDuration;

        Priority(int val, long pendingDuration) {
            mVal = val;
            mPendingDuration = pendingDuration;
        }
    }

}
