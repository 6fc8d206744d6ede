/*
 * Shows a two-row SD card menu: one row opens DeviceSDStatusActivity, and the other asks for
 * confirmation and then formats the card. After the device accepts the format request, the
 * activity's handler drives the rest. Message 1 polls the card status every 2 seconds, and message
 * 2, queued once for 60 seconds, is the timeout. Whether message 2 is still pending tells each
 * poll reply if the format is still in progress. The loading dialog and keep-screen-on flag set in
 * startFormat are cleared on success, on failure and on timeout.
 */
package com.zaltetix.v1.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FormatSdCardTask;
import com.zaltetix.v1.api.request.SdStatusQueryTask;

public class DeviceSDCardActivity extends BaseDeviceActivity {

    private RecyclerView list;

    private SettingAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_sdcard);
        setTitle(getString(R.string.zaltetix_v1_sd));
        initList();
    }

    private void initList() {
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        adapter = new SettingAdapter();
        list.setAdapter(adapter);
    }

    /**
     * A fixed two-row list whose rows hold no data beyond the labels set in bindRow.
     */
    public class SettingAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((SettingViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SettingViewHolder createHolder(ViewGroup parent, int viewType) {
            return new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.maidrv1_item_setting, parent, false));
        }

        public void bindHolder(SettingViewHolder holder, int position) {
            holder.bindRow(position);
        }

        @Override
        public int getItemCount() {
            // Two rows, matching the two cases in bindRow and onClick.
            return 2;
        }
    }

    public class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;

        TextView valueText;

        View arrow;

        View divider;

        public SettingViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            valueText = (TextView) itemView.findViewById(R.id.value);
            arrow = itemView.findViewById(R.id.list_arrow);
            divider = itemView.findViewById(R.id.divide);
        }

        public void bindRow(int position) {
            switch (position) {
                case 0:
                    nameText.setText(R.string.zaltetix_v1_sd_status);
                    // The value column is left empty for both rows.
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    divider.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    nameText.setText(R.string.zaltetix_v1_sd_format);
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    // The last row hides its divider.
                    divider.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position. A holder with no position
            // returns NO_POSITION, which matches no case and does nothing.
            switch (getAdapterPosition()) {
                case 0:
                    startActivity(createIntent(DeviceSDStatusActivity.class));
                    break;
                case 1:
                    MessageDialog dialog = new MessageDialog(DeviceSDCardActivity.this);
                    dialog.setMessage(getString(R.string.zaltetix_v1_sd_format_msg));
                    // Cancel only closes the dialog; formatting starts only from the positive
                    // button.
                    dialog.setNegativeButton(getString(R.string.cancel), null);
                    dialog.setPositiveButton(getString(R.string.zaltetix_v1_format), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFormat();
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    }

    private void startFormat() {
        showLoadingDialog(getString(R.string.zaltetix_v1_sd_formating));
        // Keeps the screen on for the whole format while the status is polled. The success,
        // failure and timeout paths each turn it off again.
        list.setKeepScreenOn(true);
        new FormatSdCardTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    // 1 polls the card status, 2 is the format timeout
                    handler.sendEmptyMessageDelayed(1, 2000L);
                    handler.sendEmptyMessageDelayed(2, 60000L);
                } else {
                    // A false result means the format did not start, so no poll or timeout is
                    // queued.
                    showFormatFailed();
                }
            }

            @Override
            public void onError(int code, String msg) {
                showFormatFailed();
            }
        }).execute();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // READY and ERROR cancel the timeout and end polling, because neither path queues another
        // poll. Any other status, or a failed query, polls again 2 s later. A reply that comes
        // once the timeout is gone (fired, or cancelled) is dropped, as the format has ended.
        if (msg.what == 1) {
            new SdStatusQueryTask(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String status) {
                    if (!handler.hasMessages(2)) {
                        return;
                    }
                    if ("READY".equals(status)) {
                        handler.removeMessages(2);
                        hideLoading();
                        list.setKeepScreenOn(false);
                        showMessage(getString(R.string.zaltetix_v1_sd_format_success));
                    } else if ("ERROR".equals(status)) {
                        handler.removeMessages(2);
                        showFormatFailed();
                    } else {
                        handler.sendEmptyMessageDelayed(1, 2000L);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (handler.hasMessages(2)) {
                        handler.sendEmptyMessageDelayed(1, 2000L);
                    }
                }
            }).execute();
        } else if (msg.what == 2) {
            // Removing message 1 stops the next scheduled poll, and removing message 2 makes any
            // reply still in flight return early.
            handler.removeMessages(1);
            handler.removeMessages(2);
            showFormatFailed();
        }
    }

    /**
     * Shared by the failure paths: a rejected request, a request error, an ERROR status and the
     * timeout.
     */
    private void showFormatFailed() {
        hideLoading();
        list.setKeepScreenOn(false);
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.zaltetix_v1_sd_format_fail));
        dialog.setSingleButton(getString(R.string.know), null);
        dialog.show();
    }
}
