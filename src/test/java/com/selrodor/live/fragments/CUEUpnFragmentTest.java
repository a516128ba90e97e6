/*
 * Robolectric tests that open UPN screens in the launcher activity by feeding heard symbols
 * through CueTestSupport, then check what each screen loads and what its buttons start. start()
 * sets the ApiKeyStore key before launching, so each test chooses which client's data the activity
 * gets: null for screens that open, "second-client" for ones that cannot be shown. open() waits
 * for any screen with a view, and tap() presses a button in cue_upn_buttons found by its text.
 */
package com.selrodor.live.fragments;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.hearFromEngine;
import static com.selrodor.live.testing.CueTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.MainActivity;
import com.selrodor.live.R;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.UpnController;
import com.selrodor.live.testing.CueTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The UPN screen in the launcher activity, opened by heard triggers.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEUpnFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        CueTestSupport.initApp();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(String apiKey) {
        // Set before the launch so the key is already in place when the activity starts.
        ApiKeyStore.INSTANCE.setApiKey(apiKey);
        controller = CueTestSupport.launch();
        activity = controller.get();
    }

    private Fragment screen() {
        return CueTestSupport.screen(activity);
    }

    private View open(String symbol) throws Exception {
        hearFromEngine(symbol, 1);
        // Any screen with a view counts, so open() does not check which kind of screen appeared.
        await(() -> screen() != null && screen().getView() != null);
        return screen().getView();
    }

    private static void tap(View upn, String title) {
        ViewGroup buttons = upn.findViewById(R.id.cue_upn_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(title)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no button's text matches, so a renamed or missing button fails the
        // test here.
        throw new AssertionError("no button " + title);
    }

    @Test
    public void webPageLoadsAndDismissCloses() throws Exception {
        start(null);
        View upn = open("1.1.1");
        WebView web = upn.findViewById(R.id.cue_upn_web_view);
        // The web view's last load is the page served from the local HTTP server.
        assertEquals("http://localhost:18765/media/upn-page.html", shadowOf(web).getLastLoadedUrl());

        tap(upn, "Close");
        await(() -> screen() == null);
        // One-time UPN: heard again within its cooldown, it does not open.
        hearFromEngine("1.1.1", 1);
        // After 300 ms there is still no screen, because a one-time UPN heard again within its
        // cooldown stays closed.
        settle(300);
        assertNull(screen());
    }

    @Test
    public void imagesSwipeOnTheirOwnAndOpenUrlStartsTheUrl() throws Exception {
        start(null);
        View upn = open("1.1.2");
        SimpleDraweeView image = upn.findViewById(R.id.cue_upn_image);
        assertTrue(image.getController().toString().contains("upn-1.png"));
        // The images swap about every 2 s: the second image after 2100 ms, then the first again
        // 2000 ms later, so two images cycle.
        settle(2100);
        assertTrue(image.getController().toString().contains("upn-2.png"));
        settle(2000);
        assertTrue(image.getController().toString().contains("upn-1.png"));

        tap(upn, "Tickets");
        // The URL opens through a chooser: its inner intent carries the URL and its title is the
        // button's text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://tickets.example.com/show", view.getDataString());
        assertEquals("Tickets", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void placeOpensItsMapAndASecondUpnWaits() throws Exception {
        start(null);
        View upn = open("1.1.3");
        Fragment shown = screen();
        hearFromEngine("1.1.2", 1);
        settle(300);
        // A second UPN heard while one is open does not replace the current screen.
        assertSame(shown, screen());

        tap(upn, "Directions");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo URI with the place's coordinates, plus a query that repeats them
        // with the URL-encoded place name.
        assertEquals("geo:40.7505,-73.9934?q=40.7505%2C-73.9934(The%20Arena%20-%20Gate%204)", map.getDataString());
    }

    @Test
    public void upnThatCannotBeShownCloses() throws Exception {
        start("second-client");
        hearFromEngine("8.8.1", 1);
        settle(300);
        // Under the "second-client" key, neither trigger leaves a screen open after 300 ms.
        assertNull(screen());
        hearFromEngine("8.8.2", 1);
        settle(300);
        assertNull(screen());
    }

    @Test(expected = IllegalStateException.class)
    public void buttonOfNoUpnIsRefused() {
        // Pressing a button on a controller made with null and no UPN throws
        // IllegalStateException.
        new UpnController(null).onButtonClicked(0);
    }
}
