/*
 * Launches MainActivity under Robolectric with native graphics and reports what the screen shows
 * twice over: as text on standard output and as a PNG under target/. Camera and storage
 * permissions are granted first on the application that CueTestSupport.initApp returns. show walks
 * the decor view through print, which prints each visible TextView that has text and each
 * WebView's last loaded url while descending into child views. It then draws the whole decor view
 * into a bitmap. The cue.trigger property defaults to empty, which skips the second capture.
 */
package com.selrodor.live;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.hearFromEngine;
import static com.selrodor.live.testing.CueTestSupport.settle;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.testing.CueTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (build/start.sh), not a test: launches the launcher activity in its host, prints
 * what the screen shows and saves a screenshot under target/. With -Dcue.trigger it then plays the
 * engine hearing that trigger and shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        // The user's part: the app may use the camera and save photos.
        shadowOf(CueTestSupport.initApp()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size before it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView instructions = activity.findViewById(R.id.cue_instructions_list);
        // Waits for the first instruction row so the capture shows the loaded list rather than an
        // empty one.
        await(() -> instructions.getChildCount() > 0);
        show(activity, "start");

        String trigger = System.getProperty("cue.trigger", "");
        if (!trigger.isEmpty()) {
            hearFromEngine(trigger, 1);
            // The 4000 ms settle gives the triggered screen time to open before the second
            // capture.
            settle(4000);
            show(activity, "trigger-" + trigger);
        }
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": the screen shows");
        print(root);
        // createBitmap throws on a zero width or height, so this relies on the decor view already
        // being laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name embeds the capture name; for example, trigger "1.1.3" gives
        // target/screen-trigger-1.1.3.png. FileOutputStream does not create the target/ directory,
        // so it must already exist.
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
