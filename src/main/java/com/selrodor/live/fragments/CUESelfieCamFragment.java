/*
 * Runs a tone-triggered selfie flow: when CUE data arrives, the first selfie cam matching the
 * current tone fixes a photo time. A countdown then runs to that time, and the camera captures a
 * picture whose bytes go to the view model. The photo comes back through an observer, is shown
 * mirrored, and the screen slides into an edit mode with an endless horizontal filter carousel.
 * Save and share both submit the photo with the selected filter source to the view model, and
 * mPictureObserver handles what comes back. After a share has taken the user away, onResume may
 * open the selfie cam's forwarding URL. The view model must be created in onActivityCreated before
 * any of the submit calls run.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.selrodor.live.R;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.content.ResourceUtils;
import com.selrodor.live.utils.content.ImageUriProvider;
import com.selrodor.live.utils.content.TriggerUtils;
import com.selrodor.live.view.AutoFitTextureView;
import com.selrodor.live.viewmodel.AudioViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that counts down to a tone-timed selfie, shows the photo with a swipeable filter
 * carousel, and then saves or shares it. The photo, share and forwarding results come back
 * through the view model observers set up in onActivityCreated.
 */
@Keep
public final class CUESelfieCamFragment extends BaseCameraFragment
        implements CameraController.CameraListener,
        ShareOptionsFragment.ShareOptionsListener {
    /**
     * Checked only by savePicture, which asks the fragment itself to request it with
     * REQUEST_PERMISSIONS.
     */
    private static final String[] SAVE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Holds the factory; the static newInstance below delegates to it.
     */
    public static final Companion Companion = new Companion();

    /**
     * A compile-time false constant, so every guarded Log call is left out of the running code.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "CUESelfieCamFragment";
    private static final String SHARE_OPTION_DIALOG_TAG = "tag:share_options";
    /**
     * Width and height of the 4:5 ratio given to the texture view in onCreateView.
     */
    private static final int CAMERA_ASPECT_RATION_WIDTH = 4;
    private static final int CAMERA_ASPECT_RATION_HEIGHT = 5;
    /**
     * Shared by both phases of the edit-mode transition and by the bottom image fade.
     */
    private static final long TRANSITION_DURATION = 300L;
    private static final int SHUTTER_ANIMATION_DURATION = 1000;
    /**
     * Length in milliseconds of the countdown after a retake, so 5 seconds.
     */
    private static final int RETAKE_PREPARE_DURATION = 5000;
    /**
     * Type tags sent with submitShare and compared in mPictureObserver to choose between the save
     * branch and the share branch.
     */
    private static final String PICTURE_TYPE_SAVE = "save";
    private static final String PICTURE_TYPE_SHARE = "share";

    /**
     * Filled once, when the filters layout is inflated. retakePhoto disables these controls and
     * onPhotoReady enables them again.
     */
    private final List<View> filterLayoutControls = new ArrayList<>(5);

    private View mCameraLayout;
    private TextView mCountDownView;
    private ViewStub mFiltersStub;
    private View mFiltersLayout;
    private SelfieCam mSelfieCam;
    private AudioViewModel mSelfieCamViewModel;
    private String mShareText;
    private SimpleDraweeView mBottomImageView;
    private RecyclerView filtersList;
    private AutoFitTextureView cameraView;
    private SnapHelper filtersSnapHelper;
    private View shutterView;
    private SimpleDraweeView selfieImage;
    private SimpleDraweeView filterImage;
    /**
     * Non-null while a captured photo is shown; takePicture does nothing while it is set, and
     * retakePhoto clears it.
     */
    private ImageUriProvider.Image selfiePhoto;
    private FiltersAdapter filtersAdapter;
    private CountDownTimer mCountDownTimer;
    /**
     * Last image URI produced by a save or a share.
     */
    private Uri mResult;
    /**
     * Set by mForwardingObserver and cleared at the start of forwardTo; onResume reads it.
     */
    private boolean mForwardingEnabled;
    /**
     * Source URL of the filter overlay now shown. onFilterSelected uses it to skip repeats, and
     * save and share send it with the photo.
     */
    private String mLastUsedSource;
    /**
     * Main-looper handler; onStop removes all of its callbacks, including a countdown start that
     * is still waiting.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending countdown start. It sets this field to null when it runs, so a non-null value in
     * onStart means it never ran.
     */
    private Runnable mCountDownStart;
    /**
     * Set in onStop and cleared in onResume, so onResume can tell that the fragment was stopped in
     * between.
     */
    private boolean mLeftToShare;
    private TextView mTitleView;
    private View mRootContainer;
    private SelfieCamListener mListener;
    /**
     * Tick period in milliseconds; a short tick lets the one-decimal seconds display change
     * smoothly.
     */
    private static final int COUNT_DOWN_INTERVAL = 25;
    private static final int REQUEST_PERMISSIONS = 4;
    private static final int REQUEST_SHARE = 5;

    /**
     * Receives the processed photo that submitPhoto produces; null values are ignored.
     */
    private final Observer<ImageUriProvider.Image> mPhotoObserver = photo -> {
        if (photo == null) {
            return;
        }
        onPhotoReady(photo);
    };

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return 1;
    }

    @Override
    protected boolean isCaptureEnabled() {
        return true;
    }

    @Override
    protected boolean hasAutoFocus() {
        return true;
    }

    /**
     * Returns true only when every permission is already granted. At the first missing one it
     * requests the whole array and returns false. The request goes through the fragment with
     * REQUEST_PERMISSIONS when the flag is true, and through the base class permission controller
     * otherwise. Throws if the fragment is detached.
     */
    private boolean checkShouldShowPermissionsFragment(@NonNull String[] permissions, boolean isAllowToRequestPermissionFromFragment) {
        final Activity activity = getActivity();

        if (activity == null) {
            throw new IllegalStateException("Not attached to activity");
        }

        boolean shouldShowPermissionsFragment = false;
        for (String permission : permissions) {
            if (!shouldShowPermissionsFragment
                    && activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                shouldShowPermissionsFragment = true;
                break;
            }
        }

        if (shouldShowPermissionsFragment) {
            if (isAllowToRequestPermissionFromFragment) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            } else {
                getPermissionController().requestPermissions(permissions);
            }
            return false;
        }

        return true;
    }

    /**
     * Any non-null forwarding result arms forwarding while the fragment is attached; the string
     * value itself is not used.
     */
    private final Observer<String> mForwardingObserver = s -> {
        if (s == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mForwardingEnabled = true;
    };

    /**
     * A null URI means the save produced nothing, so a generic error is shown. Otherwise the
     * snackbar offers an action that opens the saved image.
     */
    private void displayPictureSavedMessage(Uri uri) {
        if (uri == null) {
            Snackbar.make(mRootContainer, getString(R.string.cue_generic_error_message), Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar snackbar = Snackbar.make(mRootContainer, getString(R.string.selfie_cam_open_saved_message), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.selfie_cam_open_saved_picture, (view) -> {
                Context context = mRootContainer.getContext();
                ImageUriProvider.INSTANCE.viewImage(context, uri);
            });
            snackbar.show();
        }
    }

    private void displayPictureSentToVideoBoardMessage() {
        Snackbar snackbar = Snackbar.make(mRootContainer, getString(R.string.selfie_cam_share_to_video_board_message), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Handles the result of submitShare. pair.first is the type tag and pair.second is the
     * rendered picture; a missing part is logged and dropped. A share goes straight to the system
     * share for demo tones. For other tones a ShareOptionsFragment is added, and its choice
     * returns through onShareOptionSelected. A save writes the image through ImageUriProvider and
     * reports the outcome.
     */
    private final Observer<Pair<String, Uri>> mPictureObserver = pair -> {
        if (pair == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String type = pair.first;
        if (type == null) {
            Analytics.logMessage(requireContext(), "Selfiecam: No type is defined");
            return;
        }

        Uri result = pair.second;
        if (result == null) {
            Analytics.logMessage(requireContext(), "Selfiecam: No picture created");
            return;
        }

        if (TextUtils.equals(type, PICTURE_TYPE_SHARE)) {
            if (getTone().isDemo()) {
                shareVia(result);
            } else {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.add(ShareOptionsFragment.Companion.newInstance(result, mShareText),
                        SHARE_OPTION_DIALOG_TAG);
                fragmentTransaction.commit();
            }
        } else if (TextUtils.equals(type, PICTURE_TYPE_SAVE)) {
            // Saves with an empty second argument and the selfie cam's share text when a selfie
            // cam is set.
            Uri uri = ImageUriProvider.saveImage(activity, result, "",
                    mSelfieCam == null ? null : mSelfieCam.getShareText());
            mResult = uri;
            displayPictureSavedMessage(uri);
        }
    };

    /**
     * Starts sharing through ImageUriProvider with this fragment as caller and REQUEST_SHARE as
     * request code. It then asks for forwarding and reports the shared URI to the listener.
     */
    private void shareVia(Uri result) {
        Uri shareUri = ImageUriProvider.INSTANCE.shareImage(this, result, "",
                mSelfieCam == null ? null : mSelfieCam.getShareText(), REQUEST_SHARE);
        // When no share URI comes back, no forwarding is submitted and the listener is not told.
        if (shareUri == null) {
            return;
        }

        // A non-null result of this forwarding sets mForwardingEnabled through mForwardingObserver.
        mSelfieCamViewModel.submitForwarding(mSelfieCam == null ? null : mSelfieCam.getForwardingURL());
        mResult = shareUri;
        if (mListener != null) {
            mListener.onSelfieCamResult(shareUri);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment. Every submit call in this class depends on it
        // being assigned here first.
        mSelfieCamViewModel = new ViewModelProvider(this).get(AudioViewModel.class);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getPhotoResult(),this, mPhotoObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getShareResult(), this, mPictureObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getForwardingResult(), this, mForwardingObserver);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Kept only when the host activity implements SelfieCamListener; otherwise every listener
        // callback is skipped.
        if (context instanceof SelfieCamListener) {
            mListener = (SelfieCamListener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        List<SelfieCam> selfieCams =
                cueData.getServices() == null ? null : cueData.getServices().getSelfieCams();
        if (selfieCams == null) {
            return;
        }

        // A false result means capture permissions were missing and have been requested through
        // the permission controller. Only onResume checks them again later.
        if (!checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false)) {
            return;
        }

        mShareText = cueData.getShareToVideoboardText();

        CUETone tone = getTone();
        String detectionTrigger = tone.getTrigger();
        for (SelfieCam selfieCam : selfieCams) {
            if (!TriggerUtils.INSTANCE.matchesTone(selfieCam, tone)) {
                continue;
            }

            if (mListener != null) {
                mListener.onSelfieCamStarted(tone);
            }

            // The photo time is the tone timestamp minus the trigger offset plus the selfie cam
            // duration. For example, timestamp 10000, offset 1500 and duration 3000 give a photo
            // time of 11500.
            long toneOffset = TriggerUtils.getTriggerOffset(selfieCam, detectionTrigger,
                    tone.getDetectionLatency());
            long photoTimestamp = tone.getTimestamp() - toneOffset + selfieCam.getDuration();
            startSelfieCam(selfieCam, photoTimestamp);
            break;
        }
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.cue_fragment_selfie_cam, container, false);
        mRootContainer = view;
        mCameraLayout = view.findViewById(R.id.selfie_cam_camera_layout);
        mTitleView = view.findViewById(R.id.selfie_cam_title_view);
        cameraView = view.findViewById(R.id.cue_texture_view);
        mCountDownView = view.findViewById(R.id.selfie_cam_count_down_view);
        mBottomImageView = view.findViewById(R.id.selfie_cam_bottom_image_view);
        // The filters layout is a stub and is only inflated once the first photo is shown.
        mFiltersStub = view.findViewById(R.id.selfie_cam_filters_stub);
        filterImage = view.findViewById(R.id.selfie_cam_filters_image);
        selfieImage = view.findViewById(R.id.selfie_cam_image);
        shutterView = view.findViewById(R.id.selfie_cam_shutter_view);

        // FIT_CENTER keeps the whole bottom image visible inside its view.
        mBottomImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        cameraView.setAspectRatio(CAMERA_ASPECT_RATION_WIDTH, CAMERA_ASPECT_RATION_HEIGHT);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A countdown start held back while stopped runs now, and still ends at the photo time.
        if (mCountDownStart != null) {
            mMainHandler.post(mCountDownStart);
        }
    }

    @Override
    public void onStop() {
        // Removing the callbacks drops a waiting mCountDownStart without clearing the field, which
        // is what lets onStart post it again.
        resetCountDown();
        mMainHandler.removeCallbacksAndMessages(null);

        // Marks that the fragment left the screen, for example to a share target, so onResume can
        // decide whether to forward.
        mLeftToShare = true;
        super.onStop();
    }

    /**
     * Records the selfie cam, tracks an analytics event, fills the title and bottom image, and
     * starts the preview. It also builds the filters adapter and schedules the countdown to begin
     * after the selfie cam's delay. The countdown start computes the remaining time when it
     * actually runs, so the delay does not shift the photo time. For example, a photo time 8000 ms
     * away and a delay of 2000 ms give a countdown of about 6000 ms.
     */
    private void startSelfieCam(SelfieCam selfieCam, long timestamp) {
        mSelfieCam = selfieCam;
        final CUETone tone = getTone();
        final Context context = requireContext();
        String type = tone.isDemo() ? "selfie_cam_demo" : "selfie_cam";
        final AnalyticsEventBuilder eventBuilder = new AnalyticsEventBuilder(type);
        eventBuilder.param("trigger", tone.getTrigger());
        Analytics.track(context, eventBuilder.build());
        if (mListener != null) {
            mListener.onSelfieCamStarted(tone);
        }
        resetCountDown();
        if (DEBUG) {
            Log.i(TAG, "Start SelfieCam: " + selfieCam.getService().getId());
        }

        mTitleView.setText(selfieCam.getTitleText());
        final String imageUrl = selfieCam.getBottomImageUrl();
        // Empty URL clears the image. A name that resolves to a local resource id above zero uses
        // that resource, and anything else is loaded as a URI.
        if (TextUtils.isEmpty(imageUrl)) {
            mBottomImageView.setActualImageResource(0);
        } else {
            final int defResourceId = ResourceUtils.INSTANCE.getResourceId(context, imageUrl);
            if (defResourceId > 0) {
                mBottomImageView.setActualImageResource(defResourceId);
            } else {
                mBottomImageView.setImageURI(imageUrl);
            }
        }

        CameraController cameraController = getCameraController();
        cameraController.startPreview();

        // A tap on a filter scrolls it smoothly to the snap position; the scroll listener then
        // selects it.
        View.OnClickListener onClickListener = v -> {
            int position = filtersList.getChildAdapterPosition(v);
            if (DEBUG) {
                Log.d(TAG, "position=" + position);
                Log.d(TAG, "title=" + filtersAdapter.getFilterTitle(position));
            }
            scrollToFilterPosition(v, true);
        };
        filtersAdapter = new FiltersAdapter(context, selfieCam, onClickListener);
        // Can be negative when the photo time has already passed; the initial text then shows a
        // negative value.
        final long interval = timestamp - System.currentTimeMillis();
        mCountDownView.setText(formatTime(interval));
        mCountDownView.setVisibility(View.VISIBLE);
        mCountDownStart = () -> {
            mCountDownStart = null;
            long delay = timestamp - System.currentTimeMillis();
            startCountDown(delay);
        };
        mMainHandler.postDelayed(mCountDownStart, selfieCam.getDelay());
    }

    /**
     * Cancels any running timer and counts down the given duration, updating the text every tick.
     * When the timer finishes it hides the text and takes the picture on the background executor.
     * A duration of zero or less finishes right away.
     */
    private void startCountDown(long duration) {
        resetCountDown();

        mCountDownView.setVisibility(View.VISIBLE);
        mCountDownTimer = new CountDownTimer(duration,
                COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCountDownView.setText(formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                mCountDownView.setVisibility(View.GONE);
                AppExecutors.getInstance().getBackground().execute(() -> {
                    takePicture();
                });
            }
        }.start();
    }

    private void takePicture() {
        // Skipped while a photo is shown. Otherwise the camera reports back through onShutter and
        // onPictureTaken.
        if (selfiePhoto != null) {
            return;
        }
        CameraController cameraController = getCameraController();
        cameraController.takePicture(this);
    }

    @Override
    public void onPictureTaken(final byte[] imageData, final int imageRotation) {
        if (DEBUG) {
            Log.i(TAG, "onPictureTaken: rotation=" + imageRotation);
        }

        // The image comes back through the photo result observer as onPhotoReady.
        mSelfieCamViewModel.submitPhoto(imageData, imageRotation);
    }

    /**
     * Stores the photo and loads it into selfieImage. When Fresco sets the final image, the screen
     * moves to edit mode. Returns early if the fragment is no longer attached.
     */
    private void onPhotoReady(@NonNull ImageUriProvider.Image image) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (DEBUG) {
            Log.w(TAG, "onPhotoReady " + image);
        }

        selfiePhoto = image;
        final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(image.getUri())
                .setRotationOptions(RotationOptions.forceRotation(360 - image.getRotation()))
                .build();
        final DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        transitToEditMode();
                    }
                })
                .build();
        selfieImage.setVisibility(View.VISIBLE);
        selfieImage.setController(controller);
        // Mirrors the image horizontally.
        selfieImage.setScaleX(-1);
        // Empty on the first photo, because the filters layout is not inflated yet. After a retake
        // it turns the controls back on.
        for (View v : filterLayoutControls) {
            v.setEnabled(true);
        }
    }

    /**
     * Hides the camera view. On a retake the filters layout already exists and nothing else
     * happens. The first time, the camera layout slides up by the title height while the bottom
     * image fades out. At the end the title and bottom image are hidden, the translation is reset,
     * and the filters layout is inflated and faded in. The camera is resumed only after that fade
     * ends.
     */
    private void transitToEditMode() {
        if (DEBUG) {
            Log.w(TAG, "transitToEditMode");
        }
        cameraView.setVisibility(View.GONE);
        if (mFiltersLayout != null) {
            return;
        }
        int offsetY = mTitleView.getHeight();
        mCameraLayout.animate()
                .translationY(-offsetY)
                .setDuration(TRANSITION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animation can end after the fragment is detached, when views and the
                        // camera controller should not be touched.
                        if (!isAdded()) {
                            return;
                        }

                        mBottomImageView.setVisibility(View.GONE);
                        mTitleView.setVisibility(View.GONE);
                        mCameraLayout.setTranslationY(0);
                        inflateFiltersLayout();
                        final View filtersLayout = mFiltersLayout;
                        if (filtersLayout == null) {
                            return;
                        }
                        filtersLayout.animate()
                                .alpha(1)
                                .setDuration(TRANSITION_DURATION)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // resume the camera
                                        CameraController cameraController = getCameraController();
                                        cameraController.resume();
                                    }
                                })
                                .start();
                    }
                })
                .start();
        mBottomImageView.animate()
                .alpha(0)
                .setDuration(TRANSITION_DURATION)
                .start();
    }

    /**
     * Inflates the filters stub only once and starts it fully transparent so transitToEditMode can
     * fade it in. Save and retake each have an icon and a text that share one listener.
     */
    private void inflateFiltersLayout() {
        if (!isAdded()) {
            return;
        }
        if (mFiltersLayout != null) {
            return;
        }
        final Context context = requireContext();
        final View view = mFiltersStub.inflate();
        mFiltersLayout = view;
        view.setAlpha(0);
        filtersList = view.findViewById(R.id.selfie_cam_filters_recycler_view);
        final View.OnClickListener saveListener = v -> savePicture();
        final View saveIconView = view.findViewById(R.id.selfie_cam_filters_save_icon);
        saveIconView.setOnClickListener(saveListener);
        final View saveTextView = view.findViewById(R.id.selfie_cam_filters_save_text);
        saveTextView.setOnClickListener(saveListener);
        final View.OnClickListener retakeListener = v -> retakePhoto();
        final View retakeIconView = view.findViewById(R.id.selfie_cam_filters_retake_icon);
        retakeIconView.setOnClickListener(retakeListener);
        final View retakeTextView = view.findViewById(R.id.selfie_cam_filters_retake_text);
        retakeTextView.setOnClickListener(retakeListener);
        final View shareView = view.findViewById(R.id.selfie_cam_filters_share_button);
        shareView.setOnClickListener(v -> sharePicture());

        filterLayoutControls.add(saveIconView);
        filterLayoutControls.add(saveTextView);
        filterLayoutControls.add(retakeIconView);
        filterLayoutControls.add(retakeTextView);
        filterLayoutControls.add(shareView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false);
        filtersList.setLayoutManager(layoutManager);

        // The linear snap helper decides which filter sits in the centre, both for the selection
        // and for tap-to-centre scrolling.
        filtersSnapHelper = new LinearSnapHelper();
        filtersSnapHelper.attachToRecyclerView(filtersList);

        filtersList.setAdapter(filtersAdapter);
        final int initialPosition = filtersAdapter.getInitialPosition();
        // Jumps near the middle of the virtual list so the carousel can be scrolled both ways.
        filtersList.scrollToPosition(initialPosition);
        final ViewTreeObserver viewTreeObserver = filtersList.getViewTreeObserver();
        // Waits until the initial item has a view, snaps it exactly into place without animation,
        // and then removes itself so it runs only once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final View centralFilterView = layoutManager.findViewByPosition(initialPosition);
                if (centralFilterView == null) {
                    return;
                }
                scrollToFilterPosition(centralFilterView, false);
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        });
        // On every scroll, the view the snap helper would settle on becomes the selected filter,
        // so the overlay changes while the list is still moving.
        filtersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                final View centralFilterView = filtersSnapHelper.findSnapView(layoutManager);
                if (centralFilterView == null) {
                    return;
                }
                int position = filtersList.getChildLayoutPosition(centralFilterView);
                onFilterSelected(position);
            }
        });
    }

    /**
     * Repeats of the current source do nothing. Because of the null guard, the first null source
     * still runs and hides the overlay. An empty or null source hides the overlay. Otherwise a
     * local resource id above zero is used, or else the source is loaded as a URI.
     */
    private void onFilterSelected(int position) {
        final String source = filtersAdapter.getFilter(position).getUrl();
        if (mLastUsedSource != null && TextUtils.equals(mLastUsedSource, source)) {
            return;
        }
        if (TextUtils.isEmpty(source)) {
            filterImage.setActualImageResource(0);
            filterImage.setVisibility(View.GONE);
        } else {
            int defResId = ResourceUtils.INSTANCE.getResourceId(requireContext(), source);
            if (defResId > 0) {
                filterImage.setActualImageResource(defResId);
            } else {
                filterImage.setImageURI(source);
            }
            filterImage.setVisibility(View.VISIBLE);
        }
        mLastUsedSource = source;
    }

    @SuppressWarnings("ConstantConditions")
    void scrollToFilterPosition(View view, boolean smooth) {
        final RecyclerView.LayoutManager layoutManager = filtersList.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        final int[] offsets = filtersSnapHelper.calculateDistanceToFinalSnap(layoutManager, view);
        if (offsets == null) {
            return;
        }
        if (smooth) {
            filtersList.smoothScrollBy(offsets[0], offsets[1]);
        } else {
            filtersList.scrollBy(offsets[0], offsets[1]);
        }
    }

    /**
     * Pops everything down to and including the first back stack entry and runs the pop right
     * away. This needs at least one entry on the back stack.
     */
    private void goBack() {
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
        fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.executePendingTransactions();
    }

    /**
     * Disables the edit controls and clears the photo so takePicture works again. It then shows
     * the camera view and reopens the camera with the current display rotation. Once the surface
     * is configured and the preview starts, it counts down RETAKE_PREPARE_DURATION. With no
     * surface texture yet, it returns after opening and starts no countdown.
     */
    private void retakePhoto() {
        for (View v : filterLayoutControls) {
            v.setEnabled(false);
        }
        selfiePhoto = null;
        selfieImage.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);

        CameraController cameraController = getCameraController();
        final Context context = requireContext();
        cameraController.open(context, getCameraType(), isCaptureEnabled(), hasRecorder());
        final int displayRotation = requireActivity().getWindowManager()
                .getDefaultDisplay()
                .getRotation();

        final SurfaceTexture surfaceTexture = cameraView.getSurfaceTexture();
        if (surfaceTexture == null) {
            return;
        }
        cameraController.configure(surfaceTexture, cameraView.getWidth(), cameraView.getHeight(),
                displayRotation, true);
        cameraController.startPreview();
        startCountDown(RETAKE_PREPARE_DURATION);
    }

    private void savePicture() {
        // When the storage permission is missing, it is requested from the fragment and nothing is
        // saved on this tap.
        if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) {
            return;
        }

        if (selfiePhoto == null) {
            if (DEBUG) {
                Log.w(TAG, "Photo is not ready");
            }
            return;
        }

        ImageUriProvider.Image photo = selfiePhoto;
        if (photo != null) {
            mSelfieCamViewModel.submitShare(PICTURE_TYPE_SAVE,
                    photo.getUri(),
                    mLastUsedSource,
                    photo.getRotation());
        } else if (DEBUG) {
            Log.w(TAG, "Photo is not ready");
        }
    }

    /**
     * Unlike saving, sharing checks no permission; the result comes back through mPictureObserver
     * with the share tag.
     */
    private void sharePicture() {
        ImageUriProvider.Image photo = selfiePhoto;
        if (photo != null) {
            mSelfieCamViewModel.submitShare(PICTURE_TYPE_SHARE,
                    photo.getUri(),
                    mLastUsedSource,
                    photo.getRotation());
        } else if (DEBUG) {
            Log.w(TAG, "Photo is not ready");
        }
    }

    @Override
    public void onShareOptionSelected(int buttonId, @NonNull Uri imageUri) {
        switch (buttonId) {
            case 1:
                shareVia(imageUri);
                break;
            case 0:
                mSelfieCamViewModel.sendToVideoBoard(getTone().getId(), imageUri);
                displayPictureSentToVideoBoardMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Works when no timer exists. It always hides the countdown text, including after a cancel.
     */
    private void resetCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;
        mCountDownView.setVisibility(View.GONE);
    }

    @Keep
    public static CUESelfieCamFragment newInstance(CUETone tone) {
        return Companion.newInstance(tone);
    }

    @Override
    public void onShutter() {
        if (DEBUG) {
            Log.i(TAG, "onShutter");
        }
        shutterView.setVisibility(View.VISIBLE);
        shutterView.setAlpha(1);
        shutterView.animate()
               .alpha(0)
               .withLayer()
               .setDuration(SHUTTER_ANIMATION_DURATION)
               .setListener(new AnimatorListenerAdapter() {
                   @Override
                   public void onAnimationEnd(Animator animation) {
                       shutterView.setVisibility(View.GONE);
                   }
               });
    }

    /**
     * Clears the flag first, so one forwarding result leads to at most one attempt. A null or
     * empty URL does nothing. With neither a title nor a body the URL opens at once; otherwise a
     * dialog asks before opening it.
     */
    private void forwardTo() {
        SelfieCam selfieCam = mSelfieCam;
        if (selfieCam == null) {
            return;
        }
        mForwardingEnabled = false;
        final String url = selfieCam.getForwardingURL();
        if (url == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String title = selfieCam.getForwardingTitle();
        String text = selfieCam.getForwardingBody();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
            Context context = requireContext();
            ImageUriProvider.INSTANCE.openUrl(context, url);
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.selfie_cam_forwarding_dialog_open, (dialog, which) -> {
            Context context = requireContext();
            ImageUriProvider.INSTANCE.openUrl(context, url);
        });
        builder.show();
    }

    /**
     * Shows milliseconds as seconds with one decimal, for example 1500 becomes "1.5".
     */
    private static String formatTime(long timeInMillis) {
        return formatSeconds(timeInMillis);
    }

    @SuppressLint("DefaultLocale")
    private static String formatSeconds(long timeInMillis) {
        return String.format("%.1f", timeInMillis / 1000.0f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks capture permissions again on every resume and requests them through the
        // permission controller when missing; the result is not used here.
        checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false);

        // Forwarding needs all three: the fragment was stopped, a forwarding result arrived, and a
        // selfie cam is set. The flag is cleared either way.
        if (mLeftToShare && mForwardingEnabled && mSelfieCam != null) {
            forwardTo();
        }
        mLeftToShare = false;
    }

    /**
     * Only this class creates its single instance, which is exposed as the static Companion field.
     */
    public static final class Companion {

        private Companion() {
        }

        @Keep
        public CUESelfieCamFragment newInstance(CUETone tone) {
            CUESelfieCamFragment fragment = new CUESelfieCamFragment();
            Bundle arguments = new Bundle(1);
            arguments.putParcelable("cue:tone", tone);
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * Endless carousel: it reports Integer.MAX_VALUE items and maps each position onto the filter
     * list with a modulo. The list is a copy of the selfie cam's filters with a final "no filter"
     * entry whose URL is null. This means the list always has at least one entry and the modulo
     * never divides by zero.
     */
    private static final class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {

        private final boolean hasExtraItem;
        private final View.OnClickListener clickListener;
        private final List<Filter> filters;
        private final LayoutInflater inflater;

        FiltersAdapter(@NonNull Context context, @NonNull SelfieCam selfieCam,
                       @NonNull View.OnClickListener clickListener) {
            this.clickListener = clickListener;

            inflater = LayoutInflater.from(context);
            // Always true, matching the "no filter" entry appended below.
            hasExtraItem = true;
            List<Filter> filters = selfieCam.getFilters();
            // Copying first means the appended entry never changes the selfie cam's own list.
            this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
            this.filters.add(new Filter(context.getString(R.string.selfie_cam_no_filter), null));
        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.cue_li_selfie_cam_filter_text,
                    parent, false);
            // One shared listener serves every item; the fragment finds the position from the
            // clicked view.
            view.setOnClickListener(clickListener);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            holder.getTitleView().setText(getFilterTitle(position));
        }

        /**
         * Half the item count, rounded down to a multiple of the filter count, lands on filter
         * index 0; subtracting one lands on the last entry, the "no filter" item. For example,
         * with 4 filters: 2147483647 / 2 = 1073741823, minus 1073741823 % 4 = 3 gives 1073741820,
         * and minus 1 gives 1073741819, which is index 3.
         */
        int getInitialPosition() {
            int count = getItemCount();
            final int size = count / 2;
            return size - (size % filters.size()) - (hasExtraItem ? 1 : 0);
        }

        @NonNull
        String getFilterTitle(int position) {
            return getFilter(position).getName();
        }

        @NonNull
        Filter getFilter(int position) {
            // Any position maps into range; for example, with 4 filters, position 9 uses index 1.
            return filters.get(position % filters.size());
        }

        /**
         * The item layout's root view must itself be a TextView, because the constructor casts it
         * directly.
         */
        static final class FilterViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;

            FilterViewHolder(@NonNull View itemView) {
                super(itemView);

                titleView = (TextView) itemView;
            }

            TextView getTitleView() {
                return titleView;
            }
        }
    }
}
