package com.selrodor.live.repository;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.selrodor.live.model.CUEData;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.gms.tasks.Task;

/**
 * Requests a Play in-app review once and falls back to the Play Store listing.
 */
public final class ReviewController {

    private static final boolean DEBUG = false;

    private static final String KEY_REVIEW_REQUESTED_AT = "pref:review_requested";
    private static final String URL_PLAY_MARKET_HTTP = "https://play.google.com/store/apps/details?id=";
    private static final String PACKAGE_PLAY_MARKET = "com.android.vending";

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Create a new instance.
     * @param context {@link Context} instance used to access resources and data.
     */
    public ReviewController(Context context) {
        this.context = context;
        // Private preferences file holding the time of the last review request.
        this.preferences = context.getSharedPreferences("reviews", Context.MODE_PRIVATE);
    }

    /**
     * Predicate which determines if a review should be requested.
     * @param tone The tone that was matched.
     * @param cueData Cue data currently in use.
     * @return {@code true} if a review request is appropriate, {@code false} otherwise.
     */
    public boolean shouldRequestReview(int tone, CUEData cueData) {
        if (tone == 11 || tone == 6) {
            return false;
        }

        if (!cueData.isRequestReviewEnabled()) {
            return false;
        }

        // A missing or non-positive timestamp means never requested. Any recorded time blocks
        // further requests.
        return preferences.getLong(KEY_REVIEW_REQUESTED_AT, 0) <= 0;
    }

    /**
     * Request a review of your app from the user.
     * @param activity Current {@link Activity} that is displayed to the user.
     */
    @SuppressWarnings("ConstantConditions")
    public void requestReview(Activity activity, int tone) {
        // DEBUG is a constant false, so the fake manager is used only when it is switched on.
        ReviewManager manager = DEBUG
                ? new FakeReviewManager(context)
                : ReviewManagerFactory.create(context);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnFailureListener(this::onReviewFlowFailed);
        request.addOnCompleteListener(task -> launchReviewFlow(manager, activity, this, task));
    }

    private void onReviewFlowFailed(Exception exception) {
        if (DEBUG) {
            Log.w("CUEReviewController", "ReviewManager failed", exception);
        }

        openPlayStore();
    }

    /**
     * Static, so the controller it acts on is passed in explicitly.
     */
    private static void launchReviewFlow(
            ReviewManager manager,
            Activity activity,
            ReviewController controller,
            Task<ReviewInfo> request) {
        if (DEBUG) {
            Log.d("CUEReviewController", "ReviewManager request success=" + request.isSuccessful());
        }

        if (request.isSuccessful()) {
            ReviewInfo reviewInfo = request.getResult();
            manager.launchReviewFlow(activity, reviewInfo)
                    .addOnCompleteListener(it -> controller.recordReviewRequested());
            return;
        }
        // A failed request opens the store listing through onReviewFlowFailed, once.
    }

    private void recordReviewRequested() {
        // apply() writes asynchronously.
        preferences.edit().putLong(KEY_REVIEW_REQUESTED_AT, System.currentTimeMillis()).apply();
    }

    private void openPlayStore() {
        final String packageName = context.getPackageName();

        final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(URL_PLAY_MARKET_HTTP + packageName));
        // Limited to the Play Store app. startActivity throws ActivityNotFoundException when no
        // such app can handle the intent.
        marketIntent.setPackage(PACKAGE_PLAY_MARKET);

        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // Then the listing is not opened.
        }
    }
}
