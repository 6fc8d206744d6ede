/*
 * Shows a device's media files as a four-column grid split by date headers, and offers a select
 * mode for downloading or deleting several files at once. Pages of files come in through
 * setBrowserResult or through the refresh and load-more callbacks. appendFiles turns each page
 * into the flat items list, where each DateGroup header is followed by the FileItem entries it
 * owns; the adapter, the spacing decoration and countSelected all read that one list. A checkbox
 * change goes from the FileItem to its group and then to the select-mode title and the menu
 * actions, and local broadcasts carrying a file name remove that entry or clear its selection.
 * Error and empty screens requested before the view exists are kept as flags and shown in
 * onResume.
 */
package com.zaltetix.v1.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.PermissionCallback;
import com.mibetro.midrive.base.service.ImageLoader;
import com.mibetro.midrive.base.service.ImageLoaderFactory;
import com.mibetro.midrive.base.service.listener.ImageLoadListener;
import com.mibetro.midrive.base.ui.adapter.BaseRecyclerAdapter;
import com.mibetro.midrive.base.ui.fragment.BaseRecyclerFragment;
import com.mibetro.midrive.base.ui.fragment.GridSpanSizeLookup;
import com.mibetro.midrive.base.ui.menu.IconMenuItem;
import com.mibetro.midrive.base.ui.menu.SelectModeCallback;
import com.mibetro.midrive.base.ui.menu.TextMenuItem;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FileListLoader;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.model.FileBrowserResult;
import com.zaltetix.v1.model.FileNode;
import com.zaltetix.v1.ui.activity.BrowserActivity;
import com.zaltetix.v1.ui.activity.PhotoViewerActivity;
import com.zaltetix.v1.ui.activity.VideoPlayerActivity;
import com.zaltetix.v1.task.DeviceFileOperator;
import com.zaltetix.v1.view.BitmapShaderDrawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FileBrowserFragment extends BaseRecyclerFragment {
    /**
     * Kept in saved state and passed to the loader and the file operator; the code compares it
     * with "Picture" and "Normal" to pick texts, icons and grouping.
     */
    private String mediaType;

    /**
     * Set in onViewCreated and cleared only in onDestroy; applyResult, showNetError, showEmpty and
     * enterSelectMode check it before touching views.
     */
    private boolean isViewCreated;

    private BrowserActivity browserActivity;
    private ImageLoader imageLoader;
    private GridLayoutManager layoutManager;
    /**
     * Holds a page handed in before the view exists, so onViewCreated can apply it later.
     */
    private FileBrowserResult browserResult;
    private FileListAdapter adapter;

    private TextMenuItem selectAllAction;
    private IconMenuItem downloadAction;
    private IconMenuItem deleteAction;

    /**
     * Set by showNetError and showEmpty while there is no view, then consumed once in onResume.
     */
    private boolean pendingNetError;
    private boolean pendingEmpty;
    /**
     * Flipped by toggleSelectAll, recomputed in updateSelectionTitle from the count, and cleared
     * when select mode is cancelled.
     */
    private boolean allSelected;
    /**
     * Mirrors isCompleted of the latest page; leaving select mode re-enables load-more only while
     * this is false.
     */
    private boolean completed = true;

    /**
     * Flat list of headers (viewType 1) and files (viewType 2), where each header comes directly
     * before its own files; countSelected and the delete receiver depend on that order.
     */
    private List<ListItem> items = new ArrayList<>();

    /**
     * Number of files received so far: a refresh sets it, load-more adds to it, and a delete
     * broadcast subtracts one but never goes below zero. It is both the next page's start offset
     * and the count that means "all selected".
     */
    private int totalAmount = 0;
    /**
     * fullTimeFormat reads each file's mTime, and timeFormat renders the hour and minute shown on
     * non-picture cells.
     */
    private SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Last download or delete started; onPause cancels its transfer.
     */
    private DeviceFileOperator currentTask;
    /**
     * Kept so onPause can close a confirmation that is still open.
     */
    private MessageDialog deleteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first, so the media type survives the fragment being recreated.
        if (null != savedInstanceState) {
            mediaType = savedInstanceState.getString("media_type");
        } else {
            mediaType = getArguments().getString("media_type");
        }
        // Registered in onCreate and removed in onDestroy, so broadcasts still update items while
        // the fragment has no view.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.delete.devcie.file");
        intentFilter.addAction("action.download.devcie.file");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileChangeReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("media_type", mediaType);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        // The host activity must be a BrowserActivity, otherwise this cast throws.
        browserActivity = (BrowserActivity) getActivity();
        imageLoader = ImageLoaderFactory.getImageLoader(browserActivity);
        setContentBackgroundColor(getResources().getColor(R.color.maidrv1_windowBackgroundColor));
        initList();
        // Replays a page that arrived before the view existed.
        if (null != browserResult) {
            applyResult();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewCreated = false;
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(browserActivity).unregisterReceiver(fileChangeReceiver);
    }

    /**
     * Builds the menu actions, adapter, grid manager and decoration only on the first call,
     * guarded by adapter being null, so a recreated view reuses the same objects and the same
     * items.
     */
    public void initList() {
        if (null == adapter) {
            // updateSelectionTitle later switches this label between select-all and unselect-all.
            selectAllAction = new TextMenuItem(R.string.zaltetix_v1_browser_all_select, true);

            // With nothing selected, download just leaves select mode. Otherwise it asks for
            // storage write permission first and collects the files only once that is granted.
            downloadAction = new IconMenuItem(R.drawable.maidrv1_ic_download, R.string.zaltetix_v1_download, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (countSelected() <= 0) {
                        browserActivity.exitSelectMode();
                    } else {
                        browserActivity.requestPermission(new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                List<FileNode> files = new ArrayList<>();
                                for (ListItem item : items) {
                                    // Only file entries are collected; a selected header adds
                                    // nothing, because each of its files carries its own flag.
                                    if (item.viewType == 2 && item.selected) {
                                        files.add(((FileItem) item).file);
                                    }
                                }
                                browserActivity.exitSelectMode();
                                // The operator receives the media type and the chosen files, and
                                // its busy callback turns keep-screen-on on and off.
                                currentTask = new DeviceFileOperator(browserActivity, mediaType, files, new DeviceFileOperator.BusyListener() {
                                    @Override
                                    public void setBusy(boolean busy) {
                                        // Keeps the screen awake for as long as the transfer
                                        // reports busy. A request still out when the screen is
                                        // destroyed answers after the view is gone.
                                        if (null != getView()) {
                                            getView().setKeepScreenOn(busy);
                                        }
                                    }
                                });
                                currentTask.download();
                            }
                        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            });

            // Asks for confirmation first; the message wording depends on whether mediaType is
            // "Picture".
            deleteAction = new IconMenuItem(R.drawable.maidrv1_ic_del, R.string.zaltetix_v1_delete, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog = new MessageDialog(browserActivity);
                    deleteDialog.setMessage(mediaType.equals("Picture")
                            ? getString(R.string.zaltetix_v1_browser_delete_photo_confirm)
                            : getString(R.string.zaltetix_v1_browser_delete_video_confirm));
                    deleteDialog.setNegativeButton(getString(R.string.cancel), null);
                    deleteDialog.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Collects the selection exactly like download. This button starts
                            // disabled in select mode and is enabled by updateSelectionTitle only
                            // once the count is above zero.
                            List<FileNode> files = new ArrayList<>();
                            for (ListItem item : items) {
                                if (item.viewType == 2 && item.selected) {
                                    files.add(((FileItem) item).file);
                                }
                            }
                            browserActivity.exitSelectMode();
                            currentTask = new DeviceFileOperator(browserActivity, mediaType, files, new DeviceFileOperator.BusyListener() {
                                @Override
                                public void setBusy(boolean busy) {
                                    if (null != getView()) {
                                        getView().setKeepScreenOn(busy);
                                    }
                                }
                            });
                            currentTask.delete();
                        }
                    });
                    deleteDialog.show();
                }
            });

            adapter = new FileListAdapter();
            // Four columns; the span lookup below lets header rows take all of them.
            layoutManager = new GridLayoutManager(getContext(), 4);

            setRefreshColor(getResources().getColor(R.color.maidrv1_colorPrimary));
            // A header (type 1) spans all four columns, so each date group starts on a fresh row;
            // every file takes one column.
            setLayoutManager(layoutManager, new GridSpanSizeLookup(layoutManager, adapter) {
                @Override
                public int getItemSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 1) {
                        return 4;
                    }
                    return 1;
                }
            });
            addItemDecoration(new GridSpacingDecoration());
            setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows screens that were requested while there was no view, and clears each flag so it is
        // shown only once.
        if (pendingNetError) {
            showNetError();
            pendingNetError = false;
        }
        if (pendingEmpty) {
            showEmpty();
            pendingEmpty = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels the running transfer and closes an open delete confirmation.
        if (null != currentTask) {
            currentTask.cancelTransfer();
        }
        if (null != deleteDialog && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Applies the page at once if the view exists; otherwise onViewCreated applies it.
     */
    public void setBrowserResult(FileBrowserResult browserResult) {
        this.browserResult = browserResult;
        if (isViewCreated) {
            applyResult();
        }
    }

    /**
     * Replaces the list with the given page. Load-more stays on only while the result says more
     * pages remain, and a null file list shows the empty screen.
     */
    private void applyResult() {
        if (!browserResult.isCompleted()) {
            completed = false;
            setLoadMoreEnabled(true);
        } else {
            completed = true;
            setLoadMoreEnabled(false);
        }
        if (null == browserResult.getFileList()) {
            showEmpty();
        } else {
            // Resets the running offset to this page's size, because the list is being replaced.
            totalAmount = browserResult.getAmount();
            appendFiles(browserResult.getFileList(), false);
        }
    }

    /**
     * Reloads from offset 0 and replaces the list. Unlike applyResult, a null file list here is
     * treated as a network error.
     */
    @Override
    public void onRefresh() {
        new FileListLoader(getActivity(), new ResultCallback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                setRefreshing(false);
                if (result.isCompleted()) {
                    completed = true;
                    setLoadMoreEnabled(false);
                } else {
                    completed = false;
                    setLoadMoreEnabled(true);
                }
                if (null == result.getFileList()) {
                    showNetError();
                } else {
                    totalAmount = result.getAmount();
                    appendFiles(result.getFileList(), false);
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                setRefreshing(false);
                showNetError();
            }
        }).load(mediaType, FileNode.Format.all, 0);
    }

    /**
     * Requests the next page starting at totalAmount, the number of files already received; for
     * example, after pages of 20 and 20 the offset is 40. A null list leaves items as they are,
     * and an error hands its description to the base class.
     */
    @Override
    public void onLoadMore() {
        new FileListLoader(getActivity(), new ResultCallback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                onLoadMoreComplete();
                // Only switches load-more off; a page that is not the last leaves the current
                // state unchanged.
                if (result.isCompleted()) {
                    completed = true;
                    setLoadMoreEnabled(false);
                }
                if (null != result.getFileList()) {
                    // Adding the page size moves the next request's offset forward.
                    totalAmount += result.getAmount();
                    appendFiles(result.getFileList(), true);
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                onLoadMoreError(errorDesc);
            }
        }).load(mediaType, FileNode.Format.all, totalAmount);
    }

    /**
     * Turns files into header and file entries, replacing the list or extending it. A new header
     * starts only when a file's label differs from the previous file's label: date only, or date
     * plus AM/PM when mediaType is "Normal". For example, in "Normal" mode three files from one
     * day (morning, morning, afternoon) give header, file, file, header, file; in other modes they
     * give one header and three files. Files with the same label but not next to each other get
     * separate headers.
     */
    public void appendFiles(List<FileNode> files, boolean append) {
        if (null != files) {
            DateGroup lastDateGroup = null;
            int count = 0;
            if (append) {
                if (items.size() > 0) {
                    // A header is always added together with a file after it, and the delete
                    // receiver removes a header along with its last file, so the last entry is a
                    // FileItem and its group can continue.
                    lastDateGroup = ((FileItem) items.get(items.size() - 1)).group;
                    // The old size is where the inserted range will start.
                    count = items.size();
                }
            } else {
                items.clear();
            }
            for (FileNode f : files) {
                // parseDate returns null for text it cannot read; such groups are labelled with
                // placeholders, so neighbouring unreadable times share one header.
                DateGroup group = new DateGroup(parseDate(f.mTime));
                String groupText = "Normal"
                        .equals(mediaType) ? group.getDateText() + group.getAmPmText() : group.getDateText();
                String lastText = null;
                if (null != lastDateGroup) {
                    lastText = "Normal"
                            .equals(mediaType) ? lastDateGroup.getDateText() + lastDateGroup.getAmPmText() : lastDateGroup.getDateText();
                }
                if (lastDateGroup == null || !groupText.equals(lastText)) {
                    items.add(group);
                    lastDateGroup = group;
                }
                // The FileItem constructor also adds the file to the group's children.
                items.add(new FileItem(lastDateGroup, f));
            }
            if (null != items && items.size() > 0) {
                hideFullScreenError();
                setListVisibility(View.VISIBLE);
                // A replace redraws everything, while an append announces only the new range; for
                // example, 10 old entries plus 6 new ones gives notifyItemRangeInserted(10, 6).
                if (!append) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(count, items.size() - count);
                }
            } else {
                // Reached when a replace brings no files at all.
                showEmpty();
            }
        }
    }

    /**
     * Does nothing without a view or entries. Refresh and load-more are switched off so the list
     * cannot change during selection, and download and delete stay disabled until something is
     * picked.
     */
    public void enterSelectMode() {
        if (isViewCreated && items.size() > 0) {
            setLoadMoreEnabled(false);
            setRefreshEnabled(false);

            downloadAction.setEnabled(false);
            deleteAction.setEnabled(false);
            selectAllAction.setText(R.string.zaltetix_v1_browser_all_select);
            browserActivity.startSelectMode(getString(R.string.zaltetix_v1_browser_select_mode_title),
                    new SelectModeCallback() {
                        @Override
                        public void onSelectAll() {
                            toggleSelectAll();
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling turns refresh back on, turns load-more back on only if
                            // more pages remain, and clears every flag, headers included.
                            setRefreshEnabled(true);
                            if (!completed) {
                                setLoadMoreEnabled(true);
                            }
                            allSelected = false;
                            for (ListItem item : items) {
                                item.selected = false;
                            }
                            if (items.size() > 0) {
                                adapter.notifyItemRangeChanged(0, items.size());
                            }
                        }
                    },
                    selectAllAction, deleteAction, downloadAction
            );

            // Rebinding makes each file cell show its checkbox area, since bind checks
            // isSelectMode.
            if (items.size() > 0) {
                adapter.notifyItemRangeChanged(0, items.size());
            }
        }
    }

    /**
     * Sets every entry, headers included, to the new state. The title is given totalAmount or 0
     * directly instead of a counted value.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (ListItem item : items) {
            item.selected = allSelected;
        }
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
        updateSelectionTitle(allSelected ? totalAmount : 0);
    }

    /**
     * Walks the list once and counts a selected header as all of its files, which relies on the
     * files following their header. Example: [header selected with 2 files, file, file, header not
     * selected, file selected] gives 2 + 1 = 3.
     */
    public int countSelected() {
        int result = 0;
        // a selected group counts all its files at once and skips over them
        for (int i = 0; i < items.size(); ) {
            ListItem item = items.get(i);
            if (item.viewType == 1) {
                if (item.selected) {
                    int childCount = ((DateGroup) item).childCount();
                    result += childCount;
                    i += 1 + childCount;
                } else {
                    i += 1;
                }
            } else {
                if (item.selected) {
                    result += 1;
                }
                i += 1;
            }
        }
        return result;
    }

    /**
     * Has effect only in select mode. It recomputes allSelected, enables both actions when count
     * is above zero, and shows either the plain title or a plural "selected" text built from
     * count.
     */
    public void updateSelectionTitle(int count) {
        if (browserActivity.isSelectMode()) {
            // With totalAmount 12, a count of 12 makes allSelected true and the label turns into
            // unselect-all; a count of 11 keeps select-all.
            allSelected = count >= totalAmount;
            selectAllAction.setText(!allSelected ? R.string.zaltetix_v1_browser_all_select : R.string.zaltetix_v1_browser_all_unselect);
            this.downloadAction.setEnabled(count > 0);
            deleteAction.setEnabled(count > 0);
            browserActivity.setSelectModeTitle(count <= 0 ? getString(R.string.zaltetix_v1_browser_select_mode_title)
                    : getResources().getQuantityString(R.plurals.selectedNumberOfItems, count, count));
        }
    }

    /**
     * With a view, drops every entry, hides the list and shows the picture or video error text;
     * without one, it only marks the error as pending.
     */
    public void showNetError() {
        if (isViewCreated) {
            if (items.size() > 0) {
                items.clear();
            }
            setListVisibility(View.GONE);
            showFullScreenNetError(getResources().getDrawable(R.mipmap.midrive_ic_net_error),
                    "Picture".equals(mediaType) ? getString(R.string.zaltetix_v1_browser_photo_net_error)
                            : getString(R.string.zaltetix_v1_browser_video_net_error), null);
        } else {
            pendingNetError = true;
        }
    }

    /**
     * Keeps the entries, hides the list and shows picture or video artwork and text depending on
     * mediaType; without a view, it only marks the screen as pending.
     */
    public void showEmpty() {
        if (isViewCreated) {
            setListVisibility(View.GONE);
            showFullScreenNetError("Picture".equals(mediaType) ? getResources().getDrawable(R.mipmap.maidrv1_ic_photo_empty)
                            : getResources().getDrawable(R.mipmap.maidrv1_ic_video_empty),
                    "Picture".equals(mediaType) ? getString(R.string.zaltetix_v1_photo_browser_empty)
                            : getString(R.string.zaltetix_v1_video_browser_empty), null);
        } else {
            pendingEmpty = true;
        }
    }

    /**
     * Returns null when the text does not match the full date-time pattern, and the stack trace is
     * printed instead of thrown.
     */
    public Date parseDate(String date) {
        Date result = null;
        try {
            result = fullTimeFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reacts to local broadcasts that carry a file name in the "name" extra.
     */
    private BroadcastReceiver fileChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finds the first file entry with that name; position counts up to its index in items.
            if ("action.delete.devcie.file".equals(intent.getAction())) {
                String name = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(name)) {
                    int position = -1;
                    int groupPosition = -1;
                    FileItem toRemove = null;
                    for (ListItem item : items) {
                        position += 1;
                        if (item.viewType == 2 && name.equals(((FileItem) item).file.mName)) {
                            toRemove = (FileItem) item;
                            break;
                        }
                    }
                    if (null != toRemove) {
                        items.remove(toRemove);
                        // Keeps the next page's offset in step with the files actually held.
                        totalAmount = totalAmount > 0 ? totalAmount - 1 : 0;
                        // A group whose only file is removed loses its header too; the header sits
                        // just before that file, so its index is position - 1.
                        if (toRemove.group.childCount() == 1) {
                            groupPosition = position - 1;
                            items.remove(toRemove.group);
                        } else {
                            toRemove.group.removeChild(toRemove);
                        }
                        // Once the list is empty, load-more is switched off and the empty screen
                        // appears.
                        if (items.size() <= 0) {
                            setLoadMoreEnabled(false);
                            showEmpty();
                        }
                        // The file's index is announced first and the header's, one lower, second,
                        // so the first removal does not shift the second index.
                        adapter.notifyItemRemoved(position);
                        if (groupPosition >= 0) {
                            adapter.notifyItemRemoved(groupPosition);
                        }
                    }
                }
            } else if ("action.download.devcie.file".equals(intent.getAction())) {
                String name = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(name)) {
                    int position = -1;
                    FileItem toSet = null;
                    for (ListItem item : items) {
                        position += 1;
                        // Same search as for delete; the matching file is unselected and its cell
                        // rebound, while the group's flag is left as it is.
                        if (item.viewType == 2 && name.equals(((FileItem) item).file.mName)) {
                            toSet = (FileItem) item;
                            break;
                        }
                    }
                    if (null != toSet) {
                        toSet.selected = false;
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    };

    /**
     * Serves items as header cells (type 1) and file cells (type 2), both held by FileViewHolder
     * but inflated from different layouts.
     */
    public class FileListAdapter extends BaseRecyclerAdapter {
        @Override
        public int getDataCount() {
            return null != items ? items.size() : 0;
        }

        @Override
        public int getDataViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View listItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.maidrv1_item_file_list_label, parent, false);
                return new FileViewHolder(listItemView);
            }
            View listItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.maidrv1_item_file_list, parent, false);
            return new FileViewHolder(listItemView);
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding and recycling go only to FileViewHolder instances.
            if (holder instanceof FileViewHolder) {
                ((FileViewHolder) holder).bind(items.get(position));
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof FileViewHolder) {
                ((FileViewHolder) holder).recycle();
            }
        }
    }

    /**
     * Base entry: subclass constructors set viewType to 1 for a header or 2 for a file, and
     * selected drives the checkboxes and the counts.
     */
    public class ListItem {
        public int viewType;
        public boolean selected;
    }

    public class FileItem extends ListItem {
        public FileNode file;
        public DateGroup group;

        /**
         * Adds itself to the group's children on construction, so a group's children always match
         * the files appended after it.
         */
        public FileItem(DateGroup group, FileNode file) {
            viewType = 2;
            this.file = file;
            this.group = group;
            this.group.addChild(this);
        }

        /**
         * Lets the group recompute its own flag, refresh its row and update the select-mode title.
         */
        public void setItemSelected(boolean selected) {
            this.selected = selected;
            group.onChildSelectionChanged(selected);
        }
    }

    /**
     * Date header that owns its files. nowCalendar is taken when the group is created and decides
     * whether the year is shown.
     */
    public class DateGroup extends ListItem {
        public List<FileItem> children = new ArrayList<>();
        public Date date;
        Calendar calendar;
        Calendar nowCalendar;

        public DateGroup(Date date) {
            viewType = 1;
            this.date = date;
            calendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
        }

        /**
         * Uses the month-day format for dates in the current year and year-month-day for others;
         * one is added to the month because Calendar months start at 0. A null date gives "----".
         */
        public String getDateText() {
            String dateText = "----";
            if (null != date) {
                calendar.setTime(date);
                dateText = calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR) ?
                        String.format(getString(R.string.zaltetix_v1_date_format_MMdd),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH)) : String.format(getString(R.string.zaltetix_v1_date_format_yyyyMMdd),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            return dateText;
        }

        /**
         * Picks the AM or PM string from Calendar.AM_PM; a null date gives "--".
         */
        public String getAmPmText() {
            if (date == null) {
                return "--";
            }
            calendar.setTime(date);
            return calendar.get(Calendar.AM_PM) == Calendar.AM
                    ? getString(R.string.zaltetix_v1_am) : getString(R.string.zaltetix_v1_pm);
        }

        public void addChild(FileItem child) {
            children.add(child);
        }

        public void removeChild(FileItem child) {
            children.remove(child);
        }

        public int childCount() {
            return children.size();
        }

        /**
         * The header counts as selected only when all of its files are; for example, with 3 files
         * it becomes selected when the third is checked, and clearing any one clears it. The
         * header row is then redrawn and the title recounted.
         */
        public void onChildSelectionChanged(boolean selected) {
            if (selected) {
                boolean isAllSelected = true;
                for (FileItem item : children) {
                    if (!item.selected) {
                        isAllSelected = false;
                        break;
                    }
                }
                this.selected = isAllSelected;
            } else {
                this.selected = false;
            }
            adapter.notifyItemChanged(items.indexOf(this));
            updateSelectionTitle(countSelected());
        }
    }

    /**
     * One holder type serves both headers and files; it keeps the bound entry so the click and
     * checkbox callbacks know which entry to change.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {
        TextView dateView;
        TextView ampmView;
        ImageView thumbView;
        TextView timeView;
        ImageView playIcon;
        View optionArea;
        CheckBox checkBox;
        ListItem item;

        public FileViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            ampmView = (TextView) itemView.findViewById(R.id.ampm);
            thumbView = (ImageView) itemView.findViewById(R.id.image);
            optionArea = itemView.findViewById(R.id.file_option_area);
            timeView = (TextView) itemView.findViewById(R.id.time);
            playIcon = (ImageView) itemView.findViewById(R.id.icon_play);
            checkBox = (CheckBox) itemView.findViewById(R.id.selector);
        }

        /**
         * Headers show the date and, in "Normal" mode, AM/PM. File cells attach their listeners
         * before setChecked runs, so bind's own setChecked reaches onCheckedChanged, where an
         * unchanged state is ignored.
         */
        public void bind(ListItem item) {
            this.item = item;
            if (item.viewType == 1) {
                dateView.setText(((DateGroup) item).getDateText());
                if ("Normal".equals(mediaType)) {
                    ampmView.setText(((DateGroup) item).getAmPmText());
                }
            } else {
                itemView.setOnClickListener(this);
                checkBox.setOnCheckedChangeListener(this);

                // Non-picture cells show the recorded hour and minute (empty if the time cannot be
                // parsed) and a play icon.
                if (!"Picture".equals(mediaType)) {
                    Date timeDate = null;
                    try {
                        timeDate = fullTimeFormat.parse(((FileItem) item).file.mTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    timeView.setText(timeDate != null ? timeFormat.format(timeDate) : "");
                    playIcon.setVisibility(View.VISIBLE);
                } else {
                    playIcon.setVisibility(View.INVISIBLE);
                    timeView.setText("");
                }

                String imageUrl;
                // The thumbnail URL is the device host, then "/thumb", then the file name; if the
                // name contains "SD/", only the part after the last "SD" is used. For example,
                // "/x/SD/DCIM/a.jpg" gives ".../thumb/DCIM/a.jpg".
                if (((FileItem) item).file.mName.indexOf("SD/") < 0) {
                    imageUrl = "http://" + DeviceAddress.getHost(browserActivity) + "/thumb" + ((FileItem) item).file.mName;
                } else {
                    imageUrl = "http://" + DeviceAddress.getHost(browserActivity) + "/thumb" + ((FileItem) item).file.mName.substring(((FileItem) item).file.mName.lastIndexOf("SD") + 2);
                }

                // A failed load shows an error icon and a finished one shows the bitmap through
                // BitmapShaderDrawable; start and cancel are ignored.
                imageLoader.loadImage(imageUrl, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, int errorCode) {
                        thumbView.setImageResource(R.mipmap.maidrv1_ic_device_image_thum_err);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        thumbView.setImageDrawable(new BitmapShaderDrawable(loadedImage));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                // The checkbox area is visible only in select mode, and there it shows the entry's
                // stored selection.
                if (browserActivity.isSelectMode()) {
                    optionArea.setVisibility(View.VISIBLE);
                    checkBox.setChecked(item.selected);
                } else {
                    optionArea.setVisibility(View.GONE);
                }
            }
        }

        public void recycle() {
            if (null != thumbView) {
                thumbView.destroyDrawingCache();
            }
        }

        /**
         * In select mode a tap flips the checkbox, and selection then follows through
         * onCheckedChanged. Otherwise a video of size 0 or less shows a toast, mov, mp4 and avi
         * open the player, and other formats do nothing; a jpeg picture opens the viewer with
         * every listed file and the tapped file's index.
         */
        @Override
        public void onClick(View v) {
            if (item.viewType == 2) {
                if (browserActivity.isSelectMode()) {
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    FileNode file = ((FileItem) item).file;
                    if (!"Picture".equals(mediaType)) {
                        if (file.mSize <= 0) {
                            browserActivity.showToast(getString(R.string.zaltetix_v1_browser_illegal_video));
                        } else if (file.mFormat == FileNode.Format.mov || file.mFormat == FileNode.Format.mp4 || file.mFormat == FileNode.Format.avi) {
                            Intent playerIntent = browserActivity.createIntent(VideoPlayerActivity.class);
                            playerIntent.putExtra("fileNode", file);
                            browserActivity.startActivity(playerIntent);
                        }
                    } else {
                        List<FileNode> nodeList = new ArrayList<>();
                        if (!nodeList.isEmpty()) {
                            nodeList.clear();
                        }
                        for (ListItem listItem : items) {
                            if (listItem.viewType == 2) {
                                nodeList.add(((FileItem) listItem).file);
                            }
                        }
                        int index = 0;
                        // position of the clicked file among all listed files
                        Iterator<FileNode> iterator = nodeList.iterator();
                        while (iterator.hasNext()) {
                            FileNode node = iterator.next();
                            if (node.equals(file)) {
                                break;
                            } else {
                                index++;
                            }
                        }
                        Logger.debug("BrowserFragment ", "onclick" + index);
                        if (file.mFormat == FileNode.Format.jpeg) {
                            Intent photoIntent = browserActivity.createIntent(PhotoViewerActivity.class);
                            // The viewer receives every file in list order, with file_node_pos
                            // pointing at the one that was tapped.
                            photoIntent.putParcelableArrayListExtra("file_node_list", (ArrayList<? extends Parcelable>) nodeList);
                            photoIntent.putExtra("file_node_pos", index);
                            browserActivity.startActivity(photoIntent);
                        }
                    }
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores a state that already matches, such as the setChecked call made during bind.
            if (item.viewType == 2 && item.selected != isChecked) {
                ((FileItem) item).setItemSelected(isChecked);
            }
        }
    }

    /**
     * Adds spacing around file cells only; the spacing is 1dp converted to whole pixels.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingDecoration() {
            spacing = (int) ActivityLauncher.dpToPx(getResources(), 1f);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Header rows get no offsets.
            int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            int spanCount = 4;
            if (adapter.getItemViewType(pos) == 2) {
                // Headers fill whole rows, so file span indexes start again at 0 after each
                // header.
                int spanIndex = layoutManager.getSpanSizeLookup().getSpanIndex(pos, spanCount);
                if (spanIndex == 0) {
                    // Each column gets 3/4 of the spacing in total, split between left and right,
                    // so all cells keep the same width, and neighbouring edges always add up to
                    // one spacing. With spacing 4: column 0 gets (0, 1, 3, 2) and column 1 gets
                    // (1, 1, 2, 2), giving 3 + 1 = 4 between them; the vertical gap is 1 + 2 = 3.
                    outRect.set(0, spacing * 1 / 4, spacing * 3 / 4, spacing * 2 / 4);
                } else if (spanIndex == 1) {
                    outRect.set(spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4, spacing * 2 / 4);
                } else if (spanIndex == 2) {
                    outRect.set(spacing * 2 / 4, spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4);
                } else {
                    outRect.set(spacing * 3 / 4, spacing * 1 / 4, 0, spacing * 2 / 4);
                }
            }
        }
    }
}
