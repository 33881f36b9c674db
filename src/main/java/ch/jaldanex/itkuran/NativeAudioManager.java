/*
 * Keeps per-verse audio files (an arabic and a translation mp3 for each surah and ayah) in a
 * user-chosen shared document tree, fills that tree by downloading through LoadProxy, and serves
 * the files back to a WebView. The constructor reads the bundled media index into a job list,
 * restores the saved tree Uri and loads the audio-index.json manifest. setStorageTree must succeed
 * before startFullDownload will run. Worker threads then download each missing file to the cache,
 * copy it into the tree and record it in the in-memory manifests. Those manifests drive the
 * progress counts sent to the Listener as JSON, and serveAudio answers Range requests from the
 * tree or from the older private-storage folder.
 */
package ch.jaldanex.itkuran;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAudioManager {
  /**
   * Receives the complete statusJson() text on every notifyStatus call, which can come from
   * download worker threads as well as from the caller's thread.
   */
  interface Listener {
    void onNativeAudioStatus(String json);
  }

  private static final String INDEX_FILE = "audio-index.json";

  /**
   * One arabic and one translation job per entry, 12472 in all; reaching this sum across both
   * manifests is what counts as complete.
   */
  private static final int TOTAL_AUDIO = 6236 * 2;
  /**
   * Workers share one job cursor, so this is only the degree of parallelism, not a split of the
   * job list.
   */
  private static final int DOWNLOAD_WORKERS = 3;
  /**
   * Files shorter than this are treated as absent or broken by validation, by manifest repair and
   * by serveAudio.
   */
  private static final long MIN_AUDIO_BYTES = 1024L;
  private static final String PREFS = "itq_native_audio_storage";
  /**
   * The chosen tree Uri is saved under this key so restorePersistedTree can reopen the folder
   * after a restart.
   */
  private static final String PREF_TREE_URI = "tree_uri";

  private final Context context;
  private final ContentResolver resolver;
  private final LoadProxy loadProxy;
  private final SharedPreferences prefs;
  /**
   * Unmodifiable list of arabic/translation job pairs in index order, or empty when the bundled
   * index could not be read.
   */
  private final List<AudioJob> jobs;
  private final String arabicBase;
  private final String bosnianBase;

  // Names of the audio files known to be present in the shared storage folder.
  private final Set<String> arabicManifest = ConcurrentHashMap.newKeySet();
  private final Set<String> translationManifest = ConcurrentHashMap.newKeySet();
  /**
   * Per-surah directory handles keyed "a:<surah>" or "t:<surah>"; buildStorageTree clears it so
   * handles from a previous tree are not reused.
   */
  private final Map<String, DocumentFile> surahDirCache = new ConcurrentHashMap<>();

  private volatile Listener listener;
  private volatile Uri treeUri;
  private volatile DocumentFile audioRoot;
  private volatile DocumentFile arabicRoot;
  private volatile DocumentFile translationRoot;
  private volatile ExecutorService executor;

  /**
   * The state flags are volatile because worker threads, status readers and UI calls all touch
   * them without a common lock.
   */
  private volatile boolean running = false;
  private volatile boolean pauseRequested = false;
  private volatile String lastError = "";
  private volatile String lastFile = "";
  private volatile String lastKind = "";
  private volatile boolean completed = false;

  private final AtomicInteger arabicDone = new AtomicInteger(0);
  private final AtomicInteger translationDone = new AtomicInteger(0);
  private final AtomicInteger failures = new AtomicInteger(0);
  /**
   * Consecutive failures across all workers; any successful store resets it, and reaching 8 pauses
   * the whole run.
   */
  private final AtomicInteger failureStreak = new AtomicInteger(0);
  /**
   * sessionBytes counts only the current bulk run, while storedBytes is the running total written
   * into the shared index.
   */
  private final AtomicLong sessionBytes = new AtomicLong(0L);
  private final AtomicLong storedBytes = new AtomicLong(0L);
  /**
   * Valid files still in the old private folder, decremented as each one is migrated and deleted.
   */
  private final AtomicInteger legacyDone = new AtomicInteger(0);
  /**
   * Manifest changes since the index was last written; onStored writes the index once this reaches
   * 12.
   */
  private final AtomicInteger manifestDirty = new AtomicInteger(0);

  /**
   * Order matters: the job list comes first, restorePersistedTree then loads the manifests, and
   * refreshInventory turns their sizes into the counters that statusJson reports.
   */
  NativeAudioManager(Context context, LoadProxy loadProxy) {
    this.context = context.getApplicationContext();
    this.resolver = this.context.getContentResolver();
    this.loadProxy = loadProxy;
    this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    IndexData index = readBundledIndex();
    this.jobs = index.jobs;
    this.arabicBase = index.arabicBase;
    this.bosnianBase = index.bosnianBase;

    restorePersistedTree();

    // Old private-storage files are only used as a migration source so users
    // do not have to download audio twice.
    File legacyArabic = new File(legacyRoot(), "arabic");
    File legacyTranslation = new File(legacyRoot(), "translation");
    legacyDone.set(scanLegacyCount(legacyArabic) + scanLegacyCount(legacyTranslation));
    refreshInventory();
  }

  void setListener(Listener listener) {
    this.listener = listener;
  }

  boolean isRunning() { return running; }
  /**
   * Storage counts as ready only when the Uri and all three resolved folders are set, so a
   * half-built tree blocks downloads.
   */
  synchronized boolean hasPersistentStorage() { return treeUri != null && audioRoot != null && arabicRoot != null && translationRoot != null; }
  /**
   * Fixed display text; it does not reflect where the user actually pointed the tree.
   */
  String storageLabel() { return "Documents / iT-Apps / iT-Kuran / Audio"; }

  /**
   * The Uri is saved before the folders are built, so a failed build still leaves it for the next
   * restore. Null, unwritable or unbuildable selections return false without touching lastError,
   * and only an exception sets storage_folder_unavailable.
   */
  synchronized boolean setStorageTree(Uri selectedTree) {
    if (selectedTree == null) return false;
    try {
      DocumentFile selected = DocumentFile.fromTreeUri(context, selectedTree);
      if (selected == null || !selected.canWrite()) return false;
      treeUri = selectedTree;
      prefs.edit().putString(PREF_TREE_URI, selectedTree.toString()).apply();
      if (!buildStorageTree(selected)) return false;
      loadSharedManifest();
      refreshInventory();
      lastError = "";
      notifyStatus();
      return true;
    } catch (Exception e) {
      lastError = "storage_folder_unavailable";
      notifyStatus();
      return false;
    }
  }

  void storageSelectionCancelled() {
    lastError = "storage_folder_required";
    notifyStatus();
  }

  /**
   * Returns true when a run is already active or everything is already stored. It returns false
   * only for missing storage or an empty job list, after recording the reason in lastError.
   */
  synchronized boolean startFullDownload() {
    if (running) return true;
    if (!hasPersistentStorage()) {
      lastError = "storage_folder_required";
      notifyStatus();
      return false;
    }
    refreshInventory();
    if (persistentDone() >= TOTAL_AUDIO) {
      completed = true;
      persistSharedManifest();
      notifyStatus();
      return true;
    }
    if (jobs.isEmpty()) {
      lastError = "media_index_unavailable";
      notifyStatus();
      return false;
    }

    pauseRequested = false;
    completed = false;
    running = true;
    lastError = "";
    failures.set(0);
    failureStreak.set(0);
    sessionBytes.set(0L);

    // Each worker claims the next index with getAndIncrement, so within one run each job is picked
    // by a single worker.
    AtomicInteger cursor = new AtomicInteger(0);
    // Counts live workers down in the finally block, so only the last one to exit does the
    // end-of-run bookkeeping.
    AtomicInteger activeWorkers = new AtomicInteger(DOWNLOAD_WORKERS);
    ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_WORKERS);
    executor = pool;
    for (int i = 0; i < DOWNLOAD_WORKERS; i++) {
      pool.execute(() -> {
        try {
          // The pause flag is checked only between jobs, so a job already in progress finishes
          // before its worker stops.
          while (!pauseRequested) {
            int index = cursor.getAndIncrement();
            if (index >= jobs.size()) break;
            AudioJob job = jobs.get(index);
            // With repair on, a file missing from the manifest is still looked for on disk, so
            // stored files are skipped even after the index was lost.
            if (hasPersistentAudio(job.kind, job.surah, job.ayah, true)) continue;

            lastKind = job.kind;
            lastFile = job.fileName;
            notifyStatus();

            // A valid legacy copy is migrated instead of downloaded. It is passed with 0 bytes, so
            // migration does not add to the session or stored byte totals.
            File legacy = legacyFile(job.kind, job.surah, job.ayah);
            if (validFile(legacy) && copyFileIntoPersistentStorage(legacy, job.kind, job.surah, job.ayah)) {
              if (legacy.delete()) legacyDone.updateAndGet(v -> Math.max(0, v - 1));
              onStored(job.kind, fileName(job.surah, job.ayah), 0L);
              continue;
            }

            // Download into the app cache, copy into the shared folder, then delete the cache copy.
            File temp = tempFile(job.kind, job.surah, job.ayah);
            LoadProxy.DownloadResult result = loadProxy.downloadToFile("audio", job.remotePath, temp);
            if (result.ok && validFile(temp) && copyFileIntoPersistentStorage(temp, job.kind, job.surah, job.ayah)) {
              long stored = temp.length();
              // Best effort cleanup only.
              temp.delete();
              onStored(job.kind, fileName(job.surah, job.ayah), stored);
            } else {
              // Only undersized leftovers are removed from the cache here; a larger temp file
              // stays where it is.
              if (temp.isFile() && temp.length() < MIN_AUDIO_BYTES) temp.delete();
              int streak = failureStreak.incrementAndGet();
              failures.incrementAndGet();
              // For example, an error text "e" with status 404 gives "e_http_404"; a status of 0
              // or less adds no suffix, and a failed copy after a good download reports
              // storage_write_failed.
              lastError = result.ok ? "storage_write_failed" : (result.error + (result.status > 0 ? "_http_" + result.status : ""));
              // The streak is shared, so eight failures in a row across all workers stop every
              // worker at its next check.
              if (streak >= 8) pauseRequested = true;
            }
            notifyStatus();
          }
        } finally {
          // The last worker clears running, recomputes completion, writes the index and shuts the
          // pool down. shutdown lets this task, which runs inside that pool, finish normally.
          if (activeWorkers.decrementAndGet() == 0) {
            running = false;
            refreshInventory();
            completed = persistentDone() >= TOTAL_AUDIO;
            persistSharedManifest();
            ExecutorService current = executor;
            executor = null;
            if (current != null) current.shutdown();
            notifyStatus();
          }
        }
      });
    }
    // Returns as soon as the workers are queued; progress arrives only through notifyStatus.
    notifyStatus();
    return true;
  }

  /**
   * Sets the flag only; running stays true until the last worker leaves its loop.
   */
  void pauseFullDownload() {
    pauseRequested = true;
    persistSharedManifest();
    notifyStatus();
  }

  /**
   * Runs on the caller's thread and answers with a JSON string holding ok plus existing, size or
   * error and status. Unlike the bulk loop, it leaves the failure counters and sessionBytes alone.
   * A blank requestedPath falls back to the index base for the kind plus the generated file name.
   */
  String downloadOneNow(String kind, int surah, int ayah, String requestedPath) {
    JSONObject response = new JSONObject();
    try {
      if (!hasPersistentStorage()) return response.put("ok", false).put("error", "storage_folder_required").toString();
      if (hasPersistentAudio(kind, surah, ayah, true)) return response.put("ok", true).put("existing", true).toString();

      File legacy = legacyFile(kind, surah, ayah);
      if (validFile(legacy) && copyFileIntoPersistentStorage(legacy, kind, surah, ayah)) {
        if (legacy.delete()) legacyDone.updateAndGet(v -> Math.max(0, v - 1));
        markManifest(kind, fileName(surah, ayah));
        persistSharedManifest();
        refreshInventory();
        notifyStatus();
        return response.put("ok", true).put("existing", true).toString();
      }

      String remote = requestedPath == null || requestedPath.trim().isEmpty()
          ? remotePath(kind, fileName(surah, ayah))
          : requestedPath.trim();
      File temp = tempFile(kind, surah, ayah);
      LoadProxy.DownloadResult result = loadProxy.downloadToFile("audio", remote, temp);
      if (result.ok && validFile(temp) && copyFileIntoPersistentStorage(temp, kind, surah, ayah)) {
        long bytes = temp.length();
        temp.delete();
        markManifest(kind, fileName(surah, ayah));
        storedBytes.addAndGet(bytes);
        persistSharedManifest();
        refreshInventory();
        notifyStatus();
        return response.put("ok", true).put("existing", false).put("size", bytes).toString();
      }
      return response
          .put("ok", false)
          .put("error", result.ok ? "storage_write_failed" : result.error)
          .put("status", result.status)
          .toString();
    } catch (Exception e) {
      // Only the exception class name is reported, and the nested catch keeps any fields already
      // put into the response.
      try { response.put("ok", false).put("error", e.getClass().getSimpleName()); }
      catch (Exception e2) { /* keep whatever was already written */ }
      return response.toString();
    }
  }

  /**
   * A file counts as present if it is in the shared tree, found with manifest repair, or is a
   * valid legacy copy, matching the two sources serveAudio reads from.
   */
  boolean hasAudio(String requestedKind, int surah, int ayah) {
    return hasPersistentAudio(requestedKind, surah, ayah, true) || validFile(legacyFile(requestedKind, surah, ayah));
  }

  /**
   * Any kind other than "translation" maps to arabic. For example, translation 2/255 gives
   * ".../native-audio/translation/002255.mp3", and the result is empty when no copy exists.
   */
  String localUrl(String requestedKind, int surah, int ayah) {
    if (!hasAudio(requestedKind, surah, ayah)) return "";
    String folder = "translation".equals(requestedKind) ? "translation" : "arabic";
    return "https://appassets.androidplatform.net/native-audio/" + folder + "/" + fileName(surah, ayah);
  }

  /**
   * Counts come from the counters last set by refreshInventory, not straight from the manifests.
   * "paused" is true whenever no run is active and not all files are done, including before any
   * run; 6236 done gives percent 50.
   */
  String statusJson() {
    try {
      JSONObject json = new JSONObject();
      int ar = arabicDone.get();
      int bs = translationDone.get();
      int done = ar + bs;
      int legacy = legacyDone.get();
      json.put("ok", true);
      json.put("native", true);
      json.put("storageMode", "android-shared-documents");
      json.put("storageReady", hasPersistentStorage());
      json.put("storagePath", storageLabel());
      json.put("running", running);
      json.put("pauseRequested", pauseRequested);
      json.put("paused", !running && done < TOTAL_AUDIO);
      json.put("complete", hasPersistentStorage() && done >= TOTAL_AUDIO);
      json.put("arabicDone", ar);
      json.put("translationDone", bs);
      json.put("done", done);
      json.put("legacyDone", legacy);
      json.put("total", TOTAL_AUDIO);
      json.put("percent", Math.round((done * 100.0) / TOTAL_AUDIO));
      json.put("lastKind", lastKind);
      json.put("lastFile", lastFile);
      json.put("error", lastError);
      json.put("failures", failures.get());
      json.put("sessionBytes", sessionBytes.get());
      json.put("storageBytes", storedBytes.get());
      json.put("jobs", jobs.size());
      return json.toString();
    } catch (Exception e) {
      return "{\"ok\":false,\"error\":\"status_error\"}";
    }
  }

  /**
   * Expects /native-audio/<kind>/<SSSAAA>.mp3 and answers 404 to anything else. Any kind segment
   * other than "translation" is read as arabic.
   */
  WebResourceResponse serveAudio(WebResourceRequest request) {
    Uri uri = request.getUrl();
    List<String> segments = uri.getPathSegments();
    if (segments.size() < 3 || !"native-audio".equals(segments.get(0))) return empty404();
    String kind = "translation".equals(segments.get(1)) ? "translation" : "arabic";
    String fileName = segments.get(2);
    // The pattern guarantees the two three-digit substrings parse; "002255.mp3" yields surah 2 and
    // ayah 255.
    if (!fileName.matches("\\d{6}\\.mp3")) return empty404();
    int surah;
    int ayah;
    try {
      surah = Integer.parseInt(fileName.substring(0, 3));
      ayah = Integer.parseInt(fileName.substring(3, 6));
    } catch (Exception e) {
      return empty404();
    }

    // Without repair, the tree is searched only for names already in the manifest, and otherwise
    // the legacy file is used. A missing or undersized file is dropped from the manifest before
    // the 404.
    DocumentFile document = findPersistentAudio(kind, surah, ayah, false);
    File legacy = legacyFile(kind, surah, ayah);
    long length = document != null && document.exists() ? document.length() : (validFile(legacy) ? legacy.length() : 0L);
    if (length < MIN_AUDIO_BYTES) {
      unmarkManifest(kind, fileName);
      return empty404();
    }

    String range = header(request, "Range");
    long start = 0L;
    long end = length - 1L;
    boolean partial = false;
    // Example: length 5000 and "bytes=1000-9999" give end 4999, Content-Range "bytes
    // 1000-4999/5000" and Content-Length 4000. "bytes=1000-" runs to the last byte, and "bytes=-500"
    // is the last 500 bytes.
    if (range != null && range.startsWith("bytes=")) {
      try {
        String[] parts = range.substring(6).trim().split("-", 2);
        if (!parts[0].isEmpty()) start = Long.parseLong(parts[0]);
        if (parts.length > 1 && !parts[1].isEmpty()) end = Long.parseLong(parts[1]);
        // A suffix longer than the file clamps start to 0, so "bytes=-9000" on 5000 bytes serves
        // the whole file as a 206.
        if (parts[0].isEmpty() && parts.length > 1 && !parts[1].isEmpty()) { start = Math.max(0L, length - end); end = length - 1L; }
        if (start < 0L || start >= length) return range416(length);
        end = Math.min(end, length - 1L);
        if (end < start) return range416(length);
        partial = true;
      } catch (Exception e) {
        start = 0L;
        end = length - 1L;
      }
    }

    try {
      // The stream is handed to the WebResourceResponse, which is left to read and close it.
      InputStream raw = document != null && document.exists()
          ? resolver.openInputStream(document.getUri())
          : new FileInputStream(legacy);
      if (raw == null) return empty404();
      BufferedInputStream input = new BufferedInputStream(raw, 65536);
      // Skipping positions the stream at start, and the limiting wrapper stops after count bytes
      // so the body matches Content-Length.
      skipFully(input, start);
      long count = end - start + 1L;
      InputStream limited = new LimitedInputStream(input, count);
      Map<String, String> headers = new HashMap<>();
      headers.put("Accept-Ranges", "bytes");
      headers.put("Content-Length", String.valueOf(count));
      headers.put("Cache-Control", "no-store");
      if (partial) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
      return new WebResourceResponse(
          "audio/mpeg",
          null,
          partial ? 206 : 200,
          partial ? "Partial Content" : "OK",
          headers,
          limited);
    } catch (IOException e) {
      return empty404();
    }
  }

  /**
   * Unlike pauseFullDownload, this interrupts the workers with shutdownNow and clears running at
   * once instead of waiting for the last worker.
   */
  void shutdown() {
    pauseRequested = true;
    persistSharedManifest();
    ExecutorService current = executor;
    if (current != null) current.shutdownNow();
    executor = null;
    running = false;
  }

  /**
   * Called by workers after each stored file: records it, resets the failure streak and clears
   * lastError. The index is rewritten whenever the dirty count, which lookups can also raise,
   * reaches 12.
   */
  private void onStored(String kind, String fileName, long deltaBytes) {
    markManifest(kind, fileName);
    if (deltaBytes > 0L) {
      sessionBytes.addAndGet(deltaBytes);
      storedBytes.addAndGet(deltaBytes);
    }
    failureStreak.set(0);
    lastError = "";
    refreshInventory();
    if (manifestDirty.incrementAndGet() >= 12) {
      manifestDirty.set(0);
      persistSharedManifest();
    }
    notifyStatus();
  }

  /**
   * Copies manifest sizes into the reported counters. It shares the instance lock with the other
   * synchronized methods, so it cannot run during a manifest reload or write.
   */
  private synchronized void refreshInventory() {
    arabicDone.set(arabicManifest.size());
    translationDone.set(translationManifest.size());
    completed = hasPersistentStorage() && persistentDone() >= TOTAL_AUDIO;
  }

  private int persistentDone() { return arabicManifest.size() + translationManifest.size(); }

  /**
   * Counts only six-digit .mp3 names of at least the minimum size; a missing folder makes
   * listFiles return null and the count 0.
   */
  private int scanLegacyCount(File directory) {
    File[] files = directory.listFiles((dir, name) -> name != null && name.matches("\\d{6}\\.mp3"));
    if (files == null) return 0;
    int count = 0;
    for (File file : files) if (validFile(file)) count++;
    return count;
  }

  /**
   * The saved tree is used only if it is still readable and writable; any exception clears all
   * tree fields so hasPersistentStorage reports false.
   */
  private void restorePersistedTree() {
    String raw = prefs.getString(PREF_TREE_URI, "");
    if (raw == null || raw.isEmpty()) return;
    try {
      Uri uri = Uri.parse(raw);
      DocumentFile root = DocumentFile.fromTreeUri(context, uri);
      if (root != null && root.canRead() && root.canWrite()) {
        treeUri = uri;
        if (buildStorageTree(root)) loadSharedManifest();
      }
    } catch (Exception ignored) {
      treeUri = null;
      audioRoot = null;
      arabicRoot = null;
      translationRoot = null;
    }
  }

  /**
   * The selection may sit at any of three levels, compared without regard to case. Picking
   * "iT-Kuran" uses it directly, picking "iT-Apps" adds iT-Kuran, and any other folder gets
   * iT-Apps/iT-Kuran beneath it. Audio with "Arapski" and "Bosanski" is then created inside.
   */
  private boolean buildStorageTree(DocumentFile selected) {
    String selectedName = selected.getName() == null ? "" : selected.getName();
    DocumentFile kuran;
    if ("iT-Kuran".equalsIgnoreCase(selectedName)) kuran = selected;
    else if ("iT-Apps".equalsIgnoreCase(selectedName)) kuran = getOrCreateDir(selected, "iT-Kuran");
    else {
      DocumentFile apps = getOrCreateDir(selected, "iT-Apps");
      kuran = getOrCreateDir(apps, "iT-Kuran");
    }
    if (kuran == null) return false;
    audioRoot = getOrCreateDir(kuran, "Audio");
    if (audioRoot == null) return false;
    arabicRoot = getOrCreateDir(audioRoot, "Arapski");
    translationRoot = getOrCreateDir(audioRoot, "Bosanski");
    surahDirCache.clear();
    return arabicRoot != null && translationRoot != null;
  }

  /**
   * A null parent yields null, so a failure at any level travels down the chain and makes
   * buildStorageTree return false.
   */
  private DocumentFile getOrCreateDir(DocumentFile parent, String name) {
    if (parent == null) return null;
    DocumentFile existing = parent.findFile(name);
    if (existing != null && existing.isDirectory()) return existing;
    return parent.createDirectory(name);
  }

  /**
   * Directories are named by the zero-padded surah, for example 7 gives "007". A cached handle is
   * reused only while it still exists, and with create off a missing directory returns null.
   */
  private synchronized DocumentFile surahDir(String requestedKind, int surah, boolean create) {
    DocumentFile root = "translation".equals(requestedKind) ? translationRoot : arabicRoot;
    if (root == null) return null;
    String key = ("translation".equals(requestedKind) ? "t:" : "a:") + surah;
    DocumentFile cached = surahDirCache.get(key);
    if (cached != null && cached.exists()) return cached;
    String name = String.format(Locale.US, "%03d", surah);
    DocumentFile dir = root.findFile(name);
    if ((dir == null || !dir.isDirectory()) && create) dir = root.createDirectory(name);
    if (dir != null && dir.isDirectory()) surahDirCache.put(key, dir);
    return dir;
  }

  /**
   * With repair off, the manifest gates the disk lookup; with repair on, the disk is checked
   * regardless. Either way the disk result corrects the manifest, and each change raises
   * manifestDirty.
   */
  private DocumentFile findPersistentAudio(String requestedKind, int surah, int ayah, boolean repairManifest) {
    if (!hasPersistentStorage()) return null;
    String fileName = fileName(surah, ayah);
    Set<String> manifest = "translation".equals(requestedKind) ? translationManifest : arabicManifest;
    if (!repairManifest && !manifest.contains(fileName)) return null;
    DocumentFile dir = surahDir(requestedKind, surah, false);
    if (dir == null) return null;
    DocumentFile file = dir.findFile(fileName);
    if (file != null && file.isFile() && file.length() >= MIN_AUDIO_BYTES) {
      if (manifest.add(fileName)) manifestDirty.incrementAndGet();
      return file;
    }
    if (manifest.remove(fileName)) manifestDirty.incrementAndGet();
    return null;
  }

  /**
   * A manifest hit returns true without touching the disk; only misses are checked, and only when
   * repair is requested.
   */
  private boolean hasPersistentAudio(String requestedKind, int surah, int ayah, boolean repairManifest) {
    String fileName = fileName(surah, ayah);
    Set<String> manifest = "translation".equals(requestedKind) ? translationManifest : arabicManifest;
    if (manifest.contains(fileName)) return true;
    if (!repairManifest) return false;
    return findPersistentAudio(requestedKind, surah, ayah, true) != null;
  }

  /**
   * An existing file of sufficient size is accepted without being overwritten, and an undersized
   * one is deleted and rewritten. The copy is removed again if it ends up under the minimum, and
   * every exception reports false.
   */
  private boolean copyFileIntoPersistentStorage(File source, String requestedKind, int surah, int ayah) {
    if (!hasPersistentStorage() || !validFile(source)) return false;
    try {
      DocumentFile dir = surahDir(requestedKind, surah, true);
      if (dir == null) return false;
      String fileName = fileName(surah, ayah);
      DocumentFile existing = dir.findFile(fileName);
      if (existing != null && existing.isFile() && existing.length() >= MIN_AUDIO_BYTES) {
        markManifest(requestedKind, fileName);
        return true;
      }
      if (existing != null) existing.delete();

      DocumentFile output = dir.createFile("audio/mpeg", fileName);
      if (output == null) return false;
      try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(source), 65536);
           OutputStream destination = resolver.openOutputStream(output.getUri(), "w")) {
        if (destination == null) return false;
        byte[] buffer = new byte[65536];
        int bytes;
        while ((bytes = input.read(buffer)) != -1) destination.write(buffer, 0, bytes);
        destination.flush();
      }
      if (output.length() < MIN_AUDIO_BYTES) {
        output.delete();
        return false;
      }
      markManifest(requestedKind, fileName);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void markManifest(String requestedKind, String fileName) {
    ("translation".equals(requestedKind) ? translationManifest : arabicManifest).add(fileName);
  }

  /**
   * Unlike markManifest, which leaves the counters to its callers, this refreshes them at once so
   * status reflects the removal.
   */
  private void unmarkManifest(String requestedKind, String fileName) {
    ("translation".equals(requestedKind) ? translationManifest : arabicManifest).remove(fileName);
    refreshInventory();
  }

  /**
   * Replaces both manifests and storedBytes with the index contents and keeps only six-digit .mp3
   * names. Entries are trusted without checking the files, and a missing index leaves everything
   * empty with 0 bytes.
   */
  private synchronized void loadSharedManifest() {
    arabicManifest.clear();
    translationManifest.clear();
    storedBytes.set(0L);
    if (audioRoot == null) return;
    DocumentFile index = audioRoot.findFile(INDEX_FILE);
    if (index == null || !index.isFile()) return;
    try (InputStream input = resolver.openInputStream(index.getUri())) {
      if (input == null) return;
      JSONObject json = new JSONObject(readUtf8(input));
      JSONArray arabic = json.optJSONArray("arabic");
      JSONArray translation = json.optJSONArray("translation");
      if (arabic != null) {
        for (int i = 0; i < arabic.length(); i++) {
          String name = arabic.optString(i, "");
          if (name.matches("\\d{6}\\.mp3")) arabicManifest.add(name);
        }
      }
      if (translation != null) {
        for (int i = 0; i < translation.length(); i++) {
          String name = translation.optString(i, "");
          if (name.matches("\\d{6}\\.mp3")) translationManifest.add(name);
        }
      }
      storedBytes.set(Math.max(0L, json.optLong("bytes", 0L)));
    } catch (Exception ignored) {
      // A missing/corrupt index is not fatal: files are rediscovered when they are looked up.
    }
  }

  /**
   * Writes a snapshot of both manifests in no particular order. Mode "wt" truncates, so a shorter
   * list leaves no stale tail, and manifestDirty resets only after a successful write.
   */
  private synchronized void persistSharedManifest() {
    if (!hasPersistentStorage() || audioRoot == null) return;
    try {
      JSONObject json = new JSONObject();
      json.put("schema", 1);
      json.put("storage", storageLabel());
      json.put("bytes", storedBytes.get());
      json.put("arabic", new JSONArray(new ArrayList<>(new HashSet<>(arabicManifest))));
      json.put("translation", new JSONArray(new ArrayList<>(new HashSet<>(translationManifest))));
      DocumentFile index = audioRoot.findFile(INDEX_FILE);
      if (index == null) index = audioRoot.createFile("application/json", INDEX_FILE);
      if (index == null) return;
      try (OutputStream output = resolver.openOutputStream(index.getUri(), "wt")) {
        if (output == null) return;
        output.write(json.toString().getBytes(StandardCharsets.UTF_8));
        output.flush();
      }
      manifestDirty.set(0);
    } catch (Exception ignored) {
      // The audio files themselves remain valid.
    }
  }

  /**
   * Creating the folder is a side effect of every lookup, including those made only to test
   * whether a legacy file exists.
   */
  private File legacyRoot() {
    File root = new File(context.getFilesDir(), "offline-audio");
    if (!root.isDirectory()) root.mkdirs();
    return root;
  }

  private File legacyFile(String requestedKind, int surah, int ayah) {
    String folder = "translation".equals(requestedKind) ? "translation" : "arabic";
    File directory = new File(legacyRoot(), folder);
    if (!directory.isDirectory()) directory.mkdirs();
    return new File(directory, fileName(surah, ayah));
  }

  /**
   * The same cache path is reused for each kind, surah and ayah, so a later attempt overwrites or
   * resumes from the same file.
   */
  private File tempFile(String requestedKind, int surah, int ayah) {
    String folder = "translation".equals(requestedKind) ? "translation" : "arabic";
    File directory = new File(new File(context.getCacheDir(), "itq-audio-temp"), folder);
    if (!directory.isDirectory()) directory.mkdirs();
    return new File(directory, fileName(surah, ayah));
  }

  /**
   * For example, base "audio/arapski/Alafasy_128kbps" and "001001.mp3" give
   * "audio/arapski/Alafasy_128kbps/001001.mp3".
   */
  private String remotePath(String requestedKind, String fileName) {
    String base = "translation".equals(requestedKind) ? bosnianBase : arabicBase;
    return trimSlashes(base) + "/" + fileName;
  }

  /**
   * Reads the listener once so a concurrent setListener cannot null it between the check and the
   * call.
   */
  private void notifyStatus() {
    Listener target = listener;
    if (target != null) target.onNativeAudioStatus(statusJson());
  }

  /**
   * Expects sources.audio with optional base paths and a surahs array of surah, ayahs and optional
   * files. Any parse error yields no jobs and the default bases, which startFullDownload reports
   * as media_index_unavailable.
   */
  private IndexData readBundledIndex() {
    try (InputStream input = context.getAssets().open("web/data/media-index.json")) {
      JSONObject root = new JSONObject(readUtf8(input));
      JSONObject sources = root.getJSONObject("sources");
      JSONObject audio = sources.getJSONObject("audio");
      String arabic = audio.optString("arabicBase", "audio/arapski/Alafasy_128kbps");
      String bos = audio.optString("bosnianBase", "audio/bosanski/besim-korkut");
      ArrayList<AudioJob> result = new ArrayList<>(TOTAL_AUDIO);
      JSONArray surahs = root.getJSONArray("surahs");
      for (int i = 0; i < surahs.length(); i++) {
        JSONObject item = surahs.getJSONObject(i);
        int surah = item.getInt("surah");
        int count = item.getInt("ayahs");
        JSONArray files = item.optJSONArray("files");
        for (int ayah = 1; ayah <= count; ayah++) {
          // Names from "files" shape only the remote path; the local copy is always stored under
          // the generated name, and ayahs past the end of a short list use the generated name too.
          String fileName = files != null && files.length() >= ayah ? files.getString(ayah - 1) : fileName(surah, ayah);
          result.add(new AudioJob("arabic", surah, ayah, fileName, trimSlashes(arabic) + "/" + fileName));
          result.add(new AudioJob("translation", surah, ayah, fileName, trimSlashes(bos) + "/" + fileName));
        }
      }
      return new IndexData(Collections.unmodifiableList(result), arabic, bos);
    } catch (Exception e) {
      return new IndexData(Collections.emptyList(), "audio/arapski/Alafasy_128kbps", "audio/bosanski/besim-korkut");
    }
  }

  private static boolean validFile(File file) {
    return file != null && file.isFile() && file.length() >= MIN_AUDIO_BYTES;
  }

  /**
   * Three-digit zero padding, so (1, 7) gives "001007.mp3"; values above 999 produce longer names
   * that the six-digit checks reject.
   */
  private static String fileName(int surah, int ayah) {
    return String.format(Locale.US, "%03d%03d.mp3", surah, ayah);
  }

  /**
   * Takes ownership of the stream and closes it after reading everything.
   */
  private static String readUtf8(InputStream input) throws IOException {
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32768];
      int read;
      while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Null becomes an empty string, and all leading and trailing slashes go, so "/a/b//" becomes
   * "a/b".
   */
  private static String trimSlashes(String value) {
    String result = value == null ? "" : value.trim();
    while (result.startsWith("/")) result = result.substring(1);
    while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
    return result;
  }

  /**
   * Header names are matched without regard to case, since the map's key casing is not fixed.
   */
  private static String header(WebResourceRequest request, String wanted) {
    for (Map.Entry<String, String> item : request.getRequestHeaders().entrySet()) {
      if (wanted.equalsIgnoreCase(item.getKey())) return item.getValue();
    }
    return null;
  }

  /**
   * skip may return 0 before the end of the stream, so one byte is read to tell a stall from EOF.
   * A file shorter than the offset throws, which serveAudio turns into a 404.
   */
  private static void skipFully(InputStream input, long amount) throws IOException {
    long remaining = amount;
    while (remaining > 0) {
      long skipped = input.skip(remaining);
      if (skipped > 0) {
        remaining -= skipped;
      } else if (input.read() == -1) {
        throw new IOException("Unexpected EOF");
      } else {
        remaining--;
      }
    }
  }

  private static WebResourceResponse empty404() {
    // An empty body with no-store keeps the WebView from caching the miss.
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
  }

  private static WebResourceResponse range416(long length) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Range", "bytes */" + length);
    headers.put("Cache-Control", "no-store");
    return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
  }

  private static final class AudioJob {
    final String kind;
    final int surah;
    final int ayah;
    final String fileName;
    final String remotePath;

    AudioJob(String kind, int surah, int ayah, String fileName, String remotePath) {
      this.kind = kind;
      this.surah = surah;
      this.ayah = ayah;
      this.fileName = fileName;
      this.remotePath = remotePath;
    }
  }

  private static final class IndexData {
    final List<AudioJob> jobs;
    final String arabicBase;
    final String bosnianBase;

    IndexData(List<AudioJob> jobs, String arabicBase, String bosnianBase) {
      this.jobs = jobs;
      this.arabicBase = arabicBase;
      this.bosnianBase = bosnianBase;
    }
  }

  /**
   * Caps how many bytes callers can read so the response body stops at the requested range end.
   * FilterInputStream routes read(byte[]) through the overridden three-argument read.
   */
  private static final class LimitedInputStream extends FilterInputStream {
    private long remaining;

    LimitedInputStream(InputStream input, long remaining) {
      super(input);
      this.remaining = remaining;
    }

    @Override
    public int read() throws IOException {
      if (remaining <= 0) return -1;
      int value = super.read();
      if (value >= 0) remaining--;
      return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (remaining <= 0) return -1;
      // The request is never larger than length, so the cast back to int cannot overflow.
      int requested = (int) Math.min(length, remaining);
      int read = super.read(buffer, offset, requested);
      if (read > 0) remaining -= read;
      return read;
    }
  }
}
