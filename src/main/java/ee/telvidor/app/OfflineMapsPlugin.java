/*
 * Bridges a web front end to native offline map pack handling: it lists storage volumes where
 * packs can live, maintains the pack registry, downloads and deletes pack files, and shares GPX
 * exports. Storage targets are rediscovered on every call from the app's external files
 * directories, and building them creates the offline-maps folder as a side effect. Request fields
 * are checked by require* helpers that throw RejectNow, which callers turn into coded rejections.
 * After any registry or file change, OfflineTileResolver is told to drop the affected registry or
 * path state. Downloads run on their own thread and report progress as plugin events.
 */
package ee.telvidor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "OfflineMaps")
public class OfflineMapsPlugin extends Plugin {
  /**
   * Log tag, used only when a checksum mismatch is logged.
   */
  private static final String TAG = "MOTA_OFFLINE_MAPS";
  /**
   * Event name that emitDownloadProgress sends on, from the download thread.
   */
  private static final String DOWNLOAD_PROGRESS_EVENT = "offlinePackDownloadProgress";

  /**
   * Folder created under each target's app files directory to hold pack files.
   */
  private static final String OFFLINE_MAPS_DIR_NAME = "offline-maps";

  @PluginMethod
  public void listOfflineStorageTargets(PluginCall call) {
    // Discovery runs afresh here, so volumes that were mounted or removed since the last call are
    // reflected.
    JSArray targets = buildStorageTargets();

    JSObject out = new JSObject();
    out.put("targets", targets);
    call.resolve(out);
  }

  @PluginMethod
  public void getOfflinePackRegistry(PluginCall call) {
    JSObject out = new JSObject();
    out.put("packs", OfflinePackRegistryStore.readRegistry(getContext()));
    call.resolve(out);
  }

  @PluginMethod
  public void upsertOfflinePackRegistryEntry(PluginCall call) {
    try {
      String packId = requireTrimmed(call, "packId");
      String fileName = requireSafeFileName(call.getString("fileName", ""));
      String storageTargetId = call.getString("storageTargetId", "");
      // Only an existing, writable primary or secondary target passes; the entry's absolute path
      // is built from that target's folder and fileName, whether or not the file is there yet.
      StorageTarget target = requireWritableTarget(call, storageTargetId);

      // installed defaults to true when the key is absent; when it is present, anything but an
      // explicit true becomes false. sizeBytes and installedAt are passed only when their keys
      // exist, so absent keys leave the fields out of the entry.
      JSObject entry =
        buildRegistryEntry(
          packId,
          fileName,
          target,
          call.getData().has("installed") ? Boolean.TRUE.equals(call.getBoolean("installed", true)) : true,
          call.getData().has("sizeBytes") ? call.getDouble("sizeBytes") : null,
          call.getString("sha256", ""),
          call.getData().has("installedAt") ? call.getDouble("installedAt") : null
        );

      JSObject stored = OfflinePackRegistryStore.upsertRegistryEntry(getContext(), entry);
      // Invalidated after the store write so the resolver sees the new entry.
      OfflineTileResolver.invalidateRegistry("manual_upsert");

      JSObject out = new JSObject();
      out.put("ok", true);
      out.put("entry", stored);
      call.resolve(out);
    } catch (Exception error) {
      call.reject("Could not upsert offline pack registry entry", error);
    }
  }

  @PluginMethod
  public void removeOfflinePackRegistryEntry(PluginCall call) {
    String packId = call.getString("packId", "").trim();
    if (packId.isEmpty()) {
      call.reject("Missing packId");
      return;
    }

    // Read before removal so the file path is still known for invalidation; the pack file itself
    // stays on disk.
    JSObject existing = OfflinePackRegistryStore.findRegistryEntry(getContext(), packId);
    boolean removed = OfflinePackRegistryStore.removeRegistryEntry(getContext(), packId);
    // Path invalidation runs whenever an entry was found, even if the removal reported false.
    if (existing != null) {
      String absoluteFilePath = normalizeText(existing.getString("absoluteFilePath", ""));
      OfflineTileResolver.invalidatePackPath(absoluteFilePath, "manual_remove_registry_entry");
    }
    if (removed) {
      OfflineTileResolver.invalidateRegistry("manual_remove_registry_entry");
    }

    JSObject out = new JSObject();
    out.put("ok", true);
    out.put("removed", removed);
    out.put("packId", packId);
    call.resolve(out);
  }

  @PluginMethod
  public void exportGpxFile(PluginCall call) {
    final String fileName;
    final String content;
    try {
      // Validation errors are caught apart from I/O errors so they keep their own reject code.
      fileName = requireExportFileName(call.getString("fileName", ""));
      content = requireTrimmed(call, "content");
    } catch (RejectNow error) {
      reject(call, error.code, error.getMessage(), null);
      return;
    }

    try {
      // Exports go to an "exports" folder in the app cache; FileProvider.getUriForFile throws if
      // that path is not covered by the provider, which ends up as export_failed.
      File exportDir = new File(getContext().getCacheDir(), "exports");
      if (!exportDir.exists() && !exportDir.mkdirs()) {
        reject(call, "export_failed", "Could not prepare GPX export", null);
        return;
      }

      File exportFile = new File(exportDir, fileName);
      // Opened without append, so exporting the same name again overwrites the earlier file.
      try (FileOutputStream output = new FileOutputStream(exportFile, false)) {
        output.write(content.getBytes(StandardCharsets.UTF_8));
        output.flush();
      }

      Uri exportUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        exportFile
      );

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("application/gpx+xml");
      shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
      // Lets the receiving app read the content URI without storage permissions.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      Intent chooser = Intent.createChooser(shareIntent, "Export GPX");
      // Needed because the plugin context is not necessarily an Activity, and starting an activity
      // from such a context requires a new task.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(chooser);

      JSObject out = new JSObject();
      out.put("ok", true);
      out.put("fileName", fileName);
      call.resolve(out);
    } catch (ActivityNotFoundException error) {
      reject(call, "export_unavailable", "No app available to export GPX", error);
    } catch (Exception error) {
      reject(call, "export_failed", "Could not export GPX", error);
    }
  }

  @PluginMethod
  public void downloadOfflinePack(PluginCall call) {
    final String packId;
    final String fileName;
    final StorageTarget target;
    final String downloadUrl;
    final Double sizeBytes;
    final String sha256;

    // Every input is checked on the calling thread, so bad requests reject at once and no thread
    // is started.
    try {
      packId = requireTrimmed(call, "packId");
      fileName = requireSafeFileName(call.getString("fileName", ""));
      target = requireWritableTarget(call, call.getString("storageTargetId", ""));
      downloadUrl = requireTrimmed(call, "downloadUrl");
      sizeBytes = call.getData().has("sizeBytes") ? call.getDouble("sizeBytes") : null;
      sha256 = normalizeText(call.getString("sha256", ""));
    } catch (RejectNow error) {
      reject(call, error.code, error.getMessage(), null);
      return;
    }

    // Both files sit in the target's offline-maps folder; the downloader receives the temp and
    // final paths.
    File finalFile = new File(target.offlineMapsDir, fileName);
    File tempFile = new File(target.offlineMapsDir, fileName + ".tmp");
    // The call is resolved or rejected later from this thread; the method itself returns
    // immediately.
    new Thread(() -> {
      try {
        OfflinePackDownloader downloader = new OfflinePackDownloader();
        // Unknown size is passed as -1; each progress callback is forwarded as an event tagged
        // with packId.
        OfflinePackDownloader.Result downloaded = downloader.download(
          downloadUrl,
          tempFile,
          finalFile,
          sizeBytes == null ? -1L : sizeBytes.longValue(),
          sha256,
          (bytesDownloaded, totalBytes) -> emitDownloadProgress(packId, bytesDownloaded, totalBytes)
        );

        // The caller's sizeBytes wins over the counted bytes; the hash the downloader computed
        // wins over the expected one; installedAt is the current time in milliseconds.
        JSObject entry = buildRegistryEntry(
          packId,
          fileName,
          target,
          true,
          sizeBytes != null ? sizeBytes : Double.valueOf(downloaded.bytesDownloaded),
          !normalizeText(downloaded.actualSha256).isEmpty() ? downloaded.actualSha256 : sha256,
          Double.valueOf(System.currentTimeMillis())
        );
        JSObject stored = OfflinePackRegistryStore.upsertRegistryEntry(getContext(), entry);
        OfflineTileResolver.invalidateRegistry("download_install_complete");

        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("packId", packId);
        out.put("storageTargetId", target.id);
        out.put("absoluteFilePath", finalFile.getAbsolutePath());
        out.put("bytesDownloaded", downloaded.bytesDownloaded);
        if (!normalizeText(downloaded.actualSha256).isEmpty()) {
          out.put("sha256", downloaded.actualSha256);
        }
        out.put("entry", stored);
        call.resolve(out);
      } catch (OfflinePackDownloader.DownloadException error) {
        // A checksum mismatch rejects with a data object holding the expected and actual hashes,
        // each only when non-blank.
        if ("checksum_mismatch".equals(error.code)) {
          Log.w(TAG, "Checksum mismatch for packId=" + packId
            + " expected=" + error.expectedSha256
            + " actual=" + error.actualSha256);

          JSObject data = new JSObject();
          data.put("ok", false);
          data.put("error", "checksum_mismatch");
          if (!normalizeText(error.expectedSha256).isEmpty()) {
            data.put("expected", error.expectedSha256);
          }
          if (!normalizeText(error.actualSha256).isEmpty()) {
            data.put("actual", error.actualSha256);
          }
          call.reject("Offline pack checksum mismatch", "checksum_mismatch", data);
          return;
        }

        // Any other downloader failure keeps the downloader's own code and message.
        reject(call, error.code, error.getMessage(), error);
      } catch (Exception error) {
        // Errors outside the downloader, such as registry writes, are reported as
        // download_io_error.
        reject(call, "download_io_error", "Could not install offline pack", error);
      }
    }, "mota-offline-pack-download").start();
  }

  @PluginMethod
  public void deleteOfflinePack(PluginCall call) {
    // A null, empty or whitespace packId rejects with invalid_pack_id.
    String packId = call.getString("packId", "").trim();
    if (packId.isEmpty()) {
      reject(call, "invalid_pack_id", "Missing packId", null);
      return;
    }

    try {
      JSObject existing = OfflinePackRegistryStore.findRegistryEntry(getContext(), packId);

      boolean fileDeleted = false;
      boolean fileMissing = false;
      String absoluteFilePath = "";

      // A file is touched only when a registry entry with a non-blank path exists; an existing
      // file that fails to delete leaves fileDeleted false.
      if (existing != null) {
        absoluteFilePath = normalizeText(existing.getString("absoluteFilePath", ""));
        if (!absoluteFilePath.isEmpty()) {
          File file = new File(absoluteFilePath);
          if (file.exists()) {
            fileDeleted = file.delete();
          } else {
            fileMissing = true;
          }
        }
      }

      // The entry is removed whatever happened to the file.
      boolean removed = OfflinePackRegistryStore.removeRegistryEntry(getContext(), packId);

      // notFound is true only when no entry was found and nothing was removed.
      boolean notFound = existing == null && !removed;
      if (!absoluteFilePath.isEmpty()) {
        OfflineTileResolver.invalidatePackPath(absoluteFilePath, "delete_pack");
      }
      // The registry is invalidated when an entry was removed or a path was known, covering an
      // entry whose removal reported false.
      if (removed || !absoluteFilePath.isEmpty()) {
        OfflineTileResolver.invalidateRegistry("delete_pack");
      }
      
      JSObject out = new JSObject();
      out.put("ok", true);
      out.put("packId", packId);
      out.put("removed", removed);
      out.put("fileDeleted", fileDeleted);
      out.put("fileMissing", fileMissing);
      out.put("notFound", notFound);
      call.resolve(out);
    } catch (Exception error) {
      reject(call, "delete_failed", "Could not delete offline pack", error);
    }
  }

  private JSArray buildStorageTargets() {
    JSArray targets = new JSArray();
    for (StorageTarget target : discoverStorageTargets()) {
      targets.put(target.toJSObject());
    }
    return targets;
  }

  /**
   * Runs full discovery on each lookup; returns null for an id with no volume, such as secondary
   * on a device without a second volume.
   */
  private StorageTarget findTargetById(String targetId) {
    for (StorageTarget target : discoverStorageTargets()) {
      if (target.id.equals(targetId)) return target;
    }
    return null;
  }

  /**
   * Checks run in order: the id must be primary or secondary, then the target must exist and be
   * available, then writable with a folder; each failure gets a distinct code.
   */
  private StorageTarget requireWritableTarget(PluginCall call, String targetIdInput) throws RejectNow {
    String targetId = normalizeText(targetIdInput);
    if (!"primary".equals(targetId) && !"secondary".equals(targetId)) {
      throw new RejectNow("storage_target_unavailable", "Unsupported storage target");
    }

    StorageTarget target = findTargetById(targetId);
    if (target == null || !target.available) {
      throw new RejectNow("storage_target_unavailable", "Storage target is not available");
    }
    if (!target.writable || target.offlineMapsDir == null) {
      throw new RejectNow("storage_target_not_writable", "Storage target is not writable");
    }
    return target;
  }

  /**
   * Null, empty and whitespace-only values all reject as "Missing <key>"; the returned value is
   * trimmed.
   */
  private String requireTrimmed(PluginCall call, String key) throws RejectNow {
    String value = normalizeText(call.getString(key, ""));
    if (value.isEmpty()) {
      throw new RejectNow("invalid_request", "Missing " + key);
    }
    return value;
  }

  /**
   * Rejecting either slash and any ".." keeps the name inside the target folder; a name like
   * "a..b" is rejected too.
   */
  private String requireSafeFileName(String value) throws RejectNow {
    String fileName = normalizeText(value);
    if (fileName.isEmpty()) {
      throw new RejectNow("invalid_request", "Missing fileName");
    }
    if (fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
      throw new RejectNow("invalid_request", "Invalid fileName");
    }
    return fileName;
  }

  /**
   * "track" becomes "track.gpx", while "Run.GPX" is kept as is because the suffix test ignores
   * case.
   */
  private String requireExportFileName(String value) throws RejectNow {
    String fileName = requireSafeFileName(value);
    if (!fileName.toLowerCase().endsWith(".gpx")) {
      fileName += ".gpx";
    }
    return fileName;
  }

  /**
   * sizeBytes and installedAt are stored truncated to long, and blank or null optional values are
   * left out instead of stored as null.
   */
  private JSObject buildRegistryEntry(
    String packId,
    String fileName,
    StorageTarget target,
    boolean installed,
    Double sizeBytes,
    String sha256,
    Double installedAt
  ) {
    JSObject entry = new JSObject();
    entry.put("packId", packId);
    entry.put("fileName", fileName);
    entry.put("storageTargetId", target.id);
    entry.put("absoluteFilePath", new File(target.offlineMapsDir, fileName).getAbsolutePath());
    entry.put("installed", installed);
    if (sizeBytes != null) {
      entry.put("sizeBytes", sizeBytes.longValue());
    }

    String normalizedSha256 = normalizeText(sha256);
    if (!normalizedSha256.isEmpty()) {
      entry.put("sha256", normalizedSha256);
    }

    if (installedAt != null) {
      entry.put("installedAt", installedAt.longValue());
    }

    return entry;
  }

  /**
   * With 250 of 1000 bytes the percent is round(25.0) = 25; the clamp caps overshoot at 100. If
   * the total is unknown (0 or -1), sizeBytes is sent as null and no percent is sent.
   */
  private void emitDownloadProgress(String packId, long bytesDownloaded, long expectedBytes) {
    JSObject event = new JSObject();
    event.put("packId", packId);
    event.put("bytesDownloaded", bytesDownloaded);
    event.put("sizeBytes", expectedBytes > 0 ? Long.valueOf(expectedBytes) : null);
    if (expectedBytes > 0) {
      long progressPercent = Math.max(
        0,
        Math.min(100, Math.round((bytesDownloaded * 100.0d) / expectedBytes))
      );
      event.put("progressPercent", progressPercent);
    }
    // Passing true asks Capacitor to keep the event for listeners that have not registered yet.
    notifyListeners(DOWNLOAD_PROGRESS_EVENT, event, true);
  }

  /**
   * The exception is attached only when one is given, so validation rejections carry just a code
   * and message.
   */
  private void reject(PluginCall call, String code, String message, Exception error) {
    if (error != null) {
      call.reject(message, code, error);
      return;
    }
    call.reject(message, code);
  }

  private String normalizeText(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Index 0 of getExternalFilesDirs is the primary volume; when it is missing or null, the
   * internal files directory takes its place.
   */
  private StorageTarget[] discoverStorageTargets() {
    File[] externalDirs = ContextCompat.getExternalFilesDirs(getContext(), null);

    File primaryDir = null;
    if (externalDirs != null && externalDirs.length > 0 && externalDirs[0] != null) {
      primaryDir = externalDirs[0];
    }
    if (primaryDir == null) {
      primaryDir = getContext().getFilesDir();
    }

    StorageTarget primary = new StorageTarget(
      "primary",
      "Device storage",
      "device",
      primaryDir,
      false
    );

    StorageTarget secondary = null;
    if (externalDirs != null) {
      // Only the first non-null entry after index 0 that differs from primary becomes the
      // secondary target; later volumes are ignored.
      for (int i = 1; i < externalDirs.length; i += 1) {
        File dir = externalDirs[i];
        if (dir == null) continue;
        // Skips an entry with the same path as primary, which also covers the internal-directory
        // fallback.
        if (primaryDir != null && dir.getAbsolutePath().equals(primaryDir.getAbsolutePath())) continue;

        boolean removable = false;
        try {
          // If the removable check throws, the target is reported as not removable.
          removable = Environment.isExternalStorageRemovable(dir);
        } catch (Exception ignored) {}

        secondary = new StorageTarget(
          "secondary",
          "SD card",
          "sdcard",
          dir,
          removable
        );
        break;
      }
    }

    if (secondary != null) {
      return new StorageTarget[] { primary, secondary };
    }

    return new StorageTarget[] { primary };
  }

  /**
   * Constructing one touches the filesystem: it may create the offline-maps folder and probes
   * write access.
   */
  private static final class StorageTarget {
    final String id;
    final String label;
    final String kind;
    final File appFilesDir;
    final File offlineMapsDir;
    final boolean removable;
    final boolean available;
    final boolean writable;

    StorageTarget(String id, String label, String kind, File appFilesDir, boolean removable) {
      this.id = id;
      this.label = label;
      this.kind = kind;
      this.appFilesDir = appFilesDir;
      // A null app files directory leaves the folder null, so available and writable both end up
      // false.
      this.offlineMapsDir = appFilesDir != null ? new File(appFilesDir, OFFLINE_MAPS_DIR_NAME) : null;
      this.removable = removable;
      this.available = appFilesDir != null;

      boolean isWritable = false;
      if (this.available && this.offlineMapsDir != null) {
        if (this.offlineMapsDir.exists()) {
          isWritable = this.offlineMapsDir.isDirectory() && this.offlineMapsDir.canWrite();
        } else {
          // && binds tighter than ||, so if mkdirs returns false the folder still counts as
          // writable when it exists and can be written, as when it already existed.
          isWritable = this.offlineMapsDir.mkdirs() || this.offlineMapsDir.exists() && this.offlineMapsDir.canWrite();
        }
      }

      this.writable = isWritable;
    }

    JSObject toJSObject() {
      JSObject target = new JSObject();
      target.put("id", id);
      target.put("label", label);
      target.put("kind", kind);
      target.put("available", available);
      target.put("writable", writable);
      target.put("removable", removable);
      // Paths are sent only when known, so the front end cannot receive a null path string.
      if (appFilesDir != null) {
        target.put("appFilesPath", appFilesDir.getAbsolutePath());
      }
      if (offlineMapsDir != null) {
        target.put("offlineMapsPath", offlineMapsDir.getAbsolutePath());
      }
      return target;
    }
  }

  /**
   * Checked exception carrying a reject code; it is thrown by the require* helpers and turned into
   * call.reject by their callers.
   */
  private static final class RejectNow extends Exception {
    final String code;

    RejectNow(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
