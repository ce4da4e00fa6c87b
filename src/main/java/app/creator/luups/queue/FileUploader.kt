/*
 * Abstracts sending one local file to a storage URL with a content type; failures surface as
 * FileUploadError cases.
 */
package app.creator.luups.queue

import java.io.File
import kotlin.jvm.Throws

/** Uploads file bytes directly to a storage URL. */
interface FileUploader {
    @Throws(FileUploadError.ExpiredURL::class, FileUploadError.Rejected::class)
    suspend fun upload(file: File, url: String, contentType: String, taskDescription: String)
}
