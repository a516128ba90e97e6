/*
 * Gson reads the demo-client JSON file straight into CUEData, and the test checks fields of the
 * first two UPNs and of the first light show. The last check runs the cache's URL collection over
 * that light show. It runs under Robolectric because that collection takes the application that
 * initApp prepares.
 */
package com.selrodor.live.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.gson.Gson;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.upn.CUEUpn;
import com.selrodor.live.testing.CueTestSupport;
import com.selrodor.live.utils.content.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CUEDataParsingTest {

    @Test
    public void serverJsonParsesIntoUpnsAndFlashes() throws IOException {
        CUEData data;
        // The path is relative to the working directory the tests run in.
        try (Reader json = new FileReader("stubs/server/data/demo-client.json")) {
            data = new Gson().fromJson(json, CUEData.class);
        }

        CUEUpn web = data.getServices().getUpns().get(0).getUpn();
        assertEquals(60_000L, web.getCooldown());
        CUEUpn images = data.getServices().getUpns().get(1).getUpn();
        assertEquals(2000L, images.getAutoSwipeDuration());
        // Both UPNs come from one file but parse different cooldowns, 60_000 for the first and -1
        // for the second.
        assertEquals(-1L, images.getCooldown());
        assertEquals("openUrl", images.getButtons().get(0).getAction());

        LightShow lightShow = data.getServices().getLightShows().get(0);
        Flash first = lightShow.getFlashes().get(0);
        assertEquals(1500L, first.getDuration());
        // Colors parse into an int array in file order and compare equal to Android's Color
        // constants.
        assertArrayEquals(new int[] {Color.RED, Color.GREEN}, first.getColors());
        assertEquals(Collections.singleton("A"), lightShow.getFlashes().get(1).getSections());
        // A singleton set means the only URL collected from this light show is the one flash
        // image.
        assertEquals(Collections.singleton("http://localhost:18765/media/flash.png"),
                CacheUtils.collectLightShowUrls(CueTestSupport.initApp(), lightShow));
    }
}
