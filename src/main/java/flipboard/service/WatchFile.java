/*
 * Keeps a local copy of a named server file, refreshes it with conditional HTTP requests when it
 * is missing or stale, and hands its bytes to listeners and observers. initFile fixes the cache
 * path and the ready flag, and fetchRemote decides whether to download. handleResponse writes or
 * touches the cached file and records its ETag and Last-Modified values in shared preferences; a
 * handled response then publishes the data and marks the file ready. Failures schedule one retry
 * task on the shared timer. The ready flag is guarded by this object's monitor, so awaitReady can
 * block until setReady changes it.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.util.Pair;

import androidx.collection.ArrayMap;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;

import app.ads2.FlipLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import events.EditionChangedEvent;
import events.Page;

import retrofit2.Response;

import app.android.util.CommonUtils;

/**
 * A remote file that is downloaded and cached locally, and fetched again when it becomes stale.
 */
public class WatchFile {
    static final FlipLog log = FlipboardManager.requireInstance().getLogger();

    /**
     * Maps a remote file name to its asset path. readBytes uses the asset only when no downloaded
     * copy exists, and a listed file counts as ready from construction.
     */
    private static final Map<String,String> bundledFiles = new ArrayMap<String,String>();

    static {
        bundledFiles.put("config.json", "config/config.json");
        bundledFiles.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledFiles.put("services.json", "config/services.json");
        // Fetch the latest category mapping from Flipboard server. If it fails, use the fallback stored in assets
        bundledFiles.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    public interface WatchFileListener {
        /**
         * Receives the full file contents and whether they came from a new download. Throwing
         * IOException here makes the file discard its local copy and retry.
         */
        void onData(String fileName, byte[] data, boolean modified) throws IOException;

        void onError(String message);
    }

    /**
     * our unique filename
     */
    final String fileName;

    /**
     * the file system path to our downloaded file if it exists
     */
    private File file;

    /**
     * a list of the registered listeners
     */
    final List<WatchFileListener> listeners = new ArrayList<WatchFileListener>();

    /**
     * the pending retry task, if any
     */
    TimerTask refreshTask;

    /**
     * true if we have a version of the file to give to a listener should one
     * suddenly observe us.
     */
    boolean ready;

    /**
     * Subscribers from getObservable receive this instance each time markReady runs.
     */
    private Page<WatchFile> observers = new Page<WatchFile>();

    public File getFile() {
        return file;
    }

    /**
     * Do not call this constructor directly!  We want clients to get a reference to them through
     * FlipboardManager.getRemoteFile instead.
     */
    WatchFile(String fileName) {
        this.fileName = fileName;
        // This must run here so file is set before any other method uses it.
        initFile();
    }

    /**
     * Called when a listener rejects the data: the file is marked not ready, deleted, and fetched
     * again after two seconds.
     */
    private void discardLocalCopy(IOException e) {
        FlipLog.mainLogger.error("Removing local copy of remote %s: exception=%E", fileName, e);
        setReady(false);
        file.delete();
        scheduleRetry(2000L);
    }

    /**
     * A download happens only when sync is enabled and unrestricted and the copy is not ready or
     * is older than the refetch duration. Otherwise, with alwaysPublish, the current copy is
     * published without any request.
     */
    private void fetchRemote(boolean alwaysPublish) {
        FlipboardManager flap = FlipboardManager.requireInstance();

        boolean isEnabled = flap.getSyncManager().isEnabled();
        boolean isRestricted = flap.getSyncManager().isRestricted();
        long refetchDuration = flap.getBackgroundRefetchDuration();
        if (flap.getSyncManager().prefersInfrequentUpdates()) {
            // When infrequent updates are preferred, the minimum age rises to 86400000 ms, so a
            // 3600000 ms setting becomes one day.
            refetchDuration = Math.max(refetchDuration, 86400000L);
        }
        // lastModified is 0 for a missing file, so an absent download always counts as old.
        boolean isOld = System.currentTimeMillis() - file.lastModified() >= refetchDuration;
        if (isEnabled && !isRestricted && (!ready || isOld)) {
            Pair<String, String> cacheHeaders = getCacheHeaders();
            String etag = cacheHeaders.first;
            String ifModifiedSince = cacheHeaders.second;

            // The predicate writes the response to disk. Only responses it reports as handled
            // reach onNext, so a false result skips publishing.
            flap.getFlapClient().fetchFileWithEtag(fileName, etag, ifModifiedSince).filter(new Predicate<Response<ResponseBody>>() {
                @Override
                public boolean test(Response<ResponseBody> item) {
                    return handleResponse(item.code(), item.body(), item.headers(), WatchFile.this);
                }
            }).subscribe(new EditionChangedEvent<Response<ResponseBody>>() {
                @Override
                public void onError(Throwable throwable) {
                    log.debug("failed to load %s: %s", fileName,
                            throwable.getMessage());
                    // A failed fetch retries after 60 s if a copy is still ready, or after 5 s if
                    // there is none.
                    scheduleRetry(ready ? 60000L : 5000L);
                }

                @Override
                public void onNext(Response<ResponseBody> result) {
                    log.info("%s: ready", fileName);
                    // Listeners are fed before markReady emits to observers.
                    publishToListeners(true);
                    markReady();
                }
            });
        } else if (alwaysPublish){
            log.debug("not fetching %s: ready=%s", fileName, ready, Boolean.TRUE);
            publishToListeners(false);
            markReady();
        }
    }

    /**
     * Returns true for a 304 or a stored 200 body, and false if an IOException occurs. A 418, any
     * other status, or a 200 without a body throws Error. The body is closed in every case.
     */
    public static boolean handleResponse(int code, ResponseBody result, Headers headers, WatchFile watchFile) {
        File targetFile = watchFile.getFile();
        File writeFile = new File(targetFile.toString() + ".new");
        boolean success = false;
        try {
            if (code == 304) { // not modified, touch file to advance timestamp
                // Advancing the timestamp makes the cached copy count as fresh again in
                // fetchRemote's age check.
                targetFile.setLastModified(System.currentTimeMillis());
                success = true;
            } else if (code == 418) { // I'm a teapot
                String errorMessage = headers.get("X-Flipboard-Reason");
                if (errorMessage == null) {
                    errorMessage = "service down for maintenance";
                }
                throw new Error(errorMessage);
            } else if (code == 200 && result != null) {
                // The body goes to a sibling ".new" file first, so the existing copy is replaced
                // only after the whole download has been written.
                Sink outEdge = Okio.sink(writeFile);
                try {
                    result.source().readAll(outEdge);
                } finally {
                    outEdge.close();
                }
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                boolean renameSuccess = writeFile.renameTo(targetFile);
                if (!renameSuccess) {
                    throw new Error("couldn't rename " + writeFile + " to " + targetFile);
                }
                SharedPreferences.Editor editor = FlipboardManager.requireInstance().getPrefs().edit();
                // Validators are stored under per-file keys and removed when absent, so the next
                // request never sends values left from an older copy.
                String lastModified = headers.get("Last-Modified");
                if (lastModified != null) {
                    editor.putString(watchFile.getLastModifiedKey(), lastModified);
                } else {
                    editor.remove(watchFile.getLastModifiedKey());
                }

                String etag = headers.get("Etag");
                if (etag != null) {
                    editor.putString(watchFile.getEtagKey(), etag);
                } else {
                    editor.remove(watchFile.getEtagKey());
                }
                editor.apply();
                success = true;
            } else {
                String message = "unexpected http response";
                if (result != null) {
                    message += ": " + result.toString();
                }
                throw new Error(message);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return success;
    }

    /**
     * A successful read also marks the file ready. A missing file is reported through onError
     * rather than thrown.
     */
    private void notifyListener(WatchFileListener listener, boolean modified) {
        try {
            byte[] data = readBytes();
            if (data != null) {
                setReady(true);
                listener.onData(fileName, data, modified);
            } else {
                listener.onError("missing local file for: " + fileName);
            }
        } catch (IOException e) {
            discardLocalCopy(e);
        }
    }

    /**
     * notifyAll wakes any thread blocked in awaitReady; nothing is signalled when the value is
     * unchanged.
     */
    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    public Observable<WatchFile> getObservable() {
        return observers.asObservable();
    }

    /**
     * add a listener to receive data updates
     */
    void addListener(WatchFileListener listener) {
        // A repeated listener is not added twice, but it is still notified again if the file is
        // ready.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ready) {
            notifyListener(listener, false);
        }
    }

    public void checkForUpdates() {
        // Without alwaysPublish, nothing is published when no download is needed.
        fetchRemote(false);
    }

    /**
     * mark the file as not ready and fetch it again
     */
    public void forceRefresh() {
        // Clearing ready first makes fetchRemote request the file even if the copy is fresh, as
        // long as sync allows it.
        setReady(false);
        fetchRemote(true);
    }

    public void reload() {
        // Recomputes the cache path and ready flag from the current URL before fetching or
        // republishing.
        initFile();
        fetchRemote(true);
    }

    public String getLastModifiedKey() {
        return "LastModified-" + fileName;
    }

    public Pair<String, String> getCacheHeaders() {
        String etagKey = getEtagKey();
        String lastModifiedKey = getLastModifiedKey();
        String etag = null;
        String ifModifiedSince = null;
        // Both values stay null when no downloaded copy exists, so the request carries no
        // validators and is unconditional.
        if (getFile().exists()) {
            etag = FlipboardManager.requireInstance().getPrefs().getString(etagKey, null);
            ifModifiedSince = FlipboardManager.requireInstance().getPrefs().getString(lastModifiedKey, null);
        }
        return new Pair<String, String>(etag, ifModifiedSince);
    }

    public String getEtagKey() {
        return "ETag-" + fileName;
    }

    /**
     * true if we have a version of the file that was bundled inside the
     * APK.  This is done for a number of files that are critical to be
     * available.
     */
    boolean isBundled() {
        return bundledFiles.containsKey(fileName);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * read in the bytes of fileName.  We attempt to read from the downloaded
     * version first, then fall back to a bundled version, and return null if
     * neither can be read.
     */
    public byte[] readBytes() {
        byte[] result = null;
        try {
            InputStream is = null;
            // The downloaded copy wins over the bundled asset whenever it exists.
            if (file.exists()) {
                log.debug("Reading from downloaded version for " + fileName);
                is = new FileInputStream(file);
            } else if (bundledFiles.containsKey(fileName)) {
                log.debug("Reading bundled version for " + fileName);
                is = FlipboardManager.requireInstance().getAssetManager().open(bundledFiles.get(fileName));
            }
            if (is != null) {
                // The buffer is sized from available(), which readFully then fills completely.
                result = new byte[is.available()];
                try {
                    DataInputStream dis = new DataInputStream(is);
                    dis.readFully(result);
                } finally {
                    is.close();
                }
            } else {
                log.error("failed to load %s", fileName);
            }
        } catch (IOException e) {
            log.error("failed to load %s", fileName);
        }
        return result;
    }

    /**
     * read the file and hand it to every registered listener
     */
    void publishToListeners(boolean modified) {
        byte[] data = null;
        String message = null;
        data = readBytes();
        if (data == null) {
            message = "failed to load file: " + fileName;
        }
        try {
            // Ready is set even when the read failed; listeners then get onError with the message.
            setReady(true);
            // Walking from the end means a listener that removes itself during its callback does
            // not shift the ones still to be visited.
            for (int i = listeners.size(); i > 0; i--) {
                WatchFileListener listener = listeners.get(i - 1);
                if (message != null) {
                    listener.onError(message);
                } else {
                    listener.onData(fileName, data, modified);
                }
            }
        } catch (IOException e) {
            discardLocalCopy(e);
        }
    }

    void markReady() {
        // Ready is set before emitting, so observers already see isReady() as true.
        setReady(true);
        observers.emit(this);
    }

    /**
     * remove a listener
     *
     * @param listener the listener to remove
     */
    public void removeListener(WatchFileListener listener) {
        listeners.remove(listener);
    }

    /**
     * schedule a retry for fetching our file in the given number of milliseconds
     */
    synchronized void scheduleRetry(long delay) {
        // No retry is scheduled while sync is restricted.
        if (FlipboardManager.requireInstance().getSyncManager().isRestricted()) {
            return;
        }

        // Only one retry can be pending; calls made while one waits are dropped, whatever their
        // delay.
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    checkForUpdates();
                    // Clearing the field under the monitor lets the next scheduleRetry create a
                    // new task.
                    synchronized (WatchFile.this) {
                        refreshTask = null;
                    }
                }
            };

            FlipboardManager fl = FlipboardManager.requireInstance();
            fl.getTimer().schedule(refreshTask, delay);
        }
    }

    /**
     * re-initialize our internal File instance and ready state
     */
    void initFile() {
        FlipboardManager flip = FlipboardManager.requireInstance();

        String url = flip.getFeedFetcher().getUrl(fileName);
        // The local name is the SHA-1 of the file's URL with "_1" appended, so each URL maps to
        // one cache file in the shared directory.
        String hash = CommonUtils.sha1(url) + "_1";

        file = new File(flip.getSharedDir(), hash);
        // A bundled file counts as ready even before any download, because readBytes can fall back
        // to the asset.
        setReady(file.exists() || isBundled());
    }

    public synchronized void awaitReady(long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        // timeout becomes an absolute deadline. With timeout 10000 and start 1000 the deadline is
        // 11000, and after each early or spurious wakeup the loop waits again for the remaining
        // time, until ready is set or the deadline passes.
        timeout += start;
        while (start < timeout && !ready) {
            wait(timeout - start);
            start = System.currentTimeMillis();
        }
    }
}
