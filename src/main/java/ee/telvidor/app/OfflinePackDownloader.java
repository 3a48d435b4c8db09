/*
 * Downloads a file over HTTP into a partial temp file, resuming from bytes already on disk with a
 * Range request when the server allows it, then checks the size and an optional SHA-256 before
 * moving the file over its destination. download drives the whole flow: it prepares the
 * directories, calls streamToTempFile, checks the result, and hands off to swapIntoPlace.
 * streamToTempFile first asks inspectTempFile whether to discard, resume or reuse the temp file.
 * swapIntoPlace moves any existing destination to a ".bak" file so that file can be put back if
 * the final rename fails. Failures surface as DownloadException with a string code, and progress
 * goes to an optional listener.
 */
package ee.telvidor.app;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Instances keep no per-download fields, so all state for a call lives in locals and in the
 * partial file on disk.
 */
final class OfflinePackDownloader {
    private static final String TAG = "MOTA_OFFLINE_MAPS";

    /**
     * Called on the downloading thread. expectedSizeBytes may be 0 or -1 when neither the caller
     * nor the response headers give a size.
     */
    interface ProgressListener {
        void onProgress(long downloadedBytes, long expectedSizeBytes);
    }

    /**
     * code is a short machine-readable reason such as "size_mismatch". The two checksum fields are
     * empty strings unless the four-argument constructor is used, and null inputs are stored as
     * "".
     */
    static final class DownloadException extends Exception {
        final String code;
        final String expectedSha256;
        final String actualSha256;

        DownloadException(String code, String message) {
            super(message);
            this.code = code;
            this.expectedSha256 = "";
            this.actualSha256 = "";
        }

        DownloadException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.expectedSha256 = "";
            this.actualSha256 = "";
        }

        DownloadException(String code, String message, String expectedSha256, String actualSha256) {
            super(message);
            this.code = code;
            this.expectedSha256 = expectedSha256 == null ? "" : expectedSha256;
            this.actualSha256 = actualSha256 == null ? "" : actualSha256;
        }
    }

    /**
     * actualSha256 is "" when the caller gave no expected checksum, because hashing is skipped
     * entirely in that case.
     */
    static final class Result {
        final long bytesDownloaded;
        final String actualSha256;

        Result(long bytesDownloaded, String actualSha256) {
            this.bytesDownloaded = bytesDownloaded;
            this.actualSha256 = actualSha256;
        }
    }

    /**
     * expectedSizeBytes is the size download checks the temp file against; a value of 0 or less
     * means unknown, and then the size check is skipped.
     */
    private static final class DownloadStreamResult {
        final long bytesDownloaded;
        final long expectedSizeBytes;

        DownloadStreamResult(long bytesDownloaded, long expectedSizeBytes) {
            this.bytesDownloaded = bytesDownloaded;
            this.expectedSizeBytes = expectedSizeBytes;
        }
    }

    /**
     * remainingBytes holds the number of bytes already in the temp file that will be kept, or 0
     * when the file was discarded. completedTempReady means the temp file is already full size and
     * a checksum will vet it, so no request is made.
     */
    private static final class TempInspection {
        final long remainingBytes;
        final boolean completedTempReady;

        TempInspection(long remainingBytes, boolean completedTempReady) {
            this.remainingBytes = remainingBytes;
            this.completedTempReady = completedTempReady;
        }
    }

    /**
     * Pass expectedSizeBytes of 0 or less when the size is unknown, and a null or blank
     * expectedSha256 to skip hashing. Any failure is thrown as a DownloadException, and whether
     * the partial file survives depends on its code.
     */
    Result download(String url, File partialFile, File destinationFile, long expectedSizeBytes, String expectedSha256, ProgressListener listener) throws DownloadException {
        File destinationDir = destinationFile.getParentFile();
        // The backup sits beside the destination, so a destination named "pack.bin" gets
        // "pack.bin.bak".
        File backupFile = new File(destinationDir, destinationFile.getName() + ".bak");

        try {
            ensureParentDir(partialFile);
            ensureParentDir(destinationFile);
            // A stale backup left by an earlier run is removed first, so swapIntoPlace starts
            // without one.
            cleanupFile(backupFile);

            DownloadStreamResult streamResult = streamToTempFile(url, partialFile, expectedSizeBytes, expectedSha256, listener);
            long bytesDownloaded = streamResult.bytesDownloaded;
            // Compares the file's real length rather than the counted bytes, which also covers
            // bytes kept from an earlier attempt. With an expected size of 1000 and a stream that
            // ended at 900, this throws size_mismatch, and the partial file is then deleted
            // because that code is not preserved.
            if (streamResult.expectedSizeBytes > 0) {
                long actualSize = partialFile.exists() ? partialFile.length() : -1L;
                Log.i(TAG, "offline-pack size_check expectedSizeBytes=" + streamResult.expectedSizeBytes
                    + " actualTempSize=" + actualSize + " file=" + partialFile.getAbsolutePath());
                if (actualSize != streamResult.expectedSizeBytes) {
                    Log.w(TAG, "offline-pack size_mismatch expectedSizeBytes=" + streamResult.expectedSizeBytes
                        + " actualTempSize=" + actualSize + " file=" + partialFile.getAbsolutePath());
                    throw new DownloadException("size_mismatch", "Offline pack size mismatch after download");
                }
                Log.i(TAG, "offline-pack size_match file=" + partialFile.getName());
            }

            // The comparison ignores case because computeSha256 produces lowercase hex while the
            // caller's value may be uppercase.
            String normalizedExpectedSha256 = normalizeText(expectedSha256);
            String actualSha256 = "";
            if (!normalizedExpectedSha256.isEmpty()) {
                Log.i(TAG, "offline-pack checksum_start file=" + partialFile.getAbsolutePath());
                actualSha256 = computeSha256(partialFile);
                Log.i(TAG, "offline-pack checksum_computed actualSha256=" + actualSha256 + " file=" + partialFile.getAbsolutePath());
                if (!actualSha256.equalsIgnoreCase(normalizedExpectedSha256)) {
                    Log.w(TAG, "offline-pack checksum_mismatch expectedSha256=" + normalizedExpectedSha256 + " actualSha256=" + actualSha256 + " file=" + partialFile.getAbsolutePath());
                    throw new DownloadException("checksum_mismatch", "Offline pack checksum mismatch", normalizedExpectedSha256, actualSha256);
                }
                Log.i(TAG, "offline-pack checksum_match packFile=" + partialFile.getName());
            }

            // Once the new file is in place, the old copy moved aside by swapIntoPlace is no
            // longer needed.
            swapIntoPlace(partialFile, destinationFile, backupFile);
            cleanupFile(backupFile);
            return new Result(bytesDownloaded, actualSha256);
        } catch (DownloadException ex) {
            // I/O failures keep the partial file so a later attempt can resume it
            if (!shouldPreserveTempOnFailure(ex.code)) {
                cleanupFile(partialFile);
            }
            // Any leftover .bak is removed, and the same exception is then rethrown unchanged to
            // the caller.
            cleanupFile(backupFile);
            throw ex;
        }
    }

    /**
     * Each pass of the loop makes one HTTP request. A continue drops back to a fresh request,
     * usually from byte zero, and the loop is skipped entirely when the temp file is already
     * complete. The loop ends either with a return after a full stream or with a thrown
     * DownloadException.
     */
    private DownloadStreamResult streamToTempFile(String url, File partialFile, long expectedSizeBytes, String expectedSha256, ProgressListener listener) throws DownloadException {
        long existingBytes = partialFile.exists() ? partialFile.length() : 0L;
        TempInspection tempInspection = inspectTempFile(partialFile, existingBytes, expectedSizeBytes, expectedSha256);
        long bytesDownloaded = tempInspection.remainingBytes;
        boolean allowCompletedTempValidation = tempInspection.completedTempReady;
        boolean resumeAttempt = bytesDownloaded > 0L;
        // Allows a single restart after a Content-Range conflict. A second conflict throws
        // resume_content_range_mismatch instead of looping forever.
        boolean restartedAfterConflict = false;
        while (!allowCompletedTempValidation) {
            HttpURLConnection connection = null;
            InputStream connectionInputStream = null;
            BufferedInputStream inputStream = null;
            BufferedOutputStream outputStream = null;
            // When not resuming this is 0, so openConnection sends no Range header and the server
            // returns the whole file.
            long requestedStart = resumeAttempt ? bytesDownloaded : 0L;
            try {
                connection = openConnection(url, requestedStart);
                int responseCode = connection.getResponseCode();
                // While resuming, only 206 and 200 are accepted. Any other status throws
                // download_http_error, and download then deletes the partial file because that
                // code is not preserved.
                if (resumeAttempt) {
                    Log.i(TAG, "offline-pack resume_detected tmpBytes=" + bytesDownloaded + " rangeStart=" + bytesDownloaded);
                    if (responseCode == 206) {
                        Log.i(TAG, "offline-pack resume_response status=206");
                        String contentRange = normalizeText(connection.getHeaderField("Content-Range"));
                        // The returned range must start at the stored length, so with 5000 bytes
                        // on disk the header must begin with "bytes 5000-". Otherwise the appended
                        // data would land at the wrong offset, so the temp file is dropped and the
                        // file requested again from zero.
                        if (!contentRange.startsWith("bytes " + bytesDownloaded + "-")) {
                            Log.w(TAG, "offline-pack temp_discard reason=content_range_start_mismatch contentRange=" + contentRange);
                            cleanupFile(partialFile);
                            bytesDownloaded = 0L;
                            resumeAttempt = false;
                            if (restartedAfterConflict) {
                                throw new DownloadException("resume_content_range_mismatch", "Resume Content-Range start mismatch after restart");
                            }
                            restartedAfterConflict = true;
                            closeQuietly(outputStream);
                            closeQuietly(inputStream);
                            closeQuietly(connectionInputStream);
                            if (connection != null) {
                                connection.disconnect();
                            }
                            continue;
                        }
                        // For example, "bytes 5000-9999/10000" gives 10000. A total that differs
                        // from the caller's size means the remote file is not the one the partial
                        // bytes came from.
                        long rangeTotalSize = parseContentRangeTotalSize(contentRange);
                        Log.i(TAG, "offline-pack content_range_check contentRange=" + contentRange + " remoteTotalSize=" + rangeTotalSize);
                        // A total of -1, from a missing or non-numeric value after the slash,
                        // skips this check.
                        if (expectedSizeBytes > 0L && rangeTotalSize > 0L && rangeTotalSize != expectedSizeBytes) {
                            Log.w(TAG, "offline-pack temp_discard reason=content_range_total_mismatch remoteTotalSize=" + rangeTotalSize + " expectedSizeBytes=" + expectedSizeBytes);
                            cleanupFile(partialFile);
                            bytesDownloaded = 0L;
                            resumeAttempt = false;
                            if (restartedAfterConflict) {
                                throw new DownloadException("resume_content_range_mismatch", "Resume Content-Range total mismatch after restart");
                            }
                            restartedAfterConflict = true;
                            closeQuietly(outputStream);
                            closeQuietly(inputStream);
                            closeQuietly(connectionInputStream);
                            if (connection != null) {
                                connection.disconnect();
                            }
                            continue;
                        }
                    } else if (responseCode == 200) {
                        // Server ignored the range: drop the partial file and request again from the start
                        Log.i(TAG, "offline-pack resume_response status=200 fallback=restart_from_zero");
                        cleanupFile(partialFile);
                        bytesDownloaded = 0L;
                        resumeAttempt = false;
                        // Marks the restart, so a later Content-Range conflict throws instead of
                        // restarting again.
                        restartedAfterConflict = true;
                        closeQuietly(outputStream);
                        closeQuietly(inputStream);
                        closeQuietly(connectionInputStream);
                        if (connection != null) {
                            connection.disconnect();
                        }
                        continue;
                    } else {
                        throw new DownloadException("download_http_error", "HTTP " + responseCode + " for " + url);
                    }
                } else if (responseCode != 200) {
                    throw new DownloadException("download_http_error", "HTTP " + responseCode + " for " + url);
                }

                // Needed when the caller gave no size: for example, 5000 bytes resumed with a
                // Content-Length of 5000 and no usable Content-Range total give 10000.
                long effectiveExpectedSize = resolveExpectedSize(connection, expectedSizeBytes, bytesDownloaded, resumeAttempt);
                // Covers a stored temp file that is longer than the size learned from the headers,
                // for example 12000 bytes against a total of 10000. The temp file is discarded and
                // the file is fetched again from zero, and this reset does not count toward
                // restartedAfterConflict.
                if (effectiveExpectedSize > 0L && bytesDownloaded > effectiveExpectedSize) {
                    Log.w(TAG, "offline-pack resume_reset reason=temp_larger_than_remote existingBytes=" + bytesDownloaded + " remoteSize=" + effectiveExpectedSize);
                    closeQuietly(outputStream);
                    closeQuietly(inputStream);
                    closeQuietly(connectionInputStream);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    cleanupFile(partialFile);
                    bytesDownloaded = 0L;
                    resumeAttempt = false;
                    continue;
                }
                connectionInputStream = connection.getInputStream();
                inputStream = new BufferedInputStream(connectionInputStream);
                // When resuming, the file opens in append mode so new bytes follow the kept ones;
                // otherwise it is truncated.
                outputStream = new BufferedOutputStream(new FileOutputStream(partialFile, resumeAttempt));
                long lastProgressPublishAt = 0L;
                // Reports the resumed position before the first read, so the progress display does
                // not start at zero.
                if (listener != null && bytesDownloaded > 0L) {
                    listener.onProgress(bytesDownloaded, effectiveExpectedSize);
                }
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    bytesDownloaded += read;
                    // lastProgressPublishAt starts at 0, so the time test already passes on the
                    // first chunk. The count test matches only that chunk: resuming at 5000 and
                    // reading 4096 gives 9096, which equals 5000 + 4096.
                    long now = System.currentTimeMillis();
                    // Report the first chunk right away, then at most every 250 ms
                    if (listener != null && (bytesDownloaded == (requestedStart + read) || (now - lastProgressPublishAt) >= 250L)) {
                        listener.onProgress(bytesDownloaded, effectiveExpectedSize);
                        lastProgressPublishAt = now;
                    }
                }
                // Each stream is set to null after closing so the finally block finds nothing left
                // to close.
                outputStream.flush();
                closeQuietly(outputStream);
                outputStream = null;
                closeQuietly(inputStream);
                inputStream = null;
                closeQuietly(connectionInputStream);
                connectionInputStream = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                // A last report carries the final count, because the chunk that finished the
                // stream may have fallen inside the 250 ms throttle.
                if (listener != null) {
                    listener.onProgress(bytesDownloaded, effectiveExpectedSize);
                }
                return new DownloadStreamResult(bytesDownloaded, effectiveExpectedSize);
            } catch (IOException ex) {
                // Network, timeout and file-write errors all map to download_io_error, the one
                // code for which download keeps the partial file.
                throw new DownloadException("download_io_error", "Could not download offline pack", ex);
            } finally {
                closeQuietly(outputStream);
                closeQuietly(inputStream);
                closeQuietly(connectionInputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only when inspectTempFile found a complete temp file. That requires a positive
        // expected size, so totalBytes equals the caller's size.
        long totalBytes = expectedSizeBytes > 0L ? expectedSizeBytes : bytesDownloaded;
        if (listener != null) {
            listener.onProgress(bytesDownloaded, totalBytes);
        }
        return new DownloadStreamResult(bytesDownloaded, totalBytes);
    }

    /**
     * Follows redirects, waits up to 30 s to connect and 60 s per read, and asks for an open-ended
     * range such as "bytes=5000-" when bytes are already stored.
     */
    private HttpURLConnection openConnection(String url, long existingBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        connection.setRequestMethod("GET");
        if (existingBytes > 0L) {
            connection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
            Log.i(TAG, "offline-pack resume_request range=bytes=" + existingBytes + "-");
        }
        connection.connect();
        return connection;
    }

    /**
     * The caller's size wins when it is positive. A range response falls back to the Content-Range
     * total, then to existingBytes plus Content-Length. A full response uses Content-Length, which
     * is -1 when the server sends none.
     */
    private long resolveExpectedSize(HttpURLConnection connection, long declaredExpectedSize, long existingBytes, boolean rangeResponse) {
        if (declaredExpectedSize > 0L) {
            return declaredExpectedSize;
        }
        if (rangeResponse) {
            String contentRange = normalizeText(connection.getHeaderField("Content-Range"));
            long totalBytes = parseContentRangeTotalSize(contentRange);
            if (totalBytes > 0L) {
                return totalBytes;
            }
            long contentLength = connection.getContentLengthLong();
            return contentLength >= 0L ? existingBytes + contentLength : -1L;
        }
        return connection.getContentLengthLong();
    }

    private long parseContentRangeTotalSize(String contentRange) {
        int slashIndex = contentRange.lastIndexOf('/');
        if (slashIndex < 0 || slashIndex + 1 >= contentRange.length()) {
            return -1L;
        }
        try {
            return Long.parseLong(contentRange.substring(slashIndex + 1));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Only download_io_error keeps the temp file. Size, checksum, HTTP, range, storage and
     * finalize failures delete it, so a later attempt never resumes from bytes that failed a
     * check. A read error while hashing in computeSha256 also uses this code, so it keeps the temp
     * file.
     */
    private boolean shouldPreserveTempOnFailure(String code) {
        return "download_io_error".equals(code);
    }

    /**
     * Decides what to do with leftover bytes. A missing file means a fresh start, and an empty
     * file or one longer than the expected size is deleted. A file of exactly the expected size is
     * reused without a request when a checksum can vet it. Anything shorter is resumed, so with an
     * expected size of 10000 and 4000 stored, the request starts at 4000.
     */
    private TempInspection inspectTempFile(File tempFile, long existingBytes, long expectedSizeBytes, String expectedSha256) {
        if (!tempFile.exists()) {
            return new TempInspection(0L, false);
        }
        Log.i(TAG, "offline-pack temp_check file=" + tempFile.getAbsolutePath() + " tempBytes=" + existingBytes + " expectedSizeBytes=" + expectedSizeBytes);
        if (existingBytes <= 0L) {
            Log.w(TAG, "offline-pack temp_discard reason=empty_temp file=" + tempFile.getAbsolutePath());
            cleanupFile(tempFile);
            return new TempInspection(0L, false);
        }
        if (expectedSizeBytes > 0L && existingBytes > expectedSizeBytes) {
            Log.w(TAG, "offline-pack temp_discard reason=temp_larger_than_expected tempBytes=" + existingBytes + " expectedSizeBytes=" + expectedSizeBytes);
            cleanupFile(tempFile);
            return new TempInspection(0L, false);
        }
        // Without a checksum, a full-size temp file has nothing to verify it, so the code deletes
        // it and fetches the whole file again.
        if (expectedSizeBytes > 0L && existingBytes == expectedSizeBytes) {
            if (!normalizeText(expectedSha256).isEmpty()) {
                Log.i(TAG, "offline-pack temp_reuse reason=full_temp_ready_for_checksum file=" + tempFile.getAbsolutePath());
                return new TempInspection(existingBytes, true);
            }
            Log.w(TAG, "offline-pack temp_discard reason=full_temp_without_checksum file=" + tempFile.getAbsolutePath());
            cleanupFile(tempFile);
            return new TempInspection(0L, false);
        }
        Log.i(TAG, "offline-pack temp_reuse reason=resume_partial file=" + tempFile.getAbsolutePath());
        return new TempInspection(existingBytes, false);
    }

    /**
     * Returns 64 lowercase hex characters. "%02x" formats a negative byte as its unsigned value,
     * so -1 becomes "ff". Any failure, including a missing SHA-256 algorithm, is reported as
     * download_io_error.
     */
    private String computeSha256(File file) throws DownloadException {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            inputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] hashBytes = digest.digest();
            StringBuilder builder = new StringBuilder(hashBytes.length * 2);
            for (byte hashByte : hashBytes) {
                builder.append(String.format("%02x", hashByte));
            }
            return builder.toString();
        } catch (Exception ex) {
            throw new DownloadException("download_io_error", "Could not compute offline pack checksum", ex);
        } finally {
            closeQuietly(bufferedInputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * Relies on File.renameTo, which reports failure only through its return value. An existing
     * destination is moved to the backup first. If the new file then cannot take its place, the
     * backup is renamed back and the partial file is deleted before finalize_failed is thrown.
     */
    private void swapIntoPlace(File partialFile, File destinationFile, File backupFile) throws DownloadException {
        if (!partialFile.exists()) {
            throw new DownloadException("finalize_failed", "Temporary offline pack file missing before finalize");
        }
        boolean backedUpExistingDestination = false;
        if (destinationFile.exists()) {
            cleanupFile(backupFile);
            if (!destinationFile.renameTo(backupFile)) {
                throw new DownloadException("finalize_failed", "Could not prepare existing offline pack for replacement");
            }
            backedUpExistingDestination = true;
        }

        if (!partialFile.renameTo(destinationFile)) {
            if (backedUpExistingDestination) {
                cleanupFile(destinationFile);
                backupFile.renameTo(destinationFile);
            }
            cleanupFile(partialFile);
            throw new DownloadException("finalize_failed", "Could not finalize offline pack file");
        }
    }

    /**
     * A bare file name with no parent fails at once. A parent that is missing is created, and one
     * that is not a writable directory is rejected, all with storage_target_not_writable.
     */
    private void ensureParentDir(File file) throws DownloadException {
        File parent = file.getParentFile();
        if (parent == null) {
            throw new DownloadException("storage_target_not_writable", "Offline pack directory is unavailable");
        }
        if (!parent.exists() && !parent.mkdirs()) {
            throw new DownloadException("storage_target_not_writable", "Could not create offline pack directory");
        }
        if (!parent.isDirectory() || !parent.canWrite()) {
            throw new DownloadException("storage_target_not_writable", "Offline pack directory is not writable");
        }
    }

    /**
     * The result of delete is ignored, and errors such as SecurityException are swallowed, so
     * callers cannot tell whether the file is really gone.
     */
    private void cleanupFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Errors from close are ignored, and a null stream is a no-op, so the finally blocks can call
     * this for streams that were never opened.
     */
    private void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The output stream is flushed explicitly before this is called on the success path, so a
     * failure while closing is ignored here.
     */
    private void closeQuietly(BufferedOutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Maps null to "" and trims, so a blank checksum counts as absent and the Content-Range checks
     * never see null.
     */
    private String normalizeText(String value) {
        return value == null ? "" : value.trim();
    }
}
