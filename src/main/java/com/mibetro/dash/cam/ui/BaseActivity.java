package com.mibetro.dash.cam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibetro.dash.cam.R;
import com.mibetro.midrive.base.ui.BaseProjectActivity;

/**
 * Base of the app's own screens: the base library's title bar, loading dialog, messages and
 * permissions, plus the sign-in screens' title bar and window style and an icon action in the
 * title bar.
 */
public class BaseActivity extends BaseProjectActivity {
    private BroadcastReceiver logoutReceiver;

    /**
     * The screens of a signed-in user, the home among them, call this from onCreate to close when
     * the user signs out.
     */
    public void finishOnLogout() {
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter("com.mibetro.dash.cam.logout"));
    }

    @Override
    protected void onDestroy() {
        if (logoutReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        }
        super.onDestroy();
    }

    /**
     * The sign-in screens keep the title bar for its back button. At the root of the task there
     * is nothing to go back to, so the button is hidden there.
     */
    public void initTitleBar() {
        if (isTaskRoot()) {
            hideBackButton();
        }
    }

    /**
     * The keyboard stays down until a field is tapped, and the window shrinks above it so the
     * form's buttons stay reachable.
     */
    public void initWindowStyle() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Shows an icon action at the right of the title bar.
     */
    public void showRightButton(int iconRes, View.OnClickListener listener) {
        setActionButton("", listener);
        ((TextView) findViewById(R.id.midrive_title_action)).setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }

    public void hideRightButton() {
        setActionButton(null, null);
        ((TextView) findViewById(R.id.midrive_title_action)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}
