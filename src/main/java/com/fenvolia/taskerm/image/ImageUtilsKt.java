/*
 * Bitmap helpers that read an EXIF orientation as degrees, rotate a bitmap upright from its file's
 * EXIF data, scale to a target box while keeping the aspect ratio, and compress to bytes.
 * rotateByExif relies on getExifRotation, while the other helpers stand alone.
 */
package com.fenvolia.taskerm.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ImageUtilsKt {
    public static final float getExifRotation(ExifInterface exifInterface) {
        // A missing tag reads as ORIENTATION_NORMAL, and mirrored or transposed orientations also
        // fall to the default, so they yield 0.
        switch (exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180.0f;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90.0f;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270.0f;
            default:
                return 0.0f;
        }
    }

    public static final Bitmap rotateByExif(Bitmap bitmap, String path) throws IOException {
        // The EXIF tags come from the file at path, not from the bitmap, so the two must match; an
        // unreadable file throws IOException.
        float exifRotation = getExifRotation(new ExifInterface(path));
        if (exifRotation == 0.0f) {
            // No rotation returns the same bitmap object rather than a copy.
            return bitmap;
        }
        // Otherwise a new bitmap is made from the whole source with filtering off; for 90 or 270
        // degrees its width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), new Matrix() {
            {
                setRotate(exifRotation);
            }
        }, false);
    }

    public static final Bitmap scaleBitmap(Bitmap bitmap, Integer targetWidth, Integer targetHeight) {
        // A null target returns the input unchanged, even a null bitmap, because this check runs
        // before the bitmap itself is checked.
        if (targetWidth == null || targetHeight == null) {
            return bitmap;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (targetWidth.intValue() == bitmap.getWidth() && targetHeight.intValue() == bitmap.getHeight()) {
            return bitmap;
        }
        // Zero or negative targets leave the bitmap as it is rather than reaching
        // createScaledBitmap.
        if (targetHeight.intValue() <= 0 || targetWidth.intValue() <= 0) {
            return bitmap;
        }
        float aspectRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
        // Keep the bitmap's aspect ratio, fitting the shorter side of the target
        if (((float) targetWidth.intValue()) / ((float) targetHeight.intValue()) > 1.0f) {
            targetWidth = Integer.valueOf((int) (((float) targetHeight.intValue()) * aspectRatio));
        } else {
            targetHeight = Integer.valueOf((int) (((float) targetWidth.intValue()) / aspectRatio));
        }
        return Bitmap.createScaledBitmap(bitmap, targetWidth.intValue(), targetHeight.intValue(), true);
    }

    public static final byte[] toByteArray(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality runs from 0 to 100 and is ignored by lossless formats such as PNG.
        bitmap.compress(compressFormat, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
