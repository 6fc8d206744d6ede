/*
 * Builds a filelist query and turns the answer into a FileBrowserResult. load fixes the page at 40
 * files, newest first, while query leaves count and order to the caller; each file line becomes
 * one FileNode.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.model.FileBrowserResult;
import com.zaltetix.v1.model.FileNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the files of one category ("Normal", "Event" or "Picture") on the camera, newest first,
 * one page at a time.
 */
public class FileListLoader extends CameraRequest<FileBrowserResult> {
    /**
     * Files asked for per load call, e.g. offset 80 starts the third page when pages are read in
     * order.
     */
    private static final int PAGE_SIZE = 40;

    public FileListLoader(Context context, ResultCallback<FileBrowserResult> callback) {
        super(context, callback);
    }

    /**
     * The page that starts after the first offset files.
     */
    public void load(String type, FileNode.Format format, int offset) {
        query(offset, type, format, PAGE_SIZE, 0);
    }

    /**
     * At most count files from offset on; order 0 lists the newest first, 1 the oldest first.
     */
    public void query(int offset, String type, FileNode.Format format, int count, int order) {
        get("filelist", "type", type, "format", format.name(), "from", String.valueOf(offset),
                "count", String.valueOf(count), "order", String.valueOf(order));
    }

    @Override
    protected FileBrowserResult parse(Map<String, String> values) {
        List<FileNode> files = new ArrayList<>();
        // An answer with no file line, such as an empty page, gives an empty list instead of one
        // broken FileNode.
        if (!TextUtils.isEmpty(values.get("file"))) {
            for (String line : values.get("file").split("\n")) {
                // A line such as "/SD/Normal/N0001.MP4,1048576,<time>" gives the path, a size of
                // 1048576 bytes and the time text.
                String[] fields = line.split(",");
                files.add(new FileNode(fields[0], Long.parseLong(fields[1]), fields[2]));
            }
        }
        // amount is the count the camera reports for this answer, not files.size(); completed is
        // true only for TRUE, in any case.
        return new FileBrowserResult(files, Integer.parseInt(values.get("amount")),
                "TRUE".equalsIgnoreCase(values.get("completed")));
    }
}
