/*
 * Describes one camera file and can travel between Android components as a Parcelable. The
 * constructor derives mFormat from the file extension. Parceling writes the fields in order, with
 * the enum ordinal or -1 for null, and the Parcel constructor reads them back in the same order.
 */
package com.zaltetix.v1.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file on the camera's SD card. mName is its path on the camera ("/SD/Normal/x.MP4"), appended
 * as is after "http://" + host.
 */
public class FileNode implements Parcelable {

    public enum Format {
        all, jpeg, mov, mp4, avi
    }

    public String mName;
    public long mSize;
    /**
     * "yyyy-MM-dd HH:mm:ss"
     */
    public String mTime;
    public Format mFormat;

    public FileNode(String name, long size, String time) {
        mName = name;
        mSize = size;
        mTime = time;
        // The format follows the extension; an unknown one leaves it null.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        try {
            // "jpg" is mapped to the jpeg constant; any other extension must equal a constant name
            // exactly, so "x.all" would also give Format.all.
            mFormat = Format.valueOf("jpg".equals(ext) ? "jpeg" : ext);
        } catch (IllegalArgumentException e) {
            mFormat = null;
        }
    }

    protected FileNode(Parcel in) {
        mName = in.readString();
        mSize = in.readLong();
        mTime = in.readString();
        int format = in.readInt();
        // Depends on the order of Format's constants, so reordering or inserting one changes how
        // an ordinal is read.
        mFormat = format < 0 ? null : Format.values()[format];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeLong(mSize);
        dest.writeString(mTime);
        // Must stay in step with the read order in FileNode(Parcel).
        dest.writeInt(mFormat == null ? -1 : mFormat.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileNode> CREATOR = new Creator<FileNode>() {
        @Override
        public FileNode createFromParcel(Parcel in) {
            return new FileNode(in);
        }

        @Override
        public FileNode[] newArray(int size) {
            return new FileNode[size];
        }
    };
}
