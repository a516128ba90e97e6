/*
 * Displays one UPN chosen by the tone in the arguments, once the activity-wide CUE data is
 * available. onViewCreated hands the data and the tone to an UpnController that listens to this
 * view's lifecycle. The controller receives this fragment as its listener, and the listener
 * methods below fill the layout with a web page, an image carousel, location texts or a row of
 * buttons. The image list and its position are shared between prepareImages and showNextImage.
 */
package com.selrodor.live.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.R;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.repository.UpnController;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import java.util.List;

/**
 * Shows the UPN of the tone it was opened with: a web page, images or a place, and its buttons.
 * A UPN that cannot be shown closes the screen.
 */
public final class CUEUpnFragment extends Fragment implements UpnController.UpnListener {
    private UpnController controller;
    /**
     * Set on the first non-null data and never cleared, so later emissions of the data, even
     * changed ones, never start a second match.
     */
    private boolean started;
    /**
     * Null until prepareImages runs; showNextImage treats null as nothing to show.
     */
    private List<String> images;
    private int imageIndex;

    public CUEUpnFragment() {
        super(R.layout.cue_fragment_upn);
    }

    public static CUEUpnFragment newInstance(CUETone tone) {
        CUEUpnFragment fragment = new CUEUpnFragment();
        Bundle arguments = new Bundle(1);
        // The key must match the one read in onViewCreated.
        arguments.putParcelable("cue:tone", tone);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new controller is made for each view and registered on the view's lifecycle rather
        // than the fragment's, so it gets the events of the view being destroyed and recreated.
        controller = new UpnController(this);
        getViewLifecycleOwner().getLifecycle().addObserver(controller);
        CUETone tone = requireArguments().getParcelable("cue:tone");
        // The data comes from an activity-scoped ViewModel, so this fragment shares the instance
        // loaded elsewhere; null data waits for the next emission.
        ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class).getCueData()
                .observe(getViewLifecycleOwner(), data -> {
                    if (data == null || started) {
                        return;
                    }
                    started = true;
                    // On false the fragment leaves the screen at once.
                    if (!controller.startMatchingUpn(data, tone)) {
                        cancelUpn();
                    }
                });
    }

    @Override
    public void cancelUpn() {
        // Removes the newest entry of the manager that holds this fragment; the pop runs
        // asynchronously.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void prepareButtons(List<? extends CUEUpnButton> buttons) {
        LinearLayout row = requireView().findViewById(R.id.cue_upn_buttons);
        // Null adds nothing; each call appends to the buttons already in the row.
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.size(); i++) {
            Button button = new Button(requireContext());
            button.setText(buttons.get(i).getTitle());
            // Each listener keeps its own position, so with three buttons the controller gets 0, 1
            // or 2.
            final int index = i;
            button.setOnClickListener(v -> controller.onButtonClicked(index));
            row.addView(button);
        }
    }

    @Override
    public void prepareImages(List<String> images) {
        this.images = images;
        // A new list restarts the carousel at its first image.
        imageIndex = 0;
        SimpleDraweeView image = requireView().findViewById(R.id.cue_upn_image);
        image.setVisibility(View.VISIBLE);
        if (!images.isEmpty()) {
            image.setImageURI(images.get(0));
        }
    }

    @Override
    public void prepareMap(double lat, double lng, String title, String subtitle) {
        TextView titleView = requireView().findViewById(R.id.cue_upn_location_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        TextView subtitleView = requireView().findViewById(R.id.cue_upn_location_subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void prepareWebview(String url) {
        WebView webView = requireView().findViewById(R.id.cue_upn_web_view);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    @Override
    public void showNextImage() {
        // getView instead of requireView lets a call that comes after the view is gone return
        // quietly.
        if (images == null || images.isEmpty() || getView() == null) {
            return;
        }
        // Wraps to the start: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
        imageIndex = (imageIndex + 1) % images.size();
        SimpleDraweeView image = getView().findViewById(R.id.cue_upn_image);
        image.setImageURI(images.get(imageIndex));
    }

    @Override
    public void startIntent(Intent intent) {
        startActivity(intent);
    }
}
