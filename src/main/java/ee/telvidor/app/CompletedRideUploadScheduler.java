package ee.telvidor.app;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Schedules CompletedRideUploadWorker: one unique work per ride, run when a network is up, retried
 * with exponential backoff.
 */
final class CompletedRideUploadScheduler {
    private static final String UNIQUE_WORK_PREFIX = "completed-ride-upload-";
    private static final long BACKOFF_SECONDS = 30L;

    private CompletedRideUploadScheduler() {
    }

    /** Trims and drops trailing slashes; throws unless the URL is http or https with a host. */
    static String normalizeApiBaseUrl(String apiBaseUrl) {
        String value = apiBaseUrl == null ? "" : apiBaseUrl.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        URI uri;
        try {
            uri = new URI(value);
        } catch (Exception err) {
            throw new IllegalArgumentException("Invalid apiBaseUrl", err);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!("http".equals(scheme) || "https".equals(scheme)) || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("apiBaseUrl must be an http or https URL with a host");
        }
        return value;
    }

    /** Replaces any earlier upload work of the same ride, so the newest token is the one used. */
    static String enqueueOne(Context context, String localCompletedRideId, String apiBaseUrl, String authToken) {
        Data input = new Data.Builder()
            .putString(CompletedRideUploadWorker.KEY_LOCAL_COMPLETED_RIDE_ID, localCompletedRideId)
            .putString(CompletedRideUploadWorker.KEY_API_BASE_URL, apiBaseUrl)
            .putString(CompletedRideUploadWorker.KEY_AUTH_TOKEN, authToken)
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CompletedRideUploadWorker.class)
            .setInputData(input)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_PREFIX + localCompletedRideId, ExistingWorkPolicy.REPLACE, request);
        return request.getId().toString();
    }
}
