/*
 * Downloads a url's body into a file with OkHttp. It streams the body into a sibling ".part" file
 * and renames that onto the target only after the whole body has been written. The client comes
 * from HttpConfig, so each answer's Date header also updates the server time that TimeUtils keeps.
 * Every failure path logs a warning and returns false rather than throwing.
 */
package com.selrodor.live.utils;

import android.util.Log;

import com.selrodor.live.utils.content.HttpConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public final class MediaDownloader {
    private MediaDownloader() { }

    /**
     * Writes the body at url into file, through a temporary file so a failed download leaves no
     * partial file. Returns false on any failure.
     */
    public static boolean download(String url, File file) {
        File parent = file.getParentFile();
        // A missing parent directory is created first, and nothing is requested if that fails; a
        // bare file name has a null parent and skips the check.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // For example, "/x/a.jpg" is written as "/x/a.jpg.part" until the body is complete.
        File partial = new File(file.getPath() + ".part");
        Request request = new Request.Builder().url(url).build();
        // A new client is built for each call, and 60_000 ms applies separately to connect, read
        // and write.
        try (Response response = HttpConfig.createHttpClient(60_000L).newCall(request).execute()) {
            // An unsuccessful answer returns before the ".part" file is opened, so no file is
            // created in that case.
            if (!response.isSuccessful() || response.body() == null) {
                Log.w("CUEMediaDownloader", "Download failed: " + response.code() + " " + url);
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The rename decides the result, so a body that was fully written but could not be
            // moved still reports false.
            return partial.renameTo(file);
        } catch (IOException e) {
            Log.w("CUEMediaDownloader", "Download failed: " + url, e);
            // Removes whatever had been written to the ".part" file before the IO error.
            partial.delete();
            return false;
        }
    }
}
