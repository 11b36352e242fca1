/*
 * Keeps a store of cached online audio files and runs their downloading, deleting, saving and
 * loading as a long-lived Android service. Clients bound through LocalBinder call the store
 * methods on the service, which forwards each one to the current store or returns a fallback when
 * there is none. Work is handed to FileDownloader, AudioCacheSaver and AudioCacheLoader by
 * intents, and three inner receivers turn their result broadcasts into store updates and
 * AudioCache broadcasts. The shared state is the store itself plus the file names of the save and
 * load in progress, the deferred load name and the file the store was last loaded from. onCreate
 * must run before work starts, because it installs the status listener and registers the
 * receivers; onDestroy unregisters them, saves the store and drops it.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A background service that maintains the cache of online audio files.
 * The service can be commanded to start, save or load the cache.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    @Override
    public final CacheItem getItem(final String uri) {
        // The field is read once into a local, so the null check and the call use the same store
        // even if onDestroy clears the field in between.
        AudioCacheStore store = this.cache;
        // With no store, callers get CacheItem.empty() instead of null.
        return (store != null) ? store.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        AudioCacheStore store = this.cache;
        // An empty string stands for "no directory" when there is no store.
        return (store != null) ? store.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(final AudioCacheStore.StatusListener listener) {

        // The external listener is not handed to the store; the store listener installed in
        // onCreate, or after a load, forwards each status change to it after broadcasting it.
        this.listener = listener;
    }
    @Override
    public final void setProgress(final String uri, final int progress) {

        // After onDestroy the store is null, so progress updates are dropped without any error.
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatusAndProgress(final String uri, final int progress,
                                           final CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatusAndProgress(uri, progress, status);
        }
    }
    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }
    @Override
    public final void setFilePath(final String uri, final String filePath) {

        if (this.cache != null) {
            this.cache.setFilePath(uri, filePath);
        }
    }
    @Override
    public final void setCompleted(final String uri, final boolean completed) {

        if (this.cache != null) {
            this.cache.setCompleted(uri, completed);
        }
    }

    /**
     * Initiates actual downloading of the URI and storage of it in
     * the cache directory.
     *
     * @param uri the uri to download
     * @param overwrite {@code true} to overwrite existing cache file, otherwise {@code false}
     * @param afterDone should this file be played when finished downloading?
     * @return {@code true} if the operation started correctly, otherwise {@code false}
     */
    public final boolean download(final String uri, final boolean overwrite,
                                  final boolean afterDone) {
        // With no store the download is refused at once and nothing is broadcast.
        if (this.cache == null) {
            return false;
        }

        // A null or empty URI skips both branches and ends at the final return false.
        if ((uri != null) && (uri.length() > 0)) {

            // The store's cached flag alone is not trusted: the file must also exist on disk, or
            // the code falls through and downloads it again.
            if (!overwrite && this.cache.isCached(uri)) {

                String toFile = this.cache.getFilePath(uri);

                File file = new File(toFile);
                if (file.exists()) {
                    // A file found already on disk is marked READY without any network access.
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);

                    Intent ireq = new Intent();
                    ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    ireq.addCategory(Intent.CATEGORY_DEFAULT);
                    ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI", uri);
                    ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH", toFile);
                    // The autoplay flag is echoed so whoever listens for ALREADY_IN_CACHE can
                    // start playback just as it would after a finished download.
                    ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY", afterDone);
                    AudioCacheService.this.sendBroadcast(ireq);

                    // True here means the file is already available, not that a download began.
                    return true;
                }
            }

            // Without a network nothing changes: the status stays as it was and false is returned.
            if (NetworkUtils.isNetworkAvailable()) {

                // QUEUED is set before the downloader starts, so the item leaves its old state
                // even before the first DOWNLOADING broadcast arrives.
                this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                //  First, let us ensure that the cache directory is ready.
                File dir = new File(this.cache.getCacheDirectory());
                // mkdirs creates any missing parent folders and does nothing when the directory
                // already exists.
                dir.mkdirs();

                //  Now figure the file path and name.
                final String toFile = this.cache.buildFilePath(uri);
                // The built path is stored first and then read back below, so the downloader
                // writes exactly to the path the store records.
                this.cache.setFilePath(uri, toFile);

                Intent ireq = new Intent(this, FileDownloader.class);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI", uri);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH", this.cache.getFilePath(uri));

                // Only audio content types are requested from the server.
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.ACCEPT_HEADER", "audio/*");

                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY", afterDone);
                // The downloader always gets false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // An HTML reply, such as an error page, is listed as unacceptable so it is not
                // saved as an audio file.
                unacceptableTypes.add("text/html");

                ireq.putStringArrayListExtra("com.velsatix.aajseteripadmannewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The download runs in the FileDownloader service; its progress and result come
                // back through FileDownloaderReceiver.
                startService(ireq);

                // True only means the request was sent; success or failure is reported later by
                // broadcast.
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a general ERROR broadcast with an empty FILE extra and no message, for failures where
     * nothing more specific is known.
     */
    final void broadcastError() {

        Intent ireq = new Intent();
        ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.ERROR");
        ireq.addCategory(Intent.CATEGORY_DEFAULT);
        ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(ireq);
    }

    final void broadcastStatusChange(final String uri, final CacheItem.CacheState state) {

        Intent ireq = new Intent();
        ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.STATUS_CHANGE");
        ireq.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name string, so receivers compare it against CacheState
        // names.
        ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.STATUS", state.name());
        ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILE", uri);

        AudioCacheService.this.sendBroadcast(ireq);
    }
    @Override
    public final boolean hasItem(final String uri) {

        return (this.cache != null) ? this.cache.hasItem(uri) : false;
    }
    @Override
    public final boolean isCached(final String uri) {

        return (this.cache != null) ? this.cache.isCached(uri) : false;
    }
    @Override
    public final CacheItem.CacheState getStatus(final String uri) {

        // With no store every URI reports NONE.
        return (this.cache != null) ? this.cache.getStatus(uri)
                : CacheItem.CacheState.NONE;
    }
    @Override
    public final String getFilePath(final String uri) {

        return (this.cache != null) ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {

        return (this.cache != null) ? this.cache.getFileName(uri) : "";
    }

    @Override
    public final String buildFilePath(final String uri) {

        return (this.cache != null) ? this.cache.buildFilePath(uri) : "";
    }

    /** Keeps the playback position on the URL's record; a URL without a record is ignored. */
    public final void setPlaybackPosition(final String url, final int position) {
        // Read once for the same reason as in getItem.
        AudioCacheStore store = this.cache;
        if (store != null && store.hasItem(url)) {
            // The position is written directly onto the item object that getItem returns.
            store.getItem(url).playbackPosition = position;
        }
    }

    /**
     * Starts an {@link AudioCacheSaver} service to save the current data
     * in this service to the application file system.
     *
     * @param filename the name of the file in which the cache needs to be saved
     */
    final void saveCache(final String filename) {

        // A null or empty name is ignored, so onDestroy saves nothing while currentFileName is
        // still empty.
        if ((filename == null) || (filename.length() <= 0))
            return;

        // A request for the file already being saved is skipped until the saver reports back; a
        // different name starts another save and replaces savingFileName, so the receiver then
        // accepts only the newer name.
        if (this.cache != null && !filename.equals(this.savingFileName)) {

            Intent ireq = new Intent(this, AudioCacheSaver.class);
            // The store is cast to AudioCacheMap to be put into the intent, so this path requires
            // the store to be that class.
            ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", filename);
            this.isSaving = true;
            this.savingFileName = filename;

            startService(ireq);
        }
    }

    /**
     * Starts an {@link AudioCacheLoader} service to load the cache
     * saved in the application file system and load it into
     * this service over again.
     *
     * @param filename the name of the file from which the cache is loaded
     */
    final void loadCache(final String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return;

        // Same guard as in saveCache: a repeat load of the file already loading does nothing.
        if (this.cache != null && !filename.equals(this.loadingFileName)) {

            Intent ireq = new Intent(this, AudioCacheLoader.class);
            ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", filename);
            this.isLoading = true;
            this.loadingFileName = filename;

            startService(ireq);

            // A deferred load of this file is now running, so it is cleared and not started again
            // when a save completes.
            if (filename.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }
    public final boolean deleteCachedFile(final String uri) {
        // Returns false without side effects when there is no store or the URI is null or empty.
        if ((this.cache == null) || (uri == null) || (uri.length() <= 0))
            return false;

        // Only an item the store reports as cached can be deleted; any other URI returns false.
        if (this.cache.isCached(uri)) {
            final String filePath = this.cache.getFilePath(uri);
            // A cached item with an empty path still returns true below, with no change to the
            // store.
            if ((filePath != null) && (filePath.length() > 0)) {

                File file = new File(filePath);
                // An existing file is deleted in the background, and the outcome is handled by the
                // callback.
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(final boolean deleted) {
                            // After a successful delete, the item stays in the store, marked not
                            // completed and READY. The field is read once, since onDestroy may
                            // have set it to null while the task ran.
                            final AudioCacheStore store = AudioCacheService.this.cache;
                            if (deleted) {
                                if (store != null) {
                                    store.setCompleted(uri, false);
                                    store.setStatus(uri, CacheItem.CacheState.READY);
                                }

                                Intent ireq = new Intent();
                                ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.DELETED");
                                ireq.addCategory(Intent.CATEGORY_DEFAULT);
                                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI", uri);
                                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH", filePath);
                                AudioCacheService.this.sendBroadcast(ireq);
                            } else {
                                // The failure message is built from a string resource with the
                                // file path filled in, then sent with the URI on an ERROR
                                // broadcast.
                                String message = getString(R.string.unable_to_delete_file,
                                        filePath);
                                Intent ireq = new Intent();
                                ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.ERROR");
                                ireq.addCategory(Intent.CATEGORY_DEFAULT);
                                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.ERROR_MESSAGE", message);
                                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILE", uri);

                                AudioCacheService.this.sendBroadcast(ireq);
                            }
                        }
                    });
                    // The task receives the path captured above, not a fresh lookup.
                    deleteTask.execute(filePath);
                } else {
                    // The file is already gone, so the item is reset to not completed and READY at
                    // once and no broadcast is sent.
                    this.cache.setCompleted(uri, false);
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }

            // True means a delete was started or the state was reset, not that a file has already
            // been removed.
            return true;
        }

        return false;
    }

    /**
     * The name goes into the FILENAME extra whatever it is; the saver and loader receivers pass
     * their cache file names.
     */
    final void broadcastCancelled(final String uri) {

        Intent ireq = new Intent();
        ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.CANCELLED");
        ireq.addCategory(Intent.CATEGORY_DEFAULT);
        ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", uri);
        AudioCacheService.this.sendBroadcast(ireq);
    }

    /**
     * Turns FileDownloader broadcasts into store status changes and AudioCache broadcasts;
     * onCreate registers it for the four downloader actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String uri = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI");
                // Broadcasts for URIs the store does not contain, for example after a different
                // cache was loaded, are ignored.
                if ((uri == null) || (uri.length() <= 0) || !AudioCacheService.this.cache.hasItem(uri))
                    return;

                final String toFile = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH");
                // The status changes to DOWNLOADING and the event is rebroadcast with the target
                // path under the AudioCache action.
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                Intent ireq = new Intent();
                ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.DOWNLOADING");
                ireq.addCategory(Intent.CATEGORY_DEFAULT);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI", uri);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH", toFile);
                AudioCacheService.this.sendBroadcast(ireq);

                // Returning here ends handling; the remaining actions form one if/else chain.
                return;
            }

            if ("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uri = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0) || !AudioCacheService.this.cache.hasItem(uri))
                    return;

                final String toFile = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH");
                // Completed is set before the status, so the item already counts as complete when
                // it becomes DOWNLOADED.
                AudioCacheService.this.cache.setCompleted(uri, true);
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                // The autoplay flag is taken from the downloader's broadcast, false if absent, and
                // passed on unchanged.
                boolean afterDone = intent.getBooleanExtra("com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY", false);

                Intent ireq = new Intent();
                ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.DOWNLOADED");
                ireq.addCategory(Intent.CATEGORY_DEFAULT);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI", uri);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TO_PATH", toFile);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY", afterDone);
                AudioCacheService.this.sendBroadcast(ireq);

            } else if ("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0) || !AudioCacheService.this.cache.hasItem(uri))
                    return;

                // A cancelled download only changes the status; this branch sends no AudioCache
                // broadcast itself.
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

            } else if ("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.ERROR".equals(action)) {

                final String uri = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI");

                if ((uri == null) || (uri.length() <= 0) || !AudioCacheService.this.cache.hasItem(uri))
                    return;

                // The item is marked ERROR before the error is reported.
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);

                String message = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.ERROR_MESSAGE");

                // A non-empty message from the downloader is forwarded with the URI; otherwise
                // only the general error broadcast is sent.
                if ((message != null) && (message.length() > 0)) {

                    Intent ireq = new Intent();
                    ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.ERROR");
                    ireq.addCategory(Intent.CATEGORY_DEFAULT);
                    ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.ERROR_MESSAGE", message);
                    ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILE", uri);
                    AudioCacheService.this.sendBroadcast(ireq);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Handles the saver's result broadcasts for the save now in progress, then starts any load
     * that was waiting for that save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String file = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
                // Only a broadcast for the file in savingFileName is accepted; results of an
                // earlier, replaced save are ignored.
                if ((file == null) || !file.equals(AudioCacheService.this.savingFileName))
                    return;

                Intent ireq = new Intent();
                ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.SAVED");
                ireq.addCategory(Intent.CATEGORY_DEFAULT);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", file);
                AudioCacheService.this.sendBroadcast(ireq);

                // Clearing savingFileName lets a later saveCache for the same name start again.
                AudioCacheService.this.isSaving = false;
                AudioCacheService.this.savingFileName = "";

                // A load queued in pendingLoadName runs once the save is over, so the file is read
                // only after it has been written. Example: with "a.dat" pending, SAVED starts
                // loadCache("a.dat") and clears the name.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }

            } else if ("com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
                if ((file == null) || !file.equals(AudioCacheService.this.savingFileName))
                    return;

                AudioCacheService.this.broadcastCancelled(file);

                AudioCacheService.this.isSaving = false;
                AudioCacheService.this.savingFileName = "";

                // A cancelled save also releases the pending load.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }

            } else if ("com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
                if ((file == null) || !file.equals(AudioCacheService.this.savingFileName))
                    return;

                AudioCacheService.this.broadcastError();
                AudioCacheService.this.isSaving = false;
                AudioCacheService.this.savingFileName = "";

                // A failed save also releases the pending load.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles the loader's result broadcasts: on success it swaps in the loaded store and
     * announces it; on cancel or error it only reports and resets the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String file = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
                // Only the load now in progress is accepted; other file names are ignored.
                if ((file == null) || !file.equals(AudioCacheService.this.loadingFileName))
                    return;

                // Remembered so onDestroy saves the store back to the file it was loaded from.
                AudioCacheService.this.currentFileName = file;
                // The whole store is replaced by the loaded one, and items in the previous store
                // are no longer reachable through this service.
                AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.velsatix.aajseteripadmannewsongs.extra.AUDIO_CACHE");
                if (file.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }

                // The new store has no listener of its own, so the same broadcast-and-forward
                // listener as in onCreate is installed on it.
                AudioCacheService.this.cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(final String uri, final CacheItem.CacheState state) {
                        AudioCacheService.this.broadcastStatusChange(uri, state);

                        if (AudioCacheService.this.listener != null) {
                            AudioCacheService.this.listener.onStatusChanged(uri, state);
                        }
                    }
                });

                Intent ireq = new Intent();
                ireq.setAction("com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.LOADED");
                ireq.addCategory(Intent.CATEGORY_DEFAULT);
                ireq.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME", file);
                AudioCacheService.this.sendBroadcast(ireq);

                AudioCacheService.this.isLoading = false;
                // Clearing loadingFileName lets the same file be loaded again later.
                AudioCacheService.this.loadingFileName = "";

            } else if ("com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
                if ((file == null) || !file.equals(AudioCacheService.this.loadingFileName))
                    return;

                AudioCacheService.this.broadcastCancelled(file);
                AudioCacheService.this.isLoading = false;
                AudioCacheService.this.loadingFileName = "";

            } else if ("com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");
                if ((file == null) || !file.equals(AudioCacheService.this.loadingFileName))
                    return;

                AudioCacheService.this.broadcastError();
                AudioCacheService.this.isLoading = false;
                AudioCacheService.this.loadingFileName = "";
            }
        }
    }

    /**
     * Empty until a load succeeds; onDestroy saves the store to this name and skips the save while
     * it is empty.
     */
    String currentFileName = "";
    /**
     * Name of a load deferred until the current save finishes; cleared whenever a load of that
     * name starts.
     */
    String pendingLoadName = "";

    /**
     * The store starts as an empty AudioCacheMap when the service object is constructed; onCreate
     * replaces it if it is null or the EMPTY sentinel, and onDestroy sets it to null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private AudioCacheStore.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in progress, or empty when none; it blocks duplicate starts and filters the
     * saver's broadcasts.
     */
    private String savingFileName;
    private boolean isSaving;
    /**
     * Name of the load in progress, or empty when none, used the same way for the loader.
     */
    private String loadingFileName;
    private boolean isLoading;

    @Override
    public IBinder onBind(final Intent intent) {

        // Bound clients receive a LocalBinder holding this service, so they call its methods
        // directly on the same process.
        return new LocalBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    @Override
    public void onCreate() {
        // Contexts are set before the store is used, since the map and the network check both rely
        // on them.
        AudioCacheMap.setContext(this);
        NetworkUtils.setContext(this);

        // After a destroy and recreate the field may be null, and the EMPTY sentinel is not used
        // as a working store either.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        this.cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public void onStatusChanged(final String id, final CacheItem.CacheState state) {

                // Each status change from the store is broadcast first and then passed to the
                // listener set with setListener, if any.
                AudioCacheService.this.broadcastStatusChange(id, state);

                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(id, state);
                }
            }
        });

        // Each receiver is registered only while its field is null, which prevents double
        // registration; onDestroy sets the field back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            registerAppReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            registerAppReceiver(this.saverReceiver, filter);

            // The save state is reset together with registering its receiver, so no stale save
            // name blocks a new save.
            this.isSaving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            registerAppReceiver(this.loaderReceiver, filter);

            // The load state is reset together with registering its receiver.
            this.isLoading = false;
            this.loadingFileName = "";
        }
    }
    /**
     * From API 33 (TIRAMISU) Android requires an export flag for receivers registered at runtime;
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching these receivers.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AudioCacheService.this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AudioCacheService.this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result broadcast arrives after the store is
        // dropped.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            this.isSaving = false;
            // Clearing savingFileName here means the final save below is not skipped as a
            // duplicate of a save still in progress.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.isLoading = false;
            this.loadingFileName = "";
        }

        // The save runs before the store is nulled, because saveCache does nothing without a
        // store; with the saver receiver gone, its result is not handled here.
        saveCache(currentFileName);

        if (this.cache != null) {
            // The listener is detached so the old store no longer calls back into this service.
            this.cache.setListener(null);
        }

        // From now on every store method returns its fallback and every mutation is dropped.
        this.cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // The action string picks the command; SAVE_CACHE and LOAD_CACHE fall back to a default
        // file name when none is given.
        String action = intent.getAction();

        // START needs no work here: the service is created and running, so onCreate has already
        // set everything up.
        if (!action.equals("com.velsatix.aajseteripadmannewsongs.AudioCache.action.START")) {
            if (action.equals("com.velsatix.aajseteripadmannewsongs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");

                if (filename == null || filename.length() == 0) {
                    // The default cache file name is used when the intent gives none or an empty
                    // one.
                    filename = "com.velsatix.aajseteripadmannewsongs_cache.dat";
                }

                saveCache(filename);
            } else if (action.equals("com.velsatix.aajseteripadmannewsongs.AudioCache.action.LOAD_CACHE")) {

                String filename = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FILENAME");

                if (filename == null || filename.length() == 0) {
                    filename = "com.velsatix.aajseteripadmannewsongs_cache.dat";
                }

                loadCache(filename);
            } else if (action.equals("com.velsatix.aajseteripadmannewsongs.AudioCache.action.SET_ITEM")) {
                //  Accepted, but nothing needs to be done here.
            } else if (action.equals("com.velsatix.aajseteripadmannewsongs.AudioCache.action.DOWNLOAD")) {

                final String from = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.velsatix.aajseteripadmannewsongs.extra.OVERWRITE", false);
                final boolean autoPlay = intent.getBooleanExtra("com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY", false);

                // The result of download is not used; the outcome reaches clients only through
                // broadcasts.
                download(from, overwrite, autoPlay);
            } else if (action.equals("com.velsatix.aajseteripadmannewsongs.AudioCache.action.DELETE")) {

                final String from = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI");

                // Deletion reports its outcome by broadcast, so the return value is not needed
                // here.
                deleteCachedFile(from);
            }
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }
}
