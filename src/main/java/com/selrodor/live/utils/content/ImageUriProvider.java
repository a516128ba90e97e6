/*
 * Creates, transforms, stores and hands off photo files to other apps. Camera bytes go through
 * savePhoto, which decodes them and writes a JPEG into a timestamped file from createImageFile.
 * processPhoto later loads such a file, crops it to an aspect ratio, rotates and mirrors it, may
 * draw an overlay filter on top, and writes the result to another new file. saveImage copies a
 * file into the system image gallery, while shareImage and viewImage pass a URI to other apps with
 * read access granted. When a checked step fails, the saving and processing methods return null,
 * reporting some causes to Analytics and only logging others.
 */
package com.selrodor.live.utils.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.selrodor.live.R;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.utils.PhotoEncoder;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ImageUriProvider {
    /**
     * Shared instance used to reach openUrl, viewImage and shareImage, the only instance methods;
     * every other method is static.
     */
    public static final ImageUriProvider INSTANCE = new ImageUriProvider();

    /**
     * One formatter shared by all calls to createImageFile, with one-second resolution.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private ImageUriProvider() {}

    public void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void viewImage(Context context, Uri picture) {
        Log.d("SelfieCamUtils", "Media URI: " + picture);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The fixed MIME type tells the system to offer image viewers, whatever format the URI
        // really holds.
        intent.setDataAndType(picture, "image/jpg");
        // The read grant lets the viewer open a content URI it has no permission of its own for,
        // and NEW_TASK lets a non-Activity context start the activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public Uri shareImage(Fragment fragment, Uri picture, String title, String text, int requestCode) {
        Context context = fragment.requireContext();
        // The encoded path is used directly as a file path, so this only fits file-style URIs
        // whose paths contain no escaped characters.
        String path = picture.getEncodedPath();
        if (path == null) {
            Analytics.reportError(context, "Invalid saved picture path: " + picture);
            return null;
        }
        File file = new File(path);
        Uri publicUri = null;
        try {
            // The authority is the package name plus ".cue.provider"; FileProvider throws
            // IllegalArgumentException when the file lies outside the paths that provider exposes.
            publicUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".cue.provider",
                    file);
        } catch (IllegalArgumentException err) {
            Analytics.reportError(fragment.requireContext(), "Fail to generate file path from a provider: " + picture, err);
        }
        if (publicUri == null) {
            // Fallback when no content URI could be made: a plain file URI, which the receiving
            // app may be unable to open.
            publicUri = Uri.fromFile(file);
        }
        Log.d("SelfieCamUtils", "Picture public URI: " + publicUri);
        Intent shareIntent = ShareCompat.IntentBuilder.from(fragment.requireActivity())
                .setType("image/jpg")
                .setSubject(title)
                .setText(text)
                .setStream(publicUri)
                .setChooserTitle(R.string.selfie_cam_share_action_title)
                .createChooserIntent()
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The share result comes back to this fragment's activity-result callback under
        // requestCode.
        fragment.startActivityForResult(shareIntent, requestCode);
        return publicUri;
    }

    public static Uri saveImage(Context context, Uri picture, String name, String description) {
        // The name, "CUELive" when null, is passed to insertImage as the gallery entry's title.
        String albumName = name == null ? "CUELive" : name;
        try {
            String path = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(),
                    picture.getPath(),
                    albumName,
                    description
            );
            // insertImage returns the new entry's URI as a string, or null when the insert fails;
            // only this case is reported to Analytics.
            if (path == null) {
                Analytics.reportError(context, "Fail to save picture: " + picture);
                return null;
            }
            return Uri.parse(path);
        } catch (FileNotFoundException err) {
            Log.e("SelfieCamUtils", "Can't save picture: " + picture, err);
            return null;
        }
    }

    public static File createImageFile(Context context, String extension) {
        // Files go under a "CUELive" folder in app-private storage, created on first use; null is
        // returned if it cannot be created.
        File root = new File(context.getFilesDir(), "CUELive");
        if (!root.exists()) {
            if (!root.mkdirs()) {
                return null;
            }
        }
        // Two calls within the same second produce the same name, so the second file would replace
        // the first.
        String filename = "cue-" + dateFormat.format(new Date()) + extension;
        return new File(root, filename);
    }

    public static void scanMediaFile(Context context, String file) {
        // A null MIME-type array lets the scanner infer the type from the file extension; the
        // callback only logs the result.
        MediaScannerConnection.scanFile(context, new String[]{file}, null,
                (path, uri) -> onMediaScanned(path, uri));
    }

    public static Image savePhoto(Context context, byte[] photo, int rotation) {
        File file = createImageFile(context, ".jpg");
        if (file == null) {
            return null;
        }
        // Any format BitmapFactory understands is accepted; the bitmap is then re-encoded by
        // PhotoEncoder.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        if (bitmap == null) {
            Analytics.reportError(context, "Fail to decode image");
            return null;
        }
        Log.i("SelfieCamUtils", "Save photo: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        Uri uri = PhotoEncoder.saveBitmap(bitmap, file);
        if (uri == null) {
            return null;
        }
        // The rotation is only recorded, not applied to the pixels, and the width and height are
        // the decoded bitmap's unrotated size.
        return new Image(uri, bitmap.getWidth(), bitmap.getHeight(), rotation);
    }

    public static Uri processPhoto(Context context, Uri photo, String filterUri, int rotation, int aspectWidth, int aspectHeight) {
        // 1. Load photo
        // TODO: check EXIF
        Bitmap src = BitmapFactory.decodeFile(photo.getPath(), new BitmapFactory.Options());
        int initialWidth = src.getWidth();
        int initialHeight = src.getHeight();
        // Axes are swapped only for a quarter turn on a landscape source, so the crop is worked
        // out in the upright orientation; for example, 1440x1080 at 90 degrees gives avW=1080,
        // avH=1440.
        boolean shouldSwap = (rotation == 90 || rotation == 270) && initialWidth > initialHeight;
        int avW = shouldSwap ? initialHeight : initialWidth;
        int avH = shouldSwap ? initialWidth : initialHeight;
        Log.d("SelfieCamUtils", "Initial photo size: " + initialWidth + "x" + initialHeight + " rotation=" + rotation);

        // 2. Clip photo
        int outWidth = avW;
        // Integer division runs first: with avW=1080, 4:5 gives 1080/4*5 = 1350. aspectWidth
        // must be nonzero. A source too wide for the ratio keeps its whole height, as createBitmap
        // throws beyond avH.
        int outHeight = Math.min(avH, avW / aspectWidth * aspectHeight);
        // outWidth equals avW, so offsetX is always 0. offsetY centres the crop: with avH=1440,
        // (1440-1350)/2 = 45.
        int offsetX = (avW - outWidth) / 2;
        int offsetY = (avH - outHeight) / 2;
        Log.d("SelfieCamUtils", "Source size: " + src.getWidth() + "x" + src.getHeight() + " rotation=" + rotation);
        Log.d("SelfieCamUtils", "Rotated size: " + avW + "x" + avH);
        Log.d("SelfieCamUtils", "Output size: " + outWidth + "x" + outHeight);
        Log.d("SelfieCamUtils", "Offset: " + offsetX + "x" + offsetY);
        Matrix matrix = new Matrix();
        // Rotates by the negative angle, that is counter-clockwise by rotation degrees, then
        // mirrors left to right; the matrix applies to the cropped region.
        matrix.postRotate(-(float) rotation);
        matrix.postScale(-1f, 1f);
        Bitmap image;
        if (shouldSwap) {
            // With a swap the upright crop maps back onto source axes: the offsets and sizes trade
            // places, so 1440x1080 at 90 degrees and 4:5 crops x=45, y=0, 1350x1080, which rotates
            // to 1080x1350.
            image = Bitmap.createBitmap(
                    src, offsetY, offsetX, outHeight, outWidth, matrix, true
            );
        } else {
            image = Bitmap.createBitmap(
                    src, offsetX, offsetY, outWidth, outHeight, matrix, true
            );
        }
        // The source is no longer needed once the transformed copy exists, so its pixel memory is
        // freed right away.
        src.recycle();

        // 3. Apply overlay filter
        if (filterUri == null) {
            File file = createImageFile(context, ".jpg");
            if (file == null) {
                return null;
            }
            return PhotoEncoder.saveBitmap(image, file);
        }
        // The filter is drawn straight into the transformed bitmap, which is then saved.
        Canvas canvas = new Canvas(image);
        int res = ResourceUtils.getResourceId(context, filterUri);
        Drawable drawable;
        // A positive id from ResourceUtils is treated as a drawable resource; anything else is
        // loaded as a URI through the Fresco image pipeline.
        if (res > 0) {
            drawable = context.getResources().getDrawable(res);
        } else {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(filterUri));
            // The filter is decoded at the output size, so a large remote overlay is not decoded
            // at full resolution.
            builder.setResizeOptions(new ResizeOptions(outWidth, outHeight));
            ImageRequest request = builder.build();
            DataSource<CloseableReference<CloseableImage>> dataSource =
                    Fresco.getImagePipeline().fetchDecodedImage(request, null);
            try {
                // Blocks the calling thread until the pipeline delivers a final result or fails.
                CloseableReference<CloseableImage> reference = DataSources.waitForFinalResult(dataSource);
                if (reference != null) {
                    CloseableImage result = reference.get();
                    if (result instanceof CloseableBitmap) {
                        Bitmap resultBitmap = ((CloseableBitmap) result).getUnderlyingBitmap();
                        drawable = new BitmapDrawable(context.getResources(), resultBitmap);
                    } else {
                        drawable = null;
                        Log.w("SelfieCamUtils", "Fail to read bitmap");
                    }
                } else {
                    drawable = null;
                    Log.w("SelfieCamUtils", "Fail to read filter");
                }
            } catch (Throwable t) {
                Analytics.reportError(context, "Fail to read datasource: " + filterUri, t);
                t.printStackTrace();
                drawable = null;
            } finally {
                // Closing the data source releases the pipeline request whether the fetch worked
                // or not.
                dataSource.close();
            }
            // Any failure to load the filter abandons the whole photo rather than saving it
            // unfiltered.
            if (drawable == null) {
                return null;
            }
        }
        // Bounds equal to the output size stretch the overlay over the entire image.
        drawable.setBounds(0, 0, outWidth, outHeight);
        drawable.draw(canvas);

        // 4. Create URI
        File file = createImageFile(context, ".jpg");
        if (file == null) {
            return null;
        }
        return PhotoEncoder.saveBitmap(image, file);
    }

    private static void onMediaScanned(String path, Uri uri) {
        Log.i("SelfieCamUtils", "Scanned " + path + ":");
        Log.i("SelfieCamUtils", "-> uri=" + uri);
    }

    /**
     * Immutable value holding a saved photo's URI, its pixel size and its recorded rotation.
     */
    public static final class Image {
        private final Uri uri;
        private final int width;
        private final int height;
        private final int rotation;

        public Image(Uri uri, int width, int height, int rotation) {
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        public int getRotation() {
            return rotation;
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Image)) {
                return false;
            }
            Image other = (Image) o;
            if (!uri.equals(other.uri)) {
                return false;
            }
            if (width != other.width) {
                return false;
            }
            if (height != other.height) {
                return false;
            }
            return rotation == other.rotation;
        }

        @Override
        public int hashCode() {
            // Folds the four fields with multiplier 31, consistent with equals.
            return ((uri.hashCode() * 31 + Integer.hashCode(width)) * 31 + Integer.hashCode(height)) * 31
                    + Integer.hashCode(rotation);
        }

        @Override
        public String toString() {
            return "Image(uri=" + uri + ", width=" + width + ", height=" + height + ", rotation=" + rotation + ")";
        }
    }
}
