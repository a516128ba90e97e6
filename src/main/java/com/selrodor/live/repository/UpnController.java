/*
 * Picks the first UPN container whose trigger matches a type-1 tone and has the listener build it:
 * a web view, an image set or a map, followed by its buttons. Button taps are turned into
 * dismissal or into map or URL intents. An image UPN with auto-swipe gets a Handler timer that
 * asks the listener for the next image at a fixed interval. Once currentUpn is set,
 * startMatchingUpn declines every later tone for this instance. The timer's pending messages are
 * dropped on ON_DESTROY.
 */
package com.selrodor.live.repository;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpn;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.model.upn.CUEUpnContainer;
import com.selrodor.live.utils.EmailIntents;
import com.selrodor.live.utils.content.TriggerUtils;

import java.util.List;

public final class UpnController implements LifecycleObserver {

    /**
     * Assigned before the type is checked, so a UPN that fails to display still counts as current
     * and blocks later matches.
     */
    private CUEUpn currentUpn;
    private SwipeTimer swipeTimer;

    private final UpnListener listener;

    public UpnController(UpnListener listener) {
        this.listener = listener;
    }

    private void showNextImage() {
        listener.showNextImage();
    }

    /**
     * Does nothing unless an auto-swipe image UPN created a timer; otherwise the countdown starts
     * over from zero.
     */
    public void startSwipeTimer() {
        if (swipeTimer != null) {
            swipeTimer.restartTimer();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        if (swipeTimer != null) {
            // Drops queued swipe messages so showNextImage is not called after destroy.
            swipeTimer.removeCallbacksAndMessages(null);
        }
    }

    public boolean startMatchingUpn(CUEData cueData, CUETone tone) {
        if (currentUpn != null) {
            return false;
        }

        if (tone.getType() != 1) {
            return false;
        }

        List<CUEUpnContainer> upns = cueData.getServices().getUpns();
        // The containers are checked in list order, and the first match decides the result even if
        // it then fails to display.
        for (CUEUpnContainer upn : upns) {
            if (TriggerUtils.INSTANCE.matchesTone(upn, tone)) {
                return displayUpn(upn.getUpn());
            }
        }

        return false;
    }

    private boolean displayUpn(CUEUpn upn) {
        currentUpn = upn;

        String type = upn.getType();
        if (type == null) {
            return false;
        }

        // The type strings are matched exactly; any other value, like a null type, shows nothing
        // and returns false.
        switch (type) {
            case "Web View":
                String url = upn.getUrl();
                if (TextUtils.isEmpty(url)) {
                    return false;
                }

                listener.prepareWebview(url);
                break;
            case "Image":
                List<String> images = upn.getImages();
                if (images == null) {
                    return false;
                }

                // An autoSwipeDuration of 2.5 s becomes a 2500 ms delay. The timer is created
                // before prepareImages but started only after it.
                if (upn.isAutoSwipe()) {
                    swipeTimer = new SwipeTimer(upn.getAutoSwipeDuration());
                }

                listener.prepareImages(images);

                if (swipeTimer != null) {
                    swipeTimer.restartTimer();
                }
                break;
            case "Map View":
                listener.prepareMap(upn.getLat(), upn.getLng(), upn.getLocationTitle(), upn.getLocationSubtitle());
                break;
            default:
                return false;
        }

        // We always display buttons.
        listener.prepareButtons(upn.getButtons());
        return true;
    }

    public void onButtonClicked(int index) {
        if (currentUpn == null) {
            throw new IllegalStateException("UPN is not running");
        }

        List<CUEUpnButton> buttons = currentUpn.getButtons();
        // The index must lie within the list, or get throws IndexOutOfBoundsException. A null
        // entry, a null action or an unknown action does nothing.
        CUEUpnButton button = buttons != null ? buttons.get(index) : null;
        if (button == null) {
            return;
        }

        String action = button.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "dismiss":
                listener.cancelUpn();
                break;
            case "openMaps":
                Intent mapsIntent = EmailIntents.createMapIntent(button.getLat(), button.getLng(),
                        button.getLocationTitle(), button.getLocationSubtitle());
                listener.startIntent(mapsIntent);
                break;
            case "openUrl":
                Intent urlIntent = EmailIntents.createUrlIntent(button.getUrl(), button.getTitle());
                // A null intent from createUrlIntent is ignored.
                if (urlIntent == null) {
                    return;
                }

                listener.startIntent(urlIntent);
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private final class SwipeTimer extends Handler {

        private final int messageWhat = 1;
        private final long delayMillis;

        public SwipeTimer(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void restartTimer() {
            // Clearing first keeps one pending tick, so repeated restarts do not speed up swiping.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(messageWhat, delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageWhat) {
                // Each tick removes duplicates, advances one image and schedules the next, so a
                // 3000 ms delay shows a new image every 3 s until release.
                removeMessages(messageWhat);
                showNextImage();
                sendEmptyMessageDelayed(messageWhat, delayMillis);
            }
        }
    }

    /**
     * Callbacks through which the controller has the UI build the UPN, advance images, dismiss it
     * or launch intents.
     */
    public interface UpnListener {
        void cancelUpn();
        void prepareButtons(List<? extends CUEUpnButton> buttons);
        void prepareImages(List<String> images);
        void prepareMap(double lat, double lng, String title, String subtitle);
        void prepareWebview(String url);
        void showNextImage();
        void startIntent(Intent intent);
    }
}
