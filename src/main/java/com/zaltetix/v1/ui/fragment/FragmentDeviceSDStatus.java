/*
 * Shows a dashcam SD card's status as a title, icon and message, and for a "Normal" card a fixed
 * four-row list of storage figures taken from MenuSettings. The host screen calls applySettings,
 * which stores the settings and routes the status string to showStatus. showStatus sets the views
 * for one status. For "Optimizing" it also starts a poll: message 1 on the fragment's handler runs
 * an SdStatusChecker every 2000 ms. The poll ends once the checker reports a different status,
 * which is then shown before the activity is asked to reload. The isOptimizing flag, shared by
 * showStatus, the checker callbacks and onDestroyView, decides whether each checker reply is still
 * acted on.
 */
package com.zaltetix.v1.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.BaseFragment;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.SdStatusChecker;
import com.zaltetix.v1.model.MenuSettings;
import com.zaltetix.v1.ui.activity.DeviceSDStatusActivity;

public class FragmentDeviceSDStatus extends BaseFragment {
    private View rootView;
    private View detailContainer;
    private RecyclerView detailList;
    private ImageView sdIcon;
    private TextView infoText;
    private SdDetailAdapter adapter;
    private MenuSettings menuSettings;
    /**
     * True only while the shown status is "Optimizing"; each checker reply reads it to decide
     * whether to reschedule, show a new status, or do nothing.
     */
    private boolean isOptimizing;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a non-null container, inflate(int, ViewGroup) attaches the layout to it and returns
        // the container, so the lookups below search the container's tree.
        rootView = inflater.inflate(R.layout.maidrv1_fragment_sdcard_status, container);
        detailContainer = rootView.findViewById(R.id.sdcard_detail_container);
        detailList = (RecyclerView) rootView.findViewById(R.id.sdcard_detail_list);
        sdIcon = (ImageView) rootView.findViewById(R.id.sdcard_icon);
        infoText = (TextView) rootView.findViewById(R.id.sdcard_info);
        detailList.setLayoutManager(new LinearLayoutManager(getActivity()));
        detailList.setItemAnimator(new DefaultItemAnimator());
        // The list always has four rows of one layout, so item changes need not resize the
        // RecyclerView.
        detailList.setHasFixedSize(true);
        adapter = new SdDetailAdapter();
        detailList.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag makes any checker reply that arrives after the views are gone skip
        // both rescheduling and showStatus.
        isOptimizing = false;
    }

    /**
     * Must run before the rows are bound, since every row reads menuSettings.
     */
    public void applySettings(MenuSettings settings) {
        menuSettings = settings;
        showStatus(menuSettings.getApkTFStatus());
        // Only the "Normal" branch shows the detail rows, so only then are they rebound to pick up
        // the new storage values.
        if ("Normal".equals(menuSettings.getApkTFStatus())) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showStatus(String status) {
        // Any status but "Optimizing" ends the optimizing poll chain, so a later checker reply
        // cannot replace it.
        isOptimizing = "Optimizing".equals(status);
        // Each branch matches exactly with equals, so a null or unknown status matches none and
        // leaves the views as they were, apart from clearing isOptimizing above.
        if ("Normal".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_normal);
            detailContainer.setVisibility(View.VISIBLE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_normal);
        } else if ("LowSpace".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_lowspace);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_lowspace_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("Broken".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_broken);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_broken_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("NotFound".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_notfound);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_error);
            infoText.setText(R.string.zaltetix_v1_sd_status_notfound_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("Error".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_error);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_error_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("Optimizing".equals(status)) {
            isOptimizing = true;
            // Poll the card status again until optimizing has finished
            mSafeHandler.sendEmptyMessageDelayed(1, 2000);
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_optimizing);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_optimizing_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("TooManyOtherFiles".equals(status) || "FirstUse".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_not_ready);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_not_ready_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("LowClass".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_lowclass);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_lowclass_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("LowWrSpd".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_lowwrspd);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_lowwrspd_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        } else if ("Aged".equals(status)) {
            getActivity().setTitle(R.string.zaltetix_v1_sd_status_aged);
            detailContainer.setVisibility(View.GONE);
            sdIcon.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            sdIcon.setImageResource(R.mipmap.maidrv1_ic_sd_warn);
            infoText.setText(R.string.zaltetix_v1_sd_status_aged_info);
            infoText.setTextColor(getResources().getColor(R.color.maidrv1_text_color_Orange));
        }
    }

    /**
     * Message 1 is the only one handled here; it is first posted by the "Optimizing" branch of
     * showStatus and then reposted by the callbacks below.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Example: showStatus("Optimizing") posts message 1 for 2000 ms later. The checker replies
        // "Optimizing", so it is posted again. The next reply, "Normal", clears the flag, shows
        // the detail rows and asks the activity to reload.
        if (msg.what == 1) {
            SdStatusChecker checker = new SdStatusChecker(getContext(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String status) {
                    // A reply that comes after the flag was cleared, by onDestroyView or by
                    // showStatus with another status, is dropped and does not restart the poll.
                    if (isOptimizing) {
                        if (!"Optimizing".equals(status)) {
                            isOptimizing = false;
                            showStatus(status);
                            // The settings read while optimizing are stale, so the screen reloads
                            // them for the detail rows and the format button.
                            ((DeviceSDStatusActivity) getActivity()).loadStatus(false);
                        } else {
                            // Still optimizing, so the next check is scheduled another 2000 ms
                            // later; polling has no upper limit on attempts.
                            mSafeHandler.sendEmptyMessageDelayed(1, 2000);
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // A failed check does not end the poll. It retries at the same 2000 ms
                    // interval for as long as the flag stays set.
                    if (isOptimizing) {
                        mSafeHandler.sendEmptyMessageDelayed(1, 2000);
                    }
                }
            });
            checker.execute();
        }
    }

    /**
     * Serves four fixed rows whose values come from the enclosing fragment's menuSettings rather
     * than from a list of its own.
     */
    public class SdDetailAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SdDetailHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SdDetailHolder createHolder(ViewGroup parent, int viewType) {
            return new SdDetailHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.maidrv1_item_sd_detail, parent, false));
        }

        public void bindHolder(SdDetailHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Fixed at four to match the cases 0 to 3 in SdDetailHolder.bind; any other position
            // would bind no text.
            return 4;
        }
    }

    public class SdDetailHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView valueView;
        View dividerView;

        public SdDetailHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            dividerView = itemView.findViewById(R.id.divide);
        }

        /**
         * Row positions map to total storage, photo, event and normal storage, in that order.
         */
        public void bind(int position) {
            switch (position) {
                case 0:
                    nameView.setText(R.string.zaltetix_v1_sd_detail_storage_total);
                    valueView.setText(menuSettings.getApkStorage());
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    nameView.setText(R.string.zaltetix_v1_sd_detail_storage_photo);
                    // The photo value is passed as a format argument into a string resource, while
                    // the other rows show the settings value as it is.
                    valueView.setText(getString(R.string.zaltetix_v1_sd_detail_storage_photo_count, menuSettings.getApkPhotoStorageAvailable()));
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    nameView.setText(R.string.zaltetix_v1_sd_detail_storage_event);
                    valueView.setText(menuSettings.getApkEventStorageAvailable());
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    nameView.setText(R.string.zaltetix_v1_sd_detail_storage_normal);
                    valueView.setText(menuSettings.getApkNormalStorageAvailable());
                    // Last row, so its divider is hidden; the other three show theirs.
                    dividerView.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
