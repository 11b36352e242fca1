/*
 * Background service that saves an AudioCacheMap: the map is flattened with writeToParcel, the
 * parcel's raw bytes go to a private file, and the outcome is announced by broadcast, so
 * AudioCacheLoader can later unmarshal the same bytes.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} given in AUDIO_CACHE to the app's private file FILENAME, as
 * the bytes of a marshalled Parcel. Broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.velsatix.aajseteripadmannewsongs.extra.AUDIO_CACHE");

        // Starts as ERROR and becomes SAVED only after the file is written and closed without an
        // IOException; a missing map or an empty name leaves it ERROR.
        String result = "com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.ERROR";
        if (map != null && filename != null && filename.length() > 0) {
            final Parcel parcel = Parcel.obtain();
            try {
                map.writeToParcel(parcel, 0);
                final byte[] data = parcel.marshall();
                // MODE_PRIVATE replaces any existing file of that name.
                try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(data);
                }
                result = "com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Recycled on every path, since an obtained Parcel goes back to the pool.
                parcel.recycle();
            }
        }

        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
