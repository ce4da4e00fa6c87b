/*
 * Models one queued delivery as an immutable, serializable record: project reference, form fields,
 * files, optional remote state, a position in the state machine, and retry bookkeeping. Each state
 * is stored under its SerialName string. Callers check isProcessable against the current time
 * before picking an entry. backoffMillis turns an attempt count into a jittered delay in
 * milliseconds.
 */
package app.creator.luups.queue

import app.creator.luups.models.InstantIso8601Serializer
import app.creator.luups.models.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Um envio pendente ou em andamento.
 */
@Serializable
data class PendingDelivery(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val projectRef: String,
    val form: FormFields,
    val termsAccepted: Boolean = true,
    val files: List<PendingFile>,
    val remote: RemoteState? = null,
    val state: State = State.Queued,
    val attempts: Int = 0,
    @Serializable(with = InstantIso8601Serializer::class)
    val nextRetryAt: Instant? = null,
    val lastError: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
    @Serializable(with = InstantIso8601Serializer::class)
    val completedAt: Instant? = null,
) {
    /** Estado da máquina de estados do envio. */
    @Serializable
    sealed class State {
        /**
         * These serial names are the stored type markers, so renaming one stops entries that were
         * already saved from decoding.
         */
        @Serializable @SerialName("queued")
        data object Queued : State()

        @Serializable @SerialName("creating")
        data object Creating : State()

        @Serializable @SerialName("uploading")
        data object Uploading : State()

        @Serializable @SerialName("finalizing")
        data object Finalizing : State()

        @Serializable
        @SerialName("done")
        data object Done : State()

        /**
         * This is the only state that carries data, and reaching it makes isProcessable always
         * return false.
         */
        @Serializable @SerialName("failed")
        data class Failed(val code: String, val message: String) : State()
    }

    val isFinished: Boolean get() = state is State.Done
    val isPermanentlyFailed: Boolean get() = state is State.Failed

    /** Elegível pra upload (não terminado, não permanentemente falho, e fora do backoff). */
    fun isProcessable(now: Instant): Boolean {
        if (isFinished || isPermanentlyFailed) return false
        // A retry time equal to now still counts as processable, because only a strictly later
        // time blocks the entry.
        return nextRetryAt == null || !nextRetryAt.isAfter(now)
    }

    /**
     * Gives zero for an empty file list.
     */
    val totalBytes: Long get() = files.sumOf { it.size }
    val uploadedCount: Int get() = files.count { it.uploaded }

    companion object {
        /**
         * Backoff com jitter ±20% para retry local: 30s, 2min, 8min, 30min
         * para as tentativas 1..4 (tentativas ≤ 1 usam 30s) e 1h a partir da 5ª.
         */
        fun backoffMillis(attempt: Int): Long {
            val steps = longArrayOf(30_000L, 120_000L, 480_000L, 1_800_000L)
            // Attempt 3 picks steps[2] = 480_000. Attempt 0 or a negative value clamps to index 0
            // and gives 30_000.
            val base = if (attempt <= 4) steps[maxOf(0, attempt - 1)] else 3_600_000L
            // The factor comes from [0.8, 1.2), so attempt 3 gives about 384_000 to 576_000 ms.
            return (base * Random.nextDouble(0.8, 1.2)).roundToLong()
        }
    }
}
