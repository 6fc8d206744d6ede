/*
 * Stores the title, initial text, hint, maximum length and confirm listener through its setters,
 * and applies them all at once in setupView. After that, the setters only change the fields and do
 * not reach the views on screen.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

/**
 * A title and one text field. Confirm hands the text as typed (possibly empty) to the listener;
 * both buttons close the dialog.
 */
public class EditTextDialog extends BaseDialog {
    private String title;
    private String text;
    private String hint;
    /**
     * Zero, the default, or a negative value means no length limit.
     */
    private int maxLength;
    private OnConfirmListener confirmListener;

    public EditTextDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.midrive_dialog_edit_text;
    }

    @Override
    public void setupView(Window window) {
        ((TextView) window.findViewById(R.id.title)).setText(title);
        final EditText editText = (EditText) window.findViewById(R.id.midrive_edit_text);
        // With maxLength 10 a LengthFilter cuts typed or pasted text at 10 characters. The filter
        // is set before setText, so the initial text is cut too.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        editText.setText(text);
        editText.setHint(hint);
        // Moves the cursor after the initial text. The length is read back from the field, so text
        // shortened by the filter still gives a valid position.
        editText.setSelection(editText.getText().length());
        window.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button only closes the dialog; the listener is not told.
                dismiss();
            }
        });
        window.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    // The listener runs before dismiss, while the field still holds the typed
                    // text.
                    confirmListener.onConfirm(editText.getText().toString());
                }
                dismiss();
            }
        });
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm(String text);
    }
}
