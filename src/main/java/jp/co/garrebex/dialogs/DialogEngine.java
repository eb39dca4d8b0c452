/*
 * Builds and shows a toast, a progress indicator, confirm or text-entry popups and list pickers by
 * inflating layouts and passing them to a DialogUI over the given decor view. Each dialog is shown
 * through DialogUI.show with a one-element int array; button and row handlers later read its first
 * slot and pass it to DialogUI.hide to close that same dialog. The progress dialog keeps its array
 * in a field so that a separate hideProgress call can close it. Alerts are popups with one button,
 * and the string-list picker builds an adapter and then uses the adapter-based picker.
 */
package jp.co.garrebex.dialogs;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.base.MblBaseAdapter;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogEngine {

    public static final String TAG = DialogEngine.class.getSimpleName();

    /**
     * Shared by showProgress and hideProgress. Each showProgress call passes this same array, so
     * hideProgress passes the value in its slot when it runs.
     */
    private int[] mProgressDialogSeq = new int[1];

    private DialogUI mDialogUI;

    /**
     * Leaves mDialogUI unset; the public constructor is the one that creates it.
     */
    DialogEngine() {
    }

    public DialogEngine(ViewGroup decorView) {
        mDialogUI = new DialogUI(decorView);
    }

    public void showToast(final String text, final Runnable postAction) {
        showToast(text, postAction, true);
    }

    public void showToast(final String text, final Runnable postAction, boolean hideKeyboard) {
        if (hideKeyboard) {
            MblUtils.hideKeyboard();
        }
        View toast = MblUtils.getLayoutInflater().inflate(R.layout.dialog_toast, null);
        ((TextView) toast.findViewById(R.id.text)).setText(text);
        // The toast goes in at MAJOR priority with a fixed duration argument, and postAction is
        // forwarded to DialogUI.
        mDialogUI.show(toast, 2000, true, false, DialogUI.Priority.MAJOR, null, postAction);
    }

    public void showToast(final int textResId, final Runnable postAction) {
        showToast(MblUtils.getCurrentContext().getString(textResId), postAction);
    }

    public void showProgress() {
        showProgress(null);
    }

    public void showProgress(int messageResId) {
        showProgress(MblUtils.getCurrentContext().getString(messageResId));
    }

    public void showProgress(String msg) {
        MblUtils.hideKeyboard();
        View progress = MblUtils.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        // With a null or empty message the layout's own text is left as it is, which is what
        // showProgress() gets by passing null.
        if (!MblUtils.isEmpty(msg)) {
            ((TextView) progress.findViewById(R.id.text)).setText(msg);
        }
        // Passes -1 as the duration and no post action. The progress stays up until hideProgress
        // is called.
        mDialogUI.show(progress, -1, false, false, DialogUI.Priority.TRIVIAL, mProgressDialogSeq, null);
    }

    public static class ShowPopupCallback {
        public void onOK() {}

        public void onOKWithText(String text) {}

        public void onCancel() {}
    }

    /**
     * A non-null instance is what makes showPopup show its text field. The fields set the initial
     * text, line mode and a length cap, and mRequired blocks OK while the field is empty.
     */
    public static class PopupEditOptions {
        public String mText;
        public boolean mSingleLine = true;
        public int mMaxLength = 50;
        public boolean mRequired = false;
    }

    public void hideProgress() {
        mDialogUI.hide(mProgressDialogSeq[0]);
    }

    public void showPopup(int messageResId, final PopupEditOptions editOptions,
        final int positiveButtonTextResId, final int negativeButtonTextResId, final ShowPopupCallback callback) {
        Context context = MblUtils.getCurrentContext();
        // A button id of zero or less becomes a null label, and showPopup then hides that button.
        // The message id is always resolved.
        showPopup(context.getString(messageResId), editOptions, positiveButtonTextResId > 0 ? context.getString(positiveButtonTextResId) : null,
            negativeButtonTextResId > 0 ? context.getString(negativeButtonTextResId) : null, callback);
    }

    public void showPopup(String message, final PopupEditOptions editOptions,
        String positiveButtonText, String negativeButtonText, final ShowPopupCallback callback) {
        View popup = MblUtils.getLayoutInflater().inflate(R.layout.dialog_popup, null);
        // Filled through the show call at the end of this method and read only by the button
        // handlers, which fire after it is set.
        final int[] seq = new int[1];
        ((TextView) popup.findViewById(R.id.message_text)).setText(message);
        final EditText edit = ((EditText) popup.findViewById(R.id.edit));
        final boolean showEdit = editOptions != null;
        if (showEdit) {
            edit.setVisibility(View.VISIBLE);
            if (!MblUtils.isEmpty(editOptions.mText)) {
                edit.setText(editOptions.mText);
                // Preset text is selected in full, so the first keystroke replaces it.
                edit.selectAll();
            }
            edit.setSingleLine(editOptions.mSingleLine);
            edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editOptions.mMaxLength) });
            edit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removes itself on the first layout pass, so focus is requested once, after
                    // the field has been laid out, and not again on later layouts.
                    MblUtils.removeOnGlobalLayoutListener(edit, this);
                    edit.requestFocus();
                }
            });
        } else {
            edit.setVisibility(View.GONE);
        }
        int nButtons = 0;
        Button positiveButton = (Button) popup.findViewById(R.id.positive_button);
        if (positiveButtonText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonText);
            final boolean withEdit = showEdit;
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With a required field that is empty, the tap is ignored and the popup stays
                    // open. No callback fires.
                    if (withEdit && editOptions.mRequired && MblUtils.isEmpty(MblViewUtil.extractText(edit))) {
                        return;
                    }
                    mDialogUI.hide(seq[0]);
                    // The keyboard is hidden only when a text field was shown.
                    if (withEdit) {
                        MblUtils.hideKeyboard();
                    }
                    if (callback != null) {
                        if (withEdit) {
                            callback.onOKWithText(MblViewUtil.extractText(edit));
                        } else {
                            callback.onOK();
                        }
                    }
                }
            });
            nButtons++;
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        Button negativeButton = (Button) popup.findViewById(R.id.negative_button);
        if (negativeButtonText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonText);
            final boolean withEdit = showEdit;
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialogUI.hide(seq[0]);
                    if (withEdit) {
                        MblUtils.hideKeyboard();
                    }
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            nButtons++;
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        // The separator sits between the two buttons, so it shows only when both are present. With
        // one button or none it is hidden.
        if (nButtons < 2) {
            popup.findViewById(R.id.buttons_separator).setVisibility(View.GONE);
        } else {
            popup.findViewById(R.id.buttons_separator).setVisibility(View.VISIBLE);
        }
        mDialogUI.show(popup, -1, false, false, DialogUI.Priority.CRITICAL, seq, null);
    }

    public void showAlert(final String message, final Runnable postAction) {
        // With a null callback body for cancel and no negative button, OK is the only way out, and
        // postAction runs only after it.
        showPopup(message, null, MblUtils.getCurrentContext().getString(R.string.ok), null, new ShowPopupCallback() {

            @Override
            public void onOK() {
                if (postAction != null) {
                    postAction.run();
                }
            }
        });
    }

    public void showAlert(int messageResId, final Runnable postAction) {
        showAlert(MblUtils.getCurrentContext().getString(messageResId), postAction);
    }

    /**
     * Returns true whenever a dialog is showing, even one that does not dismiss on back, so the
     * back press is consumed either way.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mDialogUI.isShowing()) {
            handled = true;
            if (mDialogUI.isDismissOnBackPressed()) {
                mDialogUI.forceHide();
            }
        }
        return handled;
    }

    public DialogUI getDialogUI() {
        return mDialogUI;
    }

    /**
     * Defaults accept any selection and do nothing on select. Subclasses override isSelected to
     * gate the decide button.
     */
    public static class SelectCallback {
        public boolean isSelected() { return true; }
        public void onSelect() {}
        public void onSelectOne(final int position) {}
        public void onSelectMany(final List<Integer> position) {}
    }

    public void showSelect(String title, List<String> data, final boolean isSingleSelect,
                           final boolean isMandatory, final List<Integer> selectedPositions,
                           final SelectCallback callback) {
        final List<String> selections = data;
        // Single-select state, where -1 means nothing is selected. It is held in an array so the
        // anonymous handlers can change it.
        final int[] selectedPosition = { -1 };
        final List<Integer> selectedPositions_ = new ArrayList<Integer>();
        if (!MblUtils.isEmpty(selectedPositions)) {
            // In single-select mode only the first given position is used. In multi-select mode
            // all of them are copied, so taps never change the caller's list.
            if (isSingleSelect) {
                selectedPosition[0] = selectedPositions.get(0);
            } else {
                selectedPositions_.addAll(selectedPositions);
            }
        }
        MblBaseAdapter<String> adapter = new MblBaseAdapter<String>() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = MblUtils.getLayoutInflater().inflate(R.layout.cell_select, null);
                }
                final String text = selections.get(position);
                ((TextView) view.findViewById(R.id.text)).setText(text);
                View selectView;
                // Rows can be reused through convertView, so both the radio and the checkbox
                // visibility are reset on every bind.
                if (isSingleSelect) {
                    selectView = view.findViewById(R.id.radio);
                    selectView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.checkbox).setVisibility(View.GONE);
                } else {
                    selectView = view.findViewById(R.id.checkbox);
                    selectView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.radio).setVisibility(View.GONE);
                }
                if (isSingleSelect) {
                    selectView.setSelected(position == selectedPosition[0]);
                } else {
                    selectView.setSelected(selectedPositions_.contains(position));
                }
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isSingleSelect) {
                            // Tapping the selected row clears it only when a selection is not
                            // mandatory. Example: mandatory, selected 2, tap 2, and it stays 2.
                            // Tap 5 instead, and it becomes 5.
                            if (selectedPosition[0] == position) {
                                if (!isMandatory) {
                                    selectedPosition[0] = -1;
                                }
                            } else {
                                selectedPosition[0] = position;
                            }
                        } else {
                            if (selectedPositions_.contains(position)) {
                                // The last remaining item can't be unchecked when the selection is
                                // mandatory. Example: mandatory [2,4], tap 2, giving [4]. Tap 4
                                // again, and [4] stays.
                                if (!isMandatory || selectedPositions_.size() != 1) {
                                    // The cast to Integer makes remove drop the element equal to
                                    // position, not the element at that index.
                                    selectedPositions_.remove((Integer) position);
                                }
                            } else {
                                selectedPositions_.add(position);
                            }
                        }
                        // Rebinds the rows so the radio or checkbox marks show the new state.
                        notifyDataSetChanged();
                    }
                });
                return view;
            }
        };
        adapter.changeData(selections);
        showSelect(title, adapter, new SelectCallback() {

            @Override
            public boolean isSelected() {
                boolean selected = false;
                if (isSingleSelect) {
                    // Decide is allowed unless the selection is mandatory and nothing is chosen.
                    // This matches the tap rules above, which never let a mandatory selection drop
                    // to none once something is picked.
                    if (!isMandatory || selectedPosition[0] >= 0) {
                        selected = true;
                    }
                } else {
                    if (!isMandatory || !selectedPositions_.isEmpty()) {
                        selected = true;
                    }
                }
                return selected;
            }

            @Override
            public void onSelect() {
                if (isSingleSelect) {
                    if (callback != null) {
                        callback.onSelectOne(selectedPosition[0]);
                    }
                } else {
                    if (callback != null) {
                        // Passes the internal list itself, holding positions in the order they
                        // were first checked.
                        callback.onSelectMany(selectedPositions_);
                    }
                }
            }
        });
    }

    public void showSelect(String title, MblBaseAdapter adapter, final SelectCallback callback) {
        View view = MblUtils.getLayoutInflater().inflate(R.layout.ui_select, null);
        final ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        if (!MblUtils.isEmpty(title)) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        int[] seq = new int[1];
        view.findViewById(R.id.decide_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no callback, decide always closes. Otherwise it closes and calls onSelect
                // only when isSelected returns true.
                if (callback == null || callback.isSelected()) {
                    mDialogUI.hide(seq[0]);
                    if (callback != null) {
                        callback.onSelect();
                    }
                }
            }
        });
        // Shown at CRITICAL priority. The fourth argument differs from the popup's call.
        mDialogUI.show(view, -1, false, true, DialogUI.Priority.CRITICAL, seq, null);
        // shrink the list to its content when the items don't fill it
        MblUtils.getMainThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                // Runs after the posted layout, summing the heights of the rows now laid out.
                // Example: three 40-pixel rows in a 300-pixel list give 120. The list is set to
                // 120 and its scrollbar is turned off. When the rows fill or overflow the list,
                // nothing changes.
                int totalHeight = 0;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    totalHeight += child.getHeight();
                }
                if (totalHeight < listView.getHeight()) {
                    ViewGroup.LayoutParams lp = listView.getLayoutParams();
                    lp.height = totalHeight;
                    listView.setLayoutParams(lp);
                    listView.setVerticalScrollBarEnabled(false);
                }
            }
        });
    }
}
