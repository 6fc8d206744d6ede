/*
 * Setters store texts and listeners before the dialog is shown. setupView writes each text to its
 * view, hides views with empty text, and sends all three buttons to this dialog's onClick, which
 * picks the matching listener by view id.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

/**
 * Title, message and either one single button or a negative (left) and a positive (right) button.
 * A button runs its listener, if any, and then dismisses the dialog.
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {
    private String title;
    private String message;
    private String negativeText;
    private String positiveText;
    private String singleText;
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;
    private View.OnClickListener singleListener;

    public MessageDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.midrive_dialog_message;
    }

    @Override
    public void setupView(Window window) {
        bindText(window, R.id.title, title);
        bindText(window, R.id.message, message);
        bindText(window, R.id.btn_single, singleText).setOnClickListener(this);
        bindText(window, R.id.btn_left, negativeText).setOnClickListener(this);
        bindText(window, R.id.btn_right, positiveText).setOnClickListener(this);
        // A non-empty single-button text hides the container that holds the left and right
        // buttons. With no single text the container is shown, but each button in it still hides
        // when its own text is empty.
        window.findViewById(R.id.btn_container).setVisibility(TextUtils.isEmpty(singleText) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the view so the caller can attach a click listener in the same statement; a null or
     * empty text leaves the view gone.
     */
    private TextView bindText(Window window, int id, String text) {
        TextView view = (TextView) window.findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return view;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    public void setSingleButton(String text, View.OnClickListener listener) {
        singleText = text;
        singleListener = listener;
    }

    @Override
    public void onClick(View v) {
        // An id outside the three buttons leaves the listener null, so only dismiss runs.
        View.OnClickListener listener = null;
        if (v.getId() == R.id.btn_left) {
            listener = negativeListener;
        } else if (v.getId() == R.id.btn_right) {
            listener = positiveListener;
        } else if (v.getId() == R.id.btn_single) {
            listener = singleListener;
        }
        if (listener != null) {
            // The caller's listener receives the tapped button view and runs before the dialog
            // closes, so the listener does not need to call dismiss.
            listener.onClick(v);
        }
        dismiss();
    }
}
