/*
 * A page of camera files: the list, its count and a flag saying whether more pages follow, all set
 * once in the constructor and only read afterwards.
 */
package com.zaltetix.v1.model;

import java.util.List;

/**
 * One page of a camera file list.
 */
public class FileBrowserResult {
    private List<FileNode> fileList;
    /**
     * Given separately from the list, so it is not checked against fileList.size().
     */
    private int amount;
    private boolean completed;

    public FileBrowserResult(List<FileNode> fileList, int amount, boolean completed) {
        this.fileList = fileList;
        this.amount = amount;
        this.completed = completed;
    }

    public List<FileNode> getFileList() {
        return fileList;
    }

    /**
     * Number of files in this page.
     */
    public int getAmount() {
        return amount;
    }

    /**
     * True when no page follows this one.
     */
    public boolean isCompleted() {
        return completed;
    }
}
