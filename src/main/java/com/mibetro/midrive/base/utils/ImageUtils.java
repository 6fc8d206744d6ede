/*
 * Reads a JPEG's EXIF orientation and, only for a 90, 180 or 270 degree rotation, decodes the
 * image, rotates the pixels with a Matrix and writes the result over the same file at quality 100.
 * I/O errors are logged through Logger, not thrown.
 */
package com.mibetro.midrive.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Rewrites the JPEG file upright when its EXIF orientation says it is rotated.
     */
    public static void correctRotation(String filePath) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which leaves the file untouched.
            int orientation = new ExifInterface(filePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            } else {
                // Normal, undefined and mirrored orientations all return here without changing the
                // file.
                return;
            }
            // The image is decoded at full size with no sampling; a file that cannot be decoded is
            // left as it is.
            Bitmap source = BitmapFactory.decodeFile(filePath);
            if (source == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // filter true smooths the rotated pixels; for example, a 4000x3000 source rotated 90
            // degrees becomes 3000x4000.
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // The stream is opened only after decoding, because opening it truncates the original
            // file.
            FileOutputStream out = new FileOutputStream(filePath);
            try {
                rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.log("ImageUtils", e);
        }
    }
}
