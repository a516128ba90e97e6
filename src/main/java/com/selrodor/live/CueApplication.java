/*
 * Sets up the app-wide helpers in onCreate, before any activity or receiver runs. The API key
 * store, the executors, in-app messaging and the sound player are set up first. Fresco then gets a
 * config that uses Java memory chunks and the Java transcoder.
 */
package com.selrodor.live;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.selrodor.live.messaging.inapp.InAppMessaging;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.SoundPlayer;

/**
 * Sets up what the app's parts expect ready before use.
 */
public class CueApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiKeyStore.INSTANCE.init(this);
        // The executors are set up here, ahead of any screen that calls
        // AppExecutors.getInstance(), as CUEController does.
        AppExecutors.init();
        InAppMessaging.init(this);
        SoundPlayer.init(this);
        // Java memory and transcoding, which need no native image libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build(), null, false);
    }
}
