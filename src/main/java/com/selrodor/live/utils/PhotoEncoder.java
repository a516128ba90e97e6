package com.selrodor.live.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class PhotoEncoder {
    private static final String TAG = "CUEPhotoEncoder";

    private PhotoEncoder() { }

    /**
     * Writes the bitmap as a JPEG; the file's uri, or null when it cannot be written.
     */
    @Nullable
    public static Uri saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + file, e);
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * The photo at a path or file uri as base64; null when it cannot be read.
     */
    @Nullable
    public static String encode(String data) {
        String path = data.startsWith("file:") ? Uri.parse(data).getPath() : data;
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't read " + data, e);
            return null;
        }
    }
}
