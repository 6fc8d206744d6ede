/*
 * A mapper function used by DownloadManager to derive each local file name from its URL.
 */
package com.mibetro.midrive.download.naming;

/**
 * Turns a download URL into the name of the local file (a leading "/" is allowed). It is called
 * when the transfer starts, not when it is requested.
 */
public interface FileNameMapper {
    String map(String url);
}
