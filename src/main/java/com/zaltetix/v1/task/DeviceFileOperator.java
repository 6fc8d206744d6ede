/*
 * Downloads or deletes a list of device files one at a time, with each completion callback
 * starting the next step. A progress dialog shows "(n/total)" and a percentage. currentIndex is
 * the shared cursor: getFileName, getUrl, getProgressText and the download name mapper all read
 * the file it points to, so it is set before each request. The cancelled flag pauses the chain
 * while a stop confirmation is open, and choosing not to stop resumes from currentIndex.
 * BusyListener receives true while work runs and false when the chain ends, stops or waits on a
 * dialog.
 */
package com.zaltetix.v1.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.naming.FileNameMapper;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.ProgressDialog;
import com.zaltetix.v1.R;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.DeleteHelper;
import com.zaltetix.v1.model.FileNode;

import java.io.File;
import java.util.List;

/**
 * 设备文件传送操作类
 */
public class DeviceFileOperator {
    private BaseProjectActivity activity;
    private List<FileNode> files;
    /**
     * Index of the file being handled now; downloadFile and deleteFile set it before they start a
     * request.
     */
    private int currentIndex;
    private String fileType;

    private ProgressDialog progressDialog;
    private DownloadManager downloader;
    private DeleteHelper deleteHelper;
    /**
     * The latest confirmation or error dialog. Delete callbacks check whether it is showing to
     * decide whether they may close the progress dialog.
     */
    private MessageDialog alertDialog;
    private BusyListener listener;
    /**
     * True while the user is asked whether to stop; downloadFile and deleteFile do nothing while
     * it is set.
     */
    private boolean cancelled;

    public DeviceFileOperator(BaseProjectActivity activity, String fileType, List<FileNode> files, BusyListener listener) {
        this.activity = activity;
        this.fileType = fileType;
        this.files = files;
        this.listener = listener;
        downloader = new DownloadManager.DownloadManagerBuilder(this.activity)
                .setDirectory(DownloadManager.getDirectory(this.activity, "DCIM/"))
                .setFileNameMapper(new FileNameMapper() {
                    @Override
                    public String map(String url) {
                        // Ignores the URL and uses the current file name from its last slash
                        // onward, slash included, so a name ending in /clip.mp4 is saved as
                        // /clip.mp4 under the directory built from DCIM/.
                        return getFileName().substring(getFileName().lastIndexOf("/"));
                    }
                })
                .build();
    }

    public void download() {
        if (files.size() > 0) {
            cancelled = false;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setLabel(activity.getString(R.string.zaltetix_v1_browser_downloading));
            progressDialog.setProgress("", 0);
            // Fires whenever the progress dialog is cancelled, including through the stop
            // confirmation below, and cancels the current transfer.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloader.cancel(getUrl());
                }
            });
            progressDialog.setCancelClickListener(new ProgressDialog.ProgressDialogListener() {
                @Override
                public void onCancelClick() {
                    // The download is cancelled at once. If the user then declines to stop, the
                    // file at currentIndex is requested again.
                    cancelled = true;
                    listener.setBusy(false);
                    downloader.cancel(getUrl());
                    alertDialog = new MessageDialog(activity);
                    alertDialog.setMessage(activity.getString(R.string.zaltetix_v1_browser_download_cancel));
                    alertDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelled = false;
                            downloadFile(currentIndex);
                        }
                    });
                    alertDialog.setPositiveButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming the stop cancels the progress dialog, and its cancel
                            // listener cancels the download again.
                            progressDialog.cancel();
                        }
                    });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelled = false;
                            downloadFile(currentIndex);
                        }
                    });
                    alertDialog.show();
                }
            });
            progressDialog.show();
            // Busy is set after the first request starts; downloadFile also sets it for each file.
            downloadFile(0);
            listener.setBusy(true);
        }
    }

    public void downloadFile(final int index) {
        if (!this.cancelled) {
            // Past the last file the chain ends, and a fileType of "Picture" picks the picture
            // toast while any other value picks the video one.
            if (index >= files.size()) {
                listener.setBusy(false);
                progressDialog.dismiss();
                if ("Picture".equals(fileType)) {
                    activity.showToast(activity.getString(R.string.zaltetix_v1_picture_download_success));
                } else {
                    activity.showToast(activity.getString(R.string.zaltetix_v1_video_download_success));
                }
            } else {
                listener.setBusy(true);
                currentIndex = index;
                // These callbacks drive the chain: success moves on to index + 1, while failure
                // and storage errors stop it behind a dialog or toast.
                downloader.download(getUrl(), null, new DownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(long total, long current) {
                        // The multiplication is done in long, so it cannot overflow: 512 of 2048
                        // bytes gives 25.
                        int progress = (int) (100 * current / total);
                        progressDialog.setProgress(getProgressText(), progress);
                    }

                    @Override
                    public void onCancel() {
                        // Only clears busy and does not move on, so the chain continues only if
                        // downloadFile is called again.
                        listener.setBusy(false);
                    }

                    @Override
                    public void onSuccess(File file) {
                        // sendBroadcastSync delivers to receivers before the next file starts, and
                        // the name is read while currentIndex still points at this file.
                        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity);
                        Intent intent = new Intent("action.download.devcie.file");
                        intent.putExtra("name", getFileName());
                        bm.sendBroadcastSync(intent);
                        downloadFile(index + 1);
                    }

                    @Override
                    public void onFailure() {
                        listener.setBusy(false);
                        String fileName = getFileName();
                        // Keeps the base name between the last separator and the last dot, so
                        // /DCIM/clip01.mp4 becomes clip01.
                        fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.lastIndexOf("."));
                        fileName = fileName + activity.getString(R.string.zaltetix_v1_download_fail);
                        alertDialog = new MessageDialog(activity);
                        alertDialog.setMessage(fileName);
                        // The last file has nothing to skip to, so its negative button closes
                        // everything instead of jumping ahead.
                        if (index + 1 >= files.size()) {
                            alertDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.setBusy(false);
                                    progressDialog.dismiss();
                                }
                            });
                        } else {
                            alertDialog.setNegativeButton(activity.getString(R.string.zaltetix_v1_jump), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Skipping resets the bar to 0 for the next file. The text
                                    // still shows the failed file's position until downloadFile
                                    // moves currentIndex.
                                    progressDialog.setProgress(getProgressText(), 0);
                                    downloadFile(index + 1);
                                }
                            });
                        }
                        alertDialog.setPositiveButton(activity.getString(R.string.zaltetix_v1_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry requests the same index again.
                                downloadFile(index);
                            }
                        });
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                listener.setBusy(false);
                                progressDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public void onStorageUnavailable() {
                        // A storage error ends the whole chain without offering a retry.
                        listener.setBusy(false);
                        progressDialog.dismiss();
                        activity.showToast(activity.getString(R.string.zaltetix_v1_storage_unavailable));
                    }

                    @Override
                    public void onWait() {

                    }
                }, true);
            }
        }
    }

    public void delete() {
        // An empty list does nothing; unlike download, busy is set before the first request.
        if (files.size() > 0) {
            cancelled = false;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setLabel(activity.getString(R.string.zaltetix_v1_browser_deleteing));
            progressDialog.setProgress("", 0);
            progressDialog.setCancelClickListener(new ProgressDialog.ProgressDialogListener() {
                @Override
                public void onCancelClick() {
                    // A delete request that was already sent is left to finish, and nothing is
                    // cancelled here.
                    cancelled = true;
                    listener.setBusy(false);
                    alertDialog = new MessageDialog(activity);
                    alertDialog.setMessage(activity.getString(R.string.zaltetix_v1_browser_delete_cancel));
                    alertDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDelete();
                        }
                    });
                    alertDialog.setPositiveButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming closes the progress dialog now only if the request has
                            // returned. Otherwise onDeleted or showDeleteError cancels it when the
                            // result arrives, provided this dialog is no longer showing.
                            if (deleteHelper.isFinished()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            confirmDelete();
                        }
                    });
                    alertDialog.show();
                }
            });
            progressDialog.show();
            listener.setBusy(true);
            deleteFile(0);
        }
    }

    /**
     * Resumes after the user declines to stop. A request that finished meanwhile had its outcome
     * held back, so it is replayed here; a deletion already sent its broadcast, so only the chain
     * goes on. One still pending continues the chain itself once it returns.
     */
    private void confirmDelete() {
        cancelled = false;
        listener.setBusy(true);
        if (deleteHelper.isFinished()) {
            if (deleteHelper.isSuccessful()) {
                deleteNext(currentIndex);
            } else {
                showDeleteError(currentIndex);
            }
        }
    }

    public void deleteFile(final int index) {
        if (!cancelled) {
            if (index >= files.size()) {
                progressDialog.dismiss();
                activity.showToast(activity.getString(R.string.zaltetix_v1_delete_success));
                listener.setBusy(false);
            } else {
                currentIndex = index;
                // A new helper is made for each file, and confirmDelete reads isFinished and
                // isSuccessful from the latest one.
                deleteHelper = new DeleteHelper(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean deleted) {
                        // A false result counts as a failure, the same as an error callback.
                        if (deleted) {
                            onDeleted(index);
                        } else {
                            showDeleteError(index);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        showDeleteError(index);
                    }
                });
                deleteHelper.delete(getFileName());
            }
        }
    }

    private void onDeleted(final int index) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity);
        Intent intent = new Intent("action.delete.devcie.file");
        intent.putExtra("name", getFileName());
        bm.sendBroadcastSync(intent);
        // If a stop was requested while this request ran and the stop dialog is still open, the
        // outcome waits for the user's choice. Otherwise the progress dialog is cancelled and the
        // chain ends here.
        if (cancelled) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                progressDialog.cancel();
                listener.setBusy(false);
            }
        } else {
            deleteNext(index);
        }
    }

    /** Shows the progress once the file at index is deleted, and deletes the next one. */
    private void deleteNext(int index) {
        // Percent done after this file, by integer division: index 1 of 4 files gives 2 * 100 / 4
        // = 50.
        int progress = (index + 1) * 100 / files.size();
        progressDialog.setProgress(getProgressText(), progress);
        deleteFile(index + 1);
    }

    private void showDeleteError(final int index) {
        // Same rule as in onDeleted: a failure during a stop request is shown only if the user
        // later declines to stop, through confirmDelete.
        if (cancelled) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                progressDialog.cancel();
                listener.setBusy(false);
            }
        } else {
            // Mirrors the download error dialog: skip, or close on the last file, plus retry.
            alertDialog = new MessageDialog(activity);
            String fileName = getFileName();
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.lastIndexOf("."));
            fileName = fileName + activity.getString(R.string.zaltetix_v1_delete_fail);
            alertDialog.setMessage(fileName);
            if (index + 1 >= files.size()) {
                alertDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.setBusy(false);
                        progressDialog.dismiss();
                    }
                });
            } else {
                alertDialog.setNegativeButton(activity.getString(R.string.zaltetix_v1_jump), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping marks the failed file as passed, with the same percentage
                        // deleteNext would give.
                        int progress = (index + 1) * 100 / files.size();
                        progressDialog.setProgress(getProgressText(), progress);
                        deleteFile(index + 1);
                    }
                });
            }
            alertDialog.setPositiveButton(activity.getString(R.string.zaltetix_v1_retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry sends a new request for the same file.
                    deleteFile(index);
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.setBusy(false);
                    progressDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    public void cancelTransfer() {
        // Closes any open dialog and cancels the download at currentIndex. A delete request that
        // was already sent is not affected, and cancelled is left as it is.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        downloader.cancel(getUrl());
        listener.setBusy(false);
    }

    public String getProgressText() {
        // Shows the 1-based position: currentIndex 2 of 5 files gives "(3/5)".
        return "(" + (currentIndex + 1) + "/" + files.size() + ")";
    }

    public String getUrl() {
        // The file name is appended directly after the host, with no separator added.
        return "http://" + DeviceAddress.getHost(activity) + getFileName();
    }

    public String getFileName() {
        // Reads the shared cursor, so every caller sees the file of the latest request.
        return files.get(currentIndex).mName;
    }

    /**
     * Told true while a transfer or deletion is running and false when it ends, stops or pauses.
     */
    public interface BusyListener {
        void setBusy(boolean busy);
    }
}
