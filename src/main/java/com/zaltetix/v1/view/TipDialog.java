/*
 * A general tip dialog configured through setters before it is shown: a message, either one button
 * or a left/right pair, and a checkable tip row. setupView reads the stored fields, so setter
 * calls made after it has run don't reach the views it already filled. Every button click goes
 * through onClick, which runs the matching listener and then dismisses. The tip row keeps its own
 * checked state and reports each toggle to the CheckChangeListener.
 */
package com.zaltetix.v1.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.view.BaseDialog;

public class TipDialog extends BaseDialog implements View.OnClickListener {
    private String message;
    private String leftText;
    private String rightText;
    private String singleText;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;
    private View.OnClickListener singleListener;
    /**
     * Text colours hold colour resource ids; the default 0 keeps the layout's own colour.
     */
    private int leftTextColor;
    private int rightTextColor;
    private int singleTextColor;
    private String tipMessage;
    private boolean tipChecked;
    private CheckChangeListener checkListener;

    public TipDialog(Context context) {
        super(context);
    }

    @Override
    public void setupView(Window window) {
        // A null or empty message hides the message view instead of showing blank space.
        if (!TextUtils.isEmpty(message)) {
            ((TextView) window.findViewById(R.id.message)).setText(message);
        } else {
            window.findViewById(R.id.message).setVisibility(View.GONE);
        }

        Button singleButton = (Button) window.findViewById(R.id.btn_single);
        Button leftButton = (Button) window.findViewById(R.id.btn_left);
        Button rightButton = (Button) window.findViewById(R.id.btn_right);
        // A non-empty single-button text takes precedence: the left/right container is hidden and
        // the pair's settings are ignored.
        if (!TextUtils.isEmpty(singleText)) {
            singleButton.setText(singleText);
            if (singleTextColor > 0) {
                singleButton.setTextColor(getContext().getResources().getColor(singleTextColor));
            }
            singleButton.setOnClickListener(this);
            window.findViewById(R.id.btn_container).setVisibility(View.GONE);
        } else {
            singleButton.setVisibility(View.GONE);

            // Each side of the pair is shown only when it has text, so either or both can be
            // hidden.
            if (!TextUtils.isEmpty(leftText)) {
                leftButton.setText(leftText);
                if (leftTextColor > 0) {
                    leftButton.setTextColor(getContext().getResources().getColor(leftTextColor));
                }
                leftButton.setOnClickListener(this);
            } else {
                leftButton.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(rightText)) {
                rightButton.setText(rightText);
                if (rightTextColor > 0) {
                    rightButton.setTextColor(getContext().getResources().getColor(rightTextColor));
                }
                rightButton.setOnClickListener(this);
            } else {
                rightButton.setVisibility(View.GONE);
            }
        }

        View tipContainer = window.findViewById(com.zaltetix.v1.R.id.tip_container);
        TextView tipView = (TextView) window.findViewById(com.zaltetix.v1.R.id.tip);
        final ImageView checkBox = (ImageView) window.findViewById(com.zaltetix.v1.R.id.checkbox);
        // The tip row is always filled in; its text is whatever setTip gave, and stays empty if
        // setTip never ran.
        tipView.setText(tipMessage);
        checkBox.setImageResource(tipChecked ? com.zaltetix.v1.R.mipmap.maidrv1_ic_checked : com.zaltetix.v1.R.mipmap.maidrv1_ic_uncheck);
        tipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggled value is kept in the field, so a later setupView starts from it.
                tipChecked = !tipChecked;
                checkBox.setImageResource(tipChecked ? com.zaltetix.v1.R.mipmap.maidrv1_ic_checked
                        : com.zaltetix.v1.R.mipmap.maidrv1_ic_uncheck);
                if (checkListener != null) {
                    checkListener.onCheckChanged(tipChecked);
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return com.zaltetix.v1.R.layout.maidrv1_dialog_tip;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLeftButton(String leftText, View.OnClickListener listener) {
        this.leftText = leftText;
        this.leftListener = listener;
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        this.rightText = text;
        this.rightListener = listener;
    }

    /**
     * Takes effect only if called before setupView; the listener may be null, in which case
     * toggles are not reported.
     */
    public void setTip(boolean checked, String tip, CheckChangeListener checkListener) {
        this.checkListener = checkListener;
        this.tipChecked = checked;
        tipMessage = tip;
    }

    @Override
    public void onClick(View v) {
        // The listener is chosen by the clicked view's id; a click whose listener is null still
        // dismisses.
        if (v.getId() == com.zaltetix.v1.R.id.btn_left && leftListener != null) {
            leftListener.onClick(v);
        } else if (v.getId() == com.zaltetix.v1.R.id.btn_right && rightListener != null) {
            rightListener.onClick(v);
        } else if (v.getId() == com.zaltetix.v1.R.id.btn_single && singleListener != null) {
            singleListener.onClick(v);
        }
        // Runs after the listener, so every button press closes the dialog.
        dismiss();
    }

    public interface CheckChangeListener {
        void onCheckChanged(boolean checked);
    }
}
