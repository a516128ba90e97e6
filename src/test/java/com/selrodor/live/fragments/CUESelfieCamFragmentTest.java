/*
 * Exercises the selfie cam screen inside MainActivity under Robolectric with native graphics. The
 * Camera class is shadowed by DeviceCamera, so a picture request answers with a real 500x400 JPEG.
 * Each screen test launches through start, opens the screen by hearing a trigger symbol, and hands
 * the TextureView a surface itself. It then waits on what the screen shows, the files it writes,
 * the alarms it schedules and the video board at the local server. The last tests call
 * ShareJobScheduler, CUEShareService and ImageUriProvider directly, checking how long an upload's
 * job stays open, how many times it is tried and how a rotated photo is cropped.
 */
package com.selrodor.live.fragments;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.hearFromEngine;
import static com.selrodor.live.testing.CueTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.MainActivity;
import com.selrodor.live.R;
import com.selrodor.live.repository.CUEShareService;
import com.selrodor.live.testing.CueTestSupport;
import com.selrodor.live.utils.content.ImageUriProvider;
import com.selrodor.live.utils.content.ShareJobScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The selfie cam screen in the launcher activity, with a camera that gives a real JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CUESelfieCamFragmentTest.DeviceCamera.class)
public class CUESelfieCamFragmentTest {

    /**
     * The device's part: its camera answers a picture with a JPEG, on the main thread.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Counts takePicture calls; the field is static, so setUp resets it before each test.
         */
        static int pictures;
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            pictures++;
            // The callbacks are posted to the main looper, so they run only once the looper is
            // idled, after takePicture has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                shutter.onShutter();
                // The shutter callback runs before the JPEG callback, and the raw callback is
                // never called.
                jpeg.onPictureTaken(jpeg(500, 400, Color.BLUE), camera);
            });
        }
    }

    /**
     * Encodes a bitmap filled with one colour as a quality-90 JPEG; the bytes decode back to the
     * same width and height.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = CueTestSupport.initApp();
        // Sends Robolectric's log output to standard output so the app's log lines appear in the
        // test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Registers one front-facing camera with orientation 270 under id 0 before any screen
        // opens.
        ShadowCamera.addCameraInfo(0, front);
        DeviceCamera.pictures = 0;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(boolean granted) {
        if (granted) {
            // Without this grant the screen asks for CAMERA first, which is what
            // missingCameraPermissionIsAskedForFirst relies on.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = CueTestSupport.launch();
        activity = controller.get();
    }

    private Fragment screen() {
        return CueTestSupport.screen(activity);
    }

    private View open(String symbol) throws Exception {
        hearFromEngine(symbol, 1);
        // Waits until the screen is the selfie cam and its view exists, because the texture view
        // is looked up inside that view.
        await(() -> screen() instanceof CUESelfieCamFragment && screen().getView() != null);
        TextureView texture = screen().getView().findViewById(R.id.cue_texture_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The test sets a surface and calls the screen's listener itself with a 400x500 size, as
        // the system would once the surface is ready.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 400, 500);
        return screen().getView();
    }

    private static TextView text(View root, String text) {
        // isShown requires this view and all its ancestors to be visible, so hidden copies of the
        // same text are skipped.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // The search is depth first in child order, and the first match wins; null means no shown
        // TextView has exactly that text.
        return null;
    }

    private View awaitEditMode(View selfie) {
        // Edit mode counts as reached once the filter list exists and its alpha has reached 1.
        await(() -> selfie.findViewById(R.id.selfie_cam_filters_recycler_view) != null
                && selfie.findViewById(R.id.selfie_cam_filters_recycler_view).getAlpha() == 1f);
        return selfie.findViewById(R.id.selfie_cam_filters_recycler_view);
    }

    private DialogFragment shareOptions() {
        // Null until the share options dialog fragment has been added under this tag.
        return (DialogFragment) screen().getChildFragmentManager().findFragmentByTag("tag:share_options");
    }

    @Test
    public void toneCountsDownToThePhotoThenOffersTheFilters() throws Exception {
        start(true);
        long heard = System.currentTimeMillis();
        View selfie = open("3.3.2");
        assertEquals("Get ready for your selfie", ((TextView) selfie.findViewById(R.id.selfie_cam_title_view)).getText().toString());
        assertTrue(((SimpleDraweeView) selfie.findViewById(R.id.selfie_cam_bottom_image_view)).getController().toString().contains("selfie-bottom.png"));
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.selfie_cam_count_down_view).getVisibility());

        // Heard 6.5 s into the show; the photo is 8 s into it.
        await(() -> selfie.findViewById(R.id.selfie_cam_image).getVisibility() == View.VISIBLE);
        // The two points are 8 − 6.5 = 1.5 s apart, so at least 1300 ms must pass between hearing
        // the tone and the photo showing.
        assertTrue(System.currentTimeMillis() - heard >= 1300L);
        File[] photos = new File(app.getFilesDir(), "CUELive").listFiles();
        assertEquals(1, photos.length);
        // Exactly one photo is written under files/CUELive, and its width of 500 matches the JPEG
        // returned by the shadowed camera.
        assertEquals(500, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());

        View filters = awaitEditMode(selfie);
        assertNotNull(text(filters, "Frame"));
        assertNotNull(text(filters, "No filter"));
        // With no filter chosen yet, the overlay image stays gone.
        assertEquals(View.GONE, selfie.findViewById(R.id.selfie_cam_filters_image).getVisibility());

        activity.onBackPressed();
        await(() -> screen() == null);
    }

    @Test
    public void filterSaveAndRetake() throws Exception {
        start(true);
        View selfie = open("3.3.2");
        RecyclerView filters = (RecyclerView) awaitEditMode(selfie);

        text(filters, "Frame").performClick();
        await(() -> selfie.findViewById(R.id.selfie_cam_filters_image).getVisibility() == View.VISIBLE);
        // Choosing "Frame" shows the overlay loaded from filter-frame.png.
        assertTrue(((SimpleDraweeView) selfie.findViewById(R.id.selfie_cam_filters_image)).getController().toString().contains("filter-frame.png"));

        selfie.findViewById(R.id.selfie_cam_filters_save_text).performClick();
        await(() -> text(activity.getWindow().getDecorView(), "Your selfie is in the gallery") != null);
        text(activity.getWindow().getDecorView(), "Open").performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Saving shows the gallery message, and its "Open" action must start an ACTION_VIEW intent
        // typed "image/jpg".
        assertEquals("image/jpg", viewer.getType());

        selfie.findViewById(R.id.selfie_cam_filters_retake_text).performClick();
        assertEquals(View.GONE, selfie.findViewById(R.id.selfie_cam_image).getVisibility());
        TextView countDown = selfie.findViewById(R.id.selfie_cam_count_down_view);
        // Retake hides the photo at once and restarts the countdown, whose text must read 4.x or
        // 5.x before a new photo appears.
        await(() -> countDown.getText().toString().matches("[45]\\.\\d"));
        await(() -> selfie.findViewById(R.id.selfie_cam_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void liveShareOffersTheVideoBoardAndForwardsOnReturn() throws Exception {
        start(true);
        View selfie = open("3.3.2");
        awaitEditMode(selfie);
        selfie.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        await(() -> shareOptions() != null && shareOptions().getDialog() != null);
        AlertDialog dialog = (AlertDialog) shareOptions().getDialog();
        assertEquals("Send your selfie to the video board", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The neutral button sends the selfie to the video board; the test takes the resulting job
        // from the scheduled alarms and runs CUEShareService itself.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent[] job = new Intent[1];
        await(() -> (job[0] = shareJob()) != null);
        // Splitting on "service-id" counts the board's entries. After the job runs there must be
        // one more, for service 301, with a 15-character device id, JPEG type and a nonzero size.
        int before = videoBoard().split("service-id").length;
        Robolectric.buildService(CUEShareService.class, job[0]).create().startCommand(0, 1);
        await(() -> videoBoard().split("service-id").length == before + 1);
        assertTrue(videoBoard().matches(".*\\{\"service-id\": \"301\", \"device-id\": \"\\w{15}\", \"photo-type\": \"image/jpeg\", \"size\": [1-9]\\d*}]"));

        selfie.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        await(() -> shareOptions() != null && shareOptions().getDialog() != null && shareOptions().getDialog().isShowing());
        ((AlertDialog) shareOptions().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The positive button opens the chooser for a result, and the shared stream must be a
        // content uri under the app's provider authority.
        assertEquals("com.selrodor.live.cue.provider", stream.getAuthority());

        // Back from the share sheet after the forwarding url is ready: its dialog shows.
        settle(5100);
        // After the 5100 ms settle, the full stop and restart cycle plays the return from the
        // share sheet. A showing dialog other than the share options one must then say "Thanks for
        // sharing".
        controller.pause().stop().restart().start().resume();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() != dialog);
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Thanks for sharing"));
    }

    /**
     * Takes the alarm that starts the share service, as Android would fire it.
     */
    private Intent shareJob() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scans the scheduled alarms for one whose pending intent targets CUEShareService.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CUEShareService.class.getName())) {
                // Cancelling the alarm it returns means the next call finds only alarms scheduled
                // later, such as retries; the method returns null once none is left.
                alarmManager.cancel(alarm.operation);
                return intent;
            }
        }
        return null;
    }

    /**
     * What the server stand-in's video board holds.
     */
    private static String videoBoard() {
        // Reads the board's contents from the local server on port 18765.
        try (InputStream in = new URL("http://localhost:18765/videoboard").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // IO failures are rethrown unchecked so the method can be used inside await lambdas.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void demoSharesAtOnce() throws Exception {
        start(true);
        View selfie = open("3.3.9");
        awaitEditMode(selfie);
        selfie.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Hearing "3.3.9" must send share straight to the system chooser, and no share options
        // dialog is created.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shareOptions());
    }

    @Test
    public void missingCameraPermissionIsAskedForFirst() throws Exception {
        start(false);
        View selfie = open("3.3.1");
        settle(300);
        // Before the grant the title stays empty and CAMERA is the first permission requested.
        // Granting it and passing the result back must bring up the ready title and a countdown
        // that is not gone.
        assertEquals("", ((TextView) selfie.findViewById(R.id.selfie_cam_title_view)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> "Get ready for your selfie".equals(((TextView) selfie.findViewById(R.id.selfie_cam_title_view)).getText().toString()));
        assertFalse(selfie.findViewById(R.id.selfie_cam_count_down_view).getVisibility() == View.GONE);
    }

    @Test
    public void stoppedBeforeItsCountdownTheSelfieCamTakesNoPictureUntilItsReturn() throws Exception {
        start(true);
        View selfie = open("3.3.2");
        // The activity is stopped before the countdown ends; for 2500 ms no picture may be taken,
        // and after the restart the photo must still appear.
        controller.pause().stop();
        settle(2500);
        assertEquals(0, DeviceCamera.pictures);

        controller.restart().start().resume();
        await(() -> selfie.findViewById(R.id.selfie_cam_image).getVisibility() == View.VISIBLE);
    }

    /**
     * Schedules the upload of a small photo to the video board at url.
     */
    private void scheduleUpload(String url) {
        // The upload's content is a 10x10 red JPEG in the files directory.
        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(10, 10, Color.RED));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Bundle extras = new Bundle();
        // The bundle uses the same keys as ShareJobScheduler.scheduleShareJob but leaves out
        // "arg:try".
        extras.putString("arg:serviceId", "301");
        extras.putString("arg:url", url);
        extras.putString("arg:data", Uri.fromFile(photo).toString());
        extras.putString("arg:mime", "image/jpeg");
        ShareJobScheduler.scheduleJob(app, "share:test", extras, 0);
    }

    @Test
    public void uploadKeepsItsJobOpenUntilItEnds() throws IOException {
        app = CueTestSupport.initApp();
        ServiceController<CUEShareService> share;
        try (ServerSocket board = new ServerSocket(0)) {
            // Port 0 takes any free port, and accept waits up to 10 s for the upload to connect.
            board.setSoTimeout(10_000);
            scheduleUpload("http://localhost:" + board.getLocalPort() + "/videoboard");
            share = Robolectric.buildService(CUEShareService.class, shareJob()).create().startCommand(0, 1);
            try (Socket upload = board.accept()) {
                // While the board holds the connection open without answering, the service must
                // not have stopped itself.
                assertFalse(shadowOf(share.get()).isStoppedBySelf());
            }
        }
        // The board went away without an answer: a retry is scheduled and this job ends.
        await(() -> shadowOf(share.get()).isStoppedBySelf());
    }

    @Test
    public void uploadIsTriedThreeTimesAtMost() {
        app = CueTestSupport.initApp();
        // The server does not serve this url, so every try fails; the loop runs each scheduled
        // retry until none is left.
        scheduleUpload("http://localhost:18765/missing/videoboard");
        int tries = 0;
        for (Intent job = shareJob(); job != null; job = shareJob()) {
            tries++;
            Robolectric.buildService(CUEShareService.class, job).create().startCommand(0, 1);
            // The 500 ms settle lets each run fail and schedule its next try before the next scan
            // for alarms.
            CueTestSupport.settle(500);
        }
        // Exactly three runs mean the first try plus two retries.
        assertEquals(3, tries);
    }

    @Test
    public void processedPhotoOfARotatedPictureIsCroppedUpright() throws IOException {
        app = CueTestSupport.initApp();
        File source = new File(app.getFilesDir(), "source.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(jpeg(1000, 600, Color.GREEN));
        }
        Uri processed = ImageUriProvider.processPhoto(app, Uri.fromFile(source), null, 90, 4, 5);
        Bitmap result = BitmapFactory.decodeFile(processed.getPath());
        assertEquals(600, result.getWidth());
        // The 600x750 result is what a 1000x600 source gives when turned upright by the 90 and cut
        // to a 4:5 shape: 600 * 5 / 4 = 750.
        assertEquals(750, result.getHeight());
    }
}
