/*
 * Records microphone audio into a new file under the app's media directory and turns the finished
 * file into an AudioRecording. start configures and starts a MediaRecorder, takes transient
 * exclusive audio focus, and only then stores recorder, outputFile and startTime. Every ending
 * goes through stop, which releases the recorder and focus, then either returns the recording or
 * deletes the file and throws. When the size limit is not involved, the automatic endings (maximum
 * duration reached, recorder error) are posted to the main thread and call stop with deliver set,
 * which fills lastResult or lastError. A new start is refused until stop has cleared recorder.
 */
package bridge

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

class AudioRecorder(
  private val context: Context
) {
  /**
   * Runs only from stop with deliver true and a non-empty file; the automatic stops run it on the
   * main thread.
   */
  var onRecordingFinished: ((AudioRecording) -> Unit)? = null
  /**
   * Assigned only after a successful start and cleared first thing in stop, so it is non-null only
   * during an active session.
   */
  @JvmField var recorder: MediaRecorder? = null
  var outputFile: File? = null
  private var startTime = 0L
  /**
   * Volatile because the info listener writes it, while stop and the stopped property read it.
   */
  @Volatile
  private var maxReached = false
  /** True once the recorder stopped itself at the maximum duration. */
  val stopped: Boolean get() = maxReached
  /**
   * lastResult and lastError are set only by delivered stops and cleared by start and reset.
   */
  @JvmField var lastResult: AudioRecording? = null
  @JvmField var lastError: IllegalStateException? = null
  private var focusRequest: AudioFocusRequest? = null
  private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

  @SuppressLint("MissingPermission")
  fun start(request: AudioRecordRequest) {
    // Fails with IllegalStateException while a session is open; the caller must stop it first.
    check(recorder == null) { "already recording" }
    lastResult = null
    lastError = null
    maxReached = false
    val dir = File(context.filesDir, "media").also { it.mkdirs() }
    // With extension "m4a" this gives a name like record_<millis>.m4a, unique per millisecond.
    val file = File(dir, "record_${System.currentTimeMillis()}.${request.extension}")
    // From API 31 the recorder is built with the context; older versions use the deprecated
    // constructor.
    val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(context)
    } else {
      @Suppress("DEPRECATION")
      MediaRecorder()
    }
    try {
      next.setAudioSource(MediaRecorder.AudioSource.MIC)
      // Only "amr" selects AMR_NB for container and encoder; any other format value gets MPEG_4
      // with AAC, while the file extension still comes from request.extension.
      next.setOutputFormat(if (request.format == "amr") MediaRecorder.OutputFormat.AMR_NB else MediaRecorder.OutputFormat.MPEG_4)
      next.setAudioEncoder(if (request.format == "amr") MediaRecorder.AudioEncoder.AMR_NB else MediaRecorder.AudioEncoder.AAC)
      next.setAudioChannels(request.channels)
      next.setAudioSamplingRate(request.sampleRate)
      next.setAudioEncodingBitRate(request.bitRate)
      // Reaching this limit fires the info listener, which ends the session without a caller.
      next.setMaxDuration(request.durationMs)
      next.setOutputFile(file.absolutePath)
      // 达到最长录音时长/出错时由系统回调，自动停止录音。
      next.setOnInfoListener { mr, what, _ -> onRecorderInfo(mr, what) }
      next.setOnErrorListener { mr, _, _ -> onRecorderError(mr) }
      // Focus is requested after prepare succeeds, so a bad configuration fails before other audio
      // is interrupted.
      next.prepare()
      requestAudioFocus()
      next.start()
    } catch (e: Exception) {
      // Any failure undoes focus, the recorder and the empty file, then rethrows one generic
      // message without the cause; recorder and outputFile stay null.
      abandonAudioFocus()
      try { next.release() } catch (_: Exception) {}
      file.delete()
      throw IllegalStateException("microphone unavailable")
    }
    // Assigned only after start succeeds, so a failed start leaves the object ready for another
    // attempt.
    recorder = next
    outputFile = file
    // elapsedRealtime is monotonic, so wall-clock changes do not distort the duration computed in
    // stop.
    startTime = SystemClock.elapsedRealtime()
  }

  /**
   * The request is kept so abandonAudioFocus can release the same one; the grant result is not
   * checked.
   */
  fun requestAudioFocus() {
    val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .build()
    focusRequest = request
    manager.requestAudioFocus(request)
  }

  /**
   * Only MAX_DURATION_REACHED is handled; maxReached is set at once so stop skips
   * MediaRecorder.stop on a recorder that has already ended itself.
   */
  private fun onRecorderInfo(mr: MediaRecorder, what: Int) {
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
      maxReached = true
      mainHandler.post { stopAfterMaxDuration() }
    }
  }

  private fun onRecorderError(mr: MediaRecorder) {
    // Not counted as the maximum: stop then calls MediaRecorder.stop, which fails after an error,
    // so the broken file is dropped rather than delivered.
    mainHandler.post { stopQuietly() }
  }

  /**
   * Returns when a manual stop already cleared recorder; a thrown failure is swallowed here, but
   * stop has already recorded it in lastError.
   */
  private fun stopAfterMaxDuration() {
    val current = recorder ?: return
    try {
      stop(current, deliver = true)
    } catch (_: Exception) {}
  }

  private fun stopQuietly() {
    val current = recorder ?: return
    try {
      stop(current, deliver = true)
    } catch (_: Exception) {}
  }

  /** @param deliver 为 true 时把结果交给 [onRecordingFinished]（达到时长/出错的自动停止）。 */
  fun stop(current: MediaRecorder, deliver: Boolean): AudioRecording {
    // Both fields are cleared before anything can throw, so a second stop or a posted automatic
    // stop finds recorder null and does nothing.
    recorder = null
    val file = outputFile ?: error("record too short")
    outputFile = null
    // stopped is true from the start when the maximum was reached; otherwise it depends on
    // MediaRecorder.stop succeeding.
    var stopped = maxReached
    if (!maxReached) {
      try {
        current.stop()
        stopped = true
      } catch (e: RuntimeException) {
        stopped = false
      }
    }
    try {
      current.release()
    } catch (_: Exception) {
    }
    abandonAudioFocus()
    // A result needs a clean stop plus an existing, non-empty file; e.g. startTime 10000 and now
    // 25300 give durationMs 15300, which for posted stops includes the delay before the handler
    // ran.
    if (stopped && file.isFile && file.length() > 0) {
      val recording = AudioRecording(
        file = file,
        durationMs = (SystemClock.elapsedRealtime() - startTime).coerceAtLeast(0),
        fileSize = file.length()
      )
      if (deliver) {
        // 达到最长时长/出错自动停止时，主动回传结果。
        lastResult = recording
        onRecordingFinished?.invoke(recording)
      }
      return recording
    }
    // Every failure deletes the file and throws the same message; lastError is set only for
    // delivered stops.
    file.delete()
    val fallback = IllegalStateException("record too short")
    if (deliver) {
      lastError = fallback
    }
    throw fallback
  }

  /** Forgets the last session's flags and results after its recorder was released; keeps outputFile. */
  fun reset() {
    // Does not touch recorder or outputFile; it only clears the session flags and any held focus.
    maxReached = false
    lastResult = null
    lastError = null
    abandonAudioFocus()
  }

  fun abandonAudioFocus() {
    // No-op when no focus is held; clearing the field first makes repeated calls harmless.
    val request = focusRequest ?: return
    focusRequest = null
    val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    manager.abandonAudioFocusRequest(request)
  }
}
