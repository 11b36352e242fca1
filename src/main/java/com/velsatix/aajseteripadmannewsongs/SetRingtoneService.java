/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the item, folder and type extras. setAsSound picks the public folder and
 * MediaStore flag column for the type, then copies the track through a MediaStore row on Android
 * 10 and later, or to a file whose path is registered on earlier versions. It then makes that row
 * the default sound. reuseOrInsert lets a repeated request for the same file update its existing
 * row rather than add another. Success means only a non-null Uri.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound.
 * <p>
 * The track (a bundled asset, or a local file) is copied into the public folder for that kind
 * of sound on external storage, registered with the MediaStore as that kind of sound and made
 * the default. The outcome is broadcast as {@link #RINGTONE_SET} or {@link #ERROR}.
 * </p>
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /** Extra holding the {@link AudioItem} to set. */
    public static final String AUDIO_ITEM = "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.AUDIO_ITEM";
    /** Extra holding the playlist's folder, under which asset tracks are stored (may be absent). */
    public static final String AUDIO_FOLDER = "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.AUDIO_FOLDER";
    /** Extra holding the RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.RINGTONE_TYPE";

    /** Broadcast action sent once the sound is set. */
    public static final String RINGTONE_SET = "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.RINGTONE_SET";
    /** Broadcast action sent when the sound could not be set. */
    public static final String ERROR = "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent; nothing is done then, and no broadcast
        // is sent.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // -1 matches no RingtoneManager type, so a missing extra ends in the default case and an
        // ERROR broadcast.
        final int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        Uri ringtoneUri = null;
        try {
            ringtoneUri = setAsSound(item, folder, type);
        } catch (IOException | SecurityException e) {
            // Only I/O and permission failures become an ERROR broadcast; any other exception
            // propagates out of onHandleIntent.
            Log.e(TAG, "Could not set the sound", e);
        }
        final Intent broadcast = new Intent(ringtoneUri != null ? RINGTONE_SET : ERROR);
        // Because a category is set, only receivers whose filter also lists CATEGORY_DEFAULT match
        // this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copies the track, registers the copy and makes it the default sound of the given type.
     *
     * @return The MediaStore Uri of the copy, or null when the track or type cannot be used.
     */
    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String flagColumn;
        // The type decides both the public folder and which IS_* column marks the row. An unknown
        // type returns null before anything is copied.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return null;
        }
        // Only bundled assets and local files can be copied; a remote track has no local data.
        if (item == null || item.url == null || item.isRemote()) {
            return null;
        }
        // The file name is the last path segment: 'music/song.mp3' gives 'song.mp3'. A url with no
        // '/' is used whole, since lastIndexOf returns -1.
        final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(flagColumn, true);
        // The build level picks the copy path. Each path adds its own columns to values and
        // returns the row's Uri, or null.
        final Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? copyThroughMediaStore(item, folder, directory, name, values)
                : copyToPublicFolder(item, folder, directory, name, values);
        if (soundUri != null) {
            // The default is changed only once a row exists. This call writes a system setting, so
            // a permission failure surfaces as the SecurityException caught in onHandleIntent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        return soundUri;
    }

    /** Before Android 10: the track is copied into the public folder and the copy's path registered. */
    private Uri copyToPublicFolder(AudioItem item, String folder, String directory, String name,
                                   ContentValues values) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is not checked. An existing folder is fine, and a folder that cannot
        // be made shows up as the IOException thrown when the copy is opened.
        dir.mkdirs();
        // A file of the same name in the folder is overwritten, so a repeated request finds the
        // same path and reuses its row.
        final File copy = new File(dir, name);
        // copyTrack closes the stream opened here, whether the copy succeeds or fails.
        copyTrack(item, folder, new FileOutputStream(copy));
        final String path = copy.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // getContentUriForPath picks the MediaStore audio table that covers the path. Selecting on
        // DATA finds a row registered earlier for this same file.
        return reuseOrInsert(MediaStore.Audio.Media.getContentUriForPath(path), values,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    /**
     * From Android 10 on, apps may no longer name the file of a MediaStore row (DATA): the row is
     * made for the name in the public folder, and the track is written through it.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri copyThroughMediaStore(AudioItem item, String folder, String directory, String name,
                                      ContentValues values) throws IOException {
        // RELATIVE_PATH takes the folder with a trailing slash, such as 'Ringtones/'. The lookup
        // uses the same string, so an earlier row for this name matches.
        final String relativePath = directory + "/";
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING is also written when an existing row is reused, so that row is hidden again
        // while its contents are replaced.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final Uri uri = reuseOrInsert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name});
        // insert can return null when the provider refuses the row; the request then ends with an
        // ERROR broadcast.
        if (uri == null) {
            return null;
        }
        // 'wt' truncates, so writing a shorter track over a reused row leaves none of the old
        // bytes behind.
        final OutputStream out = getContentResolver().openOutputStream(uri, "wt");
        if (out == null) {
            return null;
        }
        copyTrack(item, folder, out);
        // Until it is cleared, the row stays hidden from other apps.
        final ContentValues written = new ContentValues();
        written.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // This update runs only after a complete copy, and only it makes the row visible to other
        // apps.
        getContentResolver().update(uri, written, null, null);
        return uri;
    }

    /** Updates and reuses the row the selection finds (a copy set before), else inserts one. */
    private Uri reuseOrInsert(Uri table, ContentValues values, String selection, String[] selectionArgs) {
        final ContentResolver resolver = getContentResolver();
        // Only the _ID column is needed; it is appended to the table Uri to address the row.
        final Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first match is reused. A null cursor or no match falls through to
                // insert.
                if (cursor.moveToFirst()) {
                    final Uri row = ContentUris.withAppendedId(table, cursor.getLong(0));
                    // The update rewrites the title, MIME type, flag and location values, so the
                    // reused row describes the new copy.
                    resolver.update(row, values, null, null);
                    return row;
                }
            } finally {
                cursor.close();
            }
        }
        return resolver.insert(table, values);
    }

    /** Copies an asset track (under the folder when one is given) or a local file; closes out. */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        // The outer finally closes out even when the input cannot be opened, so callers never
        // close it themselves.
        try {
            final InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null ? folder + "/" + item.url : item.url);
            } else if (item.url.startsWith("file://")) {
                in = new FileInputStream(Uri.parse(item.url).getPath());
            } else {
                in = new FileInputStream(item.url);
            }
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the input. A read can fill less than the buffer,
                // so only count bytes are written each time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    /** @return The MIME type for the file name's extension, or "audio/*" when it is not known. */
    private static String getMimeType(String name) {
        // For a name with no extension this gives an empty string, which skips the lookup.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = null;
        if (extension != null && extension.length() > 0) {
            // The extension is lowercased before the lookup, so 'Song.MP3' is looked up as 'mp3'.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/*";
    }
}
