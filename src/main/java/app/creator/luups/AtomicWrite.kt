/*
 * Replaces a file's text by writing a sibling ".tmp" file and moving it over the target,
 * atomically where the file system allows, so readers never see a half-written target.
 */
package app.creator.luups

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

fun atomicWriteText(target: File, text: String) {
    // Keeping the temporary file in the same directory keeps the move on one file system; a
    // leftover ".tmp" from a failed run is overwritten.
    val temporaryFile = File(target.parentFile, target.name + ".tmp")
    temporaryFile.writeText(text)
    try {
        Files.move(
            temporaryFile.toPath(),
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // The file system can't move atomically; fall back to a plain replace.
        Files.move(
            temporaryFile.toPath(),
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
