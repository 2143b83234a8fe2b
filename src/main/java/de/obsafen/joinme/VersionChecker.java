/*
 * Fetches a JSON document of release data over HTTP in the background and answers queries about
 * it. checkVersion stores the object found under the joinme key in the shared versionData field,
 * and the lookup methods read that field. Until a fetch succeeds, or when a key is absent, the
 * lookups fall back to "Unknown", "unknown", null or false. getCurrentVersion and
 * getCurrentChannel come from PluginVersion and do not depend on the fetch.
 */
package de.obsafen.joinme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

public class VersionChecker {

    private static final String VERSION_URL = "https://updates.example/versions";
    private static final String PLUGIN_KEY = "joinme";

    private final Logger logger;
    /**
     * Stays null until a response containing the plugin key is parsed; it is written on the async
     * fetch thread and read on command threads.
     */
    private JsonObject versionData;

    public VersionChecker(Logger logger) {
        this.logger = logger;
    }

    public CompletableFuture<Void> checkVersion() {
        // No executor is passed, so this runs on the default async pool; every failure is logged
        // and swallowed, so the returned future completes normally even when nothing was loaded.
        return CompletableFuture.runAsync(() -> {
            try {
                // Setting the joinme.version-url system property overrides the built-in address.
                URL url = new URL(System.getProperty("joinme.version-url", VERSION_URL));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "JoinMe-Plugin");

                // Any status other than 200 leaves versionData as it was, so data from an earlier
                // successful fetch stays in effect.
                if (connection.getResponseCode() != 200) {
                    logger.warn("Failed to fetch version information (HTTP " + connection.getResponseCode() + ")");
                    return;
                }

                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without their breaks, which the JSON parser does not
                        // need.
                        response.append(line);
                    }
                }

                // A body that is not a JSON object throws here, and the catch below turns that
                // into a warning.
                JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();

                if (json.has(PLUGIN_KEY)) {
                    this.versionData = json.getAsJsonObject(PLUGIN_KEY);
                    logger.info("Version information loaded successfully");
                } else {
                    logger.warn("Plugin not found in version data");
                }

            } catch (Exception e) {
                logger.warn("Failed to check version: " + e.getMessage());
            }
        });
    }

    public String getCurrentVersion() {
        return PluginVersion.VERSION;
    }

    public String getCurrentChannel() {
        return PluginVersion.CHANNEL;
    }

    /**
     * Expects a field named after the channel, e.g. {"stable": "1.2"} gives "1.2" for "stable"; a
     * missing or JSON-null entry yields "Unknown".
     */
    public String getLatestVersion(String channel) {
        if (versionData == null) {
            return "Unknown";
        }

        if (!versionData.has(channel)) {
            return "Unknown";
        }

        if (versionData.get(channel).isJsonNull()) {
            return "Unknown";
        }

        return versionData.get(channel).getAsString();
    }

    /**
     * Reads status.<channel> and, unlike the other lookups, falls back to lowercase "unknown".
     */
    public String getStatus(String channel) {
        if (versionData == null || !versionData.has("status")) {
            return "unknown";
        }

        JsonObject status = versionData.getAsJsonObject("status");

        if (!status.has(channel)) {
            return "unknown";
        }

        if (status.get(channel).isJsonNull()) {
            return "unknown";
        }

        return status.get(channel).getAsString();
    }

    /**
     * Returns null rather than a placeholder so callers can leave out the download link.
     */
    public String getDownloadUrl(String channel) {
        if (versionData == null || !versionData.has("download")) {
            return null;
        }

        JsonObject downloads = versionData.getAsJsonObject("download");

        if (!downloads.has(channel)) {
            return null;
        }

        if (downloads.get(channel).isJsonNull()) {
            return null;
        }

        return downloads.get(channel).getAsString();
    }

    /**
     * Keyed by the build's own channel, not by a channel the caller chooses.
     */
    public String getVelocityCompat() {
        if (versionData == null || !versionData.has("velocity_compat")) {
            return "Unknown";
        }

        JsonObject compat = versionData.getAsJsonObject("velocity_compat");
        String channel = getCurrentChannel();

        if (!compat.has(channel)) {
            return "Unknown";
        }

        if (compat.get(channel).isJsonNull()) {
            return "Unknown";
        }

        return compat.get(channel).getAsString();
    }

    /**
     * Compares identifiers only for inequality, not order: local "41" against remote "42" gives
     * true, and so does local "42" against remote "41".
     */
    public boolean isUpdateAvailable() {
        if (versionData == null) {
            return false;
        }

        String channel = getCurrentChannel();

        if (!versionData.has("version_id")) {
            return false;
        }

        JsonObject versionIds = versionData.getAsJsonObject("version_id");
        
        if (!versionIds.has(channel)) {
            return false;
        }

        if (versionIds.get(channel).isJsonNull()) {
            return false;
        }

        String latestVersionId = versionIds.get(channel).getAsString();
        return !PluginVersion.VERSION_ID.equals(latestVersionId);
    }

    /**
     * Lets callers tell fallback answers apart from loaded ones.
     */
    public boolean hasData() {
        return versionData != null;
    }
}
