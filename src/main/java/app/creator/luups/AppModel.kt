/*
 * Holds the app's shared state for the Compose UI: saved projects, the upload queue and its
 * per-delivery progress, and the signed-in feed user's profile, feeds and consents. Each is kept
 * in observable state and mirrored to JSON files or shared preferences in private storage.
 * Construction reads the cached projects, profile and consents synchronously. start() must then
 * run once to wire the coordinator, uploader and connectivity callbacks, which write state on the
 * main-thread scope. submit() prepares files, enqueues a delivery with the coordinator and
 * schedules WorkManager, and queue events come back through applyQueueUpdate.
 */
package app.creator.luups

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.creator.luups.api.APIClient
import app.creator.luups.api.FeedAccessStore
import app.creator.luups.api.VisitorIdentity
import app.creator.luups.models.APIError
import app.creator.luups.models.FeedUserConsent
import app.creator.luups.models.FeedUserProfile
import app.creator.luups.models.MyFeedsResponse
import app.creator.luups.models.SavedProject
import app.creator.luups.models.LuupsJson
import app.creator.luups.queue.Connectivity
import app.creator.luups.queue.FormFields
import app.creator.luups.queue.OkHttpFileUploader
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.queue.QueueStore
import app.creator.luups.queue.UploadCoordinator
import app.creator.luups.queue.UploadWorker
import app.creator.luups.scan.QRPayloadParser
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * App-wide view model: owns the API client, the delivery queue, and the saved project list,
 * and bridges their lifecycle (scope, callbacks, persistence) to the Compose UI. Loads the
 * cached projects, profile and consents on construction.
 */
class AppModel(internal val app: Application) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs launched blocks at once when already on the main thread, so state written from
     * callbacks lands on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val api = APIClient(Config.API_BASE_URL, appVersionName = "android/${appVersionName(app)}")
    /**
     * The queue store, the feed access store and dataDir below all share the same luups directory
     * under filesDir.
     */
    val queueStore = QueueStore(File(app.filesDir, "luups"))
    val uploader = OkHttpFileUploader()
    /**
     * The coordinator's onEvent and the uploader's onProgress are assigned only in start(), so
     * this model applies no queue or progress updates before then.
     */
    val coordinator = UploadCoordinator(queueStore, api, uploader)
    val connectivity = Connectivity(app)
    val feedAccess = FeedAccessStore(
        File(app.filesDir, "luups"),
    )

    /**
     * Of this model's state, only the profile-setup flag lives in these preferences; all other
     * state lives in JSON files under dataDir.
     */
    private val prefs = app.getSharedPreferences("luups", Context.MODE_PRIVATE)

    var visitorId by mutableStateOf(VisitorIdentity.current(app))
        private set

    /**
     * Resets the stored identity first and then re-reads it, so the observable value matches what
     * VisitorIdentity now returns.
     */
    fun resetVisitorId() {
        VisitorIdentity.reset(app)
        visitorId = VisitorIdentity.current(app)
    }

    var projects by mutableStateOf<List<SavedProject>>(emptyList())
        private set
    var queue by mutableStateOf<List<PendingDelivery>>(emptyList())
        private set
    /**
     * Recomputed from queue on every read, so it needs no state of its own;
     * scheduleQueueWorkIfNeeded uses it to decide whether background work is needed.
     */
    val pendingCount: Int get() = queue.count { !it.isFinished }

    var isOnline by mutableStateOf(false)
        internal set

    /** Records what connectivity last reported; goOnline calls it before kicking the queue. */
    fun setOnline(online: Boolean) {
        isOnline = online
    }
    /**
     * Maps a delivery id to its overall fraction in 0..1. An entry exists only while that delivery
     * is Uploading, because applyQueueUpdate removes it on any other state.
     */
    var uploadProgress by mutableStateOf<Map<UUID, Double>>(emptyMap())
        private set
    /** The most recently completed delivery seen while active. */
    var lastCompletedReceipt by mutableStateOf<PendingDelivery?>(null)

    /** Feed-user auth + profile state. */
    var feedUserEmail by mutableStateOf<String?>(null)
        private set
    var feedProfile by mutableStateOf<FeedUserProfile?>(null)
        private set
    var myFeeds by mutableStateOf<List<MyFeedsResponse.Entry>>(emptyList())
        private set
    var consents by mutableStateOf<List<FeedUserConsent>>(emptyList())
        private set

    /**
     * Read once, so the plain field and its observable mirror start from the same stored value.
     */
    private val storedProfileSetupComplete = prefs.getBoolean(PROFILE_SETUP_KEY, false)
    /**
     * Plain property so that init and other code can assign it; the setter copies each write to
     * the Compose state below and to preferences, which apply() saves asynchronously.
     */
    var profileSetupComplete: Boolean = storedProfileSetupComplete
        set(value) {
            field = value
            profileSetupCompleteState = value
            prefs.edit().putBoolean(PROFILE_SETUP_KEY, value).apply()
        }
    /**
     * Observable copy for the UI; it changes only through the profileSetupComplete setter.
     */
    var profileSetupCompleteState by mutableStateOf(storedProfileSetupComplete)
        private set

    /**
     * Set by callers to mark the UI as active; applyQueueUpdate announces completions only while
     * it is true.
     */
    var isActive: Boolean = false
    private var started = false

    /**
     * These are declared before init because Kotlin initializes in declaration order, so the files
     * already exist when the load calls in init read them; mkdirs gives the atomic writes a parent
     * directory.
     */
    private val dataDir = File(app.filesDir, "luups").apply { mkdirs() }
    private val projectsFile = File(dataDir, "projects.json")
    private val profileFile = File(dataDir, "feed-profile.json")
    private val consentsFile = File(dataDir, "feed-consents.json")

    init {
        loadProjects()
        loadCachedProfile()
        loadCachedConsents()
        // A cached profile with a non-blank name counts as finished setup. For example, "  x  "
        // trims to "x" and sets the flag, while a name of only spaces leaves it false.
        val trimmedName = feedProfile?.name?.trim().orEmpty()
        if (!profileSetupComplete && trimmedName.isNotEmpty()) {
            profileSetupComplete = true
        }
    }

    /** Loads the cached queue, starts connectivity + upload callbacks, and kicks a drain. */
    fun start() {
        // Repeated calls return here, so callbacks and connectivity monitoring are registered only
        // once.
        if (started) return
        started = true

        // Each callback relaunches into the main-thread scope, so queue and progress updates run
        // there whatever thread invokes them.
        coordinator.onEvent = { event -> scope.launch { handleQueueEvent(event) } }
        uploader.onProgress = { deliveryId, _, fraction ->
            scope.launch { applyUploadProgress(deliveryId, fraction) }
        }
        // Every report of being online kicks the coordinator through goOnline, so queued
        // deliveries resume in-process without waiting for WorkManager.
        connectivity.start { online ->
            scope.launch { goOnline(online) }
        }

        // The order matters. The queue is loaded before kick and before scheduleQueueWorkIfNeeded,
        // whose pendingCount reads that queue. The feed user refresh runs only if connectivity has
        // already reported online by this point.
        scope.launch {
            queue = queueStore.all()
            coordinator.kick()
            scheduleQueueWorkIfNeeded()
            feedUserEmail = feedAccess.bearerEmail()
            if (isOnline) refreshFeedUser()
        }
    }

    /** Upserts a delivery into the queue and clears stale progress. */
    internal fun applyQueueUpdate(delivery: PendingDelivery) {
        // Existing ids are replaced in place, keeping their position. A new delivery is appended
        // and the list is re-sorted by createdAt, so one created earlier than the last entry lands
        // before it.
        val existing = queue.firstOrNull { it.id == delivery.id }
        queue = if (existing != null) {
            queue.map { if (it.id == delivery.id) delivery else it }
        } else {
            (queue + delivery).sortedBy { it.createdAt }
        }
        // Progress means something only while uploading. Any other state drops the entry, so a
        // retried delivery does not show a stale fraction.
        if (delivery.state !is PendingDelivery.State.Uploading) {
            uploadProgress = uploadProgress - delivery.id
        }
        // Only announce completions observed live this session, not deliveries that finished before.
        if (isActive && delivery.isFinished && existing?.isFinished == false) {
            lastCompletedReceipt = delivery
        }
    }

    /**
     * Records an in-flight upload fraction. The delivery's overall progress is the completed
     * files (uploadedCount) plus the current file's fraction, over the total file count.
     */
    internal fun applyUploadProgress(deliveryId: UUID, fileFraction: Double) {
        // Returns without change for an unknown id, a delivery with no files (which also avoids
        // dividing by zero), or one that is no longer Uploading.
        val del = queue.firstOrNull { it.id == deliveryId } ?: return
        val total = del.files.size
        if (total == 0 || del.state !is PendingDelivery.State.Uploading) return
        // With 4 files, 2 uploaded and the current file at 0.5, overall is (2 + 0.5) / 4 = 0.625;
        // coerceIn clamps any value outside 0..1.
        val overall = (del.uploadedCount + fileFraction) / total
        uploadProgress = uploadProgress + (deliveryId to overall.coerceIn(0.0, 1.0))
    }

    // region Saved projects

    private fun loadProjects() {
        // A missing or unparseable file yields an empty list instead of an error.
        projects = runCatching {
            LuupsJson.decodeFromString(ListSerializer(SavedProject.serializer()), projectsFile.readText())
        }.getOrDefault(emptyList())
    }

    private fun persistProjects() {
        // Write errors are discarded, so the in-memory list stays what the UI sees for this
        // session.
        runCatching {
            atomicWriteText(projectsFile, LuupsJson.encodeToString(ListSerializer(SavedProject.serializer()), projects))
        }
    }

    /**
     * Adds a project from a scan, or updates the stored feed token when it is already saved.
     * Refreshes project metadata when newly added.
     */
    fun addProject(scan: QRPayloadParser.ScanResult): SavedProject {
        // Projects are keyed by ref, so scanning the same ref twice never adds a duplicate.
        val existing = projects.firstOrNull { it.ref == scan.projectRef }
        if (existing != null) {
            // Only a scan that carries a token changes an existing project; otherwise the existing
            // one is returned unchanged, though still re-persisted.
            if (scan.feedAccessToken != null) {
                val updated = existing.copy(feedAccessToken = scan.feedAccessToken)
                projects = projects.map { if (it.ref == scan.projectRef) updated else it }
                // The token store write is launched, not awaited, so it may finish after this
                // function returns.
                scope.launch { feedAccess.setAccessToken(scan.feedAccessToken, scan.projectRef) }
                persistProjects()
                return updated
            }
            persistProjects()
            return existing
        }
        val project = SavedProject(scan.projectRef, feedAccessToken = scan.feedAccessToken)
        // New projects go to the front, so the list runs newest first.
        projects = listOf(project) + projects
        persistProjects()
        if (scan.feedAccessToken != null) {
            scope.launch { feedAccess.setAccessToken(scan.feedAccessToken, scan.projectRef) }
        }
        // Metadata is fetched in the background, so the returned project has no info yet.
        scope.launch { refreshProject(scan.projectRef) }
        return project
    }

    fun removeProject(ref: String) {
        projects = projects.filter { it.ref != ref }
        persistProjects()
    }

    /** Re-fetches project metadata; keeps the cached info when the request fails. */
    suspend fun refreshProject(ref: String) {
        // Any failure or null result returns before the list is touched, so the cached info and
        // infoFetchedAt stay as they were.
        val info = runCatching { api.project(ref) }.getOrNull() ?: return
        projects = projects.map {
            if (it.ref == ref) it.copy(info = info, infoFetchedAt = Instant.now()) else it
        }
        persistProjects()
    }

    /** Re-fetches metadata for every saved project. */
    suspend fun refreshAllProjects() {
        // Requests run one at a time. The loop walks the list as it was when the loop began, even
        // though each refresh replaces projects.
        for (project in projects) refreshProject(project.ref)
    }

    /** Updates metadata whose cache is stale (older than 6h). */
    internal suspend fun refreshStaleMetadata() {
        // METADATA_MAX_AGE_MS is six hours, 21,600,000 ms. A project never fetched falls back to
        // EPOCH and is therefore always refreshed.
        val cutoff = Instant.now().minusMillis(Config.METADATA_MAX_AGE_MS)
        for (project in projects) {
            val fetchedAt = project.infoFetchedAt ?: Instant.EPOCH
            if (fetchedAt.isBefore(cutoff)) refreshProject(project.ref)
        }
    }

    /** Looks up a saved project by ref. */
    fun project(ref: String): SavedProject? = projects.firstOrNull { it.ref == ref }

    // endregion

    // region Feed user profile + consents

    // A request code is email-only — project-agnostic.
    // Returns an error-message string, or null on success.
    suspend fun requestFeedLoginCode(email: String): String? {
        // A false result and an unexpected exception give the same generic message; an APIError
        // supplies its own user-facing text.
        try {
            val ok = api.requestLoginCode(email)
            if (!ok) return "Could not send the code. Please try again."
            return null
        } catch (e: APIError) {
            return e.userMessage
        } catch (_: Exception) {
            return "Could not send the code. Please try again."
        }
    }

    suspend fun verifyFeedLogin(email: String, code: String): Boolean {
        // Any failure or null result returns false with no state changed.
        val result = runCatching { api.verifyLoginCode(email, code) }.getOrNull() ?: return false
        // The follow-up runs in the model scope but is joined, so the caller resumes only after
        // the bearer is stored, the profile is fetched and the feed user is refreshed. The profile
        // is fetched here so the setup flag can be set from a non-blank name.
        scope.launch {
            // Falls back to the entered email when the server returns none; the same fallback sets
            // feedUserEmail below.
            feedAccess.setBearer(result.token, result.email ?: email)
            val bearer = feedAccess.bearer()
            if (bearer != null) {
                val profileResult = runCatching { api.feedUserProfile(bearer) }
                profileResult.onFailure { Log.w("Luups", "profile fetch failed", it) }
                val profile = profileResult.getOrNull()
                if (profile != null) {
                    feedProfile = profile
                    persistProfile()
                    if (!profileSetupComplete && profile.name?.isNotBlank() == true) {
                        profileSetupComplete = true
                    }
                }
            }
            Log.d("Luups", "verify: profileName=${feedProfile?.name}, setupComplete=$profileSetupComplete")
            feedUserEmail = result.email ?: email
            refreshFeedUser()
        }.join()
        return true
    }

    suspend fun signOutFeedUser() {
        // Clears the token store first and then every cached user field. Persisting a null profile
        // and an empty consent list deletes both files.
        feedAccess.signOut()
        feedUserEmail = null
        feedProfile = null
        myFeeds = emptyList()
        consents = emptyList()
        profileSetupComplete = false
        persistProfile()
        persistConsents()
    }

    suspend fun refreshFeedUser() {
        // Without a bearer nothing is fetched. Each of the three requests fails on its own and
        // leaves its cached value in place.
        val token = feedAccess.bearer() ?: return
        val profileResult = runCatching { api.feedUserProfile(token) }
        profileResult.onFailure { Log.w("Luups", "profile fetch failed", it) }
        val profile = profileResult.getOrNull()
        if (profile != null) {
            feedProfile = profile
            // The profile's email replaces the email stored at sign-in.
            feedUserEmail = profile.email
            persistProfile()
        }
        runCatching { api.myFeeds(token) }.getOrNull()?.let { myFeeds = it.feeds }
        runCatching { api.consents(token) }.getOrNull()?.let {
            consents = it.consents; persistConsents()
        }
    }

    /** Re-fetches the signed-in user's contributed feeds; keeps the cached list when it fails. */
    suspend fun loadMyFeeds() {
        val token = feedAccess.bearer() ?: return
        runCatching { api.myFeeds(token) }.getOrNull()?.let { myFeeds = it.feeds }
    }

    /** Sends the user's feedback message with their e-mail. */
    suspend fun submitFeedback(message: String, email: String) {
        api.submitFeedback(message, email)
    }

    suspend fun updateFeedProfile(
        name: String?, phone: String?, avatarBase64: String?,
    ) {
        val token = feedAccess.bearer() ?: return
        // Failures here reach the caller and leave feedProfile unchanged, because the assignment
        // never happens.
        feedProfile = api.updateFeedUserProfile(name, phone, avatarBase64, token)
        persistProfile()
    }

    /** The current consent for a customer, if recorded. */
    fun consentForCustomer(id: String): FeedUserConsent? =
        consents.firstOrNull { it.customerId == id }

    suspend fun recordConsent(customerId: String) {
        val token = feedAccess.bearer() ?: return
        val consent = runCatching { api.recordConsent(customerId, token) }.getOrNull() ?: return
        // Replaces any earlier consent for the same customer, so at most one is kept per customer;
        // the new one moves to the end.
        consents = consents.filter { it.customerId != customerId } + consent
        persistConsents()
    }

    suspend fun revokeConsent(customerId: String) {
        val token = feedAccess.bearer() ?: return
        // The local consent is dropped only once the server has revoked it; a failure propagates.
        api.revokeConsent(customerId, token)
        consents = consents.filter { it.customerId != customerId }
        persistConsents()
    }

    private fun loadCachedProfile() {
        feedProfile = runCatching {
            LuupsJson.decodeFromString(FeedUserProfile.serializer(), profileFile.readText())
        }.getOrNull()
        // Taken from the cached profile, so it is null when no profile was cached.
        feedUserEmail = feedProfile?.email
    }

    private fun persistProfile() {
        runCatching {
            val profile = feedProfile
            if (profile != null) {
                atomicWriteText(profileFile, LuupsJson.encodeToString(FeedUserProfile.serializer(), profile))
            } else {
                // A null profile deletes the file, so the next launch loads no profile.
                profileFile.delete()
            }
        }
    }

    private fun loadCachedConsents() {
        consents = runCatching {
            LuupsJson.decodeFromString(ListSerializer(FeedUserConsent.serializer()), consentsFile.readText())
        }.getOrDefault(emptyList())
    }

    private fun persistConsents() {
        runCatching {
            // An empty list deletes the file rather than writing one; a missing file loads back as
            // an empty list anyway.
            if (consents.isNotEmpty()) {
                atomicWriteText(consentsFile, LuupsJson.encodeToString(ListSerializer(FeedUserConsent.serializer()), consents))
            } else {
                consentsFile.delete()
            }
        }
    }

    // endregion

    // region Submitting

    /**
     * Prepares the files for [media] off the main thread, assembles a delivery, and enqueues it.
     * Returns once the queue has been kicked.
     */
    suspend fun submit(
        projectRef: String,
        form: FormFields,
        media: List<PickedMedia>,
        deliveryId: UUID = UUID.randomUUID(),
    ) {
        // File preparation runs on the IO dispatcher, and the same deliveryId is given to
        // importMedia and to the delivery.
        val files = withContext(Dispatchers.IO) { importMedia(media, deliveryId) }

        coordinator.enqueue(
            PendingDelivery(
                id = deliveryId,
                projectRef = projectRef,
                form = form,
                files = files,
            ),
            false,
        )
        // WorkManager is scheduled before the in-process kick, so a background drain waiting for a
        // connection exists alongside it.
        scheduleQueueWork()
        // Joined so that submit returns only after kick returns.
        scope.launch { coordinator.kick() }.join()
    }

    // endregion

    // region Queue actions

    suspend fun retry(id: UUID) {
        coordinator.retryNow(id)
    }

    suspend fun deleteQueued(id: UUID) {
        // The coordinator deletes first; the local list and progress are then pruned directly
        // instead of waiting for an event.
        coordinator.delete(id)
        queue = queue.filter { it.id != id }
        uploadProgress = uploadProgress - id
    }

    suspend fun clearFinished() {
        // Deletes each finished delivery in turn, from a snapshot filtered before the loop.
        for (delivery in queue.filter { it.isFinished }) coordinator.delete(delivery.id)
        queue = queue.filter { !it.isFinished }
    }

    // endregion

    // region Subsystem wiring

    fun scheduleQueueWorkIfNeeded() {
        // Depends on queue already being loaded, which start() does before calling this.
        if (pendingCount > 0) scheduleQueueWork()
    }

    /**
     * Asks WorkManager to drain the queue once a connection is available (unique, keep-existing).
     */
    private fun scheduleQueueWork() {
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // The unique name with KEEP leaves any pending or running request in place and drops this
        // one, so repeated scheduling never stacks work.
        WorkManager.getInstance(app).enqueueUniqueWork(
            Config.UPLOAD_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    // endregion

    companion object {
        /**
         * Preference key for the profile-setup flag, read at construction and written by its
         * setter.
         */
        private const val PROFILE_SETUP_KEY = "luups.profileSetupComplete"
    }
}
