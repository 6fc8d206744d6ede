/*
 * A dialog whose message can change while it is showing. setMessage stores the text and, once
 * setupView has found the message view, writes it straight to the screen.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

/**
 * A spinner with an optional message below it.
 */
public class LoadingDialog extends BaseDialog {
    private String message;
    /**
     * Null until setupView runs. updateMessage does nothing before then, and setupView applies the
     * stored message.
     */
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.midrive_dialog_loading;
    }

    @Override
    public void setupView(Window window) {
        messageView = (TextView) window.findViewById(R.id.message);
        updateMessage();
    }

    public void setMessage(String message) {
        this.message = message;
        updateMessage();
    }

    private void updateMessage() {
        if (messageView != null) {
            messageView.setText(message);
            // A null or empty message hides the view, so no blank line is left under the spinner.
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }
}
