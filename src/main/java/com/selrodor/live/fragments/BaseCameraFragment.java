/*
 * Provides a base for service screens that use the camera. onViewCreated pops the screen if it
 * needs a tone but has none. It then opens the camera when no camera is wanted or when the capture
 * permissions are present, wires the texture view so the preview starts when its surface appears,
 * and observes the activity's CUE data. Subclasses choose the camera, capture, focus and
 * keep-screen-on behaviour through the overridable flags. A permission grant opens the camera,
 * starts the preview on an existing surface and replays the last data. The camera is freed with
 * the view.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.R;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

/**
 * A service screen with the camera: it opens the camera of getCameraType() (-1: none) once the
 * capture permissions are granted, shows its preview on the view cue_texture_view when that has a
 * surface, and hands each CUE data of the activity to onCUEDataUpdate.
 */
public abstract class BaseCameraFragment extends Fragment implements BackPressHandler {
    protected static final String[] CAPTURE_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private static final int REQUEST_CAPTURE_PERMISSIONS = 1;

    private final CameraController cameraController = new CameraController();
    private final PermissionController permissionController = new PermissionController();
    private CUEData cueData;

    /**
     * Only non-null data is kept and forwarded; the copy lets onRequestPermissionsResult replay
     * the latest data.
     */
    private final Observer<CUEData> dataObserver = data -> {
        if (data != null) {
            cueData = data;
            onCUEDataUpdate(data);
        }
    };

    /**
     * Asks for permissions on behalf of the screen.
     */
    public final class PermissionController {
        public void requestPermissions(String[] permissions) {
            // The fixed request code lets onRequestPermissionsResult ignore replies to requests
            // made elsewhere.
            BaseCameraFragment.this.requestPermissions(permissions, REQUEST_CAPTURE_PERMISSIONS);
        }
    }

    protected CUETone getTone() {
        // The tone argument key must match the one the fragments' newInstance methods use.
        return requireArguments().getParcelable("cue:tone");
    }

    protected CameraController getCameraController() {
        return cameraController;
    }

    protected PermissionController getPermissionController() {
        return permissionController;
    }

    protected boolean isToneRequired() {
        return false;
    }

    protected int getCameraType() {
        return -1;
    }

    protected boolean isCaptureEnabled() {
        return false;
    }

    protected boolean hasAutoFocus() {
        return false;
    }

    protected boolean hasRecorder() {
        return false;
    }

    /**
     * A running screen keeps the display on while it shows.
     */
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    protected void onCUEDataUpdate(@NonNull CUEData cueData) { }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A screen that needs a tone but was created without one removes the top entry of its
        // parent's back stack and sets up nothing else.
        if (isToneRequired() && getTone() == null) {
            getParentFragmentManager().popBackStack();
            return;
        }
        openCamera();
        TextureView textureView = view.findViewById(R.id.cue_texture_view);
        if (textureView != null) {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    showPreview(surface, width, height);
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) { }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) { }
            });
        }
        // Data is observed from the activity-scoped view model with the view's lifecycle owner, so
        // updates stop when the view is destroyed.
        LiveDataUtils.reObserve(ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class).getCueData(),
                getViewLifecycleOwner(), dataObserver);
    }

    private void showPreview(SurfaceTexture surface, int width, int height) {
        // The display rotation is passed so that the preview turns to match the screen's current
        // orientation.
        cameraController.configure(surface, width, height,
                requireActivity().getWindowManager().getDefaultDisplay().getRotation(), hasAutoFocus());
        cameraController.startPreview();
    }

    private void openCamera() {
        // For type -1, open returns at once but still records the context and capture flag.
        // Otherwise the camera opens only when checkPermissions returns null.
        if (getCameraType() == -1 || SupportFragmentUtils.checkPermissions(requireContext(), CAPTURE_PERMISSIONS) == null) {
            cameraController.open(requireContext(), getCameraType(), isCaptureEnabled(), hasRecorder());
        }
    }

    /**
     * Once the capture permissions are granted, the camera opens and the screen starts again
     * with the current data.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Replies with another request code are ignored, as are empty results, which Android gives
        // when the request was interrupted.
        if (requestCode != REQUEST_CAPTURE_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        // A single denied permission stops the whole restart.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        openCamera();
        View view = getView();
        if (view == null) {
            return;
        }
        TextureView textureView = view.findViewById(R.id.cue_texture_view);
        // If the surface already exists, its available callback will not fire again, so the
        // preview is started here.
        if (textureView != null && textureView.isAvailable()) {
            showPreview(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
        // Replaying the last data lets the subclass set up again now that the camera is open.
        if (cueData != null) {
            onCUEDataUpdate(cueData);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isRunning()) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        // The keep-screen-on flag is cleared on every pause, so it is never left set after the
        // screen stops showing.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The camera opens in onViewCreated, so it is released with the view and is opened again
        // if the view is recreated.
        cameraController.release();
        super.onDestroyView();
    }
}
