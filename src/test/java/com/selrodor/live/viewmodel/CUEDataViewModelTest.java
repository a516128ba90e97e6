/*
 * Drives CUEDataViewModel against the server at localhost:18765. A refresh should emit the data
 * and its per-type service maps and put media into Fresco's disk cache. Launching the activity
 * should download a track to its cache path. A load without refresh should read the copy kept by
 * an earlier refresh, an unknown key should emit nothing, and the API key should choose which
 * client's data arrives. The shared ApiKeyStore.INSTANCE key is set before each view model is
 * built, and that view model's load uses it.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.first;
import static com.selrodor.live.testing.CueTestSupport.record;
import static com.selrodor.live.testing.CueTestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrodor.live.MainActivity;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.data.DataRepository;
import com.selrodor.live.testing.CueTestSupport;
import com.selrodor.live.utils.content.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Loading the CUE data from the CUE server stand-in, which build/services.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEDataViewModelTest {
    /**
     * Set afresh in setUp by initApp, which resets the process-wide library state for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = CueTestSupport.initApp();
    }

    @Test
    public void refreshFetchesTheDataMapsItsServicesAndCachesTheirMedia() {
        CUEDataViewModel viewModel = new CUEDataViewModel(app);
        // true asks the server. The false case in the third test reads the kept copy instead.
        viewModel.loadData(true);

        CUEData data = first(viewModel.getCueData());
        assertEquals(Integer.valueOf(Color.parseColor("#1E88E5")), data.getClientThemeColor());
        // Services are mapped by trigger symbol, so "2.2.2" leads to light show service 201.
        assertEquals(201, first(viewModel.getLightShows()).get("2.2.2").getService().getId());
        assertEquals(401, first(viewModel.getTriviaGames()).get("4.4.1").getService().getId());

        // Media caching finishes in the background after the data emits, hence polling the disk
        // cache.
        await(() -> Fresco.getImagePipeline().isInDiskCacheSync(
                Uri.parse("http://localhost:18765/media/selfie-bottom.png")));
    }

    @Test
    public void launcherPrefetchesTheDemoTrackToTheCache() throws Exception {
        ActivityController<MainActivity> controller = CueTestSupport.launch();
        // getCachePath maps the URL to the file the download should write.
        File track = new File(ResourceUtils.getCachePath(app, "http://localhost:18765/media/demo-track.wav"));
        await(track::exists);
        // The cached file must match, byte for byte, the file the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/demo-track.wav")), Files.readAllBytes(track.toPath()));
        controller.pause().stop().destroy();
    }

    @Test
    public void loadWithoutRefreshGivesTheKeptCopyWithoutTheServer() {
        CUEDataViewModel online = new CUEDataViewModel(app);
        online.loadData(true);
        // Waiting for the online emission makes sure a copy is kept before the key changes.
        first(online.getCueData());

        // The kept copy is read even though this key is not on the server.
        ApiKeyStore.INSTANCE.setApiKey("unknown-client");
        CUEDataViewModel offline = new CUEDataViewModel(app);
        offline.loadData(false);
        // The data read is the earlier client's, shown by its demo light show trigger.
        assertEquals("2.2.9", first(offline.getCueData()).getDemoTriggerLightShow());
    }

    @Test
    public void unknownKeyOrServerDownEmitsNothing() {
        ApiKeyStore.INSTANCE.setApiKey("unknown-client");
        CUEDataViewModel viewModel = new CUEDataViewModel(app);
        // Recording starts before loadData so that no emission, however early, is missed.
        List<CUEData> emitted = record(viewModel.getCueData());
        viewModel.loadData(true);

        // Nothing listens on port 1, so this repository's fetch fails to connect.
        DataRepository down = new DataRepository(app, "http://localhost:1/data/", null, null, 12, null);
        List<CUEData> fromDown = record(down.fetch());
        await(() -> !fromDown.isEmpty());
        // A failed fetch emits one null rather than nothing.
        assertNull(fromDown.get(0));
        // Half a second gives the unknown-key load time to emit, and the list must still be empty.
        settle(500);
        assertTrue(emitted.isEmpty());
    }

    @Test
    public void apiKeyChoosesTheDataUntilItIsCleared() {
        ApiKeyStore.INSTANCE.setApiKey("second-client");
        CUEDataViewModel second = new CUEDataViewModel(app);
        second.loadData(true);
        // The second client's data carries its own theme color.
        assertEquals(Integer.valueOf(Color.parseColor("#43A047")), first(second.getCueData()).getClientThemeColor());

        // With the key cleared, the data again has the theme color of the first test.
        ApiKeyStore.INSTANCE.setApiKey(null);
        CUEDataViewModel bundled = new CUEDataViewModel(app);
        bundled.loadData(true);
        assertEquals(Integer.valueOf(Color.parseColor("#1E88E5")), first(bundled.getCueData()).getClientThemeColor());
    }
}
