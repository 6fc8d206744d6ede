/*
 * Shows a dialog for an SD card status string and leads the user through the next step:
 * acknowledging it, waiting out an "Optimizing" state, or formatting the card. Each state method
 * rewrites the same message text, single button, spinner icon and cancelability, and replaces the
 * button's click listener. StatusHandler drives the asynchronous steps by polling status tasks at
 * fixed delays against a timeout message. The optimizing flag and the pending timeout message tell
 * late replies to drop out. When a flow ends, the lock tip takes the place of dismissal if the
 * dialog was built with showLockTip.
 */
package com.zaltetix.v1.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.BaseDialog;
import com.mibetro.midrive.base.utils.PreferenceUtil;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FormatSdCardTask;
import com.zaltetix.v1.api.request.SdStatusChecker;
import com.zaltetix.v1.api.request.SdStatusQueryTask;

public class SdStatusDialog extends BaseDialog implements View.OnClickListener {
    private TextView messageView;
    private View tipContainer;
    private ImageView checkBox;
    /**
     * Checked state of the lock tip row; it starts false for each dialog and is written to
     * preferences on every toggle.
     */
    private boolean checked;
    private TextView tipText;
    private TextView button;
    private Context context;
    private ImageView iconView;
    /**
     * Current status name, replaced when an optimizing poll reports a different one.
     */
    private String status;
    private Handler handler;
    /**
     * True only while optimizing polls are wanted; checker replies that arrive while it is false
     * are ignored.
     */
    private boolean optimizing;
    /**
     * When true, each finished flow switches to the lock tip instead of dismissing.
     */
    private boolean showLockTip;

    public SdStatusDialog(Context context, String status, boolean showLockTip) {
        super(context);
        this.context = context;
        // Built with the no-argument Handler constructor, so it delivers on the looper of the
        // thread that constructs the dialog.
        handler = new StatusHandler();
        this.status = status;
        this.showLockTip = showLockTip;
    }

    @Override
    public void setupView(Window window) {
        bindViews(window);
        // A null or empty status skips the card states and shows only the lock tip.
        if (TextUtils.isEmpty(status)) {
            showLockTip();
        } else {
            updateStatus();
        }
    }

    private void updateStatus() {
        iconView.setVisibility(View.GONE);
        iconView.clearAnimation();
        // Enabled again after an optimizing poll brings a new status; "Optimizing" disables it.
        button.setEnabled(true);
        // These four statuses only need acknowledging. For "Optimizing", startOptimizing runs
        // after the enable call above, so its disable wins and the button stays off until a poll
        // moves on, even though the text and listener below are still set.
        if ("NotFound".equals(status) || "Optimizing".equals(status) || "LowSpace".equals(status) || "Broken".equals(status)) {
            if ("NotFound".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_notfound_info);
            } else if ("Optimizing".equals(status)) {
                startOptimizing();
            } else if ("LowSpace".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_lowspace_info);
            } else if ("Broken".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_broken_info);
            }
            button.setText(R.string.know);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag and the queued poll stops the optimizing loop; a checker
                    // reply still in flight then sees optimizing false and is dropped.
                    optimizing = false;
                    handler.removeMessages(2);
                    if (showLockTip) {
                        showLockTip();
                    } else {
                        dismiss();
                    }
                }
            });
            setCancelable(false);
        } else {
            // Every other status, including names not listed here, gets the format button; an
            // unlisted name leaves the message text as it was.
            if ("Error".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_error_info);
            } else if ("TooManyOtherFiles".equals(status) || "FirstUse".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_not_ready_info);
            } else if ("LowClass".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_lowclass_info);
            } else if ("LowWrSpd".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_lowwrspd_info);
            } else if ("Aged".equals(status)) {
                messageView.setText(R.string.zaltetix_v1_sd_status_aged_info);
            }
            button.setText(R.string.zaltetix_v1_format);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFormatting();
                }
            });
            setCancelable(false);
        }
    }

    private void showLockTip() {
        messageView.setText(R.string.zaltetix_v1_tip_device_lock);
        tipContainer.setVisibility(View.VISIBLE);
        tipText.setText(R.string.zaltetix_v1_tip_device_lock_hide);
        // Redraws the checkbox from the field, because this screen can follow a card-state screen
        // on which the row was hidden.
        checkBox.setImageResource(checked ? R.mipmap.maidrv1_ic_checked : R.mipmap.maidrv1_ic_uncheck);
        // Unlike the card-state and result screens, the lock tip can be cancelled.
        setCancelable(true);
        button.setText(R.string.know);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        iconView.setVisibility(View.GONE);
        iconView.clearAnimation();
    }

    @Override
    public int getLayoutId() {
        return R.layout.maidrv1_dialog_sdstatus_tip;
    }

    private void bindViews(Window window) {
        messageView = window.findViewById(R.id.message);
        tipContainer = window.findViewById(R.id.tip_container);
        checkBox = window.findViewById(R.id.checkbox);
        tipText = window.findViewById(R.id.tip);
        button = window.findViewById(R.id.btn_single);
        iconView = window.findViewById(R.id.icon);
        // The button listener set here is replaced by whichever state method runs next; of the two
        // views, onClick below acts only on the tip row.
        button.setOnClickListener(this);
        tipContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tip_container) {
            checked = !checked;
            checkBox.setImageResource(checked ? R.mipmap.maidrv1_ic_checked : R.mipmap.maidrv1_ic_uncheck);
            // Saved under "device.lock.tip" on each toggle, so the latest choice is kept even if
            // the dialog is then cancelled.
            PreferenceUtil.put(context, "device.lock.tip", checked);
        }
    }

    private void startOptimizing() {
        messageView.setText(R.string.zaltetix_v1_sd_status_optimizing_info);
        button.setEnabled(false);
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(R.mipmap.ic_circle_progress_circle);
        RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(3000);
        animation.setRepeatCount(Animation.INFINITE);
        iconView.startAnimation(animation);
        optimizing = true;
        // The first poll comes after 1 s and the timeout after 6 s, so only a handful of status
        // checks run before showOptimizeFailed.
        handler.sendEmptyMessageDelayed(2, 1000);
        handler.sendEmptyMessageDelayed(4, 1000 * 6);
    }

    private void startFormatting() {
        messageView.setText(R.string.zaltetix_v1_sd_formating);
        button.setEnabled(false);
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(R.mipmap.ic_circle_progress_circle);
        RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(3000);
        animation.setRepeatCount(Animation.INFINITE);
        iconView.startAnimation(animation);
        // The task only reports whether formatting started; completion is found by polling with
        // message 1.
        new FormatSdCardTask(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean started) {
                if (started) {
                    // Polls start after 2 s and are rescheduled 2 s after each reply, against a 60
                    // s timeout, so no more than about 30 queries go out before the format is
                    // declared failed.
                    handler.sendEmptyMessageDelayed(1, 2000);
                    handler.sendEmptyMessageDelayed(3, 60000);
                } else {
                    showFormatFailed();
                }
            }

            @Override
            public void onError(int errorCode, String msgInfo) {
                showFormatFailed();
            }
        }).execute();
    }

    private void showFormatFailed() {
        messageView.setText(R.string.zaltetix_v1_sd_format_fail);
        tipContainer.setVisibility(View.GONE);
        button.setText(R.string.know);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLockTip) {
                    showLockTip();
                } else {
                    dismiss();
                }
            }
        });
        iconView.setVisibility(View.GONE);
        iconView.clearAnimation();
        setCancelable(false);
    }

    private void showFormatSuccess() {
        messageView.setText(R.string.zaltetix_v1_sd_format_success);
        tipContainer.setVisibility(View.GONE);
        button.setText(R.string.know);
        // Disabled because the dialog moves on by itself after 2.5 s.
        button.setEnabled(false);
        iconView.setVisibility(View.VISIBLE);
        iconView.clearAnimation();
        iconView.setImageResource(R.mipmap.ic_progress_success);
        setCancelable(false);
        // Posted as a Runnable, so removeMessages with the numbered codes does not cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showLockTip) {
                    showLockTip();
                } else {
                    dismiss();
                }
            }
        }, 2500);
    }

    private void showOptimizeFailed() {
        messageView.setText(R.string.zaltetix_v1_sd_optimiz_fail);
        tipContainer.setVisibility(View.GONE);
        button.setText(R.string.know);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLockTip) {
                    showLockTip();
                } else {
                    dismiss();
                }
            }
        });
        iconView.setVisibility(View.GONE);
        iconView.clearAnimation();
        setCancelable(false);
    }

    // Messages: 1 polls the format result, 2 polls the optimizing status,
    // 3 is the format timeout, 4 is the optimizing timeout.
    private class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                new SdStatusQueryTask(context, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String state) {
                        // A reply that comes once the timeout is gone (fired, or cancelled) is
                        // dropped, as the format has ended.
                        if (!handler.hasMessages(3)) {
                            return;
                        }
                        // Only "READY" and "ERROR" end the format; any other state schedules the
                        // next query.
                        if ("READY".equals(state)) {
                            handler.removeMessages(3);
                            showFormatSuccess();
                        } else if ("ERROR".equals(state)) {
                            handler.removeMessages(3);
                            showFormatFailed();
                        } else {
                            handler.sendEmptyMessageDelayed(1, 2000);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msgInfo) {
                        // A failed query is retried only while the timeout is pending, so a card
                        // that never answers ends on the timeout's failure screen.
                        if (handler.hasMessages(3)) {
                            handler.sendEmptyMessageDelayed(1, 2000);
                        }
                    }
                }).execute();
            } else if (msg.what == 3) {
                // Drops a queued query; one already running finds no message 3 and ignores its
                // reply.
                handler.removeMessages(1);
                handler.removeMessages(3);
                showFormatFailed();
            } else if (msg.what == 2) {
                new SdStatusChecker(context, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String newStatus) {
                        // A reply that comes after the button or the timeout cleared the flag is
                        // ignored.
                        if (optimizing) {
                            if (!"Optimizing".equals(newStatus)) {
                                optimizing = false;
                                status = newStatus;
                                // The status has moved on, so the optimizing timeout is cancelled
                                // before the screen changes.
                                handler.removeMessages(4);
                                // "Normal" needs no screen of its own, so the dialog goes straight
                                // to the lock tip or closes; any other status is shown by
                                // updateStatus with its matching button.
                                if ("Normal".equals(status)) {
                                    if (showLockTip) {
                                        showLockTip();
                                    } else {
                                        dismiss();
                                    }
                                } else {
                                    updateStatus();
                                }
                            } else {
                                handler.sendEmptyMessageDelayed(2, 1000);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msgInfo) {
                        if (optimizing) {
                            handler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                }).execute();
            } else if (msg.what == 4) {
                // As the button does, so that a poll still in flight drops its result.
                optimizing = false;
                handler.removeMessages(2);
                handler.removeMessages(4);
                showOptimizeFailed();
            }
        }
    }
}
