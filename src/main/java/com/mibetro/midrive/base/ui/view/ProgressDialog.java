/*
 * Lets its values change while the dialog is showing. setLabel and both setProgress forms store
 * their values and call updateViews, which writes them to the views only once setupView has found
 * those views.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

/**
 * A label, a 0..100 progress bar with a text beside it, and a cancel button. The cancel button
 * only tells the listener; closing the dialog is left to the caller.
 */
public class ProgressDialog extends BaseDialog {
    private String label;
    private String progressText;
    /**
     * Passed to the bar as it is; nothing here clamps it.
     */
    private int percent;
    private ProgressDialogListener cancelClickListener;
    private TextView labelView;
    private TextView progressTextView;
    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.midrive_dialog_progress;
    }

    @Override
    public void setupView(Window window) {
        labelView = (TextView) window.findViewById(R.id.midrive_progress_label);
        progressTextView = (TextView) window.findViewById(R.id.midrive_progress_text);
        progressBar = (ProgressBar) window.findViewById(R.id.midrive_progress_bar);
        window.findViewById(R.id.midrive_progress_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the cancel button does nothing.
                if (cancelClickListener != null) {
                    cancelClickListener.onCancelClick();
                }
            }
        });
        updateViews();
    }

    private void updateViews() {
        // labelView stands in for all three view fields because setupView assigns them together.
        // Before that, the stored values wait for setupView's own call.
        if (labelView != null) {
            labelView.setText(label);
            progressTextView.setText(progressText);
            progressBar.setProgress(percent);
        }
    }

    public void setLabel(String label) {
        this.label = label;
        updateViews();
    }

    /**
     * For example, setProgress("42%", 42) shows that text and sets the bar to 42; the int-only
     * form keeps the last text.
     */
    public void setProgress(String text, int percent) {
        progressText = text;
        setProgress(percent);
    }

    public void setProgress(int percent) {
        this.percent = percent;
        updateViews();
    }

    public void setCancelClickListener(ProgressDialogListener listener) {
        cancelClickListener = listener;
    }

    public interface ProgressDialogListener {
        void onCancelClick();
    }
}
