package app.creator.luups.queue

/** Typed upload-layer failures. */
sealed class FileUploadError : Exception() {
    /** The upload URL has expired. */
    data object ExpiredURL : FileUploadError()

    /** Storage rejected the upload with the given status. */
    data class Rejected(val status: Int) : FileUploadError()

    /** Transport-level failure. */
    data class Transport(val detail: String) : FileUploadError()
}
