/*
 * Background service that restores the saved audio cache. It reads the whole private file into
 * memory, unmarshals the bytes into a Parcel and rebuilds the map with AudioCacheMap.CREATOR. The
 * outcome is reported only by broadcast, so callers listen for LOADED or ERROR instead of waiting
 * on a return value.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the {@link AudioCacheMap} that {@link AudioCacheSaver} wrote to the app's private file
 * FILENAME. Broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME when the
 * file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");

        AudioCacheMap map = null;
        // A null or empty name skips reading and goes straight to the ERROR broadcast, which then
        // carries that same name.
        if (filename != null && filename.length() > 0) {
            final Parcel parcel = Parcel.obtain();
            try (FileInputStream in = openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                // read() gives -1 at the end of the file; all bytes are collected first because
                // unmarshall() takes a single array.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                final byte[] data = bytes.toByteArray();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall() leaves the position at the end of the data; without rewinding, the
                // count would be read past the end.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                // A missing file, or one that is not a saved cache (a bad state name, a short
                // parcel), leaves map null.
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }

        final Intent broadcast = new Intent((map != null)
                ? "com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.LOADED"
                : "com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.ERROR");
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", filename);
        if (map != null) {
            broadcast.putExtra("com.velsatix.aajseteripadmannewsongs.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
