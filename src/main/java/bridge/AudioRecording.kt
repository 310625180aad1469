/*
 * Bundles a recorded audio file with its duration in milliseconds and size.
 */
package bridge

import java.io.File

data class AudioRecording(
    val file: File,
    val durationMs: Long,
    val fileSize: Long
)
