/*
 * Every screen built on it gets the base layout in onCreate and has its own layout placed inside
 * the content area, so the title bar, error view and select bar stay around it. Select mode
 * borrows the title text and action button, and on exit or back restores them from getTitle and
 * the stored action text and listener. Permission requests are matched to their callbacks by
 * request code, and the loading dialog is kept one per screen.
 */
package com.mibetro.midrive.base.ui;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.PermissionCallback;
import com.mibetro.midrive.base.ui.menu.BaseMenuItem;
import com.mibetro.midrive.base.ui.menu.IconMenuItem;
import com.mibetro.midrive.base.ui.menu.SelectModeCallback;
import com.mibetro.midrive.base.ui.view.LoadingDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;

/**
 * Base screen: a title bar (back button, title, one action) over the content set with
 * setContentView, an error view over that content, a select mode with its menu items, a loading
 * dialog, run-time permissions and a main-thread handler whose messages reach handleMessage and
 * onHandleMessage.
 */
public class BaseProjectActivity extends CustomActivity {

    /**
     * Each message goes first to handleMessage, then to onHandleMessage, both on the main thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseProjectActivity.this.handleMessage(msg);
            onHandleMessage(msg);
        }
    };

    private View titleBar;
    private View backButton;
    private TextView titleView;
    private TextView actionView;
    private ViewGroup contentView;
    private View errorView;
    private LinearLayout selectBar;
    private LoadingDialog loadingDialog;

    private String actionText;
    private View.OnClickListener actionListener;
    private boolean selectMode;
    private SelectModeCallback selectModeCallback;

    private int nextPermissionRequest;
    /**
     * Maps a request code to {granted, denied}, kept until the matching result arrives.
     */
    private final SparseArray<PermissionCallback[]> permissionCallbacks = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, which super.setContentView does two lines down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The super call is needed here: the overrides below insert into contentView, which is
        // still null at this point.
        super.setContentView(R.layout.midrive_activity_base);
        titleBar = findViewById(R.id.midrive_title_bar);
        backButton = findViewById(R.id.midrive_title_back);
        titleView = (TextView) findViewById(R.id.midrive_title_text);
        actionView = (TextView) findViewById(R.id.midrive_title_action);
        contentView = (ViewGroup) findViewById(R.id.midrive_content);
        errorView = findViewById(R.id.midrive_error_view);
        selectBar = (LinearLayout) findViewById(R.id.midrive_select_bar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages and posted runnables so none reaches the hooks after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each call replaces the previous content instead of adding to it.
        contentView.removeAllViews();
        // Attaching to contentView lets the layout's root apply its layout params inside the
        // content area.
        LayoutInflater.from(this).inflate(layoutResID, contentView, true);
    }

    @Override
    public void setContentView(View view) {
        contentView.removeAllViews();
        contentView.addView(view);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // titleView is null until onCreate has found it; in select mode the select title stays,
        // and getTitle is shown again on exit.
        if (titleView != null && !selectMode) {
            titleView.setText(title);
        }
    }

    /**
     * For screens that draw their own top bar: the base title bar is hidden.
     */
    public void initWindow() {
        titleBar.setVisibility(View.GONE);
    }

    public void hideBackButton() {
        backButton.setVisibility(View.GONE);
    }

    public void setActionButton(String text, View.OnClickListener listener) {
        // Kept so exitSelectMode can restore the button; during select mode the values are only
        // stored.
        actionText = text;
        actionListener = listener;
        if (!selectMode) {
            showActionButton();
        }
    }

    private void showActionButton() {
        actionView.setText(actionText);
        actionView.setEnabled(true);
        actionView.setOnClickListener(actionListener);
        // A null text hides the button, so setActionButton(null, null) removes it.
        actionView.setVisibility(actionText == null ? View.GONE : View.VISIBLE);
    }

    public void handleMessage(Message msg) {
    }

    public void onHandleMessage(Message msg) {
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String msg) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setSingleButton(getString(android.R.string.ok), null);
        dialog.show();
    }

    public void showWaitDialog() {
        showLoading();
    }

    public void showLoading() {
        showLoadingDialog(null);
    }

    /**
     * One loading dialog per screen; showing it again only replaces the message.
     */
    public void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(msg);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            // The dialog is dropped as well, so the next show builds a fresh one.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showErrorView(Drawable icon, String text, View.OnClickListener retry) {
        ((ImageView) errorView.findViewById(R.id.midrive_error_icon)).setImageDrawable(icon);
        ((TextView) errorView.findViewById(R.id.midrive_error_text)).setText(text);
        // A tap anywhere on the error view calls retry.
        errorView.setOnClickListener(retry);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * The title bar shows the title, back leaves select mode, a TextMenuItem takes the action
     * button (a tap calls onSelectAll) and every IconMenuItem goes into the bottom bar.
     */
    public void startSelectMode(String title, final SelectModeCallback callback, BaseMenuItem... items) {
        // Calling this again while already in select mode just swaps in the new callback, title
        // and items.
        selectMode = true;
        selectModeCallback = callback;
        titleView.setText(title);
        actionView.setVisibility(View.GONE);
        selectBar.removeAllViews();
        for (BaseMenuItem item : items) {
            if (item instanceof IconMenuItem) {
                TextView itemView = new TextView(this);
                itemView.setGravity(Gravity.CENTER);
                // 8 dp in pixels: at density 2.0 that is 16 px on each side.
                int padding = (int) (8 * getResources().getDisplayMetrics().density);
                itemView.setPadding(padding, padding, padding, padding);
                item.bind(itemView);
                // Width 0 with weight 1 makes all icon items share the bar width equally.
                selectBar.addView(itemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                // Every item that is not an IconMenuItem binds to the same action view, so with
                // several the last bind decides what it shows, and a tap always calls onSelectAll.
                item.bind(actionView);
                actionView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onSelectAll();
                    }
                });
            }
        }
        // An empty bar is hidden rather than left as blank space.
        selectBar.setVisibility(selectBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void exitSelectMode() {
        // Makes repeated calls harmless, and keeps onCancel from running when select mode never
        // started.
        if (!selectMode) {
            return;
        }
        selectMode = false;
        selectBar.removeAllViews();
        selectBar.setVisibility(View.GONE);
        titleView.setText(getTitle());
        // Restores the text, listener and enabled state that a bound item may have changed.
        showActionButton();
        // The callback runs after the screen is back to normal, so it already sees isSelectMode
        // false.
        selectModeCallback.onCancel();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectModeTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode; only a second press leaves the screen.
        if (selectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Permissions already held answer at once; otherwise the user is asked and
     * onRequestPermissionsResult calls granted, or denied when it is not null.
     */
    public void requestPermission(PermissionCallback granted, PermissionCallback denied, String... permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        // With no permissions passed the loop finds nothing missing, so granted runs at once.
        if (allGranted) {
            if (granted != null) {
                granted.onGranted();
            }
            return;
        }
        // Pre-increment gives codes 1, 2, 3 and so on, one per outstanding request.
        int requestCode = ++nextPermissionRequest;
        permissionCallbacks.put(requestCode, new PermissionCallback[]{granted, denied});
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback[] callbacks = permissionCallbacks.get(requestCode);
        // Codes not issued by requestPermission are left to the super call.
        if (callbacks == null) {
            return;
        }
        // Removed before calling back, so each pair of callbacks runs at most once.
        permissionCallbacks.remove(requestCode);
        // An empty result array counts as not granted, as does any single denial.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        // Both outcomes are delivered through onGranted; only which callback is chosen differs.
        PermissionCallback callback = allGranted ? callbacks[0] : callbacks[1];
        if (callback != null) {
            callback.onGranted();
        }
    }
}
