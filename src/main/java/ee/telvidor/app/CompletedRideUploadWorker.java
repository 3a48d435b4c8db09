/*
 * Runs as a WorkManager job that uploads one stored completed ride to the backend and records the
 * resulting backend ride id. doWork reads the local id, base URL and bearer token from the input
 * data. It sets the ride's status in CompletedRideStore to "uploading", then makes three kinds of
 * HTTP call: one POST to create an upload session, one PUT per point chunk, and one POST to
 * finalize. On success the status becomes "uploaded" with the backend id. Every failure is turned
 * into an UploadException code, stored as a "failed" status, and answered with retry or failure
 * depending on the code and the attempt count.
 */
package ee.telvidor.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Completed-ride upload worker.
 *
 * Responsibilities:
 * - Read a completed ride from CompletedRideStore by localCompletedRideId.
 * - Check/update native completed-ride upload status through CompletedRideStore.
 * - Create a backend ride upload session, upload GPX points in chunks, finalize, and persist backendRideId natively.
 */
public class CompletedRideUploadWorker extends Worker {
  private static final String TAG = "CompletedRideUpload";

  /**
   * Names of the input Data keys read by doWork; whoever enqueues this worker must put the values
   * under exactly these names.
   */
  static final String KEY_LOCAL_COMPLETED_RIDE_ID = "localCompletedRideId";
  static final String KEY_API_BASE_URL = "apiBaseUrl";
  static final String KEY_AUTH_TOKEN = "authToken";

  /**
   * Chunk size for step 2; for example, 6000 points give ceil(6000/2500) = 3 chunks of 2500, 2500
   * and 1000 points.
   */
  private static final int POINTS_PER_CHUNK = 2500;
  /**
   * Upper bound on runs counted through getRunAttemptCount in shouldRetry, so a retryable failure
   * stops being retried after ten runs in total.
   */
  private static final int MAX_AUTOMATIC_ATTEMPTS = 10;
  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int READ_TIMEOUT_MS = 30_000;

  public CompletedRideUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Data input = getInputData();
    String localId = safeTrim(input.getString(KEY_LOCAL_COMPLETED_RIDE_ID));
    String apiBaseUrl = safeTrim(input.getString(KEY_API_BASE_URL));
    String authToken = safeTrim(input.getString(KEY_AUTH_TOKEN));
    CompletedRideStore store = new CompletedRideStore(getApplicationContext());

    // When localId is blank, markFailed writes nothing, so no status is recorded for this run.
    if (localId.isEmpty() || apiBaseUrl.isEmpty()) {
      markFailed(store, localId, "missing_upload_input");
      return Result.failure();
    }
    // A missing token is not retried, because a rerun with the same input data would still have no
    // token.
    if (authToken.isEmpty()) {
      markFailed(store, localId, "upload_auth_required");
      return Result.failure();
    }

    try {
      // Kept in its own try so that a bad base URL becomes a non-retryable code instead of falling
      // through to the retryable unexpected_error branch.
      try {
        apiBaseUrl = CompletedRideUploadScheduler.normalizeApiBaseUrl(apiBaseUrl);
      } catch (Exception ignored) {
        throw new UploadException("api_base_url_invalid", false);
      }

      // Makes reruns harmless: a ride already marked uploaded with a positive backend id returns
      // success without creating another session.
      JSONObject completed = store.getCompletedRideMetadata(localId);
      String existingStatus = completed.optString("status", "");
      long existingBackendRideId = completed.optLong("backendRideId", 0);
      if ("uploaded".equals(existingStatus) && existingBackendRideId > 0) {
        Log.i(TAG, "completed_ride_upload skipped_already_uploaded localCompletedRideId=" + localId + " clientSaveId=" + completed.optString("clientSaveId", "") + " backendRideId=" + existingBackendRideId);
        return Result.success();
      }

      store.markStatus(localId, "uploading", null, null);
      JSONObject ride = store.readCompletedRide(localId);
      String clientSaveId = safeTrim(ride.optString("clientSaveId", ""));
      // The clientSaveId is required because it is the identifying field sent in the
      // create-session body.
      if (clientSaveId.isEmpty()) throw new UploadException("client_save_id_missing", false);

      JSONArray points = findPoints(ride);
      if (points == null || points.length() <= 0) throw new UploadException("points_missing", false);
      int pointCount = points.length();
      // pointCount is at least 1 here, so Math.max only acts as a floor; 2500 points give 1 chunk
      // and 2501 give 2.
      int totalChunks = Math.max(1, (int) Math.ceil((double) pointCount / POINTS_PER_CHUNK));

      // Step 1: create upload session.
      JSONObject createBody = new JSONObject();
      createBody.put("clientSaveId", clientSaveId);
      createBody.put("totalChunks", totalChunks);
      createBody.put("totalPointCount", pointCount);
      JSONObject metadata = new JSONObject();
      metadata.put("source", "android_completed_ride_store");
      // localRideTraceId is only sent when it is non-blank after trimming.
      if (!safeTrim(ride.optString("localRideTraceId", "")).isEmpty()) {
        metadata.put("localRideTraceId", safeTrim(ride.optString("localRideTraceId", "")));
      }
      createBody.put("metadata", metadata);

      HttpResult createSession = request("POST", apiBaseUrl, "/api/ride-upload-sessions", authToken, createBody);
      if (createSession.status < 200 || createSession.status >= 300) {
        throw httpException("create_upload_session", createSession.status);
      }
      JSONObject sessionResponse = createSession.json();
      long uploadSessionId = sessionResponse.optLong("uploadSessionId", 0);
      // A 2xx reply without a positive session id is treated as transient and may be retried.
      if (uploadSessionId <= 0) throw new UploadException("upload_session_id_missing", true);

      // Step 2: upload points in ordered chunks.
      for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
        int start = chunkIndex * POINTS_PER_CHUNK;
        int end = Math.min(points.length(), start + POINTS_PER_CHUNK);
        JSONArray chunkPoints = slice(points, start, end);
        JSONObject chunkBody = new JSONObject();
        // The hash is the lowercase hex SHA-256 of the chunk array's JSON text, computed from the
        // same chunkPoints object that is sent as "points".
        chunkBody.put("chunkHash", sha256(chunkPoints.toString()));
        chunkBody.put("pointCount", chunkPoints.length());
        chunkBody.put("points", chunkPoints);

        HttpResult uploadChunk = request("PUT", apiBaseUrl, "/api/ride-upload-sessions/" + uploadSessionId + "/chunks/" + chunkIndex, authToken, chunkBody);
        if (uploadChunk.status < 200 || uploadChunk.status >= 300) {
          throw httpException("upload_chunk_" + chunkIndex, uploadChunk.status);
        }
      }

      // Step 3: finalize with ride metadata only; points were sent in the chunks.
      JSONObject finalizeBody = buildFinalizeBody(ride);
      HttpResult finalizeSession = request("POST", apiBaseUrl, "/api/ride-upload-sessions/" + uploadSessionId + "/finalize", authToken, finalizeBody);
      if (finalizeSession.status < 200 || finalizeSession.status >= 300) {
        throw httpException("finalize_upload_session", finalizeSession.status);
      }
      JSONObject finalizeResponse = finalizeSession.json();
      long backendRideId = finalizeResponse.optLong("rideId", 0);
      // Finalize must return a positive rideId; if it does not, the run fails with a retryable
      // code and the status is not set to uploaded.
      if (backendRideId <= 0) throw new UploadException("backend_ride_id_missing", true);

      // This is the only place that writes "uploaded", and the early skip check reads exactly this
      // status and backendRideId.
      store.markStatus(localId, "uploaded", backendRideId, null);
      Log.i(TAG, "completed_ride_upload success"
          + " localCompletedRideId=" + localId
          + " clientSaveId=" + clientSaveId
          + " uploadSessionId=" + uploadSessionId
          + " backendRideId=" + backendRideId
          + " totalChunks=" + totalChunks
          + " pointCount=" + pointCount);
      return Result.success();
    } catch (UploadException e) {
      markFailed(store, localId, e.code);
      Log.w(TAG, "completed_ride_upload failed"
          + " localCompletedRideId=" + localId
          + " code=" + e.code
          + " retryable=" + e.retryable);
      return shouldRetry(e) ? Result.retry() : Result.failure();
    } catch (IOException e) {
      UploadException wrapped = new UploadException("network_error", true);
      markFailed(store, localId, wrapped.code);
      Log.w(TAG, "completed_ride_upload failed"
          + " localCompletedRideId=" + localId
          + " code=" + wrapped.code
          + " retryable=" + wrapped.retryable);
      return shouldRetry(wrapped) ? Result.retry() : Result.failure();
    } catch (Exception e) {
      UploadException wrapped = new UploadException("unexpected_error", true);
      markFailed(store, localId, wrapped.code);
      Log.w(TAG, "completed_ride_upload failed"
          + " localCompletedRideId=" + localId
          + " code=" + wrapped.code, e);
      return shouldRetry(wrapped) ? Result.retry() : Result.failure();
    }
  }

  /**
   * Builds the finalize body from the ride fields listed, leaving the points out. A blank or
   * absent name becomes "Completed ride", and a blank or absent visibility becomes "private".
   */
  private static JSONObject buildFinalizeBody(JSONObject ride) throws Exception {
    JSONObject out = new JSONObject();
    putIfPresent(out, ride, "name");
    putIfPresent(out, ride, "date");
    putIfPresent(out, ride, "distance");
    putIfPresent(out, ride, "duration");
    putIfPresent(out, ride, "startLocation");
    putIfPresent(out, ride, "endLocation");
    putIfPresent(out, ride, "weather");
    putIfPresent(out, ride, "temp");
    putIfPresent(out, ride, "road");
    putIfPresent(out, ride, "mood");
    putIfPresent(out, ride, "notes");
    putIfPresent(out, ride, "visibility");
    putIfPresent(out, ride, "motorcycleId");
    if (safeTrim(out.optString("name", "")).isEmpty()) out.put("name", "Completed ride");
    if (safeTrim(out.optString("visibility", "")).isEmpty()) out.put("visibility", "private");
    return out;
  }

  /**
   * Skips both absent keys and JSON null values, so the target never holds an explicit null for
   * these keys.
   */
  private static void putIfPresent(JSONObject target, JSONObject source, String key) throws Exception {
    if (source.has(key) && !source.isNull(key)) target.put(key, source.opt(key));
  }

  /**
   * Returns the first key among gpx, gpxPoints and points that holds an array. A key whose value
   * is not an array is passed over, and null is returned when none matches.
   */
  static JSONArray findPoints(JSONObject ride) {
    JSONArray out = ride.optJSONArray("gpx");
    if (out == null) out = ride.optJSONArray("gpxPoints");
    if (out == null) out = ride.optJSONArray("points");
    return out;
  }

  private static JSONArray slice(JSONArray source, int start, int end) {
    JSONArray out = new JSONArray();
    for (int i = start; i < end; i++) out.put(source.opt(i));
    return out;
  }

  /**
   * Maps a non-2xx status to a code. 401 and 403 give upload_auth_required and 409 gives
   * phase_conflict, neither of them retryable. 408, 429 and 5xx are retryable, and any other
   * status, such as 400, is not. For example, a 503 on chunk 3 gives upload_chunk_3_http_503 with
   * retryable set.
   */
  private static UploadException httpException(String phase, int status) {
    if (status == 401 || status == 403) return new UploadException("upload_auth_required", false);
    if (status == 409) return new UploadException(phase + "_conflict", false);
    boolean retryable = status == 408 || status == 429 || status >= 500;
    return new UploadException(phase + "_http_" + status, retryable);
  }

  /**
   * getRunAttemptCount is 0 on the first run: at count 8 it checks 9 < 10 and retries, while at
   * count 9 it checks 10 < 10 and gives up.
   */
  private boolean shouldRetry(UploadException e) {
    if (!e.retryable) return false;
    return getRunAttemptCount() + 1 < MAX_AUTOMATIC_ATTEMPTS;
  }

  /**
   * Every call, PUT included, sends a JSON body with the bearer token. The URL is the trimmed base
   * plus the path, and the connection is disconnected in finally even when a call throws.
   */
  private static HttpResult request(String method, String apiBaseUrl, String path, String authToken, JSONObject body) throws Exception {
    URL url = new URL(trimTrailingSlash(apiBaseUrl) + path);
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(method);
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(READ_TIMEOUT_MS);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + authToken);
      conn.setDoInput(true);
      conn.setDoOutput(true);

      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length streaming sends Content-Length up front, so exactly bytes.length bytes must
      // be written.
      conn.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(bytes);
      }

      // getResponseCode blocks until the server replies and throws IOException on network failure,
      // which doWork maps to network_error.
      int status = conn.getResponseCode();
      String text = readResponse(conn, status);
      return new HttpResult(status, text);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Reads the error stream for status 400 and above and the input stream otherwise. Any read
   * problem yields "", so the caller's decision rests on the status alone.
   */
  private static String readResponse(HttpURLConnection conn, int status) {
    try {
      InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      if (stream == null) return "";
      try (InputStream in = stream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) baos.write(buffer, 0, read);
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      return "";
    }
  }

  private static String sha256(String value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : hash) out.append(String.format(Locale.US, "%02x", b));
    return out.toString();
  }

  /**
   * Stores the failure code unless localId is blank. A store exception is logged and swallowed so
   * that the caller still returns its retry or failure result.
   */
  private static void markFailed(CompletedRideStore store, String localId, String code) {
    try {
      if (!safeTrim(localId).isEmpty()) store.markStatus(localId, "failed", null, code);
    } catch (Exception e) {
      Log.w(TAG, "Could not mark completed ride upload failed localCompletedRideId=" + localId + " code=" + code, e);
    }
  }

  private static String trimTrailingSlash(String value) {
    String out = safeTrim(value);
    while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
    return out;
  }

  private static String safeTrim(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Holds one response. The body is never null, and json() returns an empty object for a blank
   * body, so the optLong lookups yield 0 and raise the *_missing codes.
   */
  private static final class HttpResult {
    final int status;
    final String body;

    HttpResult(int status, String body) {
      this.status = status;
      this.body = body == null ? "" : body;
    }

    JSONObject json() throws Exception {
      return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }
  }

  /**
   * code is both the stored failure code and the logged token; retryable is read by shouldRetry.
   */
  private static final class UploadException extends Exception {
    final String code;
    final boolean retryable;

    UploadException(String code, boolean retryable) {
      super(code);
      this.code = code;
      this.retryable = retryable;
    }
  }
}
