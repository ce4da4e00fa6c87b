/*
 * App-wide constants for endpoints, metadata freshness, queue size warnings and upload work
 * naming.
 */
package app.creator.luups

object Config {
    /** The API server; the JVM property `luups.apiBaseUrl` points it elsewhere (e.g. the stub). */
    val API_BASE_URL: String get() = System.getProperty("luups.apiBaseUrl") ?: "https://api.sample.example"
    const val PRIVACY_POLICY_URL = "https://assets.sample.example/privacy/"
    const val ACCOUNT_DELETION_URL = "https://user.sample.example/delete-account.php"
    /**
     * 21,600,000 ms equals six hours.
     */
    const val METADATA_MAX_AGE_MS = 21_600_000L
    /**
     * 2 × 1024³ bytes, which is 2 GiB.
     */
    const val QUEUE_SIZE_WARNING_BYTES = 2L * 1024L * 1024L * 1024L
    const val UPLOAD_WORK_NAME = "app.creator.luups.upload-queue"
}
