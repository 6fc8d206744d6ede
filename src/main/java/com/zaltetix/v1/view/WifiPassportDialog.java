/*
 * Builds a message dialog whose text is the given password, or a dash string when it is null or
 * empty, with one confirm button that has no listener of its own.
 */
package com.zaltetix.v1.view;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.R;

/**
 * Shows the password of the camera's Wi-Fi hotspot; "----" while it is unknown.
 */
public class WifiPassportDialog extends MessageDialog {

    public WifiPassportDialog(Context context, String passport) {
        super(context);
        setMessage(TextUtils.isEmpty(passport) ? "----" : passport);
        setSingleButton(context.getString(R.string.confirm), null);
    }
}
