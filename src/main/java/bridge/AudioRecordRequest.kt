/*
 * Parameters for one recording, read by AudioRecorder.start to configure MediaRecorder.
 */
package bridge

data class AudioRecordRequest(
  val durationMs: Int,
  val format: String,
  val sampleRate: Int,
  val channels: Int,
  val bitRate: Int,
  val extension: String
)
