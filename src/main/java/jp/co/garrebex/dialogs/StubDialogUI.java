/*
 * A DialogUI whose overridden show, hide(int), forceHide and clearPendingDialogs do nothing and
 * whose queries return false; it is built with the constructor that sets no decor view.
 */
package jp.co.garrebex.dialogs;

import android.view.View;

public class StubDialogUI extends DialogUI {

    StubDialogUI() { }

    @Override
    public void show(View view, long autoDismissAfter, boolean tapToDismiss,
            boolean dismissOnBackPressed, Priority priority, int[] returnedSeq,
            Runnable dismissPostAction) { }

    @Override
    public void hide(int seq) { }

    @Override
    public void forceHide() { }

    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    public boolean isDismissOnBackPressed() {
        return false;
    }

    @Override
    public void clearPendingDialogs() { }

}
