/*
 * A DialogEngine in which every toast, progress, popup, alert and select call does nothing.
 * onBackPressed reports false, and getDialogUI hands out a new StubDialogUI on each call, so
 * callers can use the engine interface with no view hierarchy behind it.
 */
package jp.co.garrebex.dialogs;

import com.datdo.mobilib.base.MblBaseAdapter;

import java.util.List;

public class StubDialogEngine extends DialogEngine {

    @Override
    public void showToast(String text, Runnable postAction) { }

    @Override
    public void showToast(int textResId, Runnable postAction) { }

    @Override
    public void showProgress() { }

    @Override
    public void showProgress(int messageResId) { }

    @Override
    public void showProgress(String msg) { }

    @Override
    public void hideProgress() { }

    @Override
    public void showPopup(int messageResId, PopupEditOptions editOptions,
            int positiveButtonTextResId, int negativeButtonTextResId,
            ShowPopupCallback callback) { }

    @Override
    public void showPopup(String message, PopupEditOptions editOptions,
            String positiveButtonText, String negativeButtonText,
            ShowPopupCallback callback) { }

    @Override
    public void showAlert(String message, Runnable postAction) { }

    @Override
    public void showAlert(int messageResId, Runnable postAction) { }

    @Override
    public boolean onBackPressed() {
        // Always false, since this engine never shows a dialog.
        return false;
    }

    @Override
    public DialogUI getDialogUI() {
        // A new instance on each call; StubDialogUI keeps no state, so the instances behave the
        // same.
        return new StubDialogUI();
    }

    @Override
    public void showSelect(String title, List<String> selections,
            boolean isSingleSelect, boolean isMandatory, List<Integer> selectedIndexes,
            SelectCallback callback) { }

    @Override
    public void showSelect(String title, MblBaseAdapter adapter, SelectCallback callback) { }

}
