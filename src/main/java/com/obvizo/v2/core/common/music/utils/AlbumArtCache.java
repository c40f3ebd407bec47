/*
 * Loads item art from URLs on one background thread and keeps up to twelve bitmaps by URL.
 * MusicService asks getBigImage first and calls fetch only for art that is not cached yet.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the art of the played items in memory, loaded from their URLs off the main thread.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    private static final int MAX_IMAGES = 12;
    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    /**
     * LruCache counts entries here, not bytes, so a thirteenth image evicts the least recently
     * used one.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);
    /**
     * One loader thread, so fetches run one at a time in request order.
     */
    private final Executor mLoader = Executors.newSingleThreadExecutor();

    /** Told on the main thread when an image has been loaded and cached. */
    public interface FetchListener {
        void onFetched(String url, Bitmap bitmap);
    }

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    /** @return the cached image of that URL, or null while it is not loaded */
    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /** Loads the image of an http, https or file URL into the cache; a failed load tells nobody. */
    public void fetch(final String url, final FetchListener listener) {
        // The handler is bound to the main looper, so the cache write and the listener both happen
        // on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        mLoader.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that does not decode as an image is neither cached nor reported. A
                // second fetch of a URL that is still loading downloads it again.
                if (bitmap != null) {
                    main.post(() -> {
                        mCache.put(url, bitmap);
                        listener.onFetched(url, bitmap);
                    });
                }
            } catch (IOException e) {
                Log.w(TAG, "Art not loaded: " + url, e);
            }
        });
    }
}
